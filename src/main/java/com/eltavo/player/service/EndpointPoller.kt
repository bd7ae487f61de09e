package com.eltavo.player.service

import org.json.JSONArray

/** Polls the display's endpoints; the menu-only build creates none. */
interface EndpointPoller {
    fun update(endpoints: JSONArray?)

    fun persist()
}
