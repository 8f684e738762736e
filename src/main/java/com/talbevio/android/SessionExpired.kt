/*
 * Ends the session for a screen whose server calls can no longer be authorized: the tokens are
 * cleared first, then a dialog appears that leads only to sign-in.
 */
package com.talbevio.android

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog

/** Tells the user the session has ended, clears the tokens and returns to the sign-in screen. */
fun showSessionExpiredDialog(activity: Activity, tokenManager: TokenManager) {
    tokenManager.accessToken = null
    tokenManager.setRefreshToken(null)
    // Not cancelable, so the sign-in button is the only way out.
    AlertDialog.Builder(activity)
        .setTitle("Session expired")
        .setMessage("Please sign in again.")
        .setCancelable(false)
        .setPositiveButton("Sign in") { _, _ ->
            activity.startActivity(Intent(activity, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            activity.finish()
        }
        .show()
}
