/*
 * Builds the zones and the screen-share overlay on the root layout, then starts the
 * WebSocketService and binds to it. Once bound, the service's playlist callback hands each payload
 * to the zones. onDestroy undoes this in reverse: it clears the callback, unbinds and stops the
 * service, then frees the overlay and the zones.
 */
package com.eltavo.player

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.FrameLayout
import com.eltavo.player.player.ZoneManager
import com.eltavo.player.remote.ScreenShareOverlay
import com.eltavo.player.service.WebSocketService

/** The display: zones on the root layout, the screen-share overlay above them, fed by the service. */
class MainActivity : Activity() {

    private var zones: ZoneManager? = null
    private var overlay: ScreenShareOverlay? = null
    private var service: WebSocketService? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The callback reads zones when it is called, so it always reaches the current
            // ZoneManager or nothing.
            service = (binder as WebSocketService.LocalBinder).service.also {
                // Each playback payload goes to the zones.
                it.onPlaylistUpdate = { payload -> zones?.apply(payload) }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val root = findViewById<FrameLayout>(R.id.rootLayout)!!
        zones = ZoneManager(this, root)
        overlay = ScreenShareOverlay(this, root).also { it.attach() }
        val intent = Intent(this, WebSocketService::class.java)
        // The service is started as well as bound, so it keeps running apart from the binding
        // until stopService.
        startService(intent)
        bindService(intent, connection, BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // The callback is cleared first, so the service stops calling into zones that are about to
        // be released.
        service?.onPlaylistUpdate = null
        service = null
        unbindService(connection)
        stopService(Intent(this, WebSocketService::class.java))
        overlay?.detach()
        zones?.release()
        super.onDestroy()
    }
}
