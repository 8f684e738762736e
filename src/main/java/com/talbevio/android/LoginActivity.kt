/*
 * Entry screen. With a stored access token it goes straight to the dashboard. Otherwise it
 * collects the email and password, signs in through ApiClient, stores both tokens, runs
 * syncSettings and then replaces itself with the dashboard.
 */
package com.talbevio.android

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.talbevio.android.databinding.ActivityLoginBinding
import kotlinx.coroutines.launch

/** The launcher: signs in, pulls the settings, then opens the dashboard. */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var tokenManager: TokenManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tokenManager = TokenManager(this)
        // Handed over before the dashboard opens, so later authorized calls can refresh and store
        // tokens.
        ApiClient.setTokenManager(tokenManager)
        // A stored session skips the sign-in screen.
        if (tokenManager.accessToken != null) {
            openDashboard()
            return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.loginButton.setOnClickListener { signIn() }
    }

    private fun signIn() {
        val email = binding.emailInput.text?.toString()?.trim() ?: ""
        // The password is not trimmed, so leading or trailing spaces are sent as typed.
        val password = binding.passwordInput.text?.toString() ?: ""
        if (email.isEmpty() || password.isEmpty()) {
            binding.statusText.text = "Enter your email and password"
            return
        }
        // Stays disabled until the attempt ends, so a second tap can't start a second sign-in;
        // success never re-enables it because the activity finishes.
        binding.loginButton.isEnabled = false
        binding.statusText.text = "Signing in…"
        lifecycleScope.launch {
            ApiClient.login(email, password).onSuccess { json ->
                tokenManager.accessToken = json.getString("access_token")
                tokenManager.setRefreshToken(json.getString("refresh_token"))
                binding.statusText.text = "Loading settings…"
                syncSettings(tokenManager)
                openDashboard()
            }.onFailure { e ->
                binding.statusText.text = if (e.message == "UNAUTHORIZED") "Wrong email or password"
                else "Sign-in failed: ${e.message}"
                binding.loginButton.isEnabled = true
            }
        }
    }

    private fun openDashboard() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
