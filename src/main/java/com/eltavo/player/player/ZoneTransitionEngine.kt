/*
 * Renders zone-card transitions on a dedicated GL thread, and provides a helper that places a
 * bitmap by fit mode onto a black, texture-sized canvas. start wraps two bitmaps and a fragment
 * shader into a Job and returns a TextureView handle. Once that view's surface appears, attach
 * lazily builds one shared EGL context with a 1x1 pbuffer, gives the job a window surface and
 * schedules a Choreographer frame. Each drawFrame links or reuses a cached program, uploads the
 * bitmaps once, draws progress from elapsed time and posts listener callbacks to the main thread.
 * Cancellation, surface loss, shutdown and release hand cleanup to that thread.
 */
package com.eltavo.player.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import android.view.TextureView
import java.util.Collections
import java.util.IdentityHashMap

/** Draws [src] into a [texW]x[texH] bitmap on a black canvas, placed by [ZoneTransitionFit.destRect]
 *  for [fit]. When [flipForGl] the drawing is flipped vertically. */
fun fitZoneTransitionBitmap(
    src: Bitmap, texW: Int, texH: Int, fit: String, flipForGl: Boolean
): Bitmap {
    // coerceAtLeast(1) keeps createBitmap from ever receiving a zero or negative size; for
    // example, texW 0 with texH 540 yields a 1x540 bitmap.
    val out = Bitmap.createBitmap(texW.coerceAtLeast(1), texH.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val cv = Canvas(out)
    // Black shows wherever the placed source does not reach, such as the bars left by contain fit.
    cv.drawColor(Color.BLACK)
    // A source with no pixels is skipped, leaving the output all black.
    if (src.width > 0 && src.height > 0) {
        val r = ZoneTransitionFit.destRect(src.width, src.height, out.width, out.height, fit)
        // Scaling by -1 about the canvas centre mirrors top and bottom; it must precede drawBitmap
        // to affect it.
        if (flipForGl) cv.scale(1f, -1f, out.width / 2f, out.height / 2f)
        // FILTER_BITMAP_FLAG gives filtered sampling when the source is scaled into the rect.
        cv.drawBitmap(src, null, RectF(r[0], r[1], r[2], r[3]), Paint(Paint.FILTER_BITMAP_FLAG))
    }
    return out
}

/**
 * Renders zone-card transitions on real EGL/GLES2 surfaces — one shared GL thread and one
 * shared pbuffer context, N throwaway window surfaces (one per attached TextureView) so
 * several zones can animate simultaneously.
 */
class ZoneTransitionEngine {

    private companion object {
        const val TAG = "ZoneTxGL"
        // Compiled programs kept LRU.
        const val PROGRAM_CACHE = 6
    }

    /**
     * Every callback is posted to the main thread. A job gets at most one of onFinished or
     * onFailed, onFirstFrame comes before onFinished, and a cancelled job gets none of them.
     */
    interface Listener {
        fun onFirstFrame()
        fun onFinished()
        fun onFailed(reason: String)
    }

    /**
     * One zone card's transition. Bitmaps are handed over whole: the engine owns them from
     * construction and frees them after GL upload.
     */
    class Job(
        val from: Bitmap,
        val to: Bitmap,
        val fragmentSrc: String,
        val fallbackSrc: String,
        val params: Map<String, Float>,
        val durationMs: Int,
        val texW: Int,
        val texH: Int,
        val listener: Listener,
    ) {
        /**
         * Stays EGL_NO_SURFACE until attach creates the window surface, and destroySurface sets it
         * back.
         */
        var surface: EGLSurface = EGL14.EGL_NO_SURFACE
        var st: SurfaceTexture? = null
        /**
         * Holds this job's GL objects; releaseJobGl either releases them or forgets them.
         */
        val wipe = WipeGl()
        /**
         * Set after the program is chosen and the bitmaps are uploaded on the first drawn frame;
         * startNs is taken at that moment as time zero.
         */
        var started = false
        var startNs = 0L
        var firstFrameSent = false
        // Set by Handle.cancel() on the caller's thread, read on the GL thread.
        @Volatile var cancelled: Boolean = false
        /**
         * GL-thread flag set on finish, failure or cancelJob. drawFrame skips done jobs and fail
         * returns early, so a job reports only once.
         */
        var done: Boolean = false
        private var bitmapsFreed = false
        // SurfaceTextures already released for this job, so each is released at most once.
        private val releasedSts = Collections.newSetFromMap(
            IdentityHashMap<SurfaceTexture, Boolean>()
        )

        /**
         * The set is synchronized because this runs on the GL thread, and also on the main thread
         * when no GL handler exists.
         */
        fun releaseSt(s: SurfaceTexture) {
            synchronized(releasedSts) {
                if (!releasedSts.add(s)) return  // already released for this job — no-op
            }
            try { s.release() } catch (_: Throwable) {}
        }

        /**
         * Reached from upload, detach, cancel, fail, shutdown and Handle.cancel; the flag turns
         * every call after the first into a no-op.
         */
        fun freeBitmaps() {
            if (bitmapsFreed) return
            bitmapsFreed = true
            try {
                from.recycle()
                to.recycle()
            } catch (_: Throwable) {}
        }
    }

    /** The view for a job + the job handle kept so it can be cancelled/cut. */
    inner class Handle(val view: TextureView, internal val job: Job) {
        /**
         * The volatile flag is set before posting, so a drawFrame pass on the GL thread can skip
         * the job even before cancelJob runs.
         */
        fun cancel() {
            job.cancelled = true
            val h = glHandler
            if (h != null) {
                h.post { cancelJob(job) }
            } else {
                // Engine never started — nothing is holding the bitmaps.
                job.freeBitmaps()
            }
        }
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because Handle.cancel and onSurfaceTextureDestroyed read it on the main thread to
     * decide between posting cleanup and doing it inline.
     */
    @Volatile private var glHandler: Handler? = null
    private var thread: HandlerThread? = null

    // All EGL state below is glHandler-thread-only.
    private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var ctx: EGLContext = EGL14.EGL_NO_CONTEXT
    private var pbuffer: EGLSurface = EGL14.EGL_NO_SURFACE
    private var config: EGLConfig? = null
    private var vShader = 0
    /**
     * Jobs drawFrame iterates. attach adds them; detach, shutdown and cancelJob (when surfaceless)
     * remove them.
     */
    private val jobs = ArrayList<Job>()
    /** LRU program cache keyed by the fragment source. */
    private val programs = object : LinkedHashMap<String, Int>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Int>?): Boolean {
            // Runs after each put; with a limit of 6, inserting a seventh program deletes the GL
            // program of the least recently used entry and evicts it.
            if (size <= PROGRAM_CACHE) return false
            val v = eldest?.value ?: 0
            if (v != 0) GLES20.glDeleteProgram(v)
            return true
        }
    }
    /**
     * Fragment sources that failed to link, so program() returns 0 for them without relinking.
     */
    private val badSources = HashSet<String>()
    /**
     * Turns false once EGL setup fails and stays false; ensureEgl then refuses to retry, so later
     * attaches fail with "egl".
     */
    @Volatile var usable = true
        private set

    /**
     * Volatile because scheduleFrame sets it and the frame callback clears it.
     */
    @Volatile private var frameScheduled = false
    private val frameCallback = Choreographer.FrameCallback {
        frameScheduled = false
        drawFrame()
    }

    /** Begin a transition. Call from main thread. */
    fun start(
        context: Context,
        from: Bitmap,
        to: Bitmap,
        fragmentSrc: String,
        params: Map<String, Float>,
        durationMs: Int,
        texW: Int,
        texH: Int,
        listener: Listener,
    ): Handle {
        // Duration and texture sizes are floored at 1, so the progress division and the buffer
        // sizing never see zero; the fallback shader is always the crossfade.
        val job = Job(
            from, to, fragmentSrc, TransitionGlsl.CROSSFADE, params,
            durationMs.coerceAtLeast(1),
            texW.coerceAtLeast(1), texH.coerceAtLeast(1),
            listener,
        )
        val tv = TextureView(context)
        // Non-opaque so the alpha left by the transparent GL clear is honoured when the view
        // composites.
        tv.isOpaque = false
        tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                // The buffer is pinned to the job's texture size, not the view's w and h;
                // runCatching ignores any failure.
                runCatching { st.setDefaultBufferSize(job.texW, job.texH) }
                // The GL thread is created here on first use, on the main thread, and attach runs
                // on it.
                ensureThread().post { attach(job, st) }
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                runCatching { st.setDefaultBufferSize(job.texW, job.texH) }
            }
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                // Return false ALWAYS (we release ourselves, asynchronously) — the view must
                // not release the ST again.
                val h = glHandler
                // Without a GL thread there is no EGL surface to destroy, so the texture is
                // released inline.
                if (h != null) h.post { detach(job, st) } else job.releaseSt(st)
                return false
            }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
        // Nothing draws until the returned view is attached to a window and its surface texture
        // becomes available.
        return Handle(tv, job)
    }

    /** Release every in-flight job's surface and the EGL context. Call on main thread. */
    fun shutdown() {
        // Does nothing if the GL thread was never started.
        val h = glHandler ?: return
        h.post {
            runCatching { Choreographer.getInstance().removeFrameCallback(frameCallback) }
            frameScheduled = false
            // Iterates a copy so the list can be cleared afterwards without disturbing the loop.
            for (job in jobs.toList()) {
                releaseJobGl(job)
                job.freeBitmaps()
                destroySurface(job)
            }
            jobs.clear()
            teardownEgl()
        }
    }

    /** Full release — also stops the thread. Call on main thread. */
    fun release() {
        // shutdown posts its cleanup first, so quitSafely, posted next on the same handler, runs
        // only after that cleanup.
        shutdown()
        val t = thread
        val h = glHandler
        h?.post { if (t != null) t.quitSafely() }
        // With glHandler cleared, later cancels and surface losses clean up inline, and a later
        // start creates a fresh thread.
        glHandler = null
        thread = null
    }

    /**
     * Called only from the main thread; it is not synchronized.
     */
    private fun ensureThread(): Handler {
        glHandler?.let { return it }
        val t = HandlerThread("ZoneTransitionGL").also { it.start() }
        val h = Handler(t.looper)
        thread = t
        glHandler = h
        return h
    }

    /** One-time EGL setup on the glHandler thread. */
    private fun ensureEgl(): Boolean {
        // Returns at once when a context already exists.
        if (ctx != EGL14.EGL_NO_CONTEXT) return true
        if (!usable) return false
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            if (display == EGL14.EGL_NO_DISPLAY) throw RuntimeException("no display")
            // eglInitialize writes the major and minor versions into v[0] and v[1]; the values are
            // not used.
            val v = IntArray(2)
            if (!EGL14.eglInitialize(display, v, 0, v, 1)) throw RuntimeException("eglInitialize")

            // Requests RGBA8888 ES2 configs valid for both window and pbuffer surfaces, since the
            // one context draws to both.
            val configAttrs = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE,
            )
            val cfgs = arrayOfNulls<EGLConfig>(1)
            val num = IntArray(1)
            // Asks for a single config and takes the first match; zero matches counts as failure.
            if (!EGL14.eglChooseConfig(display, configAttrs, 0, cfgs, 0, 1, num, 0) || num[0] <= 0) {
                throw RuntimeException("eglChooseConfig")
            }
            config = cfgs[0]

            val ctxAttrs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
            ctx = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, ctxAttrs, 0)
            if (ctx == EGL14.EGL_NO_CONTEXT) throw RuntimeException("eglCreateContext")

            val pbAttrs = intArrayOf(
                EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE,
            )
            // The 1x1 pbuffer gives the context a current surface when no job window is usable,
            // for shader compilation and GL object deletion.
            pbuffer = EGL14.eglCreatePbufferSurface(display, config, pbAttrs, 0)
            if (pbuffer == EGL14.EGL_NO_SURFACE) throw RuntimeException("pbuffer")
            if (!EGL14.eglMakeCurrent(display, pbuffer, pbuffer, ctx)) {
                throw RuntimeException("makeCurrent")
            }

            // Compiled once per context and shared, so program() links only fragment sources
            // against it. aPos in -1..1 maps to vUv in 0..1; for example, aPos -1 gives vUv 0.
            vShader = WipeGl.compile(GLES20.GL_VERTEX_SHADER,
                """
                attribute vec2 aPos;
                varying vec2 vUv;
                void main(){ vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }""".trimIndent())
            // Clear to TRANSPARENT so any part a wipe doesn't cover reveals the view below.
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            return true
        } catch (t: Throwable) {
            Log.w(TAG, "EGL unavailable, zones fall back to the view crossfade: ${t.message}")
            usable = false
            // Frees whatever was created before the step that failed.
            teardownEgl()
            return false
        }
    }

    private fun teardownEgl() {
        // Returns early when EGL was never initialized.
        if (display == EGL14.EGL_NO_DISPLAY) return
        // GL objects are only deleted against a live current context — otherwise they leak
        // with the context.
        if (ctx != EGL14.EGL_NO_CONTEXT) runCatching {
            EGL14.eglMakeCurrent(display, pbuffer, pbuffer, ctx)
            for (p in programs.values) if (p != 0) GLES20.glDeleteProgram(p)
            if (vShader != 0) GLES20.glDeleteShader(vShader)
        }
        // Cleared even if deletion could not run, so no program id from an old context survives
        // into a new one.
        programs.clear()
        vShader = 0
        runCatching {
            // The context is unbound before the pbuffer and the context are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (pbuffer != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, pbuffer)
            if (ctx != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, ctx)
        }
        pbuffer = EGL14.EGL_NO_SURFACE
        ctx = EGL14.EGL_NO_CONTEXT
        display = EGL14.EGL_NO_DISPLAY
    }

    // ── glHandler-thread: surface lifecycle ────────────────────

    private fun attach(job: Job, st: SurfaceTexture) {
        // A job cancelled or finished before its surface arrived only has its texture released.
        if (job.cancelled || job.done) { job.releaseSt(st); return }
        if (!ensureEgl()) {
            job.releaseSt(st); fail(job, "egl"); return
        }
        // runCatching turns a thrown error into EGL_NO_SURFACE, so both failure forms take one
        // path.
        val surface = runCatching {
            EGL14.eglCreateWindowSurface(display, config, st, intArrayOf(EGL14.EGL_NONE), 0)
        }.getOrDefault(EGL14.EGL_NO_SURFACE)
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            // No window surface → release the ST here or it leaks.
            job.releaseSt(st); fail(job, "window surface"); return
        }
        job.st = st
        job.surface = surface

        // eglSwapInterval applies to the current draw surface, so it is set right after this
        // surface becomes current; 0 stops swaps waiting for vsync, and pacing comes from
        // Choreographer.
        if (EGL14.eglMakeCurrent(display, surface, surface, ctx)) {
            EGL14.eglSwapInterval(display, 0)
        }
        // Guards against a duplicate entry if attach runs again for the same job.
        if (!jobs.contains(job)) jobs.add(job)
        scheduleFrame()
    }

    /**
     * Releases GL objects while the pbuffer can still be made current, then destroys the window
     * surface. The final releaseSt is a no-op when st is the texture destroySurface already
     * released.
     */
    private fun detach(job: Job, st: SurfaceTexture) {
        releaseJobGl(job)
        job.freeBitmaps()
        destroySurface(job)
        jobs.remove(job)
        job.releaseSt(st)
    }

    private fun destroySurface(job: Job) {
        if (job.surface != EGL14.EGL_NO_SURFACE && display != EGL14.EGL_NO_DISPLAY) {
            runCatching {
                // Switches to the pbuffer first so the window surface is not current when it is
                // destroyed.
                EGL14.eglMakeCurrent(display, pbuffer, pbuffer, ctx)
                EGL14.eglDestroySurface(display, job.surface)
            }
        }
        job.surface = EGL14.EGL_NO_SURFACE
        job.st?.let { job.releaseSt(it) }
        job.st = null
    }

    /**
     * Gives no listener callback.
     */
    private fun cancelJob(job: Job) {
        job.done = true
        releaseJobGl(job)
        job.freeBitmaps()
        // A job that still has a window surface stays listed until that surface is destroyed.
        if (job.surface == EGL14.EGL_NO_SURFACE) jobs.remove(job)
    }

    // ── glHandler-thread: GL upload + draw ─────────────────────

    private fun releaseJobGl(job: Job) {
        // No live context → forget(), not release(): deleting here would resolve against
        // whatever context (or none) is current. The objects leak with the context.
        if (ctx == EGL14.EGL_NO_CONTEXT) { job.wipe.forget(); return }
        // Makes the pbuffer current so deletion targets this context; any failure falls back to
        // forget.
        runCatching {
            EGL14.eglMakeCurrent(display, pbuffer, pbuffer, ctx)
            job.wipe.release()
        }.onFailure { job.wipe.forget() }
    }

    /**
     * The done guard lets only the first failure post onFailed. The job keeps its window surface
     * and stays listed until detach.
     */
    private fun fail(job: Job, reason: String) {
        if (job.done) return
        job.done = true
        releaseJobGl(job)
        job.freeBitmaps()
        Log.w(TAG, "zone wipe failed ($reason) — cutting")
        main.post { job.listener.onFailed(reason) }
    }

    /**
     * Returns 0 when no program is available. A cache hit also refreshes the entry's LRU position.
     */
    private fun program(src: String): Int {
        programs[src]?.let { return it }
        if (src in badSources) return 0
        return try {
            val linked = WipeGl.link(vShader, src)
            programs[src] = linked
            linked
        } catch (t: Throwable) {
            // Remember rejected sources and fall back instead of retrying.
            Log.w(TAG, "shader rejected by this GPU: ${t.message}")
            // Capped at 32 entries; beyond that, a rejected source is relinked each time it is
            // requested.
            if (badSources.size < 32) badSources.add(src)
            0
        }
    }

    /**
     * frameScheduled collapses repeated requests into one pending callback. The callback clears
     * the flag before drawing, so drawFrame can re-arm itself.
     */
    private fun scheduleFrame() {
        if (frameScheduled) return
        frameScheduled = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    private fun drawFrame() {
        var anyActive = false
        // Iterates a copy because cancelJob can remove jobs from the list mid-loop.
        for (job in jobs.toList()) {
            if (job.cancelled) {
                if (!job.done) cancelJob(job)
                continue
            }
            if (job.done || job.surface == EGL14.EGL_NO_SURFACE) continue

            // Each job draws to its own window surface under the shared context, so that surface
            // is made current per job.
            if (!EGL14.eglMakeCurrent(display, job.surface, job.surface, ctx)) {
                fail(job, "makeCurrent"); continue
            }
            if (!job.started) {
                // Tries the job's shader, then the crossfade; for example, a source the GPU
                // rejected yields 0, and the crossfade is linked instead.
                val prog = program(job.fragmentSrc).takeIf { it != 0 } ?: program(job.fallbackSrc)
                if (prog == 0) { fail(job, "no program"); continue }
                try {
                    job.wipe.useProgram(prog, job.params.keys, false)
                    job.wipe.upload(job.from, job.to)
                } catch (t: Throwable) {
                    fail(job, "upload: ${t.message}"); continue
                }
                // The bitmaps are recycled as soon as they are uploaded. startNs is taken after
                // the upload, so upload time does not shorten the animation.
                job.freeBitmaps()
                job.started = true
                job.startNs = System.nanoTime()
            }

            val w = IntArray(1); val h = IntArray(1)
            EGL14.eglQuerySurface(display, job.surface, EGL14.EGL_WIDTH, w, 0)
            EGL14.eglQuerySurface(display, job.surface, EGL14.EGL_HEIGHT, h, 0)
            // A zero or failed size query falls back to the job's texture size.
            val vw = if (w[0] > 0) w[0] else job.texW
            val vh = if (h[0] > 0) h[0] else job.texH

            // Elapsed 250 ms with durationMs 1000 gives t 0.25; past 1000 ms, t clamps to 1, which
            // ends the job below.
            val elapsed = (System.nanoTime() - job.startNs) / 1_000_000f
            val t = (elapsed / job.durationMs).coerceIn(0f, 1f)

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            job.wipe.draw(t, vw, vh, job.params)
            // The EGL error code is included in hex in the failure reason.
            if (!EGL14.eglSwapBuffers(display, job.surface)) {
                fail(job, "swap 0x${Integer.toHexString(EGL14.eglGetError())}"); continue
            }

            if (!job.firstFrameSent) {
                job.firstFrameSent = true
                main.post { job.listener.onFirstFrame() }
            }
            // The last frame is drawn at exactly t 1. Only GL objects are released here; the
            // surface and list entry stay until detach.
            if (t >= 1f) {
                job.done = true
                releaseJobGl(job)
                main.post { job.listener.onFinished() }
            } else {
                anyActive = true
            }
        }
        // Frames stop once no job is mid-animation; the next attach re-arms them.
        if (anyActive) scheduleFrame()
    }
}
