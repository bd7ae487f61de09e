package com.eltavo.player.player

import android.widget.ImageView
import java.io.File

/**
 * Holds every argument so WallZoneRenderer.decodeCell can be passed around as a Runnable and
 * called later.
 */
class WallZoneImageTask(val file: File, val width: Int, val height: Int, val name: String, val renderer: WallZoneRenderer, val media: WallZoneRenderer.Media, val imageView: ImageView, val zoneState: WallZoneRenderer.ZoneState, val tag: String) : Runnable {
    override fun run() {
        WallZoneRenderer.decodeCell(file, width, height, name, renderer, media, imageView, zoneState, tag)
    }
}
