/*
 * Runs WebSocketService against a Node controller process started in ../stubs on a free port, with
 * the service's preferences pointing at it. A reader thread queues the controller's stdout lines.
 * The test idles the main looper until the first line arrives or 20 s pass, then destroys the
 * service. It parses that first line as the wifi status event. The node process is destroyed in
 * finally, whether the assertions pass or not.
 */
package com.eltavo.player.service

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The service against the controller stand-in, over a real socket. */
@RunWith(RobolectricTestRunner::class)
class StandInControllerTest {
    @Test fun wifiStatusReachesTheController() {
        val context: Context = RuntimeEnvironment.getApplication()
        // The service only reaches the wifi code path when the package manager reports wifi.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI, true)
        // Takes a free port number and closes the socket again, so node can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        val stubs = File("../stubs").absoluteFile
        val node = ProcessBuilder("node", "controller.js", "--port", "$port",
            "--events", "events.example.json", "--files", ".").directory(stubs)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val lines = LinkedBlockingQueue<String>()
        // A separate thread reads node's output, so the test thread stays free to idle the looper.
        Thread { node.inputStream.bufferedReader().forEachLine { lines.add(it) } }.start()
        try {
            // commit writes synchronously, so the url and device id are stored before the service
            // is created.
            context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://127.0.0.1:$port").putString("device_id", "dev1").commit()
            val service = Robolectric.buildService(WebSocketService::class.java).create()
            val deadline = System.currentTimeMillis() + 20_000
            // The loop ends at the first output line or at the deadline.
            while (lines.isEmpty() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            service.destroy()
            // An empty queue parses as {}, so a timeout fails on the event name instead of
            // throwing.
            val status = JSONObject(lines.poll() ?: "{}")
            assertEquals("wifi-networks-status", status.optString("event"))
            // The expected report: n2 failed as rejected_by_android, and n1, n3 and n4 suggested,
            // in that order.
            assertEquals("""{"mode":"suggestions","results":[{"id":"n2","state":"failed","reason":"rejected_by_android"},""" +
                """{"id":"n1","state":"suggested"},{"id":"n3","state":"suggested"},{"id":"n4","state":"suggested"}]}""",
                status.optJSONObject("data")?.toString())
        } finally { node.destroy() }
    }
}
