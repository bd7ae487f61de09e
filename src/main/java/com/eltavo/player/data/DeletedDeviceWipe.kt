package com.eltavo.player.data

import org.json.JSONArray

object DeletedDeviceWipe {
    /** The `content_id` of each trigger object; triggers without one name nothing. */
    fun triggerContentIds(triggers: JSONArray): Set<String> =
        (0 until triggers.length()).mapNotNull { triggers.optJSONObject(it)?.optString("content_id") }
            .filter { it.isNotEmpty() }.toSet()
}
