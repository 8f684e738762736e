/*
 * Settings screen built from one list of Field pairs. Each helper below registers a show that
 * copies a TokenManager value into its view, and a save that writes the view back or returns false
 * when it kept the stored value. Every show runs at start, after Save and after a swipe refresh,
 * so the views end up showing what is stored. A refresh runs syncSettings and shows the
 * session-expired dialog when it reports failure.
 */
package com.talbevio.android

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.switchmaterial.SwitchMaterial
import com.talbevio.android.databinding.ActivitySettingsBinding
import kotlinx.coroutines.launch

/** Shows every stored setting, saves the edited ones, and pulls the server's on refresh. */
class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    private lateinit var tokenManager: TokenManager

    /** One view (or beep row) and its stored value: show puts the value in, save stores it back. */
    private class Field(val show: () -> Unit, val save: () -> Boolean)
    /**
     * Filled once in onCreate; show and save walk it in registration order.
     */
    private val fields = mutableListOf<Field>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tokenManager = TokenManager(this)
        ApiClient.setTokenManager(tokenManager)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val t = tokenManager
        with(binding) {
            // Each line wires one view to a getter and setter pair on TokenManager through the
            // helpers below.
            switch(inboundConfirmBeepSwitch, t::getInboundConfirmBeep, t::setInboundConfirmBeep)
            choice(inboundConfirmColorSpinner, t::getInboundConfirmColor, t::setInboundConfirmColor)
            seconds(inboundConfirmDelayEdit, t::getInboundConfirmDelaySec, t::setInboundConfirmDelaySec)
            seconds(inboundConfirmIntervalEdit, t::getInboundConfirmIntervalSec, t::setInboundConfirmIntervalSec)
            switch(outboundConfirmBeepSwitch, t::getOutboundConfirmBeep, t::setOutboundConfirmBeep)
            choice(outboundConfirmColorSpinner, t::getOutboundConfirmColor, t::setOutboundConfirmColor)
            seconds(outboundConfirmDelayEdit, t::getOutboundConfirmDelaySec, t::setOutboundConfirmDelaySec)
            seconds(outboundConfirmIntervalEdit, t::getOutboundConfirmIntervalSec, t::setOutboundConfirmIntervalSec)
            switch(outboundBeepSwitch, t::getOutboundCallBeep, t::setOutboundCallBeep)
            choice(outboundColorSpinner, t::getOutboundCallColor, t::setOutboundCallColor)
            // Duration is a spinner over numbers. format shows 5.0 as "5" so it matches a choice,
            // and the chosen text is parsed back to a float.
            choice(durationSpinner, { format(t.outboundCallDurationSec) }, { t.outboundCallDurationSec = it.toFloat() })
            seconds(outboundIntervalEdit, t::getOutboundCallIntervalSec, t::setOutboundCallIntervalSec)

            beep(sameNameTypeSpinner, sameNameTimesEdit, sameNameSpeakEdit, t::getSameNameBeep, t::setSameNameBeep)
            beep(lightbarSuccessTypeSpinner, lightbarSuccessTimesEdit, lightbarSuccessSpeakEdit, t::getLightbarSuccessBeep, t::setLightbarSuccessBeep)
            beep(lightbarFailTypeSpinner, lightbarFailTimesEdit, lightbarFailSpeakEdit, t::getLightbarFailBeep, t::setLightbarFailBeep)
            beep(outboundCompleteTypeSpinner, outboundCompleteTimesEdit, outboundCompleteSpeakEdit, t::getOutboundCompleteBeep, t::setOutboundCompleteBeep)
            beep(outboundFailTypeSpinner, outboundFailTimesEdit, outboundFailSpeakEdit, t::getOutboundFailBeep, t::setOutboundFailBeep)
            beep(outboundSuccessTypeSpinner, outboundSuccessTimesEdit, outboundSuccessSpeakEdit, t::getOutboundSuccessBeep, t::setOutboundSuccessBeep)
            beep(outboundNoTagTypeSpinner, outboundNoTagTimesEdit, outboundNoTagSpeakEdit, t::getOutboundNoTagBeep, t::setOutboundNoTagBeep)
            beep(locationSuccessTypeSpinner, locationSuccessTimesEdit, locationSuccessSpeakEdit, t::getLocationSuccessBeep, t::setLocationSuccessBeep)
            beep(trackingScanTypeSpinner, trackingScanTimesEdit, trackingScanSpeakEdit, t::getTrackingScanBeep, t::setTrackingScanBeep)

            // Whole-number settings parse with the parser for their stored type; successTimeoutMs
            // is a Long, so it uses toLongOrNull.
            number(tagScanTimeoutEdit, String::toIntOrNull, t::getTagScanTimeoutSeconds, t::setTagScanTimeoutSeconds)
            number(ewappSuccessTimeoutEdit, String::toLongOrNull, t::getSuccessTimeoutMs, t::setSuccessTimeoutMs)
            number(cacheRefreshIntervalEdit, String::toIntOrNull, t::getCacheRefreshInterval, t::setCacheRefreshInterval)
            number(downloadNameDaysEdit, String::toIntOrNull, t::getDownloadNameDays, t::setDownloadNameDays)

            switch(scanPinSwitch, t::getScanPin, t::setScanPin)
            switch(autoCompleteOutboundSwitch, t::getAutoCompleteOutbound, t::setAutoCompleteOutbound)
            switch(autoHideControlPanelSwitch, t::getAutoHideControlPanel, t::setAutoHideControlPanel)
            switch(autoRevealPhoneSwitch, t::getAutoRevealPhone, t::setAutoRevealPhone)
            switch(enableCustomerScreenSwitch, t::getEnableCustomerScreen, t::setEnableCustomerScreen)
            switch(enableDownloadNameSwitch, t::getEnableDownloadName, t::setEnableDownloadName)
            switch(largeTextOverlaySwitch, t::getLargeTextOverlay, t::setLargeTextOverlay)
            switch(reciteLocationsSwitch, t::getReciteLocations, t::setReciteLocations)
            switch(sayNoTagSwitch, t::getSayNoTag, t::setSayNoTag)
        }
        /**
         * Fills every view from storage before the user sees the screen.
         */
        fields.forEach { it.show() }

        binding.saveBtn.setOnClickListener {
            // Every field is saved even after one fails; kept counts the ones that kept their
            // stored value.
            val kept = fields.count { !it.save() }
            // Showing again puts the stored value back into rejected edits: typing "abc" into a
            // number field leaves the old value on screen and makes kept 1.
            fields.forEach { it.show() }
            binding.statusText.text = if (kept == 0) "Saved"
            else "Saved; $kept field(s) left empty or not a number kept their stored value"
        }

        binding.swipeRefresh.setOnRefreshListener {
            lifecycleScope.launch {
                val ok = syncSettings(tokenManager)
                // The refresh spinner stops whether or not the sync worked.
                binding.swipeRefresh.isRefreshing = false
                if (!ok) {
                    // A false result from syncSettings is taken as a lost session.
                    showSessionExpiredDialog(this@SettingsActivity, tokenManager)
                } else {
                    fields.forEach { it.show() }
                    binding.statusText.text = "Settings refreshed from the server"
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set up on every resume so the Admin tab follows the currently stored plan.
        setUpBottomNav(binding.bottomNav, R.id.nav_settings, tokenManager.subscriptionPlan)
    }

    private fun switch(view: SwitchMaterial, get: () -> Boolean, set: (Boolean) -> Unit) {
        // A switch always has a value, so its save never fails.
        fields += Field({ view.isChecked = get() }, { set(view.isChecked); true })
    }

    private fun choice(view: Spinner, get: () -> String, set: (String) -> Unit) {
        // Stores the selected item's text, including a value that select added from the server.
        fields += Field({ select(view, get()) }, { set(view.selectedItem.toString()); true })
    }

    private fun <T : Number> number(view: EditText, parse: (String) -> T?, get: () -> T, set: (T) -> Unit) {
        // Input is trimmed and parsed; a null parse skips set and reports false. For an Int field,
        // " 12 " stores 12 and "1.5" stores nothing.
        fields += Field({ view.setText(format(get())) }, { parse(view.text.toString().trim())?.also(set) != null })
    }

    /**
     * Delays and intervals are Float seconds, so "0.5" is accepted.
     */
    private fun seconds(view: EditText, get: () -> Float, set: (Float) -> Unit) = number(view, String::toFloatOrNull, get, set)

    /** A "type|times|speak" beep, shown across a type spinner and two edits. */
    private fun beep(type: Spinner, times: EditText, speak: EditText, get: () -> String, set: (String) -> Unit) {
        fields += Field({
            // With limit 3 the speak text keeps any further bars: "success|2|a|b" shows type
            // success, times 2 and speak "a|b". Missing parts show as empty.
            val parts = get().split("|", limit = 3)
            select(type, parts[0])
            times.setText(parts.getOrElse(1) { "" })
            speak.setText(parts.getOrElse(2) { "" })
        }, {
            val count = times.text.toString().trim().toIntOrNull()
            // Times is trimmed and must be a whole number; the speak text is stored untrimmed.
            // Type success, times "3" and speak "Hi" store "success|3|Hi"; empty times stores
            // nothing.
            if (count != null) set("${type.selectedItem}|$count|${speak.text}")
            count != null
        })
    }

    /** Selects [value], adding it to the choices when the server sent one the list lacks. */
    private fun select(spinner: Spinner, value: String) {
        // Copies the current choices so a missing value can be appended without touching the old
        // adapter.
        val items = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }.toMutableList()
        if (value !in items) {
            items += value
            // A new adapter replaces the layout's one, and the added value stays in the list for
            // the life of this view.
            spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
                .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        }
        // The value is now in the list, so the index is never -1.
        spinner.setSelection(items.indexOf(value))
    }

    /** Whole numbers without a trailing ".0". */
    private fun format(value: Number): String =
        if (value is Float && value % 1f != 0f) value.toString() else value.toLong().toString()
}
