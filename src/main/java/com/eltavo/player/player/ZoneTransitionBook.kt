package com.eltavo.player.player

/**
 * Bounds how many zone transitions may run at once, with separate pools for **GL** and **view**
 * transitions, and keeps at most one transition per zone: acquiring a slot for a zone supersedes that
 * zone's previous ticket. Pure Kotlin – no Android.
 */
class ZoneTransitionBook(val maxGl: Int, val maxViewFades: Int = ZoneTransitionPolicy.MAX_VIEW_FADES) {

    /** An acquired transition slot. */
    class Ticket(val zoneId: String, val gen: Int, val gl: Boolean, val serial: Long)

    /**
     * Only grows, so a later ticket always has a higher serial; the first is 1.
     */
    private var serial = 0L
    private val active = HashMap<String, Ticket>()          // zoneId -> the transition holding it

    /**
     * Both counts rescan the map on every read.
     */
    val glActive: Int get() = active.values.count { it.gl }
    val viewActive: Int get() = active.values.count { !it.gl }

    /** A GL slot is free for this zone: fewer than [maxGl] GL transitions of other zones are active. */
    fun glSlotFree(zoneId: String): Boolean =
        active.values.count { it.gl && it.zoneId != zoneId } < maxGl

    /** A view-fade slot is free (independent of GL occupancy). */
    fun viewSlotFree(zoneId: String): Boolean =
        active.values.count { !it.gl && it.zoneId != zoneId } < maxViewFades

    /**
     * Take a transition slot for [zoneId]; returns the new [Ticket] plus the one it superseded for that
     * zone, or **null if no slot is free**.
     */
    fun acquire(zoneId: String, gen: Int, gl: Boolean): Pair<Ticket, Ticket?>? {
        // The zone's own ticket is excluded from the count, because acquiring will replace it.
        // With maxGl = 2 and GL tickets for A and B, A may acquire again but C gets null.
        if (gl && !glSlotFree(zoneId)) return null
        if (!gl && !viewSlotFree(zoneId)) return null
        // Returned to the caller, which must stop the superseded transition. The old ticket may be
        // of the other kind, since a zone can switch between GL and view.
        val prev = active.remove(zoneId)            // same-zone supersede
        val t = Ticket(zoneId, gen, gl, ++serial)
        active[zoneId] = t
        return t to prev
    }

    /** True iff [t] is still the live transition for its zone at [currentGen]. */
    fun isLive(t: Ticket, currentGen: Int?): Boolean =
        active[t.zoneId] === t && currentGen != null && currentGen == t.gen

    /** Release [t]'s slot. False if already replaced. */
    fun release(t: Ticket): Boolean =
        if (active[t.zoneId] === t) { active.remove(t.zoneId); true } else false

    /** The live transition for [zoneId], if any. */
    fun current(zoneId: String): Ticket? = active[zoneId]

    /** Cancel [zoneId]'s transition now, freeing its slot. Returns the cancelled ticket (or null). */
    fun cancelZone(zoneId: String): Ticket? = active.remove(zoneId)

    /** Release everything. Returns the released tickets. */
    fun cancelAll(): List<Ticket> =
        active.values.toList().also { active.clear() }
}
