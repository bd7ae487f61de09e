/*
 * Shows live screen shares as a black container of video tiles over the parent FrameLayout, plus a
 * join-code block with a QR image. ScreenShareBus drives it through the listener callbacks.
 * onShareStart builds a tile and creates the container if needed, and onShareTrack hooks a WebRTC
 * track to the tile's renderer. onShareEnd tears the tile down and removes the container with the
 * last one. relayout turns ScreenShareProtocol's fractional rects into pixel sizes and margins,
 * and letterbox fits each video once its frame size arrives. paintCode re-places the code block
 * after every change, and attach must run before any events arrive.
 */
package com.eltavo.player.remote

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.eltavo.player.R
import org.webrtc.EglBase
import org.webrtc.VideoTrack
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Display-side overlay: one video tile per concurrent screen share laid out
 * by [ScreenShareProtocol.rects], a "shared by <name>" badge per tile, and
 * the join-code block with a QR.
 */
class ScreenShareOverlay(
    private val activity: Activity,
    private val parent: FrameLayout
) : ScreenShareBus.Listener {

    /**
     * Views for one session. frame is the tile that relayout positions, and wait is the connecting
     * text that stays until letterbox hides it.
     */
    private class Tile(
        val start: ScreenShareProtocol.Start,
        val frame: FrameLayout,
        val video: ShareVideoView,
        val wait: TextView,
        val badge: TextView
    ) {
        /**
         * Set only after the sink was added. While null, a later onShareTrack may still wire the
         * session, and onShareEnd reads it to remove the sink.
         */
        var track: VideoTrack? = null
        // Native video frame size, set once the first frame arrives;
        // letterbox() waits for it.
        var frameW = 0
        var frameH = 0
        /**
         * Padding in pixels written by relayout; letterbox subtracts it twice from each tile
         * dimension.
         */
        var border = 0
    }

    /**
     * Keyed by sessionId. Insertion order means visibleIds and rects receive the sessions in the
     * order they started.
     */
    private val tiles = LinkedHashMap<String, Tile>()
    /**
     * Latest join code from onCode; null hides the code block.
     */
    private var code: ScreenShareProtocol.Code? = null
    /**
     * Reset to NONE when the last tile goes, so the next share starts without the old layout.
     */
    private var layout: ScreenShareProtocol.Layout = ScreenShareProtocol.Layout.NONE
    /**
     * Created by container() on the first tile and set back to null when the last tile is removed.
     */
    private var container: FrameLayout? = null
    /**
     * Added to parent rather than the container, so it outlives container removal.
     */
    private var codeView: LinearLayout? = null

    /**
     * [pct] percent of the parent's width (the display width until the
     * parent has been laid out).
     */
    private fun vw(pct: Float): Float =
        (parent.width.takeIf { it > 0 } ?: activity.resources.displayMetrics.widthPixels) * pct / 100f

    /**
     * Pixel text size that follows the viewport width but never drops below
     * [minSp] scaled by the display's scaled density.
     */
    private fun sp(minSp: Float, pct: Float): Float =
        max(minSp * activity.resources.displayMetrics.scaledDensity, vw(pct))

    /**
     * Becomes the bus's single listener, replacing any earlier one.
     */
    fun attach() {
        ScreenShareBus.listener = this
    }

    fun detach() {
        // The identity check keeps a stale overlay from unregistering a newer one.
        if (ScreenShareBus.listener === this) ScreenShareBus.listener = null
        // Iterates over a copy, because onShareEnd removes entries from tiles.
        for (id in tiles.keys.toList()) onShareEnd(id)
        codeView?.let { try { parent.removeView(it) } catch (_: Throwable) {} }
        codeView = null
    }

    /**
     * Returns the existing container or adds a full-size one to parent. translationZ 10000 keeps
     * it above the parent's other children.
     */
    private fun container(): FrameLayout {
        container?.let { return it }
        val c = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            translationZ = 10000f
            tag = TAG
            isClickable = false
            addOnLayoutChangeListener(onResize)
        }
        parent.addView(c, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        c.bringToFront()
        container = c
        return c
    }

    /**
     * Reacts to size changes only, not moves. The post defers relayout until the new width and
     * height are readable.
     */
    private val onResize = View.OnLayoutChangeListener { v, l, t, r, b, ol, ot, or, ob ->
        if ((r - l) != (or - ol) || (b - t) != (ob - ot)) v.post { relayout() }
    }

    override fun onShareStart(start: ScreenShareProtocol.Start) {
        // A repeated start for a live session is ignored.
        if (tiles.containsKey(start.sessionId)) return
        val frame = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            tag = TILE_TAG
            isClickable = false
        }
        val video = ShareVideoView(activity).apply {
            // INVISIBLE rather than GONE so it still gets laid out;
            // letterbox() shows it once the frame size is known.
            visibility = View.INVISIBLE
        }
        frame.addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        val wait = TextView(activity).apply {
            setTextColor(Color.rgb(203, 213, 225))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(16f, 2.2f))
            gravity = Gravity.CENTER
            setPadding(vw(1f).toInt(), 0, vw(1f).toInt(), 0)
            text = ScreenShareProtocol.fmt(activity.getString(R.string.screen_share_connecting), start.sharedBy)
        }
        frame.addView(wait, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        // Badge padding: on a 1920 px wide parent, edge is 17, giving 17 px at the sides and 8 px
        // above and below.
        val edge = vw(0.9f).toInt()
        val badge = TextView(activity).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(12f, 1.05f))
            // Plain DEFAULT face, not bold.
            setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL))
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            maxWidth = vw(60f).toInt()
            setPadding(edge, edge / 2, edge, edge / 2)
            background = GradientDrawable().apply {
                setColor(Color.argb(184, 15, 23, 42))
                cornerRadius = vw(0.5f)
            }
            text = ScreenShareProtocol.badgeText(
                activity.getString(R.string.screen_share_shared_by),
                activity.getString(R.string.screen_share_guest),
                start.sharedBy, start.guest
            )
        }
        val margin = vw(1.2f).toInt()
        frame.addView(badge, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply {
            setMargins(margin, margin, margin, margin)
        })
        // The tile is stored before the frame callback can fire. Each reported frame size is saved
        // and the video is letterboxed again.
        tiles[start.sessionId] = Tile(start, frame, video, wait, badge).also {
            video.setOnFrameSize { w, h ->
                it.frameW = w
                it.frameH = h
                letterbox(it)
            }
        }
        // Starts as a 0x0 placeholder; relayout right after sets its real size and margins.
        container().addView(frame, FrameLayout.LayoutParams(0, 0, Gravity.TOP or Gravity.START))
        relayout()
    }

    override fun onShareTrack(sessionId: String, track: VideoTrack, egl: EglBase.Context) {
        val tile = tiles[sessionId] ?: return
        if (tile.track != null) return // already wired
        // If init or addSink throws, track stays null, so a later onShareTrack for this session
        // can try again.
        try {
            tile.video.init(egl)
            track.addSink(tile.video)
            // Kept so onShareEnd can unhook the renderer.
            tile.track = track
        } catch (_: Throwable) {
            // Ignored: the tile keeps showing its waiting text.
        }
    }

    override fun onShareEnd(sessionId: String) {
        // Unknown or already ended ids return here, so a second call for the same id does nothing.
        val tile = tiles.remove(sessionId) ?: return
        try { tile.track?.removeSink(tile.video) } catch (_: Throwable) {}
        tile.track = null
        container?.let { c -> try { c.removeView(tile.frame) } catch (_: Throwable) {} }
        tile.video.release()
        // With the last tile gone, the resize listener and container are removed so container()
        // builds a fresh one next time.
        if (tiles.isEmpty()) {
            container?.let { c ->
                c.removeOnLayoutChangeListener(onResize)
                try { parent.removeView(c) } catch (_: Throwable) {}
            }
            container = null
            layout = ScreenShareProtocol.Layout.NONE
        } else {
            relayout()
        }
        // Runs after the tile count changes, so the code block returns to its large form once no
        // shares remain.
        paintCode()
    }

    override fun onLayout(layout: ScreenShareProtocol.Layout) {
        this.layout = layout
        relayout()
    }

    private fun relayout() {
        if (tiles.isEmpty()) return
        val c = container ?: return
        val dm = activity.resources.displayMetrics
        // Size falls back from container to parent to display, because the first call comes before
        // the container is laid out.
        val w = (c.width.takeIf { it > 0 } ?: parent.width.takeIf { it > 0 } ?: dm.widthPixels).toFloat()
        val h = (c.height.takeIf { it > 0 } ?: parent.height.takeIf { it > 0 } ?: dm.heightPixels).toFloat()
        // Tiles left out by the layout are made invisible but keep their views and renderers.
        val ids = ScreenShareProtocol.visibleIds(tiles.keys.toList(), layout)
        val portrait = h > w // screen-local orientation
        val rects = ScreenShareProtocol.rects(ids.size, portrait)
        val border = ScreenShareProtocol.tileBorderPx(ids.size)
        tiles.forEach { (id, tile) ->
            val idx = ids.indexOf(id)
            if (idx < 0) {
                tile.frame.visibility = View.INVISIBLE
                return@forEach
            }
            val r = rects[idx]
            // Right and bottom edges are rounded, and the start is subtracted from them, so
            // neighbouring tiles meet without gaps. With w=1919, x=0.5 and w=0.5, l=960 and
            // rw=959.
            val l = (r.x * w).roundToInt()
            val t = (r.y * h).roundToInt()
            val rw = ((r.x + r.w) * w).roundToInt() - l
            val rh = ((r.y + r.h) * h).roundToInt() - t
            val lp = tile.frame.layoutParams as FrameLayout.LayoutParams
            // Assigning layoutParams requests a new layout, so it happens only when a value
            // changed.
            if (lp.width != rw || lp.height != rh || lp.leftMargin != l || lp.topMargin != t) {
                lp.width = rw
                lp.height = rh
                lp.leftMargin = l
                lp.topMargin = t
                tile.frame.layoutParams = lp
            }
            tile.border = border
            tile.frame.setPadding(border, border, border, border)
            // Narrow tiles shrink the badge so it can't dominate the frame.
            tile.badge.maxWidth = min(vw(60f).toInt(), (rw * 0.8f).toInt()).coerceAtLeast(1)
            tile.frame.visibility = View.VISIBLE
            letterbox(tile)
        }
        paintCode()
    }

    /**
     * Fit the video view into the tile minus its border, keeping the frame's
     * aspect ratio, then show it in place of the waiting text. Does nothing
     * until the first frame's size is known.
     */
    private fun letterbox(t: Tile) {
        // Waits for the first frame size; relayout or the frame callback calls it again later.
        if (t.frameW <= 0 || t.frameH <= 0) return
        val lp = t.frame.layoutParams ?: return
        // For example, a 960x540 tile with a 4 px border leaves 952x532 for the video.
        val aw = lp.width - t.border * 2
        val ah = lp.height - t.border * 2
        if (aw <= 0 || ah <= 0) return
        val (videoW, videoH) = ScreenShareProtocol.fit(aw, ah, t.frameW, t.frameH)
        val vlp = t.video.layoutParams as? FrameLayout.LayoutParams
        // Params are replaced only when the fitted size differs, and gravity centres the video in
        // the tile.
        if (vlp == null || vlp.width != videoW || vlp.height != videoH) {
            t.video.layoutParams = FrameLayout.LayoutParams(videoW, videoH, Gravity.CENTER)
        }
        t.video.visibility = View.VISIBLE
        t.wait.visibility = View.GONE
    }

    override fun onCode(code: ScreenShareProtocol.Code?) {
        this.code = code
        paintCode()
    }

    /**
     * Join-code block with QR: large in the bottom-end corner while no share
     * is live, compact in the top-end corner once one is. Hidden without a code.
     */
    private fun paintCode() {
        val c = code
        if (c == null) {
            codeView?.visibility = View.GONE
            return
        }
        // Built on the first non-null code; later calls reuse it.
        val box = codeView ?: buildCodeView().also { codeView = it }
        styleCode(box, compact = tiles.isNotEmpty())
        // Child indices follow buildCodeView: 0 is the QR, 1 is the column holding title, hint and
        // code.
        val qr = box.getChildAt(0) as ImageView
        // A missing string or a failed decode both give null, which hides the QR.
        val png = c.qrPngBase64?.let {
            try {
                val bytes = Base64.decode(it, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (_: Throwable) { null }
        }
        if (png != null) {
            qr.setImageBitmap(png)
            qr.visibility = View.VISIBLE
        } else {
            qr.setImageDrawable(null)
            qr.visibility = View.GONE
        }
        val texts = box.getChildAt(1) as LinearLayout
        (texts.getChildAt(0) as TextView).text = activity.getString(R.string.screen_share_code_title)
        (texts.getChildAt(1) as TextView).text =
            activity.getString(R.string.screen_share_code_hint).replace("{url}", c.shownUrl)
        (texts.getChildAt(2) as TextView).text = c.code
        box.visibility = View.VISIBLE
        // Moves the block last among parent's children after the share container was added.
        box.bringToFront()
    }

    private fun buildCodeView(): LinearLayout {
        val box = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val qr = ImageView(activity).apply {
            setBackgroundColor(Color.WHITE)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        box.addView(qr, LinearLayout.LayoutParams(1, 1)) // sized in styleCode
        val texts = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(TextView(activity).apply {
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
        })
        texts.addView(TextView(activity).apply {
            setTextColor(Color.argb(217, 255, 255, 255))
        })
        texts.addView(TextView(activity).apply {
            setTextColor(Color.WHITE)
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            letterSpacing = 0.08f
        })
        box.addView(texts)
        // Added straight to parent; styleCode replaces these params on every paint.
        parent.addView(box, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        return box
    }

    private fun styleCode(box: LinearLayout, compact: Boolean) {
        val density = activity.resources.displayMetrics.density
        // On a 1920 px wide parent, compact gives pad 8 and padH 11, and the large form gives 15
        // and 19.
        val pad = vw(if (compact) 0.45f else 0.8f).toInt()
        val padH = vw(if (compact) 0.6f else 1f).toInt()
        box.setPadding(padH, pad, padH, pad)
        box.background = GradientDrawable().apply {
            setColor(Color.argb(if (compact) 219 else 209, 15, 23, 42))
            cornerRadius = vw(if (compact) 0.6f else 0.8f)
        }
        // Above the share container (10000f) while tiles are shown.
        box.translationZ = if (compact) 10001f else 9000f
        // QR size: a dp floor, bigger while it is the only block
        val qrPx = max((if (compact) 56 else 84) * density, vw(if (compact) 4.2f else 7f)).toInt()
        // At density 2 and width 1920, compact is max(112, 80.6), so 112 px, and the large form is
        // max(168, 134.4), so 168 px.
        val qrLp = LinearLayout.LayoutParams(qrPx, qrPx)
        qrLp.marginEnd = vw(if (compact) 0.6f else 0.9f).toInt()
        box.getChildAt(0).layoutParams = qrLp
        // Text sizes follow the viewport width, with a readable floor.
        val base = sp(if (compact) 10f else 12f, if (compact) 0.75f else 1f)
        // At scaledDensity 2 and width 1920, the large form's base is max(24, 19.2) = 24, giving
        // title 26.4, hint 24 and code 45.6 px.
        val texts = box.getChildAt(1) as LinearLayout
        (texts.getChildAt(0) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, base * 1.1f)
        (texts.getChildAt(1) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, base)
        (texts.getChildAt(2) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, base * 1.9f)
        val margin = vw(if (compact) 0.8f else 1.2f).toInt()
        // The corner flips: top-end beside live tiles, bottom-end when the code block is shown
        // alone.
        box.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
            (if (compact) Gravity.TOP or Gravity.END else Gravity.BOTTOM or Gravity.END)).apply {
            setMargins(margin, margin, margin, margin)
        }
    }

    companion object {
        /**
         * Tag set on the share container.
         */
        const val TAG = "st-share-overlay"
        /**
         * Tag set on each tile frame.
         */
        const val TILE_TAG = "st-share-tile"
    }
}
