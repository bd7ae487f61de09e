package com.eltavo.player.net

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.eltavo.player.admin.STPolicy
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Applies the controller's desired Wi-Fi list, persists it and reconciles
 *  again on connectivity changes; reports results via [onResult]. Every add
 *  records what it created; only recorded entries are changed or removed. */
class WifiNetworkManager(
    private val context: Context,
    private val onResult: (JSONObject) -> Unit
) {
    // Keystore-backed store (network passwords at rest). Null when the
    // Keystore is unavailable: then the lists live in memory only, never in
    // a plain file.
    private val store: SharedPreferences? = openStore(context)

    private val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val handler = Handler(Looper.getMainLooper())

    private var desired: List<WifiDesired> = listOf()
    private var managed: List<WifiManaged> = listOf()
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var lastReport: String? = null
    private var memoryDevice: String? = null

    // Set when this run retired or removed an entry: a settle reconcile follows.
    private var retiredThisRun = false
    private var removedThisRun = false
    // true: desired/managed could not be read at restore() — never modify or
    // delete based on such a baseline.
    private var destructiveBlocked = false
    private val reconcileSoon = Runnable { reconcile(false) }

    fun mode(): String = modeFor(context)

    @Synchronized
    fun restore(deviceId: String) {
        val d = read(KEY_DESIRED)
        val m = read(KEY_MANAGED)
        desired = d?.map { desiredFrom(it) } ?: listOf()
        managed = m?.map { managedFrom(it) } ?: listOf()
        // Either list unreadable or failing validation blocks modify and delete steps until the
        // next apply(). A null store reads as an empty list, not null, so memory-only mode is not
        // blocked.
        destructiveBlocked = d == null || m == null
        releaseIfRepaired(deviceId)
        // Set after releaseIfRepaired, which returns early for an empty id, so it cannot be
        // cleared there.
        if (deviceId.isEmpty()) destructiveBlocked = true
        // Owner mode only: grant ourselves fine location.
        if (mode() == "owner" && Build.VERSION.SDK_INT >= 29) {
            try {
                STPolicy(context).grantSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            } catch (_: Throwable) {}
        }
        watchConnectivity()
        if (desired.isNotEmpty() || managed.isNotEmpty()) reconcile(false)
    }

    // A stored device id that differs means the panel was paired as a new
    // screen: whatever we still manage is released (never deleted) and
    // desired is emptied.
    private fun releaseIfRepaired(deviceId: String) {
        if (deviceId.isEmpty()) return
        // A missing store or a failed read falls back to the id seen earlier in this process.
        val stored = try { store?.getString(KEY_DEVICE, null) } catch (_: Throwable) { null } ?: memoryDevice
        // No stored marker at all (null) also differs from deviceId, so lists restored without a
        // marker are released too.
        if (stored != deviceId && (managed.any { !it.released } || desired.isNotEmpty())) {
            Log.i(TAG, "wifi: paired as a new screen; ${managed.size} network(s) stay on the panel, released")
            managed = managed.map { it.copy(released = true) }
            desired = listOf()
            write("managed", JSONArray(managed.map { toJson(it) }))
            write("desired", JSONArray())
        }
        memoryDevice = deviceId
        // The marker is written on every call, whether or not a release happened.
        try { store?.edit()?.putString(KEY_DEVICE, deviceId)?.apply() } catch (_: Throwable) {}
    }

    @Synchronized
    fun stop() {
        // Cancels a pending settle or debounce run before unregistering the callback.
        handler.removeCallbacks(reconcileSoon)
        try {
            callback?.let { cm?.unregisterNetworkCallback(it) }
        } catch (_: Throwable) {}
        callback = null
    }

    @Synchronized
    fun apply(payload: JSONObject, deviceId: String) {
        // Check the pairing marker before taking the new list.
        releaseIfRepaired(deviceId)
        // Without a networks array nothing changes: no new list, no unblock and no report.
        val arr = payload.optJSONArray("networks") ?: return
        // Entries lacking an id or an SSID are dropped without any outcome.
        val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { it.optString("id", "").isNotEmpty() && it.optString("ssid", "").isNotEmpty() }
            .map { desiredFrom(it) }
        desired = list
        // The controller's desired list is the authority again — only from
        // here on may existing entries be modified or deleted.
        destructiveBlocked = false
        // Passwords are kept in the store; without a store they live in memory only.
        write("desired", JSONArray(list.map { toJson(it) }))
        reconcile(true)
    }

    @Synchronized
    fun reconcile(force: Boolean) {
        val mode = mode()
        dropVanished(mode)
        val plan = WifiPlan.plan(desired, managed, situation(mode))
        // A blocked run keeps its restored baseline; entries recorded by adds during the run are
        // still written at the end.
        if (!destructiveBlocked) managed = plan.updated
        val outcomes = plan.outcomes.toMutableList()
        // Reset before the steps so only this run's retirements and removals schedule a settle
        // reconcile.
        retiredThisRun = false
        removedThisRun = false
        for (step in plan.steps) {
            // No-destructive-baseline: unknown desired/managed may add, never
            // modify/delete anything already configured.
            if (destructiveBlocked && step !is WifiStep.Add) continue
            val entry = when (step) {
                is WifiStep.Update -> step.managed
                is WifiStep.Remove -> step.managed
                is WifiStep.Add -> null
            }
            if (entry != null) {
                // Re-read per step, because an earlier step in this loop may have changed which
                // network is connected.
                val s = situation(mode)
                if (WifiPlan.inUse(entry, s)) {
                    // A network in use is not touched; an update reports deferred.
                    if (step is WifiStep.Update) {
                        // Remove steps in use are skipped without any outcome; they are retried on
                        // a later run.
                        outcomes.add(WifiOutcome(step.desired.id, "deferred", WifiPlan.waitReason(entry, s)))
                    }
                    // Keep checking: the next connectivity change may have freed it.
                    continue
                }
            }
            try {
                val outcome = run(step, mode)
                if (outcome != null) outcomes.add(outcome)
            } catch (e: Throwable) {
                // Local API failure: reported as failed, not retried here.
                Log.w(TAG, "wifi step ${step::class.simpleName} failed: ${e::class.simpleName}")
                // A SecurityException means a missing permission; every other throwable is
                // reported as rejected_by_android.
                val security = e is SecurityException
                failure(step, if (security) "permission_denied" else "rejected_by_android")?.let { outcomes.add(it) }
            }
        }
        // Only the saved-network modes persist here, and only when the plan had steps.
        if (Build.VERSION.SDK_INT < 26 && mode != "suggestions" && plan.steps.isNotEmpty()) {
            // Before API 26 changes are persisted with saveConfiguration.
            try { wifi?.saveConfiguration() } catch (_: Throwable) {}
        }
        write("managed", JSONArray(managed.map { toJson(it) }))
        // The platform needs a moment to settle removals; wait once and let
        // the next run observe the settled state (or the callback does).
        if (retiredThisRun || removedThisRun) {
            handler.removeCallbacks(reconcileSoon)
            handler.postDelayed(reconcileSoon, SETTLE_MS)
        }
        // With Wi-Fi off, applied/suggested networks carry the reason wifi_off.
        val wifiOff = wifi?.isWifiEnabled == false
        val reported = outcomes.map {
            // Only the reason changes; the state stays applied or suggested.
            if (wifiOff && it.state in listOf("applied", "suggested")) it.copy(reason = "wifi_off") else it
        }
        report(reported, force)
    }

    /** Remove steps report nothing. */
    private fun run(step: WifiStep, mode: String): WifiOutcome? = when (step) {
        is WifiStep.Add -> add(step.desired, mode)
        is WifiStep.Update -> update(step.managed, step.desired, mode)
        is WifiStep.Remove -> { remove(step.managed, mode); null }
    }

    private fun failure(step: WifiStep, reason: String): WifiOutcome? = when (step) {
        is WifiStep.Add -> WifiOutcome(step.desired.id, "failed", reason)
        is WifiStep.Update -> WifiOutcome(step.desired.id, "failed", reason)
        is WifiStep.Remove -> null
    }

    private fun add(d: WifiDesired, mode: String): WifiOutcome {
        if (mode == "suggestions") {
            if (Build.VERSION.SDK_INT < 29) return WifiOutcome(d.id, "unsupported", "rejected_by_android")
            // A null WifiManager throws here; reconcile catches it and reports
            // rejected_by_android.
            val status = wifi!!.addNetworkSuggestions(listOf(suggestionFor(d)))
            // ADD_DUPLICATE counts as success, so re-adding an identical suggestion is recorded as
            // suggested.
            if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS &&
                status != WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE
            ) {
                val reason = when (status) {
                    WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED -> "permission_denied"
                    else -> "rejected_by_android"
                }
                return WifiOutcome(d.id, "failed", reason)
            }
            // Suggestions have no network id: recorded with -1.
            managed = managed.filter { it.id != d.id } + managedFrom(d, -1)
            return WifiOutcome(d.id, "suggested")
        }
        // A network with this SSID configured outside our list is never taken over.
        when (configuredByHand(d)) {
            // An unreadable list cannot prove the SSID is ours, so the add is refused rather than
            // risking a takeover.
            null -> return WifiOutcome(d.id, "failed", "permission_denied")
            true -> return WifiOutcome(d.id, "failed", "already_configured_by_hand")
            false -> {}
        }
        val id = addConfig(configFor(d), mode)
        if (id < 0) return WifiOutcome(d.id, "failed", "rejected_by_android")
        // applied = the platform accepted the config; the connection itself
        // is not verified.
        wifi!!.enableNetwork(id, false)
        managed = managed.filter { it.id != d.id } + managedFrom(d, id)
        return WifiOutcome(d.id, "applied")
    }

    private fun update(m: WifiManaged, d: WifiDesired, mode: String): WifiOutcome {
        val identity = m.ssid == d.ssid && m.security == d.security
        // Same SSID and security on a saved network we own: update it in
        // place. Suggestions are never updated in place.
        if (identity && m.netId >= 0 && mode != "suggestions") {
            // Setting networkId makes updateNetwork change the existing config instead of creating
            // one.
            val c = configFor(d).apply { networkId = m.netId }
            val result = wifi!!.updateNetwork(c)
            if (result < 0) return WifiOutcome(d.id, "failed", "rejected_by_android")
            wifi.enableNetwork(result, false)
            // Records the id returned by updateNetwork.
            managed = managed.map { if (it.id == m.id) managedFrom(d, result) else it }
            return WifiOutcome(d.id, "applied")
        }
        // Same identity as a suggestion on API 30+: add it again over the old one.
        if (identity && m.netId < 0 && mode == "suggestions" && Build.VERSION.SDK_INT >= 30) {
            return add(d, mode)
        }
        if (identity && m.netId < 0 && mode == "suggestions") {
            // Below API 30: remove the old suggestion, then add; if the add
            // fails, the old one is suggested again.
            val removed = remove(m, mode)
            if (!removed) return WifiOutcome(d.id, "failed", "rejected_by_android")
            // The add may throw; catching it here lets the old suggestion be restored below.
            val retried = try { add(d, mode) }
            catch (_: Throwable) { WifiOutcome(d.id, "failed", "rejected_by_android") }
            if (retried.state != "suggested") {
                // Restore errors are ignored; the reported outcome is still the failed
                // replacement.
                try { add(WifiDesired(m.id, m.ssid, m.security, m.hidden, m.priority, m.password), mode) } catch (_: Throwable) {}
            }
            return retried
        }
        // Otherwise retire the old entry under a key no desired id can match,
        // then add the new one.
        val retired = m.copy(id = RETIRED_PREFIX + UUID.randomUUID())
        managed = managed.map { if (it.id == m.id) retired else it }
        val replacement = try { add(d, mode) } catch (_: Throwable) { WifiOutcome(d.id, "failed", "rejected_by_android") }
        if (replacement.state == "applied" || replacement.state == "suggested") {
            retiredThisRun = true
        } else {
            // add failed: roll back immediately — the old entry is active
            // again, not retired.
            managed = managed.filter { it.id != d.id }.map { if (it.id == retired.id) m else it }
        }
        return replacement
    }

    private fun remove(m: WifiManaged, mode: String): Boolean {
        // netId < 0 marks a suggestion entry (recorded with -1 in add).
        if (m.netId < 0) {
            // Suggestion entry: remove the suggestion; below API 29 none can exist.
            val gone = if (Build.VERSION.SDK_INT >= 29) {
                val status = wifi!!.removeNetworkSuggestions(listOf(suggestionFor(
                    WifiDesired(m.id, m.ssid, m.security, m.hidden, m.priority, m.password))))
                // REMOVE_INVALID: already gone on the platform side.
                status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS ||
                    status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_REMOVE_INVALID
            } else {
                // Below API 29 nothing can exist on the platform, so the entry is simply dropped.
                true
            }
            if (gone) {
                managed = managed.filter { it.id != m.id }
                removedThisRun = true
            }
            return gone
        }
        // Without device owner a saved network cannot be removed: it is
        // released instead.
        if (mode == "suggestions") {
            Log.i(TAG, "wifi: cannot remove a saved network without device owner; " +
                "it stays on the panel, released")
            managed = managed.map { if (it.id == m.id) it.copy(released = true) else it }
            // Set so a settle reconcile follows, as for a real removal.
            removedThisRun = true
            return true
        }
        val ok = wifi!!.removeNetwork(m.netId)
        // A failed removeNetwork still counts as done when the saved list no longer holds the id.
        // An unreadable list (null) is not proof, so the entry stays.
        if (ok || (savedNetIds()?.contains(m.netId) == false)) {
            managed = managed.filter { it.id != m.id }
            removedThisRun = true
            return true
        }
        return false
    }

    /** Drops managed entries that vanished from the platform. Entries we
     *  cannot prove gone stay — an unreadable list must not erase ownership. */
    private fun dropVanished(mode: String) {
        val suggestions = mode == "suggestions"
        // null when the platform list is unreadable: then nothing is dropped.
        val saved = if (!suggestions) savedNetIds() else null
        // The platform returns only this app's own suggestions. Below API 30 there is no such
        // list, so null keeps every suggestion entry.
        val suggestedSsids = if (suggestions && Build.VERSION.SDK_INT >= 30) try {
            wifi?.networkSuggestions?.map { it.ssid }
        } catch (_: Throwable) { null } else null
        managed = managed.filter { e ->
            when {
                // A null saved list keeps every saved entry.
                e.netId >= 0 && saved != null -> saved.contains(e.netId)
                e.netId < 0 && suggestedSsids != null -> suggestedSsids.contains(e.ssid)
                else -> true
            }
        }
    }

    /** null if the list cannot be read — then not an empty set. */
    private fun savedNetIds(): Set<Int>? = try {
        wifi?.configuredNetworks?.map { it.networkId }?.toSet()
    } catch (_: SecurityException) { null }

    /** Owner mode on API 31+ adds through the privileged call. */
    private fun addConfig(c: WifiConfiguration, mode: String): Int =
        if (mode == "owner" && Build.VERSION.SDK_INT >= 31) {
            val r = wifi!!.addNetworkPrivileged(c)
            // Every other status code maps to -1, which add reports as rejected.
            if (r.statusCode == WifiManager.AddNetworkResult.STATUS_SUCCESS) r.networkId else -1
        } else wifi!!.addNetwork(c)

    /** true if the SSID is configured outside our list; null if the list
     *  cannot be read. */
    private fun configuredByHand(d: WifiDesired): Boolean? {
        // Suggestion entries add -1 here, which no configured networkId matches.
        val ours = managed.map { it.netId }.toSet()
        val configured = try { wifi!!.configuredNetworks } catch (_: SecurityException) { null } ?: return null
        // WifiConfiguration stores SSIDs in quoted form, so the comparison uses the quoted SSID.
        return configured.any { it.SSID == WifiPlan.quoted(d.ssid) && it.networkId !in ours }
    }

    private fun configFor(d: WifiDesired): WifiConfiguration = WifiConfiguration().also { c ->
        c.SSID = WifiPlan.quoted(d.ssid)
        c.hiddenSSID = d.hidden
        // Priority is set only when given; otherwise the platform default applies.
        d.priority?.let { c.priority = it }
        when (d.security) {
            "open" -> c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            "wpa2" -> {
                c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                c.preSharedKey = WifiPlan.pskForConfig(d.password ?: "")
            }
            "wpa3" -> {
                if (Build.VERSION.SDK_INT >= 30) {
                    c.setSecurityParams(WifiConfiguration.SECURITY_TYPE_SAE)
                } else if (Build.VERSION.SDK_INT >= 29) {
                    c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.SAE)
                }
                // The WPA3 passphrase is stored quoted, in WifiConfiguration's format.
                c.preSharedKey = WifiPlan.quoted(d.password ?: "")
            }
        }
    }

    private fun suggestionFor(d: WifiDesired): WifiNetworkSuggestion = WifiNetworkSuggestion.Builder().apply {
        setSsid(d.ssid)
        // Hidden SSIDs can be set on suggestions only from API 30.
        if (Build.VERSION.SDK_INT >= 30) setIsHiddenSsid(d.hidden)
        d.priority?.let { setPriority(it) }
        // "open" sets no passphrase, which builds an open suggestion.
        when (d.security) {
            "wpa2" -> setWpa2Passphrase(d.password ?: "")
            "wpa3" -> setWpa3Passphrase(d.password ?: "")
        }
    }.build()

    private fun situation(mode: String): WifiSituation {
        val info: WifiInfo? = try { wifi?.connectionInfo } catch (_: Throwable) { null }
        // networkId -1 means not associated, so it becomes null.
        val netId = info?.networkId?.takeIf { it >= 0 }
        // Count the Wi-Fi transports among all networks: more than one means
        // Wi-Fi is switching right now, -1 means unknown.
        val transports = try {
            val m = cm
            // A null ConnectivityManager counts as 0 transports, so WifiInfo decides.
            m?.allNetworks?.count { m.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true } ?: 0
        } catch (_: Throwable) { -1 }
        // Without a Wi-Fi transport, WifiInfo is the fallback.
        val connected = transports != 0 || netId != null ||
            info?.supplicantState == SupplicantState.COMPLETED
        // Switching or unknown: treated as connected with nothing known.
        return if (transports in 0..1) {
            // 0 or 1 Wi-Fi transports: WifiInfo gives the connected id and SSID; -1 or 2 and more
            // take the branch below.
            WifiSituation(
                mode, Build.VERSION.SDK_INT, connected, netId,
                WifiPlan.ssidFromWifiInfo(info?.ssid)
            )
        } else {
            WifiSituation(mode, Build.VERSION.SDK_INT, true, null, null)
        }
    }

    private fun watchConnectivity() {
        // Registers only once; without a ConnectivityManager nothing is watched.
        if (callback != null || cm == null) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Callbacks only post to the main handler; reconcile itself runs on the main looper.
            override fun onAvailable(network: Network) = soon()
            override fun onLost(network: Network) = soon()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = soon()
        }
        try {
            cm.registerNetworkCallback(NetworkRequest.Builder().build(), cb)
            callback = cb
        } catch (e: Throwable) { Log.w(TAG, "wifi: cannot watch connectivity: ${e.message}") }
    }

    private fun soon() {
        // Nothing to reconcile yet, so no run is scheduled.
        if (desired.isEmpty() && managed.isEmpty()) return
        // Bursts of callbacks collapse into one reconcile SETTLE_MS after the last one.
        handler.removeCallbacks(reconcileSoon)
        handler.postDelayed(reconcileSoon, SETTLE_MS)
    }

    private fun report(outcomes: List<WifiOutcome>, force: Boolean) {
        // Results are limited to current desired ids; retired and removed entries are never
        // reported.
        val ids = desired.map { it.id }.toSet()
        val results = outcomes.filter { it.id in ids }
        val arr = JSONArray(results.map { o ->
            JSONObject().put("id", o.id).put("state", o.state)
                .apply { o.reason?.let { put("reason", it) } }
        })
        val payload = JSONObject().put("mode", mode()).put("results", arr)
        val sig = payload.toString()
        // Identical payloads are sent once unless forced; apply() always forces a report.
        if (!force && sig == lastReport) return
        lastReport = sig
        onResult(payload)
    }

    private fun read(key: String): List<JSONObject>? = try {
        // A missing store gives "[]", an empty list rather than null.
        val s = store?.getString(key, null) ?: "[]"
        // A non-object element throws the cast, which makes the whole list null.
        JSONArray(s).let { arr -> (0 until arr.length()).map { arr.get(it) as JSONObject } }
            .takeIf { list -> list.all {
                // One invalid entry rejects the whole list, not just that entry. A desired entry of
                // another security was taken by apply(); the plan reports it unsupported.
                it.optString("id").isNotEmpty() && it.optString("ssid").isNotEmpty() &&
                    (key == KEY_DESIRED || it.optString("security") in listOf("open", "wpa2", "wpa3"))
            } }
    } catch (_: Throwable) { null }

    private fun write(key: String, arr: JSONArray) {
        try {
            store?.edit()?.putString(key, arr.toString())?.apply()
        } catch (e: Throwable) {
            Log.w(TAG, "wifi: store write failed: ${e.message}")
        }
    }

    private fun desiredFrom(o: JSONObject) = WifiDesired(
        id = o.optString("id"), ssid = o.optString("ssid"),
        security = o.optString("security", "wpa2"),
        hidden = o.optBoolean("hidden", false),
        priority = if (o.has("priority") && !o.isNull("priority")) o.optInt("priority") else null,
        password = if (o.has("password") && !o.isNull("password")) o.optString("password") else null
    )

    private fun managedFrom(o: JSONObject) = WifiManaged(
        id = o.optString("id"), ssid = o.optString("ssid"),
        security = o.optString("security", "wpa2"),
        hidden = o.optBoolean("hidden", false),
        priority = if (o.has("priority") && !o.isNull("priority")) o.optInt("priority") else null,
        password = if (o.has("password") && !o.isNull("password")) o.optString("password") else null,
        netId = o.optInt("net_id", -1),
        released = o.optBoolean("released", false)
    )

    private fun managedFrom(d: WifiDesired, netId: Int) = WifiManaged(
        id = d.id, ssid = d.ssid, security = d.security, hidden = d.hidden,
        priority = d.priority, password = d.password, netId = netId
    )

    private fun toJson(d: WifiDesired) = JSONObject()
        .put("id", d.id).put("ssid", d.ssid).put("security", d.security)
        .put("hidden", d.hidden)
        .put("priority", d.priority ?: JSONObject.NULL)
        .put("password", d.password ?: JSONObject.NULL)

    private fun toJson(m: WifiManaged) =
        toJson(WifiDesired(m.id, m.ssid, m.security, m.hidden, m.priority, m.password))
            .put("net_id", m.netId)
            .put("released", m.released)

    companion object {
        private const val TAG = "WifiNetworks"
        // Retired ids are this prefix plus a random UUID.
        private const val RETIRED_PREFIX = "retired:"
        // settle wait after platform removals — not a retry loop
        private const val SETTLE_MS = 4000L
        private const val KEY_DESIRED = "desired"
        private const val KEY_MANAGED = "managed"
        private const val KEY_DEVICE = "device_id"

        /** Encrypted store for the network lists; null when the Keystore is unavailable. */
        private fun openStore(context: Context): SharedPreferences? = try {
            val master = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                context, "wifi_networks_secure", master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Throwable) {
            Log.w(TAG, "wifi: Keystore-backed store unavailable, keeping the list in memory only: ${e.message}")
            null
        }

        /** Mode from the API level, device owner state and Wi-Fi availability. */
        fun modeFor(context: Context): String {
            // Wi-Fi counts only when the feature is declared and the service exists.
            val hasWifi = context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)
                && context.applicationContext.getSystemService(Context.WIFI_SERVICE) != null
            // Any failure of the policy check counts as not device owner.
            val owner = try { STPolicy(context).isDeviceOwner() } catch (_: Throwable) { false }
            return WifiModeLogic.mode(Build.VERSION.SDK_INT, owner, hasWifi)
        }
    }
}
