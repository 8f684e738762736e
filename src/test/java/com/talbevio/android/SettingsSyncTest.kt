/*
 * Calls syncSettings directly after a sign-in done through ApiClient, without the UI. It checks
 * how the user's settings, default_settings and global settings are merged into TokenManager and
 * preferences. It also checks when an unauthorized answer leads to a refresh and when to a logout.
 * sync passes on the Boolean that syncSettings returns.
 */
package com.talbevio.android

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class SettingsSyncTest : AppTest() {
    private val admin get() = host.backend.user("admin@talbevio.test")

    @Before fun signInQuietly() = runBlocking {
        // Connects ApiClient to the app's TokenManager before it is used.
        ApiClient.setTokenManager(tokens)
        val json = ApiClient.login("admin@talbevio.test", "admin-pass").getOrThrow()
        tokens.accessToken = json.getString("access_token")
        // Later refreshes depend on this stored refresh token.
        tokens.setRefreshToken(json.getString("refresh_token"))
    }

    /**
     * runBlocking waits for the suspend call and returns its Boolean.
     */
    private fun sync() = runBlocking { syncSettings(tokens) }

    @Test fun settingsComeBeforeDefaultSettingsUnlessEmptyOrZero() {
        // Each put sets up one merge case, which the assertions below note.
        admin.settings.put("inboundConfirmColor", "").put("inboundConfirmDelay", 0).put("outboundConfirmDelay", -2)
            .put("inboundConfirmBeep", false).put("lightbarFailBeep", org.json.JSONObject().put("times", 4))
        // A prior value that a negative setting must not replace.
        tokens.outboundConfirmDelaySec = 9f
        assertTrue(sync())
        assertEquals("green", tokens.inboundConfirmColor)          // empty: default_settings
        assertEquals(3f, tokens.inboundConfirmDelaySec)            // zero: default_settings
        assertEquals(9f, tokens.outboundConfirmDelaySec)           // negative: kept from before
        assertEquals(0.5f, tokens.inboundConfirmIntervalSec)       // 5 scaled by 0.1
        assertFalse(tokens.inboundConfirmBeep)                     // booleans come from settings
        assertTrue(tokens.outboundConfirmBeep)                     // a missing key reads true
        assertEquals("success|4|", tokens.lightbarFailBeep)        // the whole beep from settings
        // Keys not set up here are still written by the sync.
        assertEquals("tag ok", prefs.getString("tagSuccessSpeak", null))
        assertEquals(3000L, tokens.successTimeoutMs)
    }

    @Test fun globalSettingsFillOnlyEmptyRegexesAndAlwaysWritePlanFlags() {
        // A global tagRegex is set to show it does not override default_settings.
        host.backend.globalSettings.put("tagRegex", "global")
        assertTrue(sync())
        assertEquals("^\\d{4,10}$", tokens.tagRegex)                // default_settings wins over global
        assertEquals("^[A-Z]\\d{2}$", tokens.locationRegex)         // global fills an empty one
        assertTrue(prefs.getBoolean("yoyiPlusAvailable", false))
        assertEquals("[\"inbound\",\"outbound\"]", prefs.getString("planModes", null))

        // The flag is removed and the global regex changed between two syncs.
        host.backend.globalSettings.remove("ewappYoyiPlus")
        host.backend.globalSettings.put("locationRegex", "changed")
        assertTrue(sync())
        assertFalse(prefs.getBoolean("yoyiPlusAvailable", true))  // a missing flag is written false
        assertEquals("^[A-Z]\\d{2}$", tokens.locationRegex)       // an earlier value blocks global
    }

    @Test fun absentPlanModesAreCleared() {
        // The first sync runs as admin and writes plan modes; the token then moves to a user with
        // none, and the second sync has to clear them.
        host.backend.addUser("nomodes@talbevio.test", "pw", "basic")
        assertTrue(sync())
        runBlocking {
            tokens.accessToken = ApiClient.login("nomodes@talbevio.test", "pw").getOrThrow().getString("access_token")
        }
        assertTrue(sync())
        assertEquals("basic", tokens.subscriptionPlan)
        // Cleared to an empty JSON array rather than left as the admin's modes.
        assertEquals("[]", prefs.getString("planModes", null))
    }

    /**
     * Three cases in turn: a refresh that works, a refresh the server rejects, and no refresh
     * token at all.
     */
    @Test fun unauthorizedIsALogoutOnlyWithoutAUsableRefreshToken() {
        host.backend.expireAccessTokens()
        assertTrue(sync())                       // refreshed with the stored refresh token
        assertEquals("purple", tokens.outboundConfirmColor)

        host.backend.expireAccessTokens()
        host.backend.revokeRefreshTokens()
        assertFalse(sync())                      // the server rejected the refresh token
        assertTrue(ApiClient.lastRefreshTokenInvalid)

        tokens.setRefreshToken(null)
        assertFalse(sync())                      // no refresh token left
    }
}
