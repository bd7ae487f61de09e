/*
 * Tests WallZoneRenderer's cell arithmetic and WallZoneImageTask, which crops a wall image to one
 * cell and shows it only while the zone's current media is the one it was made for.
 */
package com.eltavo.player.player

import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WallZoneRendererTest {

    @Test
    fun cellsSplitTheImageAndMeetExactly() {
        // Row 1, col 0 of a 2x2 wall is the bottom-left quarter.
        assertEquals(Rect(0, 40, 50, 80), WallZoneRenderer.cellRect(100, 80, 2, 2, 1, 0))
        // 101 px over 3 columns: each cell starts where the one before ends.
        val cells = (0..2).map { WallZoneRenderer.cellRect(101, 10, 1, 3, 0, it) }
        // The expected edges are 101·k/3 rounded to the nearest: 33.67 to 34 and 67.33 to 67,
        // giving widths 34, 33 and 34 with no pixel lost or doubled.
        assertEquals(listOf(0, 34, 67), cells.map { it.left })
        assertEquals(listOf(34, 67, 101), cells.map { it.right })
        // Out-of-range cells clamp to the grid.
        assertEquals(Rect(0, 40, 50, 80), WallZoneRenderer.cellRect(100, 80, 2, 2, 5, -1))
    }

    @Test
    fun wallJobShowsItsCellOnlyWhileCurrent() {
        val png = File.createTempFile("wall", ".png")
        // A 4x4 image whose bottom-left 2x2 quarter is blue and the rest red, so the row 1, column
        // 0 cell should come out all blue.
        val img = BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until 4) for (y in 0 until 4) {
            img.setRGB(x, y, if (y >= 2 && x < 2) 0xFF0000FF.toInt() else 0xFFFF0000.toInt())
        }
        ImageIO.write(img, "png", png)
        val context = RuntimeEnvironment.getApplication()
        val renderer = WallZoneRenderer(2, 2, 1, 0)
        val media = WallZoneRenderer.Media(png, "wall.png")
        val state = WallZoneRenderer.ZoneState().apply { current = media }

        val view = ImageView(context)
        // Run directly on the test thread; the idle then delivers anything it posted to the main
        // looper.
        WallZoneImageTask(png, 2, 2, "wall.png", renderer, media, view, state, "test").run()
        shadowOf(Looper.getMainLooper()).idle()
        val cell = (view.drawable as BitmapDrawable).bitmap
        assertEquals(2, cell.width)
        assertEquals(2, cell.height)
        for (x in 0 until 2) for (y in 0 until 2) assertEquals(0xFF0000FF.toInt(), cell.getPixel(x, y))

        val stale = ImageView(context)
        // With current moved to other media, a task for the old one must leave its view empty.
        state.current = WallZoneRenderer.Media(png, "next.png")
        WallZoneImageTask(png, 2, 2, "wall.png", renderer, media, stale, state, "test").run()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(stale.drawable)
        renderer.release()
    }
}
