package com.eltavo.player.net

/**
 * Pure desired→actual planning for owner-set Wi-Fi networks. Intentionally
 * dependency-free (no Android); a platform executor applies the plan. Every
 * desired config gets an outcome and every managed record is accounted for.
 *
 * Guardrails enforced here:
 *  - no duplicate SSIDs (second → rejected_by_android);
 *  - unsupported capability (unknown security or mode, WPA3 on old OS, hidden
 *    suggestions before API 30, hex PSK as a suggestion) → unsupported, no writes;
 *  - a network IN USE is never updated or removed this cycle → deferred;
 *  - an SSID held by another record defers, or fails as configured by hand when
 *    that record was released;
 *  - released records are never removed.
 */
object WifiPlan {

    const val SECURITY_OPEN = "open"
    const val SECURITY_WPA2 = "wpa2"
    const val SECURITY_WPA3 = "wpa3"

    /**
     * Null when this config can be delivered in [mode] on [sdkInt]; otherwise a
     * stable reason code for the outcome.
     */
    fun unsupportedReason(d: WifiDesired, mode: String, sdkInt: Int): String? = when {
        mode == "unsupported" || !listOf(SECURITY_OPEN, SECURITY_WPA2, SECURITY_WPA3).contains(d.security) ->
            "rejected_by_android"
        d.security == SECURITY_WPA3 && sdkInt < 29 -> "wpa3_needs_android_10"
        // Suggestions are exempt from the API 30 requirement for WPA3.
        d.security == SECURITY_WPA3 && mode != "suggestions" && sdkInt < 30 ->
            "wpa3_needs_android_11"
        mode == "suggestions" && d.hidden && sdkInt < 30 -> "hidden_needs_android_11"
        // A 64-hex raw key is not accepted as a suggestion.
        mode == "suggestions" && d.security == SECURITY_WPA2 && isHexKey(d.password) ->
            "hex_key_needs_saved_network"
        else -> null
    }

    /** 64 hex chars = a raw 256-bit WPA2 PSK. */
    fun isHexKey(p: String?): Boolean =
        p != null && p.length == 64 && p.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    /**
     * Whether [m] is the network Wi-Fi is currently connected to. Matched by netId
     * when both are known, else by SSID; with neither known, any active Wi-Fi
     * connection counts as in use.
     */
    fun inUse(m: WifiManaged, s: WifiSituation): Boolean {
        if (!s.wifiActive) return false
        if (knowsNetId(m, s)) return m.netId == s.currentNetId
        if (!s.currentSsid.isNullOrEmpty()) return m.ssid == s.currentSsid
        // Wi-Fi is active but neither netId nor SSID identifies it, so the record is treated as
        // possibly connected.
        return true
    }

    /** A connected network is *provably* our record only when both netIds are known non-negative. */
    private fun knowsNetId(m: WifiManaged, s: WifiSituation): Boolean {
        // A negative or absent netId means it is unknown, not a match.
        val cur = s.currentNetId ?: return false
        return cur >= 0 && m.netId >= 0
    }

    fun waitReason(m: WifiManaged, s: WifiSituation): String =
        if (knowsNetId(m, s) || !s.currentSsid.isNullOrEmpty()) "connected_network_in_use"
        else "connected_network_unknown"

    /** Outside suggestions mode a record only counts once it holds a network id. */
    private fun rightKind(m: WifiManaged, mode: String): Boolean =
        mode == "suggestions" || m.netId >= 0

