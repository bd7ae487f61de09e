package com.eltavo.player.player

import android.os.Handler
import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Watches a zone's video: a player error, or no progress for [STALL_MS] while it should play, is
 * reported once to [report] with the delay before a reconnect; [reconnected] re-arms the watch.
 */
class ZoneVideoHealth(
    private val handler: Handler,
    val player: ExoPlayer,
    private val report: (Long, String) -> Unit,
) : Player.Listener {
    private var reported = false
    private var lastPosition = -1L
    private var lastProgressAt = SystemClock.uptimeMillis()

    private val check = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            val position = player.currentPosition
            val idle = player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED
            // A paused, idle or ended player is not stalled; the clock runs only while it should play.
            if (!player.playWhenReady || idle || position != lastPosition) {
                lastPosition = position
                lastProgressAt = now
            } else if (now - lastProgressAt >= STALL_MS) {
                fail("stalled")
            }
            handler.postDelayed(this, CHECK_MS)
        }
    }

    init {
        player.addListener(this)
        handler.postDelayed(check, CHECK_MS)
    }

    override fun onPlayerError(error: PlaybackException) {
        fail("error " + error.errorCodeName)
    }

    private fun fail(reason: String) {
        if (reported) return
        reported = true
        report(RECONNECT_MS, reason)
    }

    /** The player was started again: a new failure is reported anew. */
    fun reconnected() {
        reported = false
        lastPosition = -1L
        lastProgressAt = SystemClock.uptimeMillis()
    }

    fun release() {
        player.removeListener(this)
        handler.removeCallbacks(check)
    }

    companion object {
        const val RECONNECT_MS = 5_000L
        const val STALL_MS = 10_000L
        const val CHECK_MS = 2_000L
    }
}
