package com.eltavo.player.net

/** One network of the controller's desired list. */
data class WifiDesired(
    val id: String,
    val ssid: String,
    val security: String,
    val hidden: Boolean,
    val priority: Int?,
    val password: String?
)

/** A network this app created; [netId] is -1 for a suggestion. A released
 *  record stays on the panel but is no longer ours to change. */
data class WifiManaged(
    val id: String,
    val ssid: String,
    val security: String,
    val hidden: Boolean,
    val priority: Int?,
    val password: String?,
    val netId: Int,
    val released: Boolean = false
) {
    /** True when the record already holds exactly what [d] asks for. */
    fun sameAs(d: WifiDesired): Boolean = WifiDesired(id, ssid, security, hidden, priority, password) == d
}

/** What the platform shows right now; [currentNetId]/[currentSsid] null when unknown. */
data class WifiSituation(
    val mode: String,
    val sdkInt: Int,
    val wifiActive: Boolean,
    val currentNetId: Int?,
    val currentSsid: String?
)

/** Reported per desired id: state applied/suggested/deferred/failed/unsupported. */
data class WifiOutcome(val id: String, val state: String, val reason: String? = null)

sealed class WifiStep {
    data class Add(val desired: WifiDesired) : WifiStep()
    data class Update(val managed: WifiManaged, val desired: WifiDesired) : WifiStep()
    data class Remove(val managed: WifiManaged) : WifiStep()
}

/** [updated] is the managed list with taken-over records under their new ids. */
data class WifiPlanResult(
    val steps: List<WifiStep>,
    val outcomes: List<WifiOutcome>,
    val deferredRemovals: List<WifiManaged>,
    val updated: List<WifiManaged>
)

object WifiModeLogic {
    /** owner: device owner saves networks; suggestions: API 29+; saved: a
     *  plain app saves networks below API 29; unsupported: no Wi-Fi. */
    fun mode(sdkInt: Int, owner: Boolean, hasWifi: Boolean): String = when {
        !hasWifi -> "unsupported"
        owner -> "owner"
        sdkInt >= 29 -> "suggestions"
        else -> "saved"
    }
}
