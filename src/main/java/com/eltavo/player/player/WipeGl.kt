package com.eltavo.player.player

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * One transition job's GL objects: the two textures and the quad, drawn with a program from the
 * engine's cache. GL-thread only, with the engine's context current.
 */
class WipeGl {

    companion object {
        /** The attribute location of `aPos`, fixed at link time. */
        private const val A_POS = 0

        fun compile(type: Int, src: String): Int {
            val s = GLES20.glCreateShader(type)
            GLES20.glShaderSource(s, src)
            GLES20.glCompileShader(s)
            val ok = IntArray(1)
            GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0)
            if (ok[0] == 0) {
                val log = GLES20.glGetShaderInfoLog(s)
                GLES20.glDeleteShader(s)
                throw RuntimeException("shader compile failed: $log")
            }
            return s
        }

        fun link(vShader: Int, fragmentSrc: String): Int {
            val f = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSrc)
            val p = GLES20.glCreateProgram()
            GLES20.glAttachShader(p, vShader)
            GLES20.glAttachShader(p, f)
            GLES20.glBindAttribLocation(p, A_POS, "aPos")
            GLES20.glLinkProgram(p)
            // Only flagged here: the shader lives on while the program holds it.
            GLES20.glDeleteShader(f)
            val ok = IntArray(1)
            GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0)
            if (ok[0] == 0) {
                val log = GLES20.glGetProgramInfoLog(p)
                GLES20.glDeleteProgram(p)
                throw RuntimeException("program link failed: $log")
            }
            return p
        }
    }

    private var program = 0
    private var textures = IntArray(0)
    private var quad = 0
    private var uProgress = -1
    private var uResolution = -1
    private var uFrom = -1
    private var uTo = -1
    private var uFlipY = -1
    private var flipY = 0f
    private var paramLocs = emptyMap<String, Int>()

    /**
     * Draws with [program] from now on, with a float uniform for each of [paramNames]. [flip]: the
     * shaders sample the textures upside down; the engine's bitmaps come flipped for GL's bottom-up
     * rows already (fitZoneTransitionBitmap's flipForGl), so it passes false.
     */
    fun useProgram(program: Int, paramNames: Collection<String>, flip: Boolean) {
        this.program = program
        uProgress = GLES20.glGetUniformLocation(program, "progress")
        uResolution = GLES20.glGetUniformLocation(program, "resolution")
        uFrom = GLES20.glGetUniformLocation(program, "from")
        uTo = GLES20.glGetUniformLocation(program, "to")
        uFlipY = GLES20.glGetUniformLocation(program, "flipY")
        flipY = if (flip) 1f else 0f
        paramLocs = paramNames.associateWith { GLES20.glGetUniformLocation(program, it) }
        if (quad == 0) {
            val corners = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
            val buf = ByteBuffer.allocateDirect(corners.size * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(corners)
            buf.position(0)
            val ids = IntArray(1)
            GLES20.glGenBuffers(1, ids, 0)
            quad = ids[0]
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quad)
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, corners.size * 4, buf, GLES20.GL_STATIC_DRAW)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        }
    }

    /** Uploads [from] and [to] as the two textures. */
    fun upload(from: Bitmap, to: Bitmap) {
        if (textures.isEmpty()) {
            textures = IntArray(2)
            GLES20.glGenTextures(2, textures, 0)
        }
        for ((i, bmp) in listOf(from, to).withIndex()) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i])
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            // ES2 samples a non-power-of-two texture only with clamped edges.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
        }
    }

    /** Draws the frame at progress [t] over a [w]×[h] viewport. */
    fun draw(t: Float, w: Int, h: Int, params: Map<String, Float>) {
        GLES20.glViewport(0, 0, w, h)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1])
        GLES20.glUniform1i(uFrom, 0)
        GLES20.glUniform1i(uTo, 1)
        GLES20.glUniform1f(uProgress, t)
        GLES20.glUniform2f(uResolution, w.toFloat(), h.toFloat())
        GLES20.glUniform1f(uFlipY, flipY)
        for ((name, loc) in paramLocs) GLES20.glUniform1f(loc, params[name] ?: 0f)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quad)
        GLES20.glEnableVertexAttribArray(A_POS)
        GLES20.glVertexAttribPointer(A_POS, 2, GLES20.GL_FLOAT, false, 0, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    /** Deletes the textures and the quad; the program stays with the engine's cache. */
    fun release() {
        if (textures.isNotEmpty()) GLES20.glDeleteTextures(2, textures, 0)
        if (quad != 0) GLES20.glDeleteBuffers(1, intArrayOf(quad), 0)
        forget()
    }

    /** Drops the ids without GL calls, for when their context is gone. */
    fun forget() {
        textures = IntArray(0)
        quad = 0
        program = 0
    }
}
