package com.eltavo.player.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.eltavo.player.net.WifiNetworkManager
import com.eltavo.player.remote.ScreenShareReceiver
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

/** Keeps the controller's socket for the display: playlist updates, Wi-Fi
 *  networks and the multicast lock live as long as the service does. */
class WebSocketService : Service() {
    inner class LocalBinder : Binder() {
        val service: WebSocketService get() = this@WebSocketService
    }

    private val binder = LocalBinder()
    val handler = Handler(Looper.getMainLooper())

    // Content ids named by the last playlist's triggers.
    @Volatile var lastTriggerContentIds: Set<String> = setOf()
    var onPlaylistUpdate: ((JSONObject) -> Unit)? = null
    // The menu-only build runs neither: both stay null.
    val powerSchedule: PowerSchedule? = null
    val endpointPoller: EndpointPoller? = null

    var socket: Socket? = null
    private lateinit var wifi: WifiNetworkManager
    private var releaseMulticast: (() -> Unit)? = null
    private var screenShare: ScreenShareReceiver? = null

    override fun onCreate() {
        super.onCreate()
        val prefs = getSharedPreferences("${packageName}_preferences", MODE_PRIVATE)
        val url = prefs.getString("server_url", "") ?: ""
        val deviceId = prefs.getString("device_id", "") ?: ""
        releaseMulticast = AcquireMulticastLockProvider(this)()
        wifi = WifiNetworkManager(this) { report -> socket?.emit("wifi-networks-status", report) }
        if (url.isEmpty()) {
            Log.w(TAG, "no server_url set: not connecting")
        } else {
            socket = IO.socket(url, IO.Options().apply { query = "device_id=$deviceId" }).also { s ->
                val playlist = PlaylistUpdateListener(s, this)
                s.on("playlist-update") { args -> playlist(args) }
                s.on("wifi-networks") { args ->
                    (args.firstOrNull() as? JSONObject)?.let { data -> handler.post { wifi.apply(data, deviceId) } }
                }
                // The screen-share events go to the overlay through the bus, on the main handler.
                screenShare = ScreenShareReceiver(this, s, handler).also { it.register() }
                s.connect()
            }
        }
        wifi.restore(deviceId)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        screenShare?.release()
        screenShare = null
        socket?.disconnect()
        socket = null
        wifi.stop()
        releaseMulticast?.invoke()
        super.onDestroy()
    }

    /** Takes a multicast lock (discovery on the local network); the lambda releases it. */
    fun acquireMulticastLock(): () -> Unit {
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val lock = wm.createMulticastLock(TAG).apply { acquire() }
        return { lock.release() }
    }

    private companion object {
        const val TAG = "WebSocketService"
    }
}
