/*
 * Signs in through the login screen and checks its validation and the handling of a wrong
 * password. On success, it checks the stored tokens and the settings pulled from their several
 * sources. It also checks that a stored session survives an app restart, and that the
 * session-expired dialog clears the tokens and leads back to sign-in.
 */
package com.talbevio.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {

    @Test fun signInStoresTokensPullsSettingsAndOpensDashboard() {
        host.launch().type("Email", "admin@talbevio.test").tap("Sign in")
        // A missing password is caught with a prompt.
        shows("Enter your email and password")
        host.type("Password", "wrong").tap("Sign in")
        shows("Wrong email or password")
        // A failed sign-in stores no token.
        assertNull(tokens.accessToken)

        host.type("Password", "admin-pass").tap("Sign in")
        assertTrue(host.waitUntil { host.activity is MainActivity })
        assertNotNull(tokens.accessToken)
        assertNotNull(tokens.refreshToken)
        assertEquals("purple", tokens.outboundConfirmColor)        // the user's settings
        assertEquals("success|2|same name", tokens.sameNameBeep)   // default_settings
        assertEquals(listOf("SPX", "JNT"), tokens.expressList)     // global settings
        assertEquals("admin", tokens.subscriptionPlan)             // subscription
    }

    @Test fun aStoredSessionSkipsSignIn() {
        signIn()
        // Tokens outlive closing the app, so the next launch opens the dashboard.
        host.closeApp()
        host.launch()
        assertTrue(host.activity is MainActivity)
    }

    @Test fun sessionExpiredDialogClearsTokensAndLeadsToSignIn() {
        signIn()
        // Called directly, with no failing request behind it.
        showSessionExpiredDialog(host.activity, tokens)
        // Lets the dialog and the clearing of tokens run before the checks.
        host.settle()
        assertNull(tokens.accessToken)
        assertNull(tokens.refreshToken)
        shows("Session expired")
        host.tap("Sign in")
        assertTrue(host.activity is LoginActivity)
    }
}
