/*
 * Tests WifiPlan.plan, which turns desired networks, managed records and the device situation into
 * outcomes, steps, the updated record list and deferred removals. The helpers build fixtures: d a
 * desired wpa2 network, m a managed record with a network id and released flag, s an owner-mode
 * situation on SDK 35 whose connected network id is optional.
 */
package com.eltavo.player.net

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WifiPlanTest {
    private fun d(id: String, ssid: String, sec: String = "wpa2", hidden: Boolean = false, pw: String = "pw") =
        WifiDesired(id, ssid, sec, hidden, null, pw)
    private fun m(id: String, ssid: String, netId: Int, released: Boolean = false) =
        WifiManaged(id, ssid, "wpa2", false, null, "pw", netId, released)
    private fun s(mode: String = "owner", sdk: Int = 35, netId: Int? = null) =
        WifiSituation(mode, sdk, netId != null, netId, null)

    /**
     * In suggestions mode on SDK 29 only a gets a step: b repeats X, wep is unsupported, a hidden
     * network needs Android 11 and a 64-character key needs a saved network.
     */
    @Test fun duplicateSsidsAndUnsupportedConfigsGetNoSteps() {
        val p = WifiPlan.plan(listOf(d("a", "X"), d("b", "X"), d("c", "Y", "wep"),
            d("h", "H", hidden = true), d("k", "K", pw = "a".repeat(64))), listOf(), s("suggestions", 29))
        assertEquals(listOf(WifiOutcome("b", "failed", "rejected_by_android"),
            WifiOutcome("c", "unsupported", "rejected_by_android"),
            WifiOutcome("h", "unsupported", "hidden_needs_android_11"),
            WifiOutcome("k", "unsupported", "hex_key_needs_saved_network")), p.outcomes)
        assertEquals(listOf(WifiStep.Add(d("a", "X"))), p.steps)
    }

    @Test fun networkInUseIsNeitherUpdatedNorRemoved() {
        val managed = listOf(m("a", "A", 5), m("b", "B", 6))
        val want = listOf(d("a", "A", pw = "new"))
        // Connected to a's network (id 5): its password change is deferred and only b is removed.
        val onA = WifiPlan.plan(want, managed, s(netId = 5))
        assertEquals(listOf(WifiOutcome("a", "deferred", "connected_network_in_use")), onA.outcomes)
        assertEquals(listOf(WifiStep.Remove(managed[1])), onA.steps)
        // Connected to b's network (id 6): a is updated and b's removal is deferred instead of
        // stepped.
        val onB = WifiPlan.plan(want, managed, s(netId = 6))
        assertEquals(listOf(WifiStep.Update(managed[0], want[0])), onB.steps)
        assertEquals(listOf(managed[1]), onB.deferredRemovals)
    }

    @Test fun takeoverBySsidAndReleasedRecordsKept() {
        // new takes over old's record, as both name SSID T; a wants H, which r holds: a released r
        // makes a fail and stays, an unreleased r is removed while a waits.
        for (released in listOf(true, false)) {
            val other = m("r", "H", 7, released)
            val p = WifiPlan.plan(listOf(d("new", "T"), d("a", "H")),
                listOf(m("old", "T", 3), m("a", "A", 4), other), s())
            // r stays in the updated list in both cases.
            assertEquals(listOf("new", "a", "r"), p.updated.map { it.id })
            val held = if (released) WifiOutcome("a", "failed", "already_configured_by_hand")
                else WifiOutcome("a", "deferred", "waiting_for_other_network")
            assertEquals(listOf(WifiOutcome("new", "applied"), held), p.outcomes)
            assertEquals(if (released) listOf() else listOf(WifiStep.Remove(other)), p.steps)
        }
        // A new entry never takes over a released record with its SSID.
        val byHand = WifiPlan.plan(listOf(d("new", "H")), listOf(m("r", "H", 7, released = true)), s())
        assertEquals(listOf(WifiOutcome("new", "failed", "already_configured_by_hand")), byHand.outcomes)
        assertEquals(listOf("r"), byHand.updated.map { it.id })
    }
}
