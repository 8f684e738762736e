package com.talbevio.android

import android.util.Log
import org.json.JSONObject

private const val TAG = "SettingsSync"

/**
 * Pulls settings, global settings and the subscription from the server and persists them
 * to TokenManager.
 *
 * Returns false ONLY when a request fails with UNAUTHORIZED and the session can't be
 * recovered (no refresh token left, or the last refresh token was rejected). Any other
 * failure is logged and swallowed.
 */
suspend fun syncSettings(tokenManager: TokenManager): Boolean {
    // Without an access token nothing is synced, and the result is still true, not a logout.
    val token = tokenManager.getAccessToken() ?: return true
    var success = true

    // ── Settings: per-beep settings + tag settings + packageName ──
    val settingsRes = ApiClient.getSettings(token)
    if (settingsRes.isSuccess) {
        val json = settingsRes.getOrThrow()

        // packageName/tagRegex/locationRegex
        (json.optJSONObject("settings")?.optString("appIdJnt", "")?.takeIf { it.isNotEmpty() }
            ?: json.optJSONObject("default_settings")?.optString("appIdJnt", "")?.takeIf { it.isNotEmpty() })
            ?.let { tokenManager.setPackageName(it); Log.d(TAG, "appIdJnt set to $it") }
        // tagRegex + locationRegex — dual source (settings first, fallback default_settings).
        (json.optJSONObject("settings")?.optString("tagRegex", "")?.takeIf { it.isNotEmpty() }
            ?: json.optJSONObject("default_settings")?.optString("tagRegex", "")?.takeIf { it.isNotEmpty() })
            ?.let { tokenManager.setTagRegex(it); Log.d(TAG, "tagRegex set to $it") }
        (json.optJSONObject("settings")?.optString("locationRegex", "")?.takeIf { it.isNotEmpty() }
            ?: json.optJSONObject("default_settings")?.optString("locationRegex", "")?.takeIf { it.isNotEmpty() })
            ?.let { tokenManager.setLocationRegex(it); Log.d(TAG, "locationRegex set to $it") }
        // jntTrackingNumberRegex — same dual-source rhythm.
        (json.optJSONObject("settings")?.optString("jntTrackingNumberRegex", "")?.takeIf { it.isNotEmpty() }
            ?: json.optJSONObject("default_settings")?.optString("jntTrackingNumberRegex", "")?.takeIf { it.isNotEmpty() })
            ?.let { tokenManager.setJntTrackingNumberRegex(it); Log.d(TAG, "jntTrackingNumberRegex set to $it") }

        // Reads a key from "settings" (or an empty object if missing), falling back to
        // "default_settings" when the value is an empty string or zero. Booleans are always
        // taken from the first read.
        fun <T> optSetting(key: String, getter: (JSONObject, String) -> T): T? {
            // Booleans are never unset, so default_settings is never read for them. Strings count
            // as unset only when empty, numbers only when zero; a negative number is kept and
            // returned.
            fun isUnset(value: T): Boolean =
                (value as? String).isNullOrEmpty() && value !is Boolean && (value !is Number || value.toDouble() == 0.0)
            // A missing "settings" object is read as empty, so the getter's default applies before
            // the fallback.
            val value = getter(json.optJSONObject("settings") ?: JSONObject(), key)
            if (!isUnset(value)) return value
            val fallback = getter(json.optJSONObject("default_settings") ?: JSONObject(), key)
            return if (isUnset(fallback)) null else fallback
        }

        // Inbound confirm beep
        optSetting("inboundConfirmColor") { obj, k -> obj.optString(k, "") }?.takeIf { it.isNotEmpty() }
            ?.let { tokenManager.setInboundConfirmColor(it) }
        // A missing key yields the default true, which counts as set, so the fallback is skipped;
        // the stored value is always overwritten.
        optSetting("inboundConfirmBeep") { obj, k -> obj.optBoolean(k, true) }
            ?.let { tokenManager.setInboundConfirmBeep(it) }
        // A negative delay in "settings" is returned by optSetting and then dropped here, so
        // default_settings is never consulted for it.
        optSetting("inboundConfirmDelay") { obj, k -> obj.optDouble(k, 0.0) }?.takeIf { it > 0 }
            ?.let { tokenManager.setInboundConfirmDelaySec(it.toFloat()) }
        // The raw value is scaled by 0.1 before storing; for example, 5 becomes 0.5.
        optSetting("inboundConfirmInterval") { obj, k -> obj.optDouble(k, 0.0) }?.takeIf { it > 0 }
            ?.let { tokenManager.setInboundConfirmIntervalSec((it * 0.1).toFloat()) }

        // Outbound confirm beep
        optSetting("outboundConfirmColor") { obj, k -> obj.optString(k, "") }?.takeIf { it.isNotEmpty() }
            ?.let { tokenManager.setOutboundConfirmColor(it) }
        optSetting("outboundConfirmBeep") { obj, k -> obj.optBoolean(k, true) }
            ?.let { tokenManager.setOutboundConfirmBeep(it) }
        optSetting("outboundConfirmDelay") { obj, k -> obj.optDouble(k, 0.0) }?.takeIf { it > 0 }
            ?.let { tokenManager.setOutboundConfirmDelaySec(it.toFloat()) }
        optSetting("outboundConfirmInterval") { obj, k -> obj.optDouble(k, 0.0) }?.takeIf { it > 0 }
            ?.let { tokenManager.setOutboundConfirmIntervalSec((it * 0.1).toFloat()) }

        // Outbound call
        optSetting("color") { obj, k -> obj.optString(k, "") }?.takeIf { it.isNotEmpty() }
            ?.let { tokenManager.setOutboundCallColor(it) }
        // Unlike the confirm beeps, a missing key here defaults to false.
        optSetting("beep") { obj, k -> obj.optBoolean(k, false) }
            ?.let { tokenManager.setOutboundCallBeep(it) }
        optSetting("duration") { obj, k -> obj.optDouble(k, 0.0) }?.takeIf { it > 0 }
            ?.let { tokenManager.setOutboundCallDurationSec(it.toFloat()) }
        optSetting("interval") { obj, k -> obj.optDouble(k, 0.0) }?.takeIf { it > 0 }
            ?.let { tokenManager.setOutboundCallIntervalSec((it * 0.1).toFloat()) }

        // Beep settings (sameName / lightbarSuccess / lightbarFail / outboundComplete / outboundFail)
        fun syncBeep(key: String, setter: (String) -> Unit) {
            // The whole beep object comes from one source, so fields are never mixed between
            // settings and default_settings.
            val beep = json.optJSONObject("settings")?.optJSONObject(key)
                ?: json.optJSONObject("default_settings")?.optJSONObject(key)
                ?: return
            // Stored as "type|times|speak". Missing fields fall back to defaults; for example, an
            // empty object gives "success|1|".
            val value = "${beep.optString("type", "success")}|${beep.optInt("times", 1)}|${beep.optString("speak", "")}"
            setter(value)
            Log.d(TAG, "$key set to $value")
        }
        syncBeep("sameNameBeep") { tokenManager.setSameNameBeep(it) }
        syncBeep("lightbarSuccessBeep") { tokenManager.setLightbarSuccessBeep(it) }
        syncBeep("lightbarFailBeep") { tokenManager.setLightbarFailBeep(it) }
        syncBeep("outboundCompleteBeep") { tokenManager.setOutboundCompleteBeep(it) }
        syncBeep("outboundFailBeep") { tokenManager.setOutboundFailBeep(it) }
        // Speak text from lightbar beeps
        (json.optJSONObject("settings")?.optJSONObject("lightbarSuccessBeep")?.optString("speak", "")?.takeIf { it.isNotEmpty() }
            ?: json.optJSONObject("default_settings")?.optJSONObject("lightbarSuccessBeep")?.optString("speak", "")?.takeIf { it.isNotEmpty() })
            ?.let { tokenManager.setTagSuccessSpeak(it) }
        (json.optJSONObject("settings")?.optJSONObject("lightbarFailBeep")?.optString("speak", "")?.takeIf { it.isNotEmpty() }
            ?: json.optJSONObject("default_settings")?.optJSONObject("lightbarFailBeep")?.optString("speak", "")?.takeIf { it.isNotEmpty() })
            ?.let { tokenManager.setTagFailSpeak(it) }

        // tagScanTimeout / ewappSuccessTimeout — tag scan timeout + success timeout.
        (json.optJSONObject("settings")?.optInt("tagScanTimeout", 0)?.takeIf { it > 0 }
            ?: json.optJSONObject("default_settings")?.optInt("tagScanTimeout", 0)?.takeIf { it > 0 })
            ?.let { tokenManager.setTagScanTimeoutSeconds(it); Log.d(TAG, "tagScanTimeoutSeconds set to $it") }
        (json.optJSONObject("settings")?.optLong("ewappSuccessTimeout", 0L)?.takeIf { it > 0 }
            ?: json.optJSONObject("default_settings")?.optLong("ewappSuccessTimeout", 0L)?.takeIf { it > 0 })
            ?.let { tokenManager.setSuccessTimeoutMs(it); Log.d(TAG, "successTimeoutMs set to $it") }
    } else {
        Log.w(TAG, "Settings sync failed: ${settingsRes.exceptionOrNull()?.message}")
        // The result message must match exactly. Other failures, including network errors, keep
        // success true.
        if (settingsRes.exceptionOrNull()?.message == "UNAUTHORIZED") {
            // This empty branch deliberately leaves success unchanged.
            if (tokenManager.getRefreshToken() != null && !ApiClient.lastRefreshTokenInvalid) {
                // A usable refresh token is left, so the session isn't treated as expired.
            } else {
                success = false
            }
        }
    }

    // ── Global settings: tag retry, success check, device pool, global regexes ──
    val globalRes = ApiClient.getGlobalSettings(token)
    if (globalRes.isSuccess) {
        val json = globalRes.getOrThrow()

        // expressList
        json.optJSONArray("expressList")?.let { arr ->
            val list = List(arr.length()) { arr.getString(it) }
            tokenManager.setExpressList(list)
            Log.d(TAG, "expressList set to $list")
        }

        // unmuteDelayMs
        json.optLong("ewappUnmuteDelay", 0L).takeIf { it > 0 }
            ?.let { tokenManager.setUnmuteDelayMs(it); Log.d(TAG, "unmuteDelayMs set to $it") }
        // minAndroidVersion
        json.optString("minAndroidVersion", "").takeIf { it.isNotEmpty() }
            ?.let { tokenManager.setMinAndroidVersion(it); Log.d(TAG, "minAndroidVersion set to $it") }
        // androidUpdateUrl
        json.optString("androidUpdateUrl", "").takeIf { it.isNotEmpty() }
            ?.let { tokenManager.setUpdateUrl(it); Log.d(TAG, "androidUpdateUrl set to $it") }
        // Tag scan retry settings (server keys: "tagRt" and "tagRi")
        json.optInt("tagRt", 0).takeIf { it > 0 }
            ?.let { tokenManager.setTagRetryTimes(it); Log.d(TAG, "tagRt set to $it") }
        json.optInt("tagRi", 0).takeIf { it > 0 }
            ?.let { tokenManager.setTagRetryIntervalMs(it); Log.d(TAG, "tagRi set to $it") }

        // Outbound success check retry settings
        json.optInt("ewappOutboundSuccessCheckRetryCount", 0).takeIf { it > 0 }
            ?.let { tokenManager.setOutboundSuccessCheckRetryCount(it); Log.d(TAG, "outboundSuccessCheckRetryCount set to $it") }
        json.optLong("ewappOutboundSuccessCheckRetryInterval", 0L).takeIf { it > 0 }
            ?.let { tokenManager.setOutboundSuccessCheckRetryIntervalMs(it); Log.d(TAG, "outboundSuccessCheckRetryIntervalMs set to $it") }

        // Plan feature flags
        val ewappYoyiPlus = json.optBoolean("ewappYoyiPlus", false)
        // Plan flags are always written. A missing key stores false rather than keeping the
        // previous value.
        tokenManager.setYoyiPlusAvailable(ewappYoyiPlus)
        Log.d(TAG, "yoyiPlusAvailable set to $ewappYoyiPlus")
        val jntAutoCompleteInbound = json.optBoolean("jntAutoCompleteInbound", false)
        tokenManager.setJntAutoCompleteInbound(jntAutoCompleteInbound)
        Log.d(TAG, "jntAutoCompleteInbound set to $jntAutoCompleteInbound")
        val jntAutoCompleteOutboundReturn = json.optBoolean("jntAutoCompleteOutboundReturn", false)
        tokenManager.setJntAutoCompleteOutboundReturn(jntAutoCompleteOutboundReturn)
        Log.d(TAG, "jntAutoCompleteOutboundReturn set to $jntAutoCompleteOutboundReturn")

        // JNT device pool
        json.optJSONArray("jntDevicePool")?.let { arr ->
            tokenManager.setJntDevicePool(arr.toString())
            Log.d(TAG, "jntDevicePool set: ${arr.length()} devices")
        }
        // JNT app version pool
        json.optJSONArray("jntAppVersionPool")?.let { arr ->
            tokenManager.setJntAppVersionPool(arr.toString())
            Log.d(TAG, "jntAppVersionPool set: $arr")
        }

        // Global-config regexes (fallback if not already set from setting)
        json.optString("tagRegex", "").takeIf { it.isNotEmpty() }
            ?.let { if (tokenManager.getTagRegex().isEmpty()) { tokenManager.setTagRegex(it); Log.d(TAG, "tagRegex set from global: $it") } }
        // Global values only fill regexes that are still empty. They run after the settings block,
        // so per-settings values win. A value stored by an earlier sync also blocks them, even
        // when this run's settings request failed.
        json.optString("locationRegex", "").takeIf { it.isNotEmpty() }
            ?.let { if (tokenManager.getLocationRegex().isEmpty()) { tokenManager.setLocationRegex(it); Log.d(TAG, "locationRegex set from global: $it") } }
        json.optString("jntTrackingNumberRegex", "").takeIf { it.isNotEmpty() }
            ?.let { if (tokenManager.getJntTrackingNumberRegex().isEmpty()) { tokenManager.setJntTrackingNumberRegex(it); Log.d(TAG, "jntTrackingNumberRegex set from global: $it") } }
    } else {
        Log.w(TAG, "Global settings sync failed: ${globalRes.exceptionOrNull()?.message}")
        // Only treat a 401 as a genuine logout if the session can't be refreshed — see the
        // settings branch above.
        if (globalRes.exceptionOrNull()?.message == "UNAUTHORIZED") {
            // This uses the same rule as the settings branch. All three requests still run with
            // the same token after a 401.
            if (tokenManager.getRefreshToken() == null || ApiClient.lastRefreshTokenInvalid) success = false
        }
    }

    // ── Subscription ──
    val subRes = ApiClient.getSubscription(token)
    if (subRes.isSuccess) {
        val json = subRes.getOrThrow()
        // The plan is always overwritten, with "" when the key is absent.
        tokenManager.setSubscriptionPlan(json.optString("plan", ""))
        // When "pm" is absent, the stored modes are cleared rather than kept.
        json.optJSONArray("pm")?.let { arr ->
            val modes = List(arr.length()) { arr.getString(it) }
            tokenManager.setPlanModes(modes)
            Log.d(TAG, "planModes set to $modes")
        } ?: tokenManager.setPlanModes(emptyList())
    } else {
        Log.w(TAG, "Subscription sync failed: ${subRes.exceptionOrNull()?.message}")
        // Only treat a 401 as a genuine logout if the session can't be refreshed — see the
        // settings branch above.
        if (subRes.exceptionOrNull()?.message == "UNAUTHORIZED") {
            if (tokenManager.getRefreshToken() == null || ApiClient.lastRefreshTokenInvalid) success = false
        }
    }

    // This is false if any of the three requests hit an UNAUTHORIZED error with no usable refresh
    // token. Settings stored by the other requests are kept.
    return success
}
