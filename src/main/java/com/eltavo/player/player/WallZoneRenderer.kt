package com.eltavo.player.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.eltavo.player.util.DebugLog
import java.io.File
import java.util.concurrent.Executors

/**
 * Renders a zone of kind `wall`: the image is spread over [rows]×[cols] displays and this display
 * shows the cell at ([row], [col]). Decoding runs on one worker thread per renderer.
 */
class WallZoneRenderer(val rows: Int, val cols: Int, val row: Int, val col: Int) {

    class Media(val file: File, val name: String)

    /** The media the zone shows now; a decode that finishes for another one is dropped. */
    class ZoneState {
        @Volatile var current: Media? = null
    }

    private val executor = Executors.newSingleThreadExecutor()

    /** Makes [media] the zone's current one and decodes its cell off the main thread. */
    fun show(media: Media, imageView: ImageView, zoneState: ZoneState, tag: String) {
        zoneState.current = media
        // Before layout the view has no size, so the display's is used.
        val dm = imageView.resources.displayMetrics
        val w = if (imageView.width > 0) imageView.width else dm.widthPixels
        val h = if (imageView.height > 0) imageView.height else dm.heightPixels
        executor.execute(WallZoneImageTask(media.file, w, h, media.name, this, media, imageView, zoneState, tag))
    }

    fun release() {
        executor.shutdownNow()
    }

    companion object {
        /**
         * Decodes [file] so that its cell is at least [width]×[height], cuts out the renderer's cell
         * and sets it into [imageView] on the main thread, unless the zone moved on meanwhile.
         */
        fun decodeCell(
            file: File, width: Int, height: Int, name: String, renderer: WallZoneRenderer,
            media: Media, imageView: ImageView, zoneState: ZoneState, tag: String,
        ) {
            try {
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, opts)
                // The whole wall is cols×rows cells of the zone's size; halve while that still fits.
                val needW = width.toLong() * renderer.cols
                val needH = height.toLong() * renderer.rows
                var sample = 1
                while (opts.outWidth / (sample * 2) >= needW && opts.outHeight / (sample * 2) >= needH) sample *= 2
                opts.inJustDecodeBounds = false
                opts.inSampleSize = sample
                val full = BitmapFactory.decodeFile(file.path, opts)
                if (full == null) {
                    DebugLog.w(tag, "wall: cannot decode $name")
                    return
                }
                val r = cellRect(full.width, full.height, renderer.rows, renderer.cols, renderer.row, renderer.col)
                val cell = Bitmap.createBitmap(full, r.left, r.top, r.width(), r.height())
                if (cell !== full) full.recycle()
                Handler(Looper.getMainLooper()).post {
                    if (zoneState.current === media) imageView.setImageBitmap(cell)
                }
            } catch (t: Throwable) {
                DebugLog.w(tag, "wall: $name failed: ${t.message}")
            }
        }

        /**
         * The part of an [imageW]×[imageH] image that cell ([row], [col]) of a [rows]×[cols] wall
         * shows. Each edge is rounded once from its grid line, so neighbouring cells meet exactly;
         * a row or column outside the grid is taken as the nearest one.
         */
        fun cellRect(imageW: Int, imageH: Int, rows: Int, cols: Int, row: Int, col: Int): Rect {
            val r = row.coerceIn(0, rows - 1)
            val c = col.coerceIn(0, cols - 1)
            fun edge(size: Int, k: Int, n: Int) = Math.round(size.toDouble() * k / n).toInt()
            return Rect(edge(imageW, c, cols), edge(imageH, r, rows), edge(imageW, c + 1, cols), edge(imageH, r + 1, rows))
        }
    }
}
