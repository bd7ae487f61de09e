package com.eltavo.player.player

import androidx.media3.common.Player
import androidx.media3.common.VideoSize

/** Passes every valid video size on to the GL view. */
class MountZoneVideoSizeListener(private val gl: FisheyeGlView) : Player.Listener {
    override fun onVideoSizeChanged(size: VideoSize) {
        // Zero or negative sizes are skipped, so the GL view keeps its last image size.
        if (size.width > 0 && size.height > 0) gl.setImageSize(size.width, size.height)
    }
}
