/*
 * Drives the admin whitelist screen through its UI. It covers paging the user list by server
 * tokens, turning away non-admins, scanning tags over the base-station link and assigning them,
 * and editing a user's tags by hand. It also checks that an action is retried after an expired
 * access token. Each test signs in with AppTest helpers, then checks both the screen and the
 * whitelist the backend stored.
 */
package com.talbevio.android

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminWhitelistTest : AppTest() {
    /**
     * Looked up in the backend on each read, so assertions see the whitelist as stored after the
     * last request.
     */
    private val staff get() = host.backend.user("staff@talbevio.test")

    private fun openAdmin() {
        host.tap("Admin")
        assertTrue(host.activity is AdminWhitelistActivity)
        shows("Page 1")
    }

    /**
     * Counts the rows bound on the current page, not all users.
     */
    private val rows get() = host.activity.findViewById<RecyclerView>(R.id.userRecycler).adapter!!.itemCount

    /**
     * Fails if no users request was made; only the most recent one is checked.
     */
    private fun lastUsersRequest() = host.backend.requests.last { it.startsWith("GET /admin/users") }

    @Test fun usersComeInPagesOfTwentyByTheServersTokens() {
        // With the two users already present this makes 45, so the pages hold 20, 20 and 5.
        repeat(43) { host.backend.addUser("user%02d@talbevio.test".format(it), "pw", "basic") }
        signIn()
        openAdmin()
        assertEquals(20, rows)
        shows("2 tags")
        host.tap("Next")
        shows("Page 2")
        assertEquals(20, rows)
        host.tap("Next")
        shows("Page 3")
        assertEquals(5, rows)
        // The third page is the last, so Next is disabled.
        shows("<Next> [nextBtn] (disabled)")
        host.tap("Prev")
        shows("Page 2")
        // Going back asks for page 2 again with the token the server gave for it, here an offset
        // of 20.
        assertTrue(lastUsersRequest().endsWith("page_token=20"))
        host.pull()
        shows("Page 1")
        // A pull starts over at page 1 and sends no token.
        assertFalse("page_token" in lastUsersRequest())
    }

    @Test fun onlyAdminsStayAndTheServersRefusalIsSaid() {
        signIn("staff@talbevio.test", "staff-pass")
        // The dashboard's nav line has no Admin entry for this user.
        assertFalse("Admin" in host.screen().lines().first { it.startsWith("nav:") })
        host.launch(AdminWhitelistActivity::class.java)
        // Opening the screen directly sends a non-admin back to the dashboard.
        assertTrue(host.activity is MainActivity)

        tokens.subscriptionPlan = "admin"   // a plan the server no longer agrees with
        host.launch(AdminWhitelistActivity::class.java)
        shows("Admin access required")
    }

    @Test fun scannedTagsAreCollectedPreviewedAndAssigned() {
        signInOverLan()
        openAdmin()
        host.type("scanRoundsInput", "2").tap("Scan All Tags")
        shows("7 tags scanned")
        // The preview lists the first five tags and offers the full list.
        shows("1001, 1002, 1003, 1004, 1005 … tap to see all 7")
        // Byte 3 of the last frame sent to the station carries the number of rounds typed in.
        assertEquals(2, host.station.commands.last().second[3].toInt())
        host.tap("scannedTagsText")
        shows("7 Scanned Tags")
        shows("1007")
        host.tap("OK")

        host.tap("Assign to user")
        shows("Assign 7 tags to:")
        // Matching ignores case, and the admin row drops out of the picker.
        host.type("Search by email...", "STAFF")
        assertFalse("- admin@talbevio.test" in host.screen())
        host.tap("staff@talbevio.test")
        shows("Assign 7 scanned tags to staff@talbevio.test?")
        host.tap("Assign")
        toasted("Assigned 7 tags to staff@talbevio.test")
        // Tags are stored as decimal strings.
        assertEquals((1001..1007).map { "$it" }.toSet(), staff.whitelist)
        shows("7 tags")
        // After assigning, the user's row shows the new count and the scanned set is emptied.
        shows("0 tags scanned")
    }

    @Test fun anEmptyRoundsFieldScansThreeRoundsAndClearEmptiesTheSet() {
        signInOverLan()
        openAdmin()
        host.tap("Scan All Tags")
        shows("7 tags scanned")
        // With no rounds typed, three rounds are asked for.
        assertEquals(3, host.station.commands.last().second[3].toInt())
        host.tap("Clear")
        shows("0 tags scanned")
        assertFalse("1001" in host.screen())
    }

    @Test fun tagsAreAddedRemovedAndAllRemovedByHand() {
        signIn()
        openAdmin()
        host.tap("staff@talbevio.test").tap("Add tags manually")
        // Commas and newlines both split the input, which gives three tags.
        host.type("Enter tag numbers (one per line)", "11, 12\n13").tap("Add")
        toasted("Added 3 tags")
        assertEquals(setOf("11", "12", "13"), staff.whitelist)
        shows("3 tags")

        host.tap("staff@talbevio.test")
        shows("3 whitelisted tags")
        host.tap("Remove tags manually").type("Enter tag numbers (one per line)", "12").tap("Remove")
        toasted("Removed 1 tags")
        assertEquals(setOf("11", "13"), staff.whitelist)
        // The row just above the Prev button now reads 2 tags.
        shows("2 tags\n<Prev>")

        // The remove-all label carries the current count.
        host.tap("staff@talbevio.test").tap("Remove ALL tags (2)").tap("Remove All")
        toasted("Removed all 2 tags from staff@talbevio.test")
        assertTrue(staff.whitelist.isEmpty())
    }

    @Test fun anExpiredTokenIsRefreshedAndTheActionRetried() {
        signIn()
        openAdmin()
        // The add has to go through a token refresh and a retry without any visible error.
        host.backend.expireAccessTokens()
        host.tap("staff@talbevio.test").tap("Add tags manually")
        host.type("Enter tag numbers (one per line)", "21").tap("Add")
        toasted("Added 1 tags")
        assertEquals(setOf("21"), staff.whitelist)
    }
}
