package com.eltavo.player.player

import android.widget.ImageView
import java.io.File

/**
 * Holds every argument so WallZoneRenderer.handleLambda can be passed around as a Runnable and
 * called later.
 */
class WallZoneImageTask(val file: File, val width: Int, val height: Int, val name: String, val renderer: WallZoneRenderer, val media: WallZoneRenderer.Media, val imageView: ImageView, val zoneState: WallZoneRenderer.ZoneState, val tag: String) : Runnable {
    override fun run() {
        WallZoneRenderer.handleLambda(this.file, this.width, this.height, this.name, this.renderer, this.media, this.imageView, this.zoneState, this.tag)
    }
}
