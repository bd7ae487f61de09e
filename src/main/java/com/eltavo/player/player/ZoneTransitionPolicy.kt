package com.eltavo.player.player

// Pure zone-transition decisions, kept free of rendering code so they can be
// unit-tested on their own.
object ZoneTransitionPolicy {

    const val MAX_VIEW_FADES = 4

    const val START_DEADLINE_MS = 1200L

    const val PREP_DEADLINE_MS = 2500L

    const val VIDEO_FIRST_FRAME_CAP_MS = 2500L

    const val PARK_MS = 64L

    /** Devices with less total memory than this are limited in GL contexts. */
    const val LOW_MEM_BYTES = 2_500L * 1024 * 1024

    /**
     * Classifies a zone item into the target it is rendered on. Widgets, bundles
     * and YouTube items go to the web target; video with a remote URL or without a
     * cached file is streamed, otherwise played from the file.
     */
    fun targetKind(
        mimeType: String, widgetType: String?, remoteUrl: String?, hasCachedFile: Boolean,
    ): ZoneTarget = when {
        // Order matters because the first match wins: a widget type forces WEB whatever the mime
        // type, and the specific checks must run before the generic video/ prefix.
        widgetType != null -> ZoneTarget.WEB
        mimeType == "application/vnd.screentinker.bundle+zip" -> ZoneTarget.WEB
        Hold.isHold(mimeType) -> ZoneTarget.HOLD
        mimeType == "video/youtube" -> ZoneTarget.WEB
        LiveInput.isLiveInput(mimeType) -> ZoneTarget.LIVE
        // HLS and RTSP always stream, even when a cached file exists.
        mimeType == "video/hls" || mimeType == "video/rtsp" -> ZoneTarget.VIDEO_STREAM
        // An empty remoteUrl counts as absent; a video with no cached file streams.
        mimeType.startsWith("video/") -> if (!remoteUrl.isNullOrEmpty() || !hasCachedFile) {
            ZoneTarget.VIDEO_STREAM
        } else ZoneTarget.VIDEO_FILE
        mimeType.startsWith("image/") -> ZoneTarget.IMAGE
        else -> ZoneTarget.NONE
    }

    /**
     * Picks the transition mode. A transition runs only when effects are defined,
     * it goes from one item to a different one, and both sides are media
     * (image or video file); everything else is a cut.
     */
    fun decide(
        spec: TransitionSpec?, prevIdx: Int, nextIdx: Int,
        from: ZoneFace, to: ZoneTarget,
        glUsable: Boolean, glSlotFree: Boolean, viewSlotFree: Boolean,
        shaderFound: Boolean,
    ): ZoneTxMode {
        if (spec == null || spec.effects.isEmpty()) return ZoneTxMode.CUT
        // A negative prevIdx means no previous item, and an item replacing itself gets a cut.
        if (prevIdx < 0 || prevIdx == nextIdx) return ZoneTxMode.CUT
        // only media-to-media swaps are animated
        if (from != ZoneFace.IMAGE && from != ZoneFace.VIDEO) return ZoneTxMode.CUT
        if (to != ZoneTarget.IMAGE && to != ZoneTarget.VIDEO_FILE) return ZoneTxMode.CUT
        // GL is preferred; a missing shader falls back to a GL crossfade rather than a cut.
        if (glUsable && glSlotFree) return if (shaderFound) ZoneTxMode.SHADER else ZoneTxMode.GL_CROSSFADE
        return if (viewSlotFree) ZoneTxMode.VIEW_CROSSFADE else ZoneTxMode.CUT
    }

    /** Image fit precedence: item override > zone default > cover. */
    fun imageFit(itemFit: String?, zoneFit: String?): String {
        // An empty item fit defers to the zone fit; null or any other value becomes cover.
        val v = itemFit?.takeIf { it.isNotEmpty() } ?: zoneFit ?: ""
        return when (v) {
            "contain", "fill" -> v
            else -> "cover"
        }
    }

    /**
     * Remaining dwell after a transition started at [startedAt]: the time left
     * of the item, but never less than half its duration.
     */
    fun dwellAfterTransition(
        durationMs: Long, startedAt: Long, now: Long,
    ): Long = if (startedAt <= 0L || now <= startedAt) {
        // Otherwise, with a 10000 ms duration, a start 3000 ms ago leaves 7000; a start 8000 ms
        // ago hits the 5000 floor.
        durationMs // no transition ran for this item
    } else {
        (durationMs - (now - startedAt)).coerceAtLeast(durationMs / 2)
    }

    /**
     * How many GL zone contexts this device may run at once: 2 on low-RAM devices
     * or those with known total memory below [LOW_MEM_BYTES], otherwise 4.
     */
    fun maxConcurrentGl(lowRam: Boolean, totalMemBytes: Long): Int =
        if (lowRam || totalMemBytes in 1L until LOW_MEM_BYTES) 2 else 4
}
