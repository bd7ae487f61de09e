/*
 * Starts an ExoPlayer: sets the given source, prepares it, then sets playWhenReady so playback
 * begins.
 */
package com.eltavo.player.player

import androidx.media3.exoplayer.ExoPlayer

internal class MountZonePlayerStarter(private val setSource: (ExoPlayer) -> Unit) : (ExoPlayer) -> Unit {
    override fun invoke(p: ExoPlayer) {
        setSource(p)
        p.prepare()
        p.playWhenReady = true
    }
}
