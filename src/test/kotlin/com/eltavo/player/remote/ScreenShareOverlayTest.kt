/*
 * Tests ScreenShareOverlay and ScreenShareProtocol on a 900×600 dp mdpi screen. attach installs a
 * listener on ScreenShareBus. The first test calls its onCode, onShareStart, onLayout and
 * onShareEnd directly with values parsed by ScreenShareProtocol, idles the main looper, and reads
 * views back by child position and by ScreenShareOverlay.TAG. The second test registers a
 * ScreenShareReceiver on a socket that never connects and calls its event listeners by hand. The
 * third checks the protocol's pure layout, fit, text and parsing rules.
 */
package com.eltavo.player.remote

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.eltavo.player.remote.ScreenShareProtocol as P
import io.socket.client.IO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h600dp-mdpi")
class ScreenShareOverlayTest {

    @Test
    fun sharesShowAsTilesWithBadgesBesideTheCode() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        activity.setContentView(root)
        val overlay = ScreenShareOverlay(activity, root)
        overlay.attach()
        // attach has to run first; it is what sets this listener.
        val bus = ScreenShareBus.listener!!
        fun idle() = shadowOf(activity.mainLooper).idle()

        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val qr = Base64.encodeToString(png, Base64.NO_WRAP)
        // The block's first child is the QR image, and the second is a column of texts whose
        // children 1 and 2 are the instruction and the code. The url is shown without its scheme
        // and trailing slash.
        bus.onCode(P.code(JSONObject("""{"code":"482913","url":"https://share.test/join/","qr_png":"$qr"}""")))
        val box = root.getChildAt(0) as LinearLayout
        val texts = box.getChildAt(1) as LinearLayout
        fun text(v: View) = (v as TextView).text.toString()
        assertEquals(View.VISIBLE, box.getChildAt(0).visibility)
        assertEquals("Open share.test/join and enter the code", text(texts.getChildAt(1)))
        assertEquals("482913", text(texts.getChildAt(2)))
        // With no shares yet, the code block sits at the bottom end.
        assertEquals(Gravity.BOTTOM or Gravity.END, (box.layoutParams as FrameLayout.LayoutParams).gravity)

        // Ann gives no guest field, Bo false and Cy true, and only Cy's badge gains "(Guest)".
        for (s in listOf("""{"session_id":"a","shared_by":"Ann"}""",
                "{\"session_id\":\"b\",\"shared_by\":\"Bo\",\"guest\":false}",
                """{"session_id":"c","shared_by":"Cy","guest":true}""")) {
            bus.onShareStart(P.start(JSONObject(s))!!)
        }
        idle()
        val container = root.findViewWithTag<FrameLayout>(ScreenShareOverlay.TAG)
        val tiles = (0 until container.childCount).map { container.getChildAt(it) as FrameLayout }
        // Read after idle, once the root has been laid out; each tile takes this full height.
        val h = root.height // below the title bar
        fun badge(t: FrameLayout) = text(t.getChildAt(2))
        assertEquals(listOf("Shared by Ann", "Shared by Bo", "Shared by Cy (Guest)"), tiles.map(::badge))
        assertEquals("Connecting to Ann…", text(tiles[0].getChildAt(1)))
        // Thirds side by side, rounded so neighbours meet, with a border each.
        fun place(t: View) = (t.layoutParams as FrameLayout.LayoutParams).let {
            listOf(it.leftMargin, it.topMargin, it.width, it.height, t.visibility)
        }
        // Three tiles on 900 px give widths of 300 at left margins 0, 300 and 600; visibility 0 is
        // VISIBLE.
        assertEquals(listOf(listOf(0, 0, 300, h, 0), listOf(300, 0, 300, h, 0), listOf(600, 0, 300, h, 0)),
            tiles.map(::place))
        // Three tiles get a 4 px border, while a single tile gets none.
        assertEquals(4, tiles[2].paddingLeft)
        // The code block turns compact, top-end, over the tiles.
        assertEquals(Gravity.TOP or Gravity.END, (box.layoutParams as FrameLayout.LayoutParams).gravity)

