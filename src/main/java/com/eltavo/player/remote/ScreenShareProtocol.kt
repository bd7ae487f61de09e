package com.eltavo.player.remote

import org.json.JSONObject
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * The screen-share events' data and the display rules built on it: which
 * shares are shown under a layout, where their tiles go, and the texts.
 */
object ScreenShareProtocol {

    /** `screen-share-start`: a share of [sharedBy] began; [guest] when joined by code. */
    data class Start(val sessionId: String, val sharedBy: String, val guest: Boolean)

    /** `screen-share-code`: the join code, the url as shown (no scheme), the QR as base64 PNG. */
    data class Code(val code: String, val shownUrl: String, val qrPngBase64: String?)

    /**
     * `screen-share-layout`: how many of the live shares the display shows at most
     * ([max] 0 = all). The newest shares are the ones shown.
     */
    enum class Layout(val wire: String, val max: Int) {
        NONE("", 0),
        SINGLE("single", 1),
        SPLIT("split", 2),
        GRID("grid", 4);

        companion object {
            /** Unknown or missing values fall back to [NONE]: every share is shown. */
            fun of(value: String?): Layout = entries.firstOrNull { it.wire == value } ?: NONE
        }
    }

    /** A tile's place, in fractions of the share container. */
    data class Rect(val x: Float, val y: Float, val w: Float, val h: Float)

    /** Null without a session id: such a start names no share. */
    fun start(data: JSONObject): Start? {
        val id = data.optString("session_id").ifEmpty { return null }
        return Start(id, data.optString("shared_by"), data.optBoolean("guest"))
    }

    fun sessionId(data: JSONObject): String? = data.optString("session_id").ifEmpty { null }

    fun layout(data: JSONObject): Layout = Layout.of(data.optString("layout"))

    /** Null without a code, which hides the code block; a missing qr_png hides only the QR. */
    fun code(data: JSONObject): Code? {
        val code = data.optString("code").ifEmpty { return null }
        val url = data.optString("url").substringAfter("://").trimEnd('/')
        return Code(code, url, data.optString("qr_png").ifEmpty { null })
    }

    fun fmt(template: String, name: String): String = template.replace("{name}", name)

    /** "Shared by Ann", "Shared by Ann (Guest)", or "Shared by Guest" for a guest without a name. */
    fun badgeText(sharedByTemplate: String, guestLabel: String, sharedBy: String, guest: Boolean): String {
        val name = sharedBy.trim()
        return fmt(sharedByTemplate, when {
            !guest -> name
            name.isEmpty() -> guestLabel
            else -> "$name ($guestLabel)"
        })
    }

    /** The shares [layout] shows, in start order: the newest [Layout.max], or all. */
    fun visibleIds(ids: List<String>, layout: Layout): List<String> =
        if (layout.max == 0) ids else ids.takeLast(layout.max)

    /**
     * Tiles for [count] shares: up to three side by side, more in a grid of
     * ceil(sqrt(count)) columns whose last row shares the full width. A
     * portrait container gets the same arrangement turned: columns become rows.
     */
    fun rects(count: Int, portrait: Boolean): List<Rect> {
        if (count <= 0) return emptyList()
        val cols = if (count <= 3) count else ceil(sqrt(count.toDouble())).toInt()
        val rows = (count + cols - 1) / cols
        return List(count) { i ->
            val row = i / cols
            val inRow = if (row == rows - 1) count - row * cols else cols
            val r = Rect((i % cols) / inRow.toFloat(), row / rows.toFloat(), 1f / inRow, 1f / rows)
            if (portrait) Rect(r.y, r.x, r.h, r.w) else r
        }
    }

    /** Black gap around each tile: none for a lone share, which fills the screen. */
    fun tileBorderPx(count: Int): Int = if (count <= 1) 0 else 4

    /** The largest [frameW] x [frameH]-shaped size inside [availW] x [availH]. */
    fun fit(availW: Int, availH: Int, frameW: Int, frameH: Int): Pair<Int, Int> =
        if (availW.toLong() * frameH <= availH.toLong() * frameW) {
            availW to (availW.toLong() * frameH / frameW).toInt()
        } else {
            (availH.toLong() * frameW / frameH).toInt() to availH
        }
}
