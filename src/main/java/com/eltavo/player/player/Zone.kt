package com.eltavo.player.player

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import org.json.JSONObject

/** What a zone currently shows. */
enum class ZoneFace { IMAGE, VIDEO, STREAM, WEB, LIVE, HOLD, NONE }

/** The cell ([row], [col]) of a [rows]x[cols] video wall that this display shows. */
data class WallCell(val rows: Int, val cols: Int, val row: Int, val col: Int)

/** One item of a zone, as the assignment gives it. */
class ZoneItem(
    val id: String,
    val mimeType: String,
    val url: String?,
    val remoteUrl: String?,
    val widgetType: String?,
    val durationMs: Int,
    val fit: String?,
) {
    /** Where a streamed, web or live item plays from: its remote URL, else its URL. */
    val source: String? get() = remoteUrl ?: url

    companion object {
        fun from(json: JSONObject) = ZoneItem(
            json.optString("id"), json.optString("mime_type"), json.text("url"), json.text("remote_url"),
            json.text("widget_type"), json.optInt("duration_ms"), json.text("fit"),
        )
    }
}

/**
 * A zone of the display: an assignment of the payload, laid out at its rectangle ([x], [y], [width],
 * [height] as fractions of the display) in [view]. [kind] is `media`, `wall` or `mount`.
 */
class Zone(
    val id: String,
    val name: String,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val kind: String,
    val fit: String?,
    val transition: TransitionSpec?,
    val wall: WallCell?,
    val items: List<ZoneItem>,
    val view: FrameLayout,
) {
    /** The mode of the zone's last change and how that change ended. */
    var lastMode: ZoneTxMode? = null
    var lastOutcome: String? = null

    companion object {
        fun from(json: JSONObject, context: Context): Zone {
            val list = json.optJSONArray("items")
            val items = (0 until (list?.length() ?: 0)).map { ZoneItem.from(list!!.getJSONObject(it)) }
            val wall = json.optJSONObject("wall")?.let {
                WallCell(it.optInt("rows", 1), it.optInt("cols", 1), it.optInt("row"), it.optInt("col"))
            }
            val id = json.optString("id")
            return Zone(
                id, json.text("name") ?: id,
                json.optDouble("x", 0.0).toFloat(), json.optDouble("y", 0.0).toFloat(),
                json.optDouble("width", 1.0).toFloat(), json.optDouble("height", 1.0).toFloat(),
                json.text("kind") ?: "media", json.text("fit"),
                TransitionSpec.from(json.optJSONObject("transition")), wall, items,
                FrameLayout(context).apply { setBackgroundColor(Color.BLACK) },
            )
        }
    }
}

/** A string value, null when absent, null or empty. */
internal fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }
