package com.eltavo.player.player

/** Kinds of content a zone can target. */
enum class ZoneTarget { IMAGE, VIDEO_FILE, VIDEO_STREAM, WEB, LIVE, HOLD, NONE }
