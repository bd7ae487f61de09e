package com.eltavo.player.player

/** How a zone switches between items; chosen by [ZoneTransitionPolicy.decide]. */
enum class ZoneTxMode {
    /** Plain switch without animation (the default). */
    CUT,
    /** GL transition driven by a shader. */
    SHADER,
    /** GL crossfade, used when no shader is available. */
    GL_CROSSFADE,
    /** View-based crossfade. */
    VIEW_CROSSFADE,
}
