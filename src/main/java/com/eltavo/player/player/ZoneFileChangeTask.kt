/*
 * Holds every argument of a file-based zone content change. When run, it hands them unchanged and
 * in the same order to ZoneManager.applyZoneFileChange, so the change can be posted to a handler
 * and carried out later.
 */
package com.eltavo.player.player

import android.widget.FrameLayout
import java.io.File
import kotlin.jvm.internal.Ref

class ZoneFileChangeTask(
    private val target: ZoneTarget,
    private val file: File,
    private val index: Int,
    private val count: Int,
    private val label: String,
    private val loop: Boolean,
    private val delayMs: Int,
    private val durationMs: Int,
    private val tag: String,
    private val manager: ZoneManager,
    private val zone: Zone,
    private val finished: Ref.BooleanRef,
    private val onStart: Function0<*>,
    private val onEnd: Runnable,
    private val onReady: Function1<*, *>,
    private val items: List<*>,
    private val slot: Int,
    private val params: FrameLayout.LayoutParams,
    private val order: Int,
    private val tx: ZoneManager.ZoneTx,
    private val key: String,
    private val effect: TransitionEffect,
    private val spec: TransitionSpec
) : Runnable {
    /**
     * Does no checking or reordering of its own; the change is applied on whichever thread runs
     * this Runnable.
     */
    override fun run() {
        ZoneManager.applyZoneFileChange(target, file, index, count, label, loop, delayMs, durationMs, tag, manager,
            zone, finished, onStart, onEnd, onReady, items, slot, params, order, tx, key, effect, spec)
    }
}
