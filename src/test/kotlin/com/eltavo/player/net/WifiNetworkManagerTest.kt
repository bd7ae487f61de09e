/*
 * Runs one network list through WifiNetworkManager.apply and checks the single status report and
 * what Robolectric's WifiManager ends up holding, once as a plain app and once as device owner. In
 * the list n2 repeats n1's SSID and n3 has none.
 */
package com.eltavo.player.net

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import com.eltavo.player.admin.AdminReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WifiNetworkManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val wifi = context.getSystemService(WifiManager::class.java)!!
    private val list = JSONObject("""{"networks": [{"id": "n1", "ssid": "Cafe", "password": "secret12"},
        {"id": "n2", "ssid": "Cafe"}, {"id": "n3"}]}""")

    @Before fun wifiDevice() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI, true)
    }

    private fun applied(): String {
        val reports = mutableListOf<JSONObject>()
        WifiNetworkManager(context) { reports.add(it) }.apply(list, "dev1")
        // single() fails the test unless exactly one report was sent.
        return reports.single().toString()
    }

    /**
     * Without device ownership n1 becomes a suggestion, while n2, with the same SSID, is rejected.
     */
    @Test fun suggestsNetworks() {
        assertEquals("""{"mode":"suggestions","results":[{"id":"n2","state":"failed","reason":"rejected_by_android"},""" +
            """{"id":"n1","state":"suggested"}]}""", applied())
        assertEquals(listOf("Cafe"), wifi.networkSuggestions.map { it.ssid })
    }

    /**
     * As device owner n1 is saved, so its SSID shows up quoted in configuredNetworks.
     */
    @Test fun deviceOwnerSavesNetworks() {
        shadowOf(context.getSystemService(DevicePolicyManager::class.java)!!)
            .setDeviceOwner(ComponentName(context, AdminReceiver::class.java))
        assertEquals("""{"mode":"owner","results":[{"id":"n2","state":"failed","reason":"rejected_by_android"},""" +
            """{"id":"n1","state":"applied"}]}""", applied())
        assertEquals(listOf("\"Cafe\""), wifi.configuredNetworks.map { it.SSID })
    }
}