    fun plan(
        desired: List<WifiDesired>,
        managed: List<WifiManaged>,
        s: WifiSituation
    ): WifiPlanResult {
        val applied = if (s.mode == "suggestions") "suggested" else "applied"
        val outcomes = mutableListOf<WifiOutcome>()
        val seen = mutableSetOf<String>()
        // The first entry per SSID is kept; each later duplicate gets a failed outcome here, so
        // those outcomes precede all others and that entry gets no step.
        val desiredList = desired.filter { seen.add(it.ssid) || run {
            outcomes.add(WifiOutcome(it.id, "failed", "rejected_by_android")); false
        } }
        val desiredIds = desiredList.map { it.id }.toSet()

        // A desired entry without a record of its own takes over the first record
        // with its SSID that no desired entry claims and that was not released.
        val working = managed.toMutableList()
        for (d in desiredList) {
            // Takeover runs only for entries with no record of their own, and never claims a
            // record another desired entry owns or a released one (that fails as configured by hand
            // below). The record keeps its network and simply adopts the desired id.
            if (working.any { it.id == d.id }) continue
            val idx = working.indexOfFirst { it.ssid == d.ssid && !it.released && !desiredIds.contains(it.id) }
            if (idx >= 0) working[idx] = working[idx].copy(id = d.id)
        }
        // Built after takeover so adopted records are found under their new desired id.
        val byId = working.associateBy { it.id }

        val adds = mutableListOf<WifiStep>()
        val updates = mutableListOf<WifiStep>()
        val removals = mutableListOf<WifiStep>()
        val deferredRemovals = mutableListOf<WifiManaged>()

        for (d in desiredList) {
            val m = byId[d.id]
            val unsupported = unsupportedReason(d, s.mode, s.sdkInt)
            // Searched in working after takeover, so an adopted record never counts as its own
            // overlap.
            val overlap = working.firstOrNull { it.id != d.id && it.ssid == d.ssid }
            when {
                // Checked first so an unsupported config yields no add, update or removal for its
                // own record.
                unsupported != null ->
                    outcomes.add(WifiOutcome(d.id, "unsupported", unsupported))
                // Placed before the in-use check so an unchanged, connected network still reports
                // applied rather than deferred.
                m != null && m.sameAs(d) && rightKind(m, s.mode) ->
                    outcomes.add(
                        WifiOutcome(
                            d.id,
                            // Records holding a network id are applied; otherwise the mode's status.
                            if (m.netId >= 0) "applied" else applied
                        )
                    )
                m != null && inUse(m, s) ->
                    outcomes.add(WifiOutcome(d.id, "deferred", waitReason(m, s)))
                // Another record holds this SSID; a released one was configured by hand.
                overlap != null && overlap.released ->
                    outcomes.add(WifiOutcome(d.id, "failed", "already_configured_by_hand"))
                // Wait until the other record gives up the SSID.
                overlap != null ->
                    outcomes.add(WifiOutcome(d.id, "deferred", "waiting_for_other_network"))
                m == null -> adds.add(WifiStep.Add(d))
                else -> updates.add(WifiStep.Update(m, d))
            }
        }

        // Records no longer desired are removed unless released; in-use ones wait.
        for (m in working) {
            // Adopted records now carry a desired id and are skipped, so takeover never also
            // removes them.
            if (desiredIds.contains(m.id)) continue
            when {
                m.released -> Unit
                inUse(m, s) -> deferredRemovals.add(m)
                else -> removals.add(WifiStep.Remove(m))
            }
        }

        // Steps are ordered adds, then updates, then removals; updated returns working with
        // adopted ids for the caller to persist.
        return WifiPlanResult(
            steps = adds + updates + removals,
            outcomes = outcomes,
            deferredRemovals = deferredRemovals,
            updated = working
        )
    }

    /** SSID/password in config form: quoted strings, hex keys raw. */
    fun quoted(s: String) = "\"$s\""
    /**
     * A 64-hex key goes in raw; "secret" becomes "\"secret\"".
     */
    fun pskForConfig(password: String): String =
        if (isHexKey(password)) password else quoted(password)

    /** SSID from WifiInfo without its quotes; null when unknown or not quoted. */
    fun ssidFromWifiInfo(raw: String?): String? {
        if (raw.isNullOrEmpty() || raw == "<unknown ssid>" || raw == "0x") return null
        // The length check keeps a lone quote from passing both tests and reaching substring(1,
        // 0).
        return if (raw.length >= 2 && raw.startsWith("\"") && raw.endsWith("\""))
            raw.substring(1, raw.length - 1) else null
    }

}
