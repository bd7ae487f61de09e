package com.eltavo.player.remote

import android.content.Context
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * A share's video: a WebRTC renderer (and video sink) that reports the
 * upright frame size on the main thread when it is first known or changes.
 */
class ShareVideoView(context: Context) : SurfaceViewRenderer(context) {

    private var onFrameSize: ((Int, Int) -> Unit)? = null

    fun setOnFrameSize(cb: (Int, Int) -> Unit) {
        onFrameSize = cb
    }

    fun init(egl: EglBase.Context) {
        init(egl, object : RendererCommon.RendererEvents {
            override fun onFirstFrameRendered() {}

            // Called on the render thread; a quarter turn swaps width and height.
            override fun onFrameResolutionChanged(w: Int, h: Int, rotation: Int) {
                val turned = rotation % 180 != 0
                post { onFrameSize?.invoke(if (turned) h else w, if (turned) w else h) }
            }
        })
    }
}