        // Split shows the two newest.
        bus.onLayout(P.layout(JSONObject("""{"layout":"split"}""")))
        idle()
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.VISIBLE), tiles.map { it.visibility })
        assertEquals(listOf(450, 0, 450, h, 0), place(tiles[2]))

        // Bo's end brings Ann back beside Cy.
        bus.onShareEnd(P.sessionId(JSONObject("""{"session_id":"b"}"""))!!)
        idle()
        assertEquals(listOf(tiles[0], tiles[2]), (0 until container.childCount).map { container.getChildAt(it) })
        assertEquals(listOf(listOf(0, 0, 450, h, 0), listOf(450, 0, 450, h, 0)), listOf(tiles[0], tiles[2]).map(::place))

        // A code without its QR keeps the block; no code hides it.
        bus.onCode(P.code(JSONObject("""{"code":"77","url":"http://h"}""")))
        assertEquals(View.GONE, box.getChildAt(0).visibility)
        bus.onCode(P.code(JSONObject("{}")))
        assertEquals(View.GONE, box.visibility)
        // detach clears the bus listener and removes the tagged container.
        overlay.detach()
        assertNull(ScreenShareBus.listener)
        assertNull(root.findViewWithTag<View>(ScreenShareOverlay.TAG))
    }

    @Test
    fun anOfferWithoutWebRtcLeavesTheTileWaitingAndLaterSharesComing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        activity.setContentView(root)
        ScreenShareOverlay(activity, root).attach()
        // Nothing listens on port 1: the events are delivered by hand.
        val socket = IO.socket("http://127.0.0.1:1")
        ScreenShareReceiver(activity, socket, Handler(activity.mainLooper)).register()
        fun deliver(event: String, json: String) {
            // single() fails unless exactly one listener is registered for the event.
            socket.listeners(event).single().call(JSONObject(json))
            shadowOf(activity.mainLooper).idle()
        }
        deliver(ScreenShareReceiver.EV_START, """{"session_id":"a","shared_by":"Ann"}""")
        // An offer carrying a minimal SDP must leave Ann's tile showing "Connecting", and a share
        // started afterwards must still get its own tile.
        deliver(ScreenShareReceiver.EV_OFFER, """{"session_id":"a","sdp":"v=0\r\n"}""")
        deliver(ScreenShareReceiver.EV_START, """{"session_id":"b","shared_by":"Bo"}""")
        val container = root.findViewWithTag<FrameLayout>(ScreenShareOverlay.TAG)
        assertEquals(2, container.childCount)
        assertEquals("Connecting to Ann…", ((container.getChildAt(0) as FrameLayout).getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun layoutAndFitRules() {
        // Cells are fractions of the area: x, y, width and height.
        fun cells(n: Int, portrait: Boolean) = P.rects(n, portrait).map { listOf(it.x, it.y, it.w, it.h) }
        val t = 1f / 3
        assertEquals(listOf(listOf(0f, 0f, 1f, 1f)), cells(1, false))
        // Three in portrait stack vertically, each a third high.
        assertEquals(listOf(listOf(0f, 0f, 1f, t), listOf(0f, t, 1f, t), listOf(0f, 2 * t, 1f, t)), cells(3, true))
        // Beyond three a grid, its last row spread over the full width; turned in portrait.
        val five = listOf(listOf(0f, 0f, t, .5f), listOf(t, 0f, t, .5f), listOf(2 * t, 0f, t, .5f),
            listOf(0f, .5f, .5f, .5f), listOf(.5f, .5f, .5f, .5f))
        assertEquals(five, cells(5, false))
        // Portrait gives the landscape grid with x and y, and width and height, swapped.
        assertEquals(five.map { listOf(it[1], it[0], it[3], it[2]) }, cells(5, true))
        assertEquals(0, P.tileBorderPx(1))

        val ids = listOf("a", "b", "c")
        // NONE shows every id, single shows only the newest, and an unknown layout name parses as
        // NONE.
        assertEquals(ids, P.visibleIds(ids, P.Layout.NONE))
        assertEquals(listOf("c"), P.visibleIds(ids, P.layout(JSONObject("""{"layout":"single"}"""))))
        assertEquals(P.Layout.NONE, P.layout(JSONObject("""{"layout":"mosaic"}""")))

        // Wider frames fill the width, taller ones the height.
        assertEquals(1600 to 900, P.fit(1600, 1200, 1920, 1080))
        assertEquals(300 to 600, P.fit(800, 600, 1000, 2000))

        // {name} is replaced by the given name.
        assertEquals("Shared by Guest", P.badgeText("Shared by {name}", "Guest", " ", true))
        // A start message without session_id parses to null.
        assertNull(P.start(JSONObject("""{"shared_by":"Ann"}""")))
    }
}
