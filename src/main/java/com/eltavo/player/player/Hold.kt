package com.eltavo.player.player

/** A hold item keeps what its zone shows on screen for the item's duration. */
object Hold {
    const val MIME_TYPE = "application/x-hold"

    fun isHold(mimeType: String): Boolean = mimeType == MIME_TYPE
}
