package com.eltavo.player.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The GL view of a zone of kind `mount`: the video renders into a SurfaceTexture made here, and
 * each frame is drawn through a fisheye dewarp. The lens is taken as equidistant with a 180° field,
 * its circle inscribed in the frame; the view looks along its axis with a 90° vertical field.
 */
class FisheyeGlView(context: Context) : GLSurfaceView(context) {

    /** Called on the main thread with the Surface the video player renders into. */
    var onVideoSurface: ((Surface) -> Unit)? = null

    /** Called on each video frame; the GL thread has no looper, so on the main thread. */
    var onFrame: (() -> Unit)? = null

    /** Video width / height, read by the GL thread. */
    @Volatile private var imageAspect = 16f / 9f

    private val main = Handler(Looper.getMainLooper())
    private val renderer = FisheyeRenderer()

    init {
        setEGLContextClientVersion(2)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun redraw() {
        requestRender()
    }

    fun setImageSize(w: Int, h: Int) {
        imageAspect = w.toFloat() / h
        requestRender()
    }

    /**
     * Drops the callbacks and frees the SurfaceTexture and its Surface; the GL objects go with the
     * view's context.
     */
    fun release() {
        onFrame = null
        onVideoSurface = null
        renderer.dropSurface()
    }

    private inner class FisheyeRenderer : Renderer {
        private var st: SurfaceTexture? = null
        private var surface: Surface? = null
        private var program = 0
        private var texture = 0
        private var uImageAspect = -1
        private var uViewAspect = -1
        private var uStMatrix = -1
        private var viewAspect = 1f
        private val stMatrix = FloatArray(16)
        private val quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .apply { put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)); position(0) }

        @Synchronized
        fun dropSurface() {
            surface?.release()
            st?.release()
            surface = null
            st = null
        }

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            // A new context (first start or after a loss) needs new GL objects and a new video Surface.
            val v = WipeGl.compile(GLES20.GL_VERTEX_SHADER, VERTEX)
            program = WipeGl.link(v, FRAGMENT)
            GLES20.glDeleteShader(v)
            uImageAspect = GLES20.glGetUniformLocation(program, "imageAspect")
            uViewAspect = GLES20.glGetUniformLocation(program, "viewAspect")
            uStMatrix = GLES20.glGetUniformLocation(program, "stMatrix")
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            texture = ids[0]
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            val s = synchronized(this) {
                dropSurface()
                val t = SurfaceTexture(texture)
                t.setOnFrameAvailableListener { onFrame?.invoke() }
                st = t
                Surface(t).also { surface = it }
            }
            main.post { onVideoSurface?.invoke(s) }
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)
            viewAspect = width.toFloat() / height.coerceAtLeast(1)
        }

        override fun onDrawFrame(gl: GL10?) {
            synchronized(this) {
                val t = st ?: return
                t.updateTexImage()
                t.getTransformMatrix(stMatrix)
            }
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glUseProgram(program)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
            GLES20.glUniform1f(uImageAspect, imageAspect)
            GLES20.glUniform1f(uViewAspect, viewAspect)
            GLES20.glUniformMatrix4fv(uStMatrix, 1, false, stMatrix, 0)
            GLES20.glEnableVertexAttribArray(0)
            GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, quad)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        }
    }

    private companion object {
        const val VERTEX = """
attribute vec2 aPos;
varying vec2 vPos;
void main() { vPos = aPos; gl_Position = vec4(aPos, 0.0, 1.0); }
"""

        const val FRAGMENT = """
#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vPos;
uniform samplerExternalOES frame;
uniform mat4 stMatrix;
uniform float imageAspect;
uniform float viewAspect;
void main() {
    // The view's ray through this pixel, and its angle off the lens axis.
    vec2 p = vPos * vec2(viewAspect, 1.0);
    float r = length(p);
    float theta = atan(r);
    // Equidistant lens: the radius in the image circle grows with the angle, 90° at the rim.
    vec2 q = r > 0.0 ? p * (theta / 1.5707964 / r) : vec2(0.0);
    // The circle spans the frame's shorter side.
    vec2 uv = 0.5 + 0.5 * q * vec2(min(1.0, 1.0 / imageAspect), min(1.0, imageAspect));
    gl_FragColor = texture2D(frame, (stMatrix * vec4(uv, 0.0, 1.0)).xy);
}
"""
    }
}
