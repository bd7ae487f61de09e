/*
 * Tests ZoneManager under Robolectric against a loopback HTTP server. The server sends a small PNG
 * for paths ending in .png and a body that is not a video for any other path. Paths under /gone
 * get a 404. Each test builds zone assignments as relaxed JSON, passes them to apply, then steps
 * the main looper with run until the zone's state in zoneTx matches. That state is its index,
 * current slot, face, transition mode and outcome, player or GL view. JUnit makes a new instance
 * for each test, so every test gets its own server and manager, and tearDown releases both.
 */
package com.eltavo.player.player

import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.video.VideoRendererEventListener
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZoneManagerTest {
    /**
     * A 4×4 image encoded as PNG once per test instance; it is the body for every .png request
     * that is not under /gone.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, 2), "png", it) }.toByteArray()
    /**
     * Port 0 lets the system choose a free port on the loopback address, so tests do not clash
     * over a fixed port.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val body = if (ex.requestURI.path.endsWith(".png")) png else "not a video".toByteArray()
            // The 404 check comes before any use of the body, so gone.png fails even though its
            // name ends in .png; -1 sends the status with no body.
            if (ex.requestURI.path.startsWith("/gone")) ex.sendResponseHeaders(404, -1)
            else ex.sendResponseHeaders(200, body.size.toLong()).also { ex.responseBody.write(body) }
            // Closing the exchange finishes the response in both branches.
            ex.close()
        }
        start()
    }
    private val base = "http://" + server.address.address.hostAddress + ":" + server.address.port + "/"
    /**
     * Built with the application context and a FrameLayout that is never attached to a window.
     */
    private val zm = ZoneManager(RuntimeEnvironment.getApplication(), FrameLayout(RuntimeEnvironment.getApplication()))

    @After
    fun tearDown() {
        zm.release()
        server.stop(0)
    }

    /**
     * The mime type follows the name: names ending in png get image/png and all others video/mp4.
     * extra is pasted into the object, so it must begin with a comma, as in ", fit:'contain'".
     */
    private fun item(name: String, ms: Int = 3000, extra: String = "") =
        "{id:'$name', mime_type:'${if (name.endsWith("png")) "image/png" else "video/mp4"}', url:'$base$name', duration_ms:$ms $extra}"

    /**
     * Wraps the items in one assignment of width 0.5; extra is pasted into that assignment and
     * must also start with a comma.
     */
    private fun zone(id: String, items: String, extra: String = "") =
        JSONObject("{assignments:[{id:'$id', width:0.5, items:[$items] $extra}]}")

    /**
     * Throws if apply has not yet created the zone.
     */
    private fun tx(id: String) = zm.zoneTx[id]!!

    /** Runs the main looper, [ms] of clock in small steps, then until [cond] holds (bounded). */
    private fun run(ms: Long = 0, cond: () -> Boolean = { true }) {
        val looper = shadowOf(Looper.getMainLooper())
        // Advances ms in 50 ms steps, so run(3000) takes 60 steps and anything under 50 ms takes
        // none; the short real sleeps let the server and download threads answer between steps.
        repeat((ms / 50).toInt()) { looper.idleFor(Duration.ofMillis(50)); Thread.sleep(2) }
        val end = System.currentTimeMillis() + 10_000
        // Then polls cond every 10 ms of looper time, failing after 10 s of real time rather than
        // hanging.
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /**
     * True only when the zone has reached that index and its current slot holds a loaded view.
     */
    private fun shows(id: String, index: Int) = tx(id).index == index && tx(id).slots[tx(id).cur] != null

    @Test
    fun zonesPlayTheirItemsInTurnAndSkipFailedOnes() {
        // Zone a has a contained image, an image that returns 404, then an image with no fit of
        // its own.
        val a = zone("a", item("a.png", 3000, ", fit:'contain'") + "," + item("gone.png") + "," + item("b.png"))
        val b = zone("b", item("v.mp4", 3000) + "," + item("c.png"), ", x:0.5")
        // Moves b's single assignment into a's array, so one apply call carries both zones.
        zm.apply(JSONObject().put("assignments", a.getJSONArray("assignments").put(b.getJSONArray("assignments")[0])))
        run { shows("a", 0) }
        val first = tx("a").slots[tx("a").cur]!!.view as ImageView
        assertEquals(ImageView.ScaleType.FIT_CENTER, first.scaleType)
        assertTrue(first.drawable != null)
        // x:0.5 must become a left margin of 160 px in this container.
        assertEquals(160, tx("b").zone.view.layoutParams.let { it as FrameLayout.LayoutParams }.leftMargin)
        // The video zone reaches its image after the video.
        run { shows("b", 1) }
        assertEquals(ZoneFace.IMAGE, tx("b").face)
        // The failed download is skipped; the zone goes on with its third item, fitted by cover.
        run(3000) { shows("a", 2) }
        assertEquals(ImageView.ScaleType.CENTER_CROP, (tx("a").slots[tx("a").cur]!!.view as ImageView).scaleType)
        // After b.png's dwell the zone wraps back to index 0, skipping nothing else.
        run(3000) { shows("a", 0) }
    }

    @Test
    fun transitionsTakeTheModeTheyAreGivenAndCutWithoutFrames() {
        val fx = ", transition:{effects:[{name:'circle'},{name:'nope'}], duration_ms:400}"
        zm.apply(zone("t", item("a.png", 2000) + "," + item("b.png", 2000) + "," + item("c.png", 2000), fx))
        run { shows("t", 0) }
        // The first item of a zone arrives by a cut, even with a transition configured.
        assertEquals(ZoneTxMode.CUT, tx("t").zone.lastMode)
        // No EGL under Robolectric: the change fades the views, and the next dwell follows the fade.
        run(2000) { tx("t").zone.lastMode == ZoneTxMode.VIEW_CROSSFADE }
        run(400) { shows("t", 1) }
        assertEquals("view crossfade done", tx("t").zone.lastOutcome)
        // Zone n has no transition field, so its change from index 0 to 1 is a plain cut.
        zm.apply(zone("n", item("a.png", 2000) + "," + item("b.png", 2000)))
        run(2000) { shows("n", 1) }
        assertEquals(ZoneTxMode.CUT, tx("n").zone.lastMode)
        assertEquals("cut", tx("n").zone.lastOutcome)
    }

    @Test
    fun aFailingVideoMovesOnOrReconnects() {
        // The video fails to load, and the zone moves on to the image at index 1 well before the
        // video's 60 s duration.
        zm.apply(zone("m", item("v.mp4", 60_000) + "," + item("a.png")))
        run { shows("m", 1) }
        // A zone whose only item is a failing video with duration 0 has nothing to move to, and
        // must get a reconnect entry and a health entry.
        zm.apply(zone("s", item("v.mp4", 0)))
        run { zm.zoneReconnect.containsKey("s") }
        assertTrue(zm.zoneHealth.containsKey("s"))
    }

    @Test
    fun mountZonePlaysThroughTheFisheyeView() {
        zm.apply(zone("f", item("v.mp4", 0), ", kind:'mount'"))
        // A mount zone must create a player and load a media item into it.
        run { tx("f").player!!.currentMediaItem != null }
        val gl = tx("f").gl!!
        assertTrue(tx("f").player!!.playWhenReady)
        // A size from the video renderer reaches the GL view through the player's listeners.
        val renderer = tx("f").player!!.javaClass.getDeclaredField("componentListener").apply { isAccessible = true }
        (renderer.get(tx("f").player) as VideoRendererEventListener).onVideoSizeChanged(VideoSize(400, 100))
        // The GL view's private imageAspect must then be 400 / 100 = 4.
        val aspect = FisheyeGlView::class.java.getDeclaredField("imageAspect").apply { isAccessible = true }
        assertEquals(4f, aspect.getFloat(gl))
    }

    @Test
    fun wallZoneShowsItsCellThroughTheRenderer() {
        // A wall zone with a 2×2 grid, showing the cell at row 1, column 1.
        zm.apply(zone("w", item("a.png"), ", kind:'wall', wall:{rows:2, cols:2, row:1, col:1}"))
        run { tx("w").image!!.drawable != null }
        assertEquals("a.png", tx("w").wallState!!.current!!.name)
    }
}
