/*
 * Covers the bindings screen. It checks loading every page of the list and narrowing it by express
 * and by search. It also checks swipe-to-reveal rows with ON, OFF and Delete actions, retries of
 * failed deletes and loads, and either refreshing the token or ending the session when it expires.
 * Assertions read the adapter's open row and the backend's request log.
 */
package com.talbevio.android

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BindingsTest : AppTest() {
    private val admin get() = host.backend.user("admin@talbevio.test")

    private fun openBindings() {
        host.tap("Bindings")
        assertTrue(host.activity is BindingsActivity)
    }

    /**
     * The cast fails if the recycler holds any other adapter.
     */
    private val adapter get() = host.activity.findViewById<RecyclerView>(R.id.bindingsRecycler).adapter as BindingAdapter

    /**
     * Request lines start with the method and path, so a prefix picks out one kind of call.
     */
    private fun requests(prefix: String) = host.backend.requests.filter { it.startsWith(prefix) }

    @Test fun listHoldsEveryPageAndNarrowsByExpressAndSearch() {
        // Even indices are SPX and odd ones JNT; with the three bindings already there the total
        // is 450.
        repeat(447) { host.backend.addBinding(admin, "PG%07d".format(it), "${5000 + it}", "", if (it % 2 == 0) "SPX" else "JNT") }
        signIn()
        openBindings()
        shows("(450)")
        // Pages of 200 are fetched until the list is whole: offsets 0, 200 and 400 cover 450 rows.
        assertEquals(listOf("0", "200", "400"), requests("GET /bindings").map { it.substringAfter("offset=") })
        // The filter chips are All, then one for each express.
        assertTrue(host.screen().contains("<All>\n<SPX>\n<JNT>"))

        host.tap("JNT")
        // That is the 223 odd-indexed rows plus one of the original three.
        shows("(224)")
        host.pull()   // a refresh under one express still loads every express
        assertTrue(host.waitUntil { "Loading…" !in host.screen() })
        shows("(224)")
        host.tap("All")
        shows("(450)")
        host.type("searchInput", "abc, 1003")
        // Comma-separated terms match as alternatives; here only one row matches.
        shows("(1)")
        shows("JT0000000003")
        host.type("searchInput", "PG000001, 2000")
        // PG000001 matches PG0000010 through PG0000019.
        shows("(11)")   // ten tracking numbers and one tag group
        host.type("searchInput", "nothing like it")
        shows("No results")
    }

    @Test fun swipingOpensOneRowAtATimeAndATapOutsideClosesIt() {
        signIn()
        openBindings()
        shows("(3)")
        host.swipe("SPXID0000000001")
        // Open positions are adapter indices.
        assertEquals(0, adapter.getOpenPosition())
        host.swipe("SPXID0000000002")
        // Opening a second row closes the first.
        assertEquals(1, adapter.getOpenPosition())
        host.swipe("SPXID0000000001", touchOnly = true)
        // A touch without a swipe closes the open row.
        assertNull(adapter.getOpenPosition())
        host.swipe("JT0000000003").tap("ON", inRow = "JT0000000003")
        // With no linked lightbar the action is refused with a toast.
        toasted("Lightbar not connected")
    }

    @Test fun onAndOffSendTheRowsActivationIdThroughTheService() {
        signInOverLan()
        openBindings()
        host.swipe("JT0000000003").tap("ON", inRow = "JT0000000003")
        toasted("ON → 2000")   // the tag group, not the tag
        // The station lights the id it was sent, so 2000 has to be lit.
        assertTrue(host.waitUntil { 2000L in host.station.lit })
        host.tap("OFF", inRow = "JT0000000003")
        toasted("OFF → 2000")
        // The station is given up to 8 seconds to clear the light.
        assertTrue(host.waitUntil(8.0) { host.station.lit.isEmpty() })
    }

    @Test fun deleteRemovesTheRowAndLogsItButNotAGroupedTag() {
        signIn()
        openBindings()
        host.swipe("SPXID0000000001").tap("Delete", inRow = "SPXID0000000001")
        toasted("Deleted")
        shows("(2)")
        assertEquals(2, host.backend.bindingCount(admin))
        // The deletion is also written to the backend's logs.
        assertTrue(host.waitUntil { host.backend.logs.any { "Deleted: SPXID0000000001" in it.getString("message") } })

        host.swipe("JT0000000003").tap("Delete", inRow = "JT0000000003")
        toasted("Cannot delete: tag belongs to a group")
        // Six seconds is longer than the five-second retry gap, so any retry would have shown up.
        host.wait(6.0)
        // Exactly one DELETE was sent for the grouped row, and it stays.
        assertEquals(1, requests("DELETE /bindings/b3").size)
        assertEquals(2, host.backend.bindingCount(admin))
    }

    @Test fun aFailingDeleteIsTriedThreeMoreTimesFiveSecondsApart() {
        signIn()
        openBindings()
        shows("(3)")
        // Enough failures that every attempt gets HTTP 500.
        host.backend.failNext = 100
        host.swipe("SPXID0000000001").tap("Delete", inRow = "SPXID0000000001")
        // At 4.5 s only the first try has gone out; by 5.5 s the first retry has too.
        host.wait(4.5)
        assertEquals(1, requests("DELETE").size)
        host.wait(1.0)
        assertEquals(2, requests("DELETE").size)
        toasted("Delete failed after 3 retries: HTTP 500", 15.0)
        // One try plus three retries.
        assertEquals(4, requests("DELETE").size)
    }

    @Test fun aFailedLoadIsRetried() {
        signIn()
        // The next two requests fail, so the list loads on the third attempt.
        host.backend.failNext = 2
        openBindings()
        shows("Retrying… (attempt 1)")
        shows("(3)", 15.0)
    }

    @Test fun anExpiredTokenIsRefreshedAndARejectedRefreshEndsTheSession() {
        signIn()
        // A single expiry is handled by a refresh, and the list still loads.
        host.backend.expireAccessTokens()
        openBindings()
        shows("(3)")
        host.backend.expireAccessTokens()
        host.backend.revokeRefreshTokens()
        // With the refresh token revoked as well, a pull ends the session.
        host.pull()
        shows("Session expired")
        host.tap("Sign in")
        assertTrue(host.activity is LoginActivity)
    }
}
