package com.eltavo.player.player

/** Repaints the mounted fisheye view each time it is invoked. */
internal class MountZoneRedraw(private val gl: FisheyeGlView) : () -> Unit {
    /**
     * Lets the GL view be used wherever a plain () -> Unit callback is expected.
     */
    override fun invoke() {
        gl.redraw()
    }
}
