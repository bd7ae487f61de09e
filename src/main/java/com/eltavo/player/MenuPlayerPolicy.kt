package com.eltavo.player

import org.json.JSONObject

/** What the menu-only build does with the controller's data. */
object MenuPlayerPolicy {
    fun isMenuOnly(): Boolean = BuildConfig.MENU_ONLY

    /** The payload the display plays: the playlist as sent, its other sections left as they are. */
    fun playbackPayload(data: JSONObject): JSONObject = data
}
