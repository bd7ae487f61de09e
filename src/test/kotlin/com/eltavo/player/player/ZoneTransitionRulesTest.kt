/*
 * Checks the pure rules behind zone transitions. ZoneTransitionPolicy.decide picks a mode, and the
 * policy also maps items to targets, image fits, dwells and GL limits. ZoneTransitionBook hands
 * out and supersedes slots, and ZoneTransitionFit computes texture sizes and placement rectangles.
 * The mode helper calls decide with the new index fixed at 1 and defaults for the best case: a
 * spec, previous index 0, image to image, and every resource available. Each assertion changes one
 * input to show which one lowers the mode.
 */
package com.eltavo.player.player

import com.eltavo.player.player.ZoneTarget.*
import com.eltavo.player.player.ZoneTransitionPolicy.decide
import com.eltavo.player.player.ZoneTxMode.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZoneTransitionRulesTest {
    /**
     * One circle effect lasting 500 ms.
     */
    private val fx = TransitionSpec(listOf(TransitionEffect("circle", emptyMap())), 500)

    private fun mode(spec: TransitionSpec? = fx, prev: Int = 0, from: ZoneFace = ZoneFace.IMAGE, to: ZoneTarget = IMAGE,
                     gl: Boolean = true, glFree: Boolean = true, viewFree: Boolean = true, shader: Boolean = true) =
        decide(spec, prev, 1, from, to, gl, glFree, viewFree, shader)

    @Test
    fun decidePicksTheModeFromItsInputs() {
        // Everything available gives SHADER; without a shader GL_CROSSFADE; without GL or a free
        // GL slot VIEW_CROSSFADE; with neither GL nor a free view slot only CUT is left.
        assertEquals(SHADER, mode(to = VIDEO_FILE, from = ZoneFace.VIDEO))
        assertEquals(GL_CROSSFADE, mode(shader = false))
        assertEquals(VIEW_CROSSFADE, mode(gl = false))
        assertEquals(VIEW_CROSSFADE, mode(glFree = false))
        assertEquals(CUT, mode(gl = false, viewFree = false))
        // No transition, no previous item, the same item, or a side that is not media: a cut.
        for (m in listOf(mode(spec = null), mode(spec = TransitionSpec.NONE), mode(prev = -1), mode(prev = 1),
                mode(from = ZoneFace.WEB), mode(from = ZoneFace.HOLD), mode(to = VIDEO_STREAM), mode(to = LIVE))) {
            assertEquals(CUT, m)
        }
    }

    @Test
    fun itemsMapToTargetsFitsAndDwells() {
        // From the cases below, a non-null second argument makes even image/png a WEB target. A
        // video/mp4 is VIDEO_FILE only with an empty url and a true last flag; every other
        // video/mp4 case is VIDEO_STREAM.
        val t = ZoneTransitionPolicy::targetKind
        assertEquals(WEB, t("image/png", "clock", null, true))
        assertEquals(HOLD, t(Hold.MIME_TYPE, null, null, false))
        assertEquals(LIVE, t(LiveInput.MIME_TYPE, null, null, false))
        assertEquals(VIDEO_STREAM, t("video/hls", null, null, true))
        assertEquals(VIDEO_STREAM, t("video/mp4", null, "http://cdn/v.mp4", true))
        assertEquals(VIDEO_STREAM, t("video/mp4", null, "", false))
        assertEquals(VIDEO_FILE, t("video/mp4", null, "", true))
        assertEquals(IMAGE, t("image/jpeg", null, null, true))
        assertEquals(NONE, t("application/pdf", null, null, true))
        // The first fit wins unless it is null or empty; "stretch" is not kept and becomes cover.
        assertEquals("contain", ZoneTransitionPolicy.imageFit("contain", "fill"))
        assertEquals("fill", ZoneTransitionPolicy.imageFit("", "fill"))
        assertEquals("cover", ZoneTransitionPolicy.imageFit(null, "stretch"))
        // A zero second argument leaves the full 10 s dwell; with 1 s and 4 s the dwell becomes 7
        // s, and with 1 s and 9 s it becomes 5 s.
        assertEquals(10_000L, ZoneTransitionPolicy.dwellAfterTransition(10_000, 0, 5_000))
        assertEquals(7_000L, ZoneTransitionPolicy.dwellAfterTransition(10_000, 1_000, 4_000))
        assertEquals(5_000L, ZoneTransitionPolicy.dwellAfterTransition(10_000, 1_000, 9_000))
        // 8L shl 30 is 8 GiB and 1L shl 30 is 1 GiB: a true flag or 1 GiB gives 2 concurrent GL
        // transitions, while 0 gives 4.
        assertEquals(2, ZoneTransitionPolicy.maxConcurrentGl(true, 8L shl 30))
        assertEquals(2, ZoneTransitionPolicy.maxConcurrentGl(false, 1L shl 30))
        assertEquals(4, ZoneTransitionPolicy.maxConcurrentGl(false, 0))
    }

    @Test
    fun bookBoundsSlotsAndSupersedesPerZone() {
        // With these sizes, two true-kind tickets fill the book, so a third zone's true-kind
        // ticket is refused.
        val book = ZoneTransitionBook(2, 1)
        val a = book.acquire("a", 1, true)!!.first
        book.acquire("b", 1, true)
        assertNull(book.acquire("c", 1, true))
        // A zone's new ticket replaces its own, even of the other kind, and hands back the old one.
        val (a2, prev) = book.acquire("a", 2, false)!!
        assertSame(a, prev)
        // Releasing a ticket that has been superseded returns false, and the new ticket a2 is not
        // live for index 1.
        assertFalse(book.release(a))
        assertFalse(book.isLive(a2, 1))
        assertNull(book.acquire("c", 1, false))
        // Serials count only granted tickets: a 1, b 2, a2 3, and this grant to c is 4; the two
        // refused requests take no serial.
        assertEquals(book.acquire("c", 1, true)!!.first.serial, 4L)
        // cancelAll returns one ticket for each zone that still holds one.
        assertEquals(listOf("a", "b", "c"), book.cancelAll().map { it.zoneId }.sorted())
    }

    @Test
    fun fitMath() {
        // 1920×1080 halves to 960×540, 800×600 stays as it is, 2000×1 becomes 960×1, and a zero
        // side gives 0×0.
        assertEquals(960 to 540, ZoneTransitionFit.textureSize(1920, 1080))
        assertEquals(800 to 600, ZoneTransitionFit.textureSize(800, 600))
        assertEquals(960 to 1, ZoneTransitionFit.textureSize(2000, 1))
        assertEquals(0 to 0, ZoneTransitionFit.textureSize(0, 5))
        // contain scales 1920×1080 by 0.5 to 960×540 and centres it: top (960 − 540) / 2 = 210,
        // bottom 750.
        assertArrayEquals(floatArrayOf(0f, 210f, 960f, 750f), ZoneTransitionFit.destRect(1920, 1080, 960, 960, "contain"), 0.01f)
        assertArrayEquals(floatArrayOf(0f, 0f, 960f, 960f), ZoneTransitionFit.destRect(1920, 1080, 960, 960, "fill"), 0.01f)
        // cover scales by 960 / 1080 ≈ 0.889 to about 1706.7 wide, so the left edge is (960 −
        // 1706.7) / 2 ≈ −373.3 and the height is exactly 960.
        val cover = ZoneTransitionFit.destRect(1920, 1080, 960, 960, "cover")
        assertEquals(-373.3f, cover[0], 0.1f)
        assertEquals(960f, cover[3] - cover[1], 0.01f)
        // A requested width of 0 with height 3 comes back as a 1×3 bitmap.
        val out = fitZoneTransitionBitmap(android.graphics.Bitmap.createBitmap(8, 4, android.graphics.Bitmap.Config.ARGB_8888), 0, 3, "cover", true)
        assertEquals(1 to 3, out.width to out.height)
    }
}
