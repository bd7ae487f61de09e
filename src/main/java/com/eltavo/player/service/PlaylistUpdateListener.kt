/*
 * Handles socket playlist-update events: it unwraps the payload through MenuPlayerPolicy and
 * stores trigger content ids on the service right away. The power schedule, the endpoint poller
 * and the playlist callback are queued on the service handler and run later, in posting order.
 * Each queued block catches its own failure and logs it, so one failing block does not stop the
 * others.
 */
package com.eltavo.player.service

import android.util.Log

import com.eltavo.player.MenuPlayerPolicy
import com.eltavo.player.data.DeletedDeviceWipe

import io.socket.client.Socket

import org.json.JSONObject

private const val TAG = "WebSocketService"

// Handles playlist-update events from the socket.
internal class PlaylistUpdateListener(
    private val socket: Socket,
    private val service: WebSocketService,
) : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        // Empty args or a payload that is not a JSONObject are logged and dropped, leaving the
        // service unchanged.
        val data = args.firstOrNull() as? JSONObject ?: run {
            Log.w(TAG, "playlist-update with non-JSONObject payload: ${args.firstOrNull()}")
            return
        }
        val payload = MenuPlayerPolicy.playbackPayload(data)
        val assignments = payload.optJSONArray("assignments")
        Log.i(TAG, "Playlist update received, assignments=${assignments?.length() ?: "null"}")
        // Cache trigger mappings; a missing `triggers` array leaves the
        // previous snapshot in place.
        payload.optJSONArray("triggers")?.let {
            service.lastTriggerContentIds = DeletedDeviceWipe.triggerContentIds(it)
        }
        // Adopt the power schedule carried in the payload.
        if (!MenuPlayerPolicy.isMenuOnly()) {
            service.handler.post {
                runCatching {
                    // optJSONObject gives null when power_schedule is absent, and update receives
                    // that null.
                    service.powerSchedule?.update(payload.optJSONObject("power_schedule"))
                }.onFailure { Log.w(TAG, "power schedule adopt: ${it.message}") }
            }
        }
        // Adopt the per-display endpoint-poll config.
        if (!MenuPlayerPolicy.isMenuOnly()) {
            service.handler.post {
                runCatching {
                    service.endpointPoller?.update(payload.optJSONArray("endpoints"))
                    // An exception from update skips persist, because both are in the same guarded
                    // block.
                    service.endpointPoller?.persist()
                }.onFailure { Log.w(TAG, "endpoint adopt: ${it.message}") }
            }
        }
        service.handler.post {
            // Posted last, so in normal mode the schedule and endpoint blocks run before the
            // callback sees the payload.
            runCatching { service.onPlaylistUpdate?.invoke(payload) }
                .onFailure { Log.e(TAG, "onPlaylistUpdate cb: ${it.message}") }
        }
    }
}
