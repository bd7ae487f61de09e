/*
 * Creates WebSocketService under Robolectric with wifi reported as present and preferences
 * pointing at port 1. Each test then calls the listener the service registered on its socket for
 * one event and idles the main looper. The tests check that networks become wifi suggestions and
 * that a playlist update records trigger content ids and reaches onPlaylistUpdate unchanged. They
 * also check that a multicast lock is held from create until destroy.
 */
package com.eltavo.player.service

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Looper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class WebSocketServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val wifi = context.getSystemService(WifiManager::class.java)!!
    private lateinit var controller: ServiceController<WebSocketService>
    /**
     * A getter, so every use reads the controller's current service instance.
     */
    private val service get() = controller.get()

    @Before fun start() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI, true)
        // Nothing listens on port 1: the socket keeps trying while the events are delivered by hand.
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE).edit()
            .putString("server_url", "http://127.0.0.1:1").putString("device_id", "dev1").commit()
        controller = Robolectric.buildService(WebSocketService::class.java).create()
    }

    /**
     * Destroys the service only when it still has a socket.
     */
    @After fun stop() { if (service.socket != null) controller.destroy() }

    private fun deliver(event: String, data: JSONObject) {
        // single() fails unless the service registered exactly one listener for the event.
        service.socket!!.listeners(event).single().call(data)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun wifiNetworksEventSuggestsTheNetworks() {
        // One network with an ssid and password must become exactly one suggestion with that SSID.
        deliver("wifi-networks", JSONObject("""{"networks": [{"id": "n1", "ssid": "Cafe", "password": "secret12"}]}"""))
        assertEquals(listOf("Cafe"), wifi.networkSuggestions.map { it.ssid })
    }

    @Test fun playlistUpdateCachesTriggersAndReachesTheDisplay() {
        var shown: JSONObject? = null
        service.onPlaylistUpdate = { shown = it }
        // The trigger without content_id adds nothing, so the recorded ids are just c1, and the
        // display callback gets this very payload object.
        val payload = JSONObject("""{"assignments": [], "triggers": [{"content_id": "c1"}, {}]}""")
        deliver("playlist-update", payload)
        assertEquals(setOf("c1"), service.lastTriggerContentIds)
        assertSame(payload, shown)
    }

    @Test fun multicastLockHeldUntilDestroyed() {
        // Creating the service takes one multicast lock, and destroying it releases that lock.
        assertEquals(1, shadowOf(wifi).activeLockCount)
        controller.destroy()
        assertEquals(0, shadowOf(wifi).activeLockCount)
    }
}
