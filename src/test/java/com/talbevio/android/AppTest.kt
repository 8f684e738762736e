/*
 * Base for the UI tests: each test gets a new DeviceHost, which is closed afterwards. Helpers sign
 * in, link the lightbar over LAN, and poll the screen or the toasts until a timeout.
 */
package com.talbevio.android

import com.talbevio.android.host.DeviceHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Each test runs the app on the host stand-in, against the server and base-station stand-ins. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Set before each test and closed after it, so no test reuses another test's host.
     */
    lateinit var host: DeviceHost
    /**
     * A new TokenManager is built on each read, so values the app wrote are seen without any copy
     * being held here.
     */
    val tokens get() = TokenManager(host.app)
    /**
     * Mode 0 is private mode.
     */
    val prefs get() = host.app.getSharedPreferences("talbevio", 0)!!

    @Before fun startHost() {
        host = DeviceHost()
    }

    @After fun stopHost() = host.close()

    fun signIn(email: String = "admin@talbevio.test", password: String = "admin-pass") {
        host.launch().type("Email", email).type("Password", password).tap("Sign in")
        // Waits for the dashboard so callers can tap its controls at once.
        assertTrue(host.waitUntil { host.activity is MainActivity })
    }

    /** Signs in and links the dashboard to the base station over LAN. */
    fun signInOverLan(email: String = "admin@talbevio.test", password: String = "admin-pass"): LightbarManager {
        // The service has to be running before the dashboard links, because the returned
        // LightbarManager is taken from its instance.
        host.startService()
        signIn(email, password)
        host.type("lanIpInput", "127.0.0.1").tap("Save")
        assertTrue(host.waitUntil { "Lightbar connected" in host.screen() })
        return PinAutoFillService.instance!!.lightbarManager
    }

    /**
     * Polls the rendered screen until the text shows up or time runs out, and dumps the screen on
     * failure.
     */
    fun shows(text: String, seconds: Double = 10.0) = assertTrue("\"$text\" not on screen:\n${host.screen()}",
        host.waitUntil(seconds) { text in host.screen() })

    /**
     * Passes if any toast so far had this text, not just the latest one.
     */
    fun toasted(text: String, seconds: Double = 10.0) = assertTrue("no toast \"$text\", last: ${ShadowToast.getTextOfLatestToast()}",
        host.waitUntil(seconds) { ShadowToast.showedToast(text) })
}
