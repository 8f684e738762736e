/*
 * Sets up a screen's bottom navigation: it selects the screen's own tab, shows or hides the Admin
 * tab, and turns taps on other tabs into activity switches.
 */
package com.talbevio.android

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The tab bar as the dashboard and settings screens use it: another tab brings its screen to the
 * front and this screen's item stays selected; the Admin tab shows only for the admin plan.
 */
fun AppCompatActivity.setUpBottomNav(bottomNav: BottomNavigationView, selected: Int, plan: String) {
    bottomNav.menu.findItem(R.id.nav_admin)?.isVisible = plan == "admin"
    bottomNav.selectedItemId = selected
    bottomNav.setOnItemSelectedListener { item ->
        val target = when (item.itemId) {
            // Tapping the current tab, or an unknown item, returns true and does nothing else.
            selected -> null
            R.id.nav_dashboard -> MainActivity::class.java
            R.id.nav_bindings -> BindingsActivity::class.java
            R.id.nav_settings -> SettingsActivity::class.java
            R.id.nav_admin -> AdminWhitelistActivity::class.java
            else -> null
        } ?: return@setOnItemSelectedListener true
        startActivity(Intent(this, target).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        overridePendingTransition(0, 0)
        // Returning false leaves the current screen's item selected instead of the tapped one.
        false
    }
}
