package com.eltavo.player.player

import kotlin.math.max
import kotlin.math.min

/**
 * Fit math for zone transitions. Pure — no Android types.
 */
object ZoneTransitionFit {
    /** Ceiling on the capture texture's long edge. */
    const val MAX_LONG_EDGE = 960

    /**
     * Capture-texture size for a zone surface box: the box's own size, proportionally scaled so the long
     * edge does not exceed [maxLongEdge]; (0, 0) for an empty box.
     */
    fun textureSize(boxW: Int, boxH: Int, maxLongEdge: Int = MAX_LONG_EDGE): Pair<Int, Int> {
        if (boxW <= 0 || boxH <= 0) return 0 to 0
        val m = max(boxW, boxH)
        if (m <= maxLongEdge) return boxW to boxH
        // For 1920x1080 with 960: s = 0.5, so 960x540.
        val s = maxLongEdge.toDouble() / m.toDouble()
        // max(1, …) stops a thin side rounding to 0; 2000x1 gives 960x1.
        return max(1, Math.round(boxW * s).toInt()) to max(1, Math.round(boxH * s).toInt())
    }

    /** Destination rect (left, top, right, bottom in canvas px) for a [srcW]x[srcH] source drawn onto a
     *  [dstW]x[dstH] canvas. `fill` stretches to the canvas; `contain` fits whole (letterbox); anything
     *  else covers (fills + crops). */
    fun destRect(srcW: Int, srcH: Int, dstW: Int, dstH: Int, fit: String): FloatArray {
        // Degenerate sizes fall back to covering the whole canvas.
        if (srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0) return floatArrayOf(0f, 0f, dstW.toFloat(), dstH.toFloat())
        if (fit == "fill") return floatArrayOf(0f, 0f, dstW.toFloat(), dstH.toFloat())
        val sx = dstW.toFloat() / srcW
        val sy = dstH.toFloat() / srcH
        // For 1920x1080 onto 960x960, contain uses s = 0.5 and gives 960x540 at y = 210. Cover
        // uses s ≈ 0.889 and gives about 1707x960 at x ≈ -373; the negative offset crops.
        val s = if (fit == "contain") min(sx, sy) else max(sx, sy) // cover
        val w = srcW * s
        val h = srcH * s
        val x = (dstW - w) / 2f
        val y = (dstH - h) / 2f
        return floatArrayOf(x, y, x + w, y + h)
    }
}
