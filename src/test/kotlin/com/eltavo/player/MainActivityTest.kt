/*
 * Checks under Robolectric that a playlist-update on the service's socket becomes zone views in
 * the activity's root layout, and that the overlay holds ScreenShareBus while the activity lives.
 * The service is bound by hand through the shadow application and created after the activity's
 * onCreate, as on a device.
 */
package com.eltavo.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import com.eltavo.player.remote.ScreenShareBus
import com.eltavo.player.remote.ScreenShareOverlay
import com.eltavo.player.service.WebSocketService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun playlistUpdateFromTheSocketBecomesZonesOnTheDisplay() {
        val app = RuntimeEnvironment.getApplication()
        // Nothing listens on port 1: the event is delivered by hand, as the socket would.
        app.getSharedPreferences("${app.packageName}_preferences", Context.MODE_PRIVATE).edit()
            .putString("server_url", "http://127.0.0.1:1").putString("device_id", "dev1").commit()
        val service = Robolectric.buildService(WebSocketService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, WebSocketService::class.java), service.get().onBind(Intent()))
        val activity = Robolectric.buildActivity(MainActivity::class.java).create()
        service.create()
        activity.start().resume().visible()
        val root = activity.get().findViewById<FrameLayout>(R.id.rootLayout)!!
        assertTrue(ScreenShareBus.listener is ScreenShareOverlay)

        // The one listener the service registered is called directly with two assignments,
        // standing in for the socket.
        service.get().socket!!.listeners("playlist-update").single().call(JSONObject(
            """{"assignments": [{"id": "a", "items": []}, {"id": "b", "x": 0.5, "width": 0.5, "items": []}]}"""))
        // Idling runs whatever the update posted to the main looper before the views are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, root.childCount)

        activity.pause().stop().destroy()
        // Destroying the activity clears both the bus listener and the service's playlist
        // callback.
        assertNull(ScreenShareBus.listener)
        assertNull(service.get().onPlaylistUpdate)
        service.destroy()
    }
}
