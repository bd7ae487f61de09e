package com.eltavo.player.remote

import org.webrtc.EglBase
import org.webrtc.VideoTrack

/**
 * Hands the screen-share events from the service's receiver to the display's
 * overlay. Called on the main thread.
 */
object ScreenShareBus {

    var listener: Listener? = null

    interface Listener {
        fun onShareStart(start: ScreenShareProtocol.Start)
        fun onShareTrack(sessionId: String, track: VideoTrack, egl: EglBase.Context)
        fun onShareEnd(sessionId: String)
        fun onLayout(layout: ScreenShareProtocol.Layout)
        /** Null hides the code block. */
        fun onCode(code: ScreenShareProtocol.Code?)
    }
}
