/*
 * Handles a video health report carrying a delay and a reason, and does nothing once current()
 * returns false. A multi-item zone posts advance() to the manager's handler. A single-item zone
 * instead schedules reconnect(player) after the delay, keeping one pending reconnect per zone in
 * manager.zoneReconnect.
 */
package com.eltavo.player.player

import android.util.Log
import androidx.media3.exoplayer.ExoPlayer
import com.eltavo.player.util.DebugLog

internal class ZoneVideoHealthCallback(
    private val current: () -> Boolean,
    private val multi: Boolean,
    private val zone: Zone,
    private val manager: ZoneManager,
    private val advance: () -> Unit,
    private val reconnect: (ExoPlayer) -> Unit,
    private val player: ExoPlayer
) : (Long, String) -> Unit {
    override fun invoke(delayMs: Long, reason: String) {
        if (!current()) return
        if (multi) {
            DebugLog.w("Zone", "'" + zone.name + "': video " + reason + ", moving on")
            manager.handler.post(Runnable { advance() })
        } else {
            // Retry the same source after the delay, replacing any reconnect still pending for this zone.
            DebugLog.w("Zone", "'" + zone.name + "': video " + reason + ", reconnecting in " + (delayMs / 1000L) + "s")
            manager.zoneReconnect.remove(zone.id)?.let { manager.handler.removeCallbacks(it) }
            val r = Runnable {
                // Drops its own map entry first, so the map never holds a runnable that has
                // already run.
                manager.zoneReconnect.remove(zone.id)
                if (!current()) return@Runnable
                try {
                    reconnect(player)
                    DebugLog.i("Zone", "'" + zone.name + "': reconnected")
                } catch (t: Throwable) {
                    Log.w(manager.TAG, "zone reconnect failed: " + t.message)
                }
                // Runs whether or not reconnect threw, so the zone's health tracker is told either
                // way.
                manager.zoneHealth[zone.id]?.reconnected()
            }
            manager.zoneReconnect[zone.id] = r
            manager.handler.postDelayed(r, delayMs)
        }
    }
}
