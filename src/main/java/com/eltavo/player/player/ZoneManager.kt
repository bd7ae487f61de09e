package com.eltavo.player.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.opengl.EGL14
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.eltavo.player.util.DebugLog
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Lays out the zones of a playlist payload on [root] and plays each zone's items in turn. Media
 * zones change items through ZoneFileChangeTask / ZoneRefChangeTask, with a transition between two
 * media items; a `wall` zone shows its cell through a WallZoneRenderer, a `mount` zone its video
 * through a FisheyeGlView. Content is fetched over HTTP into the app's cache. Main thread only.
 */
class ZoneManager(private val context: Context, private val root: FrameLayout) {

    val TAG = "ZoneManager"
    val handler = Handler(Looper.getMainLooper())

    /** Pending reconnects of one-item video zones, by zone id. */
    val zoneReconnect: MutableMap<String, Runnable> = HashMap()

    /** The health watcher of each zone's video, by zone id. */
    val zoneHealth: MutableMap<String, ZoneVideoHealth> = HashMap()

    /** The zones on screen, by id, in the payload's order. */
    internal val zoneTx = LinkedHashMap<String, ZoneTx>()

    /**
     * The GL transition engine; null on a host whose EGL14 constants are unset (a JVM without the
     * platform's GL library), where zones fall back to view crossfades.
     */
    private val engine = if (EGL14.EGL_NO_DISPLAY != null) ZoneTransitionEngine() else null
    private val book: ZoneTransitionBook
    private val fetcher = Executors.newSingleThreadExecutor()
    private val decoder = Executors.newSingleThreadExecutor()
    private val relayout = View.OnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
        if (r - l != or - ol || b - t != ob - ot) handler.post { layoutZones() }
    }

    init {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mem = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        book = ZoneTransitionBook(
            ZoneTransitionPolicy.maxConcurrentGl(am.isLowRamDevice, mem.totalMem), ZoneTransitionPolicy.MAX_VIEW_FADES
        )
        root.addOnLayoutChangeListener(relayout)
    }

    /** A zone's playback and transition state. */
    class ZoneTx(val zone: Zone) {
        /** Bumped by each change and by the zone's release; work of an older change is dropped. */
        var gen = 0

        /** The item shown and what it shows; its content sits in [slots] at [cur]. */
        var index = -1
        var face = ZoneFace.NONE
        var cur = 1
        internal val slots = arrayOfNulls<Content>(2)

        /** The content a change is bringing in, until it is swapped in. */
        internal val incoming = Ref.ObjectRef<Content?>()

        /** The scheduled end of the item shown (or the zone's retry). */
        val pending = Ref.ObjectRef<Runnable?>()

        /** When the change of the item shown started; its dwell counts from there. */
        var startedAt = 0L
        internal var changes = 0
        internal var skips = 0
        internal var ticket: ZoneTransitionBook.Ticket? = null
        internal var handle: ZoneTransitionEngine.Handle? = null
        internal var fade: Animator? = null
        internal var deadline: Runnable? = null

        // A wall zone's renderer and image; a mount zone's GL view and player.
        internal var wall: WallZoneRenderer? = null
        internal var wallState: WallZoneRenderer.ZoneState? = null
        internal var image: ImageView? = null
        internal var gl: FisheyeGlView? = null
        internal var player: ExoPlayer? = null
    }

    /** What a change puts in a zone: its view, a video's player, its slot, the file's key, its fit. */
    internal class Content(
        val view: View, val face: ZoneFace, val player: ExoPlayer?, val slot: Int, val key: String, val fit: String,
    ) {
        /** The picture the content shows now, for a GL transition: an image's bitmap, a video's frame. */
        fun capture(): Bitmap? = when (view) {
            is ImageView -> (view.drawable as? BitmapDrawable)?.bitmap
            is TextureView -> view.bitmap
            else -> null
        }
    }

    /** Replaces the zones on screen with the assignments of [payload]. */
    fun apply(payload: JSONObject) {
        clear()
        val list = payload.optJSONArray("assignments") ?: JSONArray()
        for (i in 0 until list.length()) {
            val zone = Zone.from(list.getJSONObject(i), context)
            val tx = ZoneTx(zone)
            zoneTx[zone.id] = tx
            root.addView(zone.view, FrameLayout.LayoutParams(0, 0))
            when (zone.kind) {
                "wall" -> setUpWall(tx)
                "mount" -> setUpMount(tx)
            }
            DebugLog.i("Zone", "'" + zone.name + "': " + zone.kind + ", " + zone.items.size + " items")
        }
        layoutZones()
        for (tx in zoneTx.values) if (tx.zone.items.isNotEmpty()) play(tx, 0)
    }

    /** Stops every zone and frees what the manager holds. */
    fun release() {
        clear()
        root.removeOnLayoutChangeListener(relayout)
        engine?.release()
        fetcher.shutdownNow()
        decoder.shutdownNow()
    }

    private fun clear() {
        for (tx in zoneTx.values) releaseZone(tx)
        zoneTx.clear()
        book.cancelAll()
    }

    private fun releaseZone(tx: ZoneTx) {
        val id = tx.zone.id
        tx.gen++
        tx.pending.element?.let { handler.removeCallbacks(it) }
        stopTransition(tx)
        tx.incoming.element?.let { drop(tx, it) }
        tx.slots.forEach { it?.let { c -> drop(tx, c) } }
        zoneHealth.remove(id)?.release()
        zoneReconnect.remove(id)?.let { handler.removeCallbacks(it) }
        tx.wall?.release()
        tx.gl?.release()
        tx.player?.release()
        root.removeView(tx.zone.view)
    }

    /** Places each zone at its rectangle: fractions of the root, or of the display before layout. */
    private fun layoutZones() {
        val w = root.width.takeIf { it > 0 } ?: context.resources.displayMetrics.widthPixels
        val h = root.height.takeIf { it > 0 } ?: context.resources.displayMetrics.heightPixels
        for (tx in zoneTx.values) {
            val z = tx.zone
            val lp = z.view.layoutParams as FrameLayout.LayoutParams
            lp.leftMargin = (z.x * w).roundToInt()
            lp.topMargin = (z.y * h).roundToInt()
            lp.width = (z.width * w).roundToInt()
            lp.height = (z.height * h).roundToInt()
            z.view.layoutParams = lp
        }
    }

    // ── the item loop ────────────────────────────────────────────

    /** Starts item [index]: file items once cached, the others at once. */
    private fun play(tx: ZoneTx, index: Int) {
        val zone = tx.zone
        if (zoneTx[zone.id] !== tx) return
        val item = zone.items[index]
        val kind = ZoneTransitionPolicy.targetKind(item.mimeType, item.widgetType, item.remoteUrl, true)
        if (kind != ZoneTarget.IMAGE && kind != ZoneTarget.VIDEO_FILE) return show(tx, index, null)
        val url = item.url ?: return skip(tx, index, "no url")
        val file = File(context.cacheDir, "zone-" + sha1(url))
        if (file.exists()) return show(tx, index, file)
        fetcher.execute {
            val ok = fetch(url, file)
            handler.post {
                if (zoneTx[zone.id] !== tx) return@post
                if (ok) show(tx, index, file) else skip(tx, index, "download failed")
            }
        }
    }

    private fun next(tx: ZoneTx, index: Int) = play(tx, (index + 1) % tx.zone.items.size)

    /** Moves past item [index]; after a whole round of skipped items the zone waits before trying again. */
    private fun skip(tx: ZoneTx, index: Int, why: String) {
        DebugLog.w("Zone", "'" + tx.zone.name + "': item " + (index + 1) + " skipped (" + why + ")")
        if (++tx.skips < tx.zone.items.size) return next(tx, index)
        tx.skips = 0
        val retry = Runnable { next(tx, index) }
        tx.pending.element = retry
        handler.postDelayed(retry, RETRY_MS)
    }

    /** Posts the change to item [index] of a media zone; wall and mount zones show it themselves. */
    private fun show(tx: ZoneTx, index: Int, file: File?) {
        val zone = tx.zone
        val item = zone.items[index]
        if (zone.kind == "wall") return showWall(tx, index, file)
        if (zone.kind == "mount") return showMount(tx, index, file)
        val target = ZoneTransitionPolicy.targetKind(item.mimeType, item.widgetType, item.remoteUrl, file != null)
        if (target == ZoneTarget.NONE) return skip(tx, index, "unsupported " + item.mimeType)
        val needsSource = target == ZoneTarget.VIDEO_STREAM || target == ZoneTarget.WEB
        if (file == null && needsSource && item.source == null) return skip(tx, index, "no url")
        val gen = ++tx.gen
        val finished = Ref.BooleanRef()
        val onEnd = Runnable {
            if (!finished.element) {
                finished.element = true
                next(tx, index)
            }
        }
        val onStart = { tx.startedAt = SystemClock.uptimeMillis() }
        val onReady = { p: ExoPlayer -> watch(tx, p) { onEnd.run() } }
        val spec = zone.transition ?: TransitionSpec.NONE
        val effect = if (spec.effects.isEmpty()) TransitionEffect.NONE else spec.effects[tx.changes++ % spec.effects.size]
        val video = target == ZoneTarget.VIDEO_FILE || target == ZoneTarget.VIDEO_STREAM
        // A video plays to its end unless it has a duration; other items show DEFAULT_DURATION_MS without one.
        val durationMs = if (item.durationMs > 0 || video) item.durationMs else DEFAULT_DURATION_MS
        // A video repeats while its item lasts: the zone's only item, or one with a duration.
        val loop = zone.items.size == 1 || item.durationMs > 0
        val delayMs = (if (video) ZoneTransitionPolicy.VIDEO_FIRST_FRAME_CAP_MS else ZoneTransitionPolicy.PREP_DEADLINE_MS).toInt()
        val params = zone.view.layoutParams as FrameLayout.LayoutParams
        val slot = 1 - tx.cur
        handler.post(
            if (file != null) ZoneFileChangeTask(target, file, index, zone.items.size, item.id, loop, delayMs, durationMs,
                "Zone", this, zone, finished, onStart, onEnd, onReady, zone.items, slot, params, gen, tx, file.name, effect, spec)
            else ZoneRefChangeTask(finished, onStart, tx.pending, this, onEnd, target, tx.incoming, onReady, loop,
                zone, zone.items, index, params, slot, tx, item.id, effect, spec, delayMs, durationMs)
        )
    }

    /** Watches [player], the zone's video: a failure moves a zone of several items on, or reconnects. */
    private fun watch(tx: ZoneTx, player: ExoPlayer, advance: () -> Unit) {
        val zone = tx.zone
        zoneHealth.remove(zone.id)?.release()
        val current = {
            zoneTx[zone.id] === tx &&
                (tx.player === player || tx.slots[tx.cur]?.player === player || tx.incoming.element?.player === player)
        }
        val reconnect = { p: ExoPlayer ->
            p.stop()
            p.prepare()
            p.playWhenReady = true
        }
        zoneHealth[zone.id] = ZoneVideoHealth(handler, player,
            ZoneVideoHealthCallback(current, zone.items.size > 1, zone, this, advance, reconnect, player))
    }

    /** Schedules [onEnd] for the item's dwell: what is left of [durationMs] after its change started. */
    private fun armEnd(pending: Ref.ObjectRef<Runnable?>, startedAt: Long, durationMs: Int, onEnd: Runnable) {
        pending.element?.let { handler.removeCallbacks(it) }
        pending.element = null
        // A video without a duration ends its item when it finishes.
        if (durationMs <= 0) return
        pending.element = onEnd
        handler.postDelayed(onEnd,
            ZoneTransitionPolicy.dwellAfterTransition(durationMs.toLong(), startedAt, SystemClock.uptimeMillis()))
    }

    // ── changes: content ─────────────────────────────────────────

    /** Puts [content] under the zone's current face, in place of an incoming content not swapped in. */
    private fun stage(tx: ZoneTx, holder: Ref.ObjectRef<Content?>, content: Content): Content {
        stopTransition(tx)
        holder.element?.let { drop(tx, it) }
        holder.element = content
        tx.zone.view.addView(content.view, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        return content
    }

    /** Removes [content] from its zone and frees its player, web view and watcher. */
    private fun drop(tx: ZoneTx, content: Content) {
        (content.view.parent as? ViewGroup)?.removeView(content.view)
        (content.view as? WebView)?.destroy()
        content.player?.let { p ->
            if (zoneHealth[tx.zone.id]?.player === p) zoneHealth.remove(tx.zone.id)?.release()
            p.release()
        }
    }

    /**
     * Runs [body] once: when [ready] is called, or after [capMs] if it is not; nothing if the zone
     * has moved on to another change ([gen]) meanwhile.
     */
    private fun readyOnce(tx: ZoneTx, gen: Int, capMs: Long, body: () -> Unit): () -> Unit {
        var done = false
        lateinit var cap: Runnable
        val ready = {
            if (!done) {
                done = true
                handler.removeCallbacks(cap)
                if (tx.gen == gen && zoneTx[tx.zone.id] === tx) body()
            }
        }
        cap = Runnable { ready() }
        handler.postDelayed(cap, capMs)
        return ready
    }

    /** A video content: [uri] played by an ExoPlayer on a TextureView; [ready] on its first frame. */
    private fun video(
        tx: ZoneTx, gen: Int, holder: Ref.ObjectRef<Content?>, uri: Uri, face: ZoneFace, slot: Int, key: String,
        loop: Boolean, capMs: Long, onReady: Function1<*, *>, onEnd: Runnable, ready: (Content) -> Unit,
    ) {
        val view = TextureView(context)
        val player = ExoPlayer.Builder(context).build()
        player.setVideoTextureView(view)
        player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        val content = stage(tx, holder, Content(view, face, player, slot, key, "fill"))
        val go = readyOnce(tx, gen, capMs) { ready(content) }
        player.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() = go()

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) onEnd.run()
            }
        })
        @Suppress("UNCHECKED_CAST")
        (onReady as (ExoPlayer) -> Unit)(player)
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        player.playWhenReady = true
    }

    // ── changes: the swap and its transition ─────────────────────

    /**
     * Brings [content], ready, onto the zone: the mode from ZoneTransitionPolicy.decide, then a cut,
     * a view crossfade or a GL transition; the item's end is armed once the change is done.
     */
    private fun transit(
        tx: ZoneTx, gen: Int, index: Int, target: ZoneTarget, content: Content, params: FrameLayout.LayoutParams,
        effect: TransitionEffect, spec: TransitionSpec, durationMs: Int, onStart: Function0<*>, onEnd: Runnable,
        pending: Ref.ObjectRef<Runnable?>,
    ) {
        val zone = tx.zone
        val source = TransitionGlsl.source(effect.name)
        val mode = ZoneTransitionPolicy.decide(spec, tx.index, index, tx.face, target,
            engine?.usable == true, book.glSlotFree(zone.id), book.viewSlotFree(zone.id), source != null)
        zone.lastMode = mode
        DebugLog.i("Zone", "'" + zone.name + "': " + mode + " to item " + (index + 1) +
            (if (mode == ZoneTxMode.CUT) "" else " (" + effect.name + ")"))
        onStart.invoke()
        val end = { outcome: String -> finish(tx, outcome, durationMs, onEnd, pending) }
        when (mode) {
            ZoneTxMode.CUT -> {
                swap(tx, content, index)
                end("cut")
            }
            ZoneTxMode.VIEW_CROSSFADE -> fade(tx, gen, index, content, spec, end)
            else -> glTransit(tx, gen, index, mode, content, params, source, effect, spec, end)
        }
    }

    private fun finish(tx: ZoneTx, outcome: String, durationMs: Int, onEnd: Runnable, pending: Ref.ObjectRef<Runnable?>) {
        tx.zone.lastOutcome = outcome
        DebugLog.i("Zone", "'" + tx.zone.name + "': " + outcome)
        armEnd(pending, tx.startedAt, durationMs, onEnd)
    }

    /** [content] becomes the zone's face; the one it replaces is parked behind it for PARK_MS, then freed. */
    private fun swap(tx: ZoneTx, content: Content, index: Int) {
        if (tx.incoming.element === content) tx.incoming.element = null
        content.view.bringToFront()
        tx.handle?.view?.bringToFront()
        val old = tx.slots[1 - content.slot]
        tx.slots[1 - content.slot] = null
        tx.slots[content.slot] = content
        tx.cur = content.slot
        tx.face = content.face
        tx.index = index
        tx.skips = 0
        if (old != null) handler.postDelayed({ drop(tx, old) }, ZoneTransitionPolicy.PARK_MS)
    }

    /** Stops the zone's running transition, if any, and frees its slot. */
    private fun stopTransition(tx: ZoneTx) {
        // The slot goes first, so a cancelled fade's end finds its ticket released and does nothing.
        tx.ticket?.let { book.release(it) }
        tx.ticket = null
        tx.deadline?.let { handler.removeCallbacks(it) }
        tx.deadline = null
        tx.fade?.cancel()
        tx.fade = null
        tx.handle?.let {
            it.cancel()
            tx.zone.view.removeView(it.view)
        }
        tx.handle = null
    }

    /** Takes a transition slot for the zone, stopping the transition it supersedes. */
    private fun ticket(tx: ZoneTx, gen: Int, gl: Boolean): ZoneTransitionBook.Ticket? {
        val (t, prev) = book.acquire(tx.zone.id, gen, gl) ?: return null
        if (prev != null) {
            tx.ticket = null
            stopTransition(tx)
        }
        tx.ticket = t
        return t
    }

    private fun fade(tx: ZoneTx, gen: Int, index: Int, content: Content, spec: TransitionSpec, end: (String) -> Unit) {
        val ticket = ticket(tx, gen, false) ?: run {
            swap(tx, content, index)
            return end("cut: no view slot")
        }
        content.view.alpha = 0f
        content.view.bringToFront()
        tx.fade = ObjectAnimator.ofFloat(content.view, View.ALPHA, 0f, 1f).apply {
            duration = spec.durationMs.toLong()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (!book.release(ticket)) return
                    tx.fade = null
                    tx.ticket = null
                    swap(tx, content, index)
                    end("view crossfade done")
                }
            })
            start()
        }
    }

    /**
     * A GL transition: both faces fitted into texture bitmaps, the engine's view laid over the zone,
     * the swap under it on its first frame; a cut when it fails or shows no frame by START_DEADLINE_MS.
     */
    private fun glTransit(
        tx: ZoneTx, gen: Int, index: Int, mode: ZoneTxMode, content: Content, params: FrameLayout.LayoutParams,
        source: String?, effect: TransitionEffect, spec: TransitionSpec, end: (String) -> Unit,
    ) {
        val zone = tx.zone
        val outgoing = tx.slots[tx.cur]
        val from = outgoing?.capture()
        val to = content.capture()
        val (texW, texH) = ZoneTransitionFit.textureSize(
            zone.view.width.takeIf { it > 0 } ?: params.width, zone.view.height.takeIf { it > 0 } ?: params.height)
        if (outgoing == null || from == null || to == null || texW == 0) {
            swap(tx, content, index)
            return end("cut: no picture")
        }
        val ticket = ticket(tx, gen, true) ?: run {
            swap(tx, content, index)
            return end("cut: no GL slot")
        }
        var swapped = false
        val cut = { outcome: String ->
            stopTransition(tx)
            if (!swapped) swap(tx, content, index)
            end(outcome)
        }
        val listener = object : ZoneTransitionEngine.Listener {
            override fun onFirstFrame() {
                if (!book.isLive(ticket, tx.gen)) return
                tx.deadline?.let { handler.removeCallbacks(it) }
                tx.deadline = null
                swapped = true
                swap(tx, content, index)
            }

            override fun onFinished() = over(mode.toString().lowercase() + " done")

            override fun onFailed(reason: String) = over("cut: " + reason)

            // The engine is done with the job: its view goes, there is nothing to cancel.
            private fun over(outcome: String) {
                if (!book.isLive(ticket, tx.gen)) return
                tx.handle?.let { zone.view.removeView(it.view) }
                tx.handle = null
                cut(outcome)
            }
        }
        val handle = engine!!.start(context,
            fitZoneTransitionBitmap(from, texW, texH, outgoing.fit, flipForGl = true),
            fitZoneTransitionBitmap(to, texW, texH, content.fit, flipForGl = true),
            source ?: TransitionGlsl.CROSSFADE, effect.params, spec.durationMs, texW, texH, listener)
        tx.handle = handle
        zone.view.addView(handle.view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val deadline = Runnable { cut("cut: no first frame") }
        tx.deadline = deadline
        handler.postDelayed(deadline, ZoneTransitionPolicy.START_DEADLINE_MS)
    }

    // ── wall and mount zones ─────────────────────────────────────

    private fun setUpWall(tx: ZoneTx) {
        val cell = tx.zone.wall ?: WallCell(1, 1, 0, 0)
        tx.wall = WallZoneRenderer(cell.rows, cell.cols, cell.row, cell.col)
        tx.wallState = WallZoneRenderer.ZoneState()
        tx.image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
        tx.zone.view.addView(tx.image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /** A wall zone shows its cell of each image item in turn. */
    private fun showWall(tx: ZoneTx, index: Int, file: File?) {
        val item = tx.zone.items[index]
        if (file == null || !item.mimeType.startsWith("image/")) return skip(tx, index, "not an image")
        DebugLog.i("Zone", "'" + tx.zone.name + "': wall cell of item " + (index + 1) + " " + item.id)
        tx.skips = 0
        tx.index = index
        tx.wall!!.show(WallZoneRenderer.Media(file, item.id), tx.image!!, tx.wallState!!, "Zone")
        armEnd(tx.pending, 0L, item.durationMs.takeIf { it > 0 } ?: DEFAULT_DURATION_MS, Runnable { next(tx, index) })
    }

    private fun setUpMount(tx: ZoneTx) {
        val gl = FisheyeGlView(context)
        val player = ExoPlayer.Builder(context).build()
        gl.onFrame = MountZoneRedraw(gl)
        gl.onVideoSurface = { s -> player.setVideoSurface(s) }
        player.addListener(MountZoneVideoSizeListener(gl))
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED && zoneTx[tx.zone.id] === tx) next(tx, tx.index)
            }
        })
        tx.zone.view.addView(gl, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        tx.gl = gl
        tx.player = player
        watch(tx, player) { next(tx, tx.index) }
    }

    /** A mount zone plays each video item in turn through its fisheye view. */
    private fun showMount(tx: ZoneTx, index: Int, file: File?) {
        val zone = tx.zone
        val item = zone.items[index]
        val uri = file?.let { Uri.fromFile(it) } ?: item.source?.let { Uri.parse(it) }
        if (uri == null || !item.mimeType.startsWith("video/")) return skip(tx, index, "not a video")
        DebugLog.i("Zone", "'" + zone.name + "': fisheye item " + (index + 1) + " " + item.id)
        tx.skips = 0
        tx.index = index
        val player = tx.player!!
        player.repeatMode = if (zone.items.size == 1 || item.durationMs > 0) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        MountZonePlayerStarter { p -> p.setMediaItem(MediaItem.fromUri(uri)) }.invoke(player)
        zoneHealth[zone.id]?.reconnected()
        armEnd(tx.pending, 0L, item.durationMs, Runnable { next(tx, index) })
    }

    // ── fetching ─────────────────────────────────────────────────

    /** Downloads [url] into [dest] (through a part file); false when it fails. Off the main thread. */
    private fun fetch(url: String, dest: File): Boolean = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        try {
            if (c.responseCode / 100 != 2) {
                DebugLog.w("Zone", "fetch " + url + ": HTTP " + c.responseCode)
                false
            } else {
                val part = File(dest.path + ".part")
                c.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                part.renameTo(dest)
            }
        } finally {
            c.disconnect()
        }
    } catch (e: Exception) {
        DebugLog.w("Zone", "fetch " + url + ": " + e)
        false
    }

    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        /** How long an item without a duration shows (a video without one plays to its end). */
        const val DEFAULT_DURATION_MS = 10_000

        /** How long a zone whose items were all skipped waits before it tries again. */
        const val RETRY_MS = 10_000L

        /**
         * Changes [zone] to [file], item [index] of [count] ([label] in the log, under [tag]): an image
         * decoded into an ImageView fitted by ZoneTransitionPolicy.imageFit, or a video played by an
         * ExoPlayer ([loop]: it repeats) whose first frame is awaited at most [delayMs]. The content
         * goes into double-buffer [slot], then transit swaps it in; [onStart] marks the change's start,
         * [onReady] gets a video's player, [onEnd] ends the item after [durationMs]. [order] is the
         * change's generation in [tx]: a change that is no longer the zone's latest, or whose item
         * [finished], does nothing. [key] names the file: the same file again only re-arms the dwell.
         */
        @JvmStatic
        fun applyZoneFileChange(
            target: ZoneTarget, file: File, index: Int, count: Int, label: String, loop: Boolean, delayMs: Int,
            durationMs: Int, tag: String, manager: ZoneManager, zone: Zone, finished: Ref.BooleanRef,
            onStart: Function0<*>, onEnd: Runnable, onReady: Function1<*, *>, items: List<*>, slot: Int,
            params: FrameLayout.LayoutParams, order: Int, tx: ZoneTx, key: String, effect: TransitionEffect,
            spec: TransitionSpec,
        ) {
            if (finished.element || tx.gen != order || manager.zoneTx[zone.id] !== tx) return
            DebugLog.i(tag, "'" + zone.name + "': item " + (index + 1) + "/" + count + " " + label)
            val shown = tx.slots[tx.cur]
            if (shown != null && shown.key == key) {
                tx.index = index
                onStart.invoke()
                manager.armEnd(tx.pending, tx.startedAt, durationMs, onEnd)
                return
            }
            val transit = { c: Content ->
                manager.transit(tx, order, index, target, c, params, effect, spec, durationMs, onStart, onEnd, tx.pending)
            }
            if (target == ZoneTarget.VIDEO_FILE) {
                manager.video(tx, order, tx.incoming, Uri.fromFile(file), ZoneFace.VIDEO, slot, key, loop,
                    delayMs.toLong(), onReady, onEnd, transit)
                return
            }
            val item = items[index] as ZoneItem
            val fit = ZoneTransitionPolicy.imageFit(item.fit, zone.fit)
            val view = ImageView(manager.context).apply {
                scaleType = when (fit) {
                    "contain" -> ImageView.ScaleType.FIT_CENTER
                    "fill" -> ImageView.ScaleType.FIT_XY
                    else -> ImageView.ScaleType.CENTER_CROP
                }
            }
            val content = manager.stage(tx, tx.incoming, Content(view, ZoneFace.IMAGE, null, slot, key, fit))
            // Decoded off the main thread; an image not decoded within delayMs is skipped.
            var bitmap: Bitmap? = null
            val go = manager.readyOnce(tx, order, delayMs.toLong()) {
                val b = bitmap
                if (b == null) {
                    finished.element = true
                    manager.skip(tx, index, "image not decoded")
                } else {
                    view.setImageBitmap(b)
                    transit(content)
                }
            }
            manager.decoder.execute {
                val b = BitmapFactory.decodeFile(file.path)
                manager.handler.post {
                    bitmap = b
                    go()
                }
            }
        }

        /**
         * Changes [zone] to item [index] of [items], one without a file ([target]): a stream played by
         * an ExoPlayer ([loop]: it repeats) whose first frame is awaited at most [delayMs], a page in a
         * WebView awaited as long, a live input, or a hold that keeps what the zone shows. The content
         * goes into double-buffer [slot] and waits in [holder] until it is swapped in; [pending] holds
         * the item's scheduled end, [onEnd] after [durationMs]. [onStart] marks the change's start,
         * [onReady] gets a stream's player; an item that [finished] already, or a replaced zone, does
         * nothing. [label] names the item in the log.
         */
        @JvmStatic
        fun applyZoneRefChange(
            finished: Ref.BooleanRef, onStart: Function0<*>, pending: Ref.ObjectRef<*>, manager: ZoneManager,
            onEnd: Runnable, target: ZoneTarget, holder: Ref.ObjectRef<*>, onReady: Function1<*, *>, loop: Boolean,
            zone: Zone, items: List<*>, index: Int, params: FrameLayout.LayoutParams, slot: Int, tx: ZoneTx,
            label: String, effect: TransitionEffect, spec: TransitionSpec, delayMs: Int, durationMs: Int,
        ) {
            if (finished.element || manager.zoneTx[zone.id] !== tx) return
            @Suppress("UNCHECKED_CAST") val ends = pending as Ref.ObjectRef<Runnable?>
            @Suppress("UNCHECKED_CAST") val incoming = holder as Ref.ObjectRef<Content?>
            val gen = tx.gen
            val item = items[index] as ZoneItem
            DebugLog.i("Zone", "'" + zone.name + "': item " + (index + 1) + "/" + items.size + " " + label + " " + target)
            // The only item of a zone stays as it is; its dwell is armed anew.
            if (index == tx.index && items.size == 1) {
                onStart.invoke()
                return manager.armEnd(ends, tx.startedAt, durationMs, onEnd)
            }
            val transit = { c: Content ->
                manager.transit(tx, gen, index, target, c, params, effect, spec, durationMs, onStart, onEnd, ends)
            }
            val ctx = manager.context
            when (target) {
                ZoneTarget.HOLD -> {
                    // Nothing changes on screen: the zone keeps its content for the hold's duration.
                    zone.lastMode = ZoneTxMode.CUT
                    onStart.invoke()
                    tx.index = index
                    if (tx.face == ZoneFace.NONE) tx.face = ZoneFace.HOLD
                    manager.finish(tx, "held", durationMs, onEnd, ends)
                }
                ZoneTarget.LIVE -> {
                    DebugLog.w("Zone", "'" + zone.name + "': live input " + (item.source ?: "") +
                        " is not available on this player, the zone shows black")
                    val view = View(ctx).apply { setBackgroundColor(Color.BLACK) }
                    transit(manager.stage(tx, incoming, Content(view, ZoneFace.LIVE, null, slot, label, "fill")))
                }
                ZoneTarget.WEB -> {
                    val web = WebView(ctx)
                    web.settings.javaScriptEnabled = true
                    val content = manager.stage(tx, incoming, Content(web, ZoneFace.WEB, null, slot, label, "fill"))
                    val go = manager.readyOnce(tx, gen, delayMs.toLong()) { transit(content) }
                    web.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String?) = go()
                    }
                    web.loadUrl(item.source!!)
                }
                else -> try {
                    manager.video(tx, gen, incoming, Uri.parse(item.source), ZoneFace.STREAM, slot, label, loop,
                        delayMs.toLong(), onReady, onEnd, transit)
                } catch (e: IllegalStateException) {
                    // No media source for the stream's type in this build (media3's RTSP module is
                    // not on Maven Central): the item is skipped.
                    incoming.element?.let { manager.drop(tx, it) }
                    incoming.element = null
                    finished.element = true
                    manager.skip(tx, index, "stream type not supported: " + e.message)
                }
            }
        }
    }
}
