/*
 * Dashboard that stores the choice of link to the lightbar base station, and the LAN address, in
 * TokenManager. It then asks the running PinAutoFillService's LightbarManager to reconnect. The
 * status text comes from the same manager: onResume registers a callback that refreshes the text
 * when the link changes, and onPause removes it. When the service isn't running, every control
 * still saves its value but only the status text changes.
 */
package com.talbevio.android

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView

/** The dashboard: chooses how the lightbar base station is reached and shows the link. */
class MainActivity : AppCompatActivity() {

    private lateinit var tokenManager: TokenManager
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var statusText: TextView
    private lateinit var lanSettingsLayout: View
    private lateinit var lanIpInput: EditText
    private lateinit var usbConnectBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tokenManager = TokenManager(this)
        ApiClient.setTokenManager(tokenManager)
        setContentView(R.layout.activity_main)
        bottomNav = findViewById(R.id.bottomNav)
        statusText = findViewById(R.id.connectionStatusText)
        lanSettingsLayout = findViewById(R.id.lanSettingsLayout)
        lanIpInput = findViewById(R.id.lanIpInput)
        usbConnectBtn = findViewById(R.id.usbConnectBtn)

        val group = findViewById<RadioGroup>(R.id.connectionTypeGroup)
        // The stored type maps to a radio button: "" is LAN, "serial" is USB, and "none" or any
        // other value selects None.
        group.check(when (tokenManager.connectionType) {
            "" -> R.id.connLan
            "serial" -> R.id.connUsb
            else -> R.id.connNone
        })
        showConnectionControls()
        // The listener is set after the initial check, so opening the screen neither rewrites the
        // stored type nor reconnects.
        group.setOnCheckedChangeListener { _, checkedId ->
            tokenManager.connectionType = when (checkedId) {
                R.id.connLan -> ""
                R.id.connUsb -> "serial"
                else -> "none"
            }
            showConnectionControls()
            reconnect()
        }

        lanIpInput.setText(tokenManager.lanIp)
        findViewById<Button>(R.id.lanSaveBtn).setOnClickListener {
            val ip = lanIpInput.text.toString().trim()
            // An empty address is refused and the stored one is kept.
            if (ip.isEmpty()) {
                Toast.makeText(this, "Enter the base station's IP address", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            tokenManager.lanIp = ip
            reconnect()
        }
        usbConnectBtn.setOnClickListener { reconnect() }
    }

    override fun onResume() {
        super.onResume()
        setUpBottomNav(bottomNav, R.id.nav_dashboard, tokenManager.subscriptionPlan)
        // Wrapped in runOnUiThread so the status update runs on the main thread, whichever thread
        // the manager calls it from.
        PinAutoFillService.instance?.lightbarManager?.onConnectionChanged = { runOnUiThread { showStatus() } }
        showStatus()
    }

    override fun onPause() {
        super.onPause()
        // Cleared so the service's manager stops calling into a paused screen.
        PinAutoFillService.instance?.lightbarManager?.onConnectionChanged = null
    }

    private fun showConnectionControls() {
        lanSettingsLayout.visibility = if (tokenManager.connectionType == "") View.VISIBLE else View.GONE
        usbConnectBtn.visibility = if (tokenManager.connectionType == "serial") View.VISIBLE else View.GONE
    }

    /** Drops the running service's link and opens it again with the stored choice. */
    private fun reconnect() {
        // With no running service there is nothing to reconnect, and only the status is refreshed.
        PinAutoFillService.instance?.lightbarManager?.let {
            it.disconnect()
            it.connect()
        }
        showStatus()
    }

    private fun showStatus() {
        val lightbar = PinAutoFillService.instance?.lightbarManager
        // A missing service counts as not connected, so the status colour is the inactive one.
        val connected = lightbar?.isConnected() == true
        statusText.text = when {
            lightbar == null -> "Service not running: enable it in Accessibility settings"
            connected -> "Lightbar connected"
            else -> "Lightbar not connected"
        }
        statusText.setTextColor(ContextCompat.getColor(this,
            if (connected) R.color.status_active else R.color.status_inactive))
    }
}
