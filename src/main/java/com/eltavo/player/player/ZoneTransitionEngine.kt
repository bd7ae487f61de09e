package com.eltavo.player.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

/** Draws [src] into a [texW]x[texH] bitmap on a black canvas, placed by [ZoneTransitionFit.destRect]
 *  for [fit]. When [flipForGl] the drawing is flipped vertically. */
fun fitZoneTransitionBitmap(
    src: Bitmap, texW: Int, texH: Int, fit: String, flipForGl: Boolean
): Bitmap {
    // Both sides are at least 1, so a zero-sized box still yields a valid bitmap.
    val out = Bitmap.createBitmap(texW.coerceAtLeast(1), texH.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val cv = Canvas(out)
    // Black fills any letterbox bars left by contain.
    cv.drawColor(Color.BLACK)
    // An empty source leaves a plain black bitmap.
    if (src.width > 0 && src.height > 0) {
        val r = ZoneTransitionFit.destRect(src.width, src.height, out.width, out.height, fit)
        // Mirrors top-to-bottom around the centre to match GL's bottom-up texture rows.
        if (flipForGl) cv.scale(1f, -1f, out.width / 2f, out.height / 2f)
        cv.drawBitmap(src, null, RectF(r[0], r[1], r[2], r[3]), Paint(Paint.FILTER_BITMAP_FLAG))
    }
    return out
}
