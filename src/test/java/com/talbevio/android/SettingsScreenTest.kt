/*
 * Exercises the settings screen against stored and synced values. Spinners, switches and text
 * fields are shown, edited, saved into TokenManager and then applied to lightbar commands. Empty
 * or non-numeric input keeps the old values, and a pull reloads them from the server.
 */
package com.talbevio.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsScreenTest : AppTest() {

    private fun openSettings() {
        host.tap("Settings")
        assertTrue(host.activity is SettingsActivity)
    }

    @Test fun showsTheSyncedValuesAndSavesEachKindOfField() {
        val lightbar = signInOverLan()
        openSettings()
        // Screen lines read view id, then value; spinners end in ▾ and edit fields show quoted
        // text.
        shows("outboundConfirmColorSpinner: purple ▾")
        shows("outboundConfirmDelayEdit: \"6\"")
        shows("sameNameTypeSpinner: success ▾\nsameNameTimesEdit: \"2\" (times)\nsameNameSpeakEdit: \"same name\"")

        host.pick("outboundConfirmColorSpinner", "cyan").tap("scanPinSwitch")
        // A beep is three fields stored together as type|times|speak.
        host.pick("lightbarFailTypeSpinner", "none").type("lightbarFailTimesEdit", "5").type("lightbarFailSpeakEdit", "no luck")
        host.type("outboundConfirmDelayEdit", "9").pick("durationSpinner", "30")
        host.tap("saveBtn")
        shows("Saved")
        assertEquals("cyan", tokens.outboundConfirmColor)
        assertTrue(tokens.scanPin)
        assertEquals("none|5|no luck", tokens.lightbarFailBeep)
        // Delays and durations are stored as Float seconds.
        assertEquals(9f, tokens.outboundConfirmDelaySec)
        assertEquals(30f, tokens.outboundCallDurationSec)

        host.tap("Dashboard")
        openSettings()
        shows("outboundConfirmColorSpinner: cyan ▾")
        shows("[x] Scan PIN")
        lightbar.sendOutboundConfirm("1001")
        // The next confirm uses the saved cyan, sent as colour 3, and the 9 s delay, sent as keep
        // time 3.
        assertTrue(host.waitUntil { host.station.lit[1001L]?.color == 3 && host.station.lit[1001L]?.keepTime == 3 })
    }

    @Test fun anEmptyOrNonNumericFieldKeepsItsStoredValue() {
        signIn()
        openSettings()
        // "." is not a number, so three fields are counted.
        host.type("outboundConfirmDelayEdit", "").type("inboundConfirmIntervalEdit", ".").type("sameNameTimesEdit", "")
        host.tap("saveBtn")
        shows("Saved; 3 field(s) left empty or not a number kept their stored value")
        assertEquals(6f, tokens.outboundConfirmDelaySec)
        assertEquals(0.5f, tokens.inboundConfirmIntervalSec)
        // An empty times field keeps the whole stored beep.
        assertEquals("success|2|same name", tokens.sameNameBeep)
        // The field is filled again with the stored value.
        shows("outboundConfirmDelayEdit: \"6\"")
    }

    @Test fun pullingRefreshesFromTheServerAndARejectedRefreshEndsTheSession() {
        signIn()
        openSettings()
        // Only the server copy changes, so the pull has to fetch it.
        host.backend.user("admin@talbevio.test").settings.put("outboundConfirmColor", "white")
        host.pull()
        shows("outboundConfirmColorSpinner: white ▾")
        shows("Settings refreshed from the server")

        host.backend.expireAccessTokens()
        host.backend.revokeRefreshTokens()
        host.pull()
        // A rejected refresh during the pull ends the session.
        shows("Session expired")
    }
}
