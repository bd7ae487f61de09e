/*
 * Holds the arguments of a reference-based zone content change, including the Ref holders
 * finished, pending and holder. When run, it passes them unchanged to
 * ZoneManager.applyZoneRefChange.
 */
package com.eltavo.player.player

import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

class ZoneRefChangeTask(
    private val finished: Ref.BooleanRef,
    private val onStart: Function0<*>,
    private val pending: Ref.ObjectRef<*>,
    private val manager: ZoneManager,
    private val onEnd: Runnable,
    private val target: ZoneTarget,
    private val holder: Ref.ObjectRef<*>,
    private val onReady: Function1<*, *>,
    private val loop: Boolean,
    private val zone: Zone,
    private val items: List<*>,
    private val index: Int,
    private val params: FrameLayout.LayoutParams,
    private val slot: Int,
    private val tx: ZoneManager.ZoneTx,
    private val label: String,
    private val effect: TransitionEffect,
    private val spec: TransitionSpec,
    private val delayMs: Int,
    private val durationMs: Int
) : Runnable {
    /**
     * The Ref holders are shared objects, so whatever applyZoneRefChange writes into them is seen
     * by the code that created this task.
     */
    override fun run() {
        ZoneManager.applyZoneRefChange(finished, onStart, pending, manager, onEnd, target, holder, onReady, loop,
            zone, items, index, params, slot, tx, label, effect, spec, delayMs, durationMs)
    }
}
