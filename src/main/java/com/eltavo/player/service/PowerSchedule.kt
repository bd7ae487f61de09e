package com.eltavo.player.service

import org.json.JSONObject

/** Adopts the payload's power schedule; the menu-only build creates none. */
interface PowerSchedule {
    fun update(schedule: JSONObject?)
}
