package com.eltavo.player.util

import android.util.Log

/** Player log lines, under the player's own tags. */
object DebugLog {
    fun i(tag: String, msg: String) { Log.i(tag, msg) }

    fun w(tag: String, msg: String) { Log.w(tag, msg) }
}
