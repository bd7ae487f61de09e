package com.eltavo.player.player

/**
 * A live input item: an HDMI or camera input of the device. This player has no such input to
 * show, so its zone turns black for the item's duration and the log says why.
 */
object LiveInput {
    const val MIME_TYPE = "video/live-input"

    fun isLiveInput(mimeType: String): Boolean = mimeType == MIME_TYPE
}
