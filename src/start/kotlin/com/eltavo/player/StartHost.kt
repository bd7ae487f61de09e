package com.eltavo.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.eltavo.player.service.WebSocketService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The start's host: plays Android's part for the app under Robolectric, no more. It gives the
 * device its settings (`server_url`, `device_id`) and Wi-Fi, launches [MainActivity], creates the
 * [WebSocketService] the activity starts and binds, keeps the main looper running for
 * `start.seconds`, prints the app's log and saves a screenshot of the display (drawn by
 * Robolectric's native graphics, which start.sh turns on where its library exists: x86_64).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI, true)
        app.getSharedPreferences("${app.packageName}_preferences", Context.MODE_PRIVATE).edit()
            .putString("server_url", System.getProperty("server.url", ""))
            .putString("device_id", System.getProperty("device.id", "display-1"))
            .commit()
        // As on a device: the activity's onCreate starts and binds the service, which is created
        // next; its binder reaches the activity's connection.
        val service = Robolectric.buildService(WebSocketService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, WebSocketService::class.java), service.get().onBind(Intent()))
        val activity = Robolectric.buildActivity(MainActivity::class.java).create()
        service.create()
        activity.start().postCreate(null).resume().visible()

        val end = System.currentTimeMillis() + System.getProperty("start.seconds", "20").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }

        val root = activity.get().window.decorView
        val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val out = File(System.getProperty("start.out", "."), "screen.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")

        activity.pause().stop().destroy()
        service.destroy()
    }
}
