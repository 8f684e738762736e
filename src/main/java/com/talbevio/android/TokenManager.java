/*
 * Typed getters and setters over one SharedPreferences file, so every instance, wherever it is
 * created, reads and writes the same values. Each setter writes through a small put helper that
 * updates memory at once and saves to disk in the background. Lists are stored as JSON array text
 * and read back by list. Getters return a fixed default for keys never written, so a fresh install
 * gets the defaults shown here without any setup step.
 */
package com.talbevio.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's stored session and settings, kept in SharedPreferences under the names of their
 * properties. Connection type "" is LAN and "serial" is USB.
 */
public class TokenManager {
    /**
     * The single store behind every getter and setter; all state lives here, none in fields.
     */
    private final SharedPreferences prefs;

    public TokenManager(Context context) {
        // The fixed file name makes all instances share one store, and MODE_PRIVATE keeps it to
        // this app.
        prefs = context.getSharedPreferences("talbevio", Context.MODE_PRIVATE);
    }

    /**
     * Returns def when the key was never written or was removed.
     */
    private String string(String key, String def) { return prefs.getString(key, def); }
    /**
     * apply updates the in-memory values at once and writes the file in the background, so a value
     * read right after a set is the new one. A null value removes the key.
     */
    private void putString(String key, String value) { prefs.edit().putString(key, value).apply(); }
    private void putBoolean(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
    private void putFloat(String key, float value) { prefs.edit().putFloat(key, value).apply(); }
    private void putInt(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    private void putLong(String key, long value) { prefs.edit().putLong(key, value).apply(); }
    /**
     * Stored as JSON array text: a list of "a" and "b" becomes ["a","b"].
     */
    private void putList(String key, List<String> value) { putString(key, new JSONArray(value).toString()); }

    /**
     * A missing key reads as "[]", and so as an empty list.
     */
    private List<String> list(String key) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(string(key, "[]"));
            // getString converts non-string elements, so [1, true] reads as "1" and "true".
            for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
        } catch (JSONException e) {
            // a value that is not a list reads as an empty one
        }
        // Elements read before a failing one are kept, so the result can be a partial list.
        return out;
    }

    // ── Session ──
    public String getAccessToken() { return string("accessToken", null); }
    /**
     * Passing null removes the token; getAccessToken then returns null, and LoginActivity shows
     * the sign-in form.
     */
    public void setAccessToken(String v) { putString("accessToken", v); }
    public String getRefreshToken() { return string("refreshToken", null); }
    /**
     * Null removes the stored refresh token, so ApiClient's authorized then returns a 401 without
     * trying to refresh.
     */
    public void setRefreshToken(String v) { putString("refreshToken", v); }
    /**
     * Defaults to empty, which hides the Admin tab until a plan of "admin" is stored.
     */
    public String getSubscriptionPlan() { return string("subscriptionPlan", ""); }
    public void setSubscriptionPlan(String v) { putString("subscriptionPlan", v); }
    public void setPlanModes(List<String> v) { putList("planModes", v); }

    /** Made on first use and kept. */
    public String getDeviceId() {
        String id = string("deviceId", null);
        if (id == null) {
            // A random UUID, stored at once so every later call returns the same id until the
            // app's data is cleared.
            id = UUID.randomUUID().toString();
            putString("deviceId", id);
        }
        return id;
    }

    // ── Lightbar link ──
    public String getConnectionType() { return string("connectionType", ""); }
    /**
     * MainActivity writes one of "", "serial" or "none".
     */
    public void setConnectionType(String v) { putString("connectionType", v); }
    public String getLanIp() { return string("lanIp", ""); }
    /**
     * MainActivity stores the address trimmed; nothing here checks its form.
     */
    public void setLanIp(String v) { putString("lanIp", v); }

    // ── Lightbar colours and timing ──
    public String getInboundConfirmColor() { return string("inboundConfirmColor", ""); }
    /**
     * The colour defaults are empty, and SettingsActivity adds "" as a choice to a spinner that
     * lacks it.
     */
    public void setInboundConfirmColor(String v) { putString("inboundConfirmColor", v); }
    /**
     * Confirmation beeps default to on; the outbound call beep below defaults to off.
     */
    public boolean getInboundConfirmBeep() { return prefs.getBoolean("inboundConfirmBeep", true); }
    public void setInboundConfirmBeep(boolean v) { putBoolean("inboundConfirmBeep", v); }
    /**
     * Float seconds, 0 when never set, which SettingsActivity shows as "0".
     */
    public float getInboundConfirmDelaySec() { return prefs.getFloat("inboundConfirmDelaySec", 0f); }
    public void setInboundConfirmDelaySec(float v) { putFloat("inboundConfirmDelaySec", v); }
    public float getInboundConfirmIntervalSec() { return prefs.getFloat("inboundConfirmIntervalSec", 0f); }
    public void setInboundConfirmIntervalSec(float v) { putFloat("inboundConfirmIntervalSec", v); }

    public String getOutboundConfirmColor() { return string("outboundConfirmColor", ""); }
    public void setOutboundConfirmColor(String v) { putString("outboundConfirmColor", v); }
    public boolean getOutboundConfirmBeep() { return prefs.getBoolean("outboundConfirmBeep", true); }
    public void setOutboundConfirmBeep(boolean v) { putBoolean("outboundConfirmBeep", v); }
    public float getOutboundConfirmDelaySec() { return prefs.getFloat("outboundConfirmDelaySec", 0f); }
    public void setOutboundConfirmDelaySec(float v) { putFloat("outboundConfirmDelaySec", v); }
    public float getOutboundConfirmIntervalSec() { return prefs.getFloat("outboundConfirmIntervalSec", 0f); }
    public void setOutboundConfirmIntervalSec(float v) { putFloat("outboundConfirmIntervalSec", v); }

    public String getOutboundCallColor() { return string("outboundCallColor", ""); }
    public void setOutboundCallColor(String v) { putString("outboundCallColor", v); }
    public boolean getOutboundCallBeep() { return prefs.getBoolean("outboundCallBeep", false); }
    public void setOutboundCallBeep(boolean v) { putBoolean("outboundCallBeep", v); }
    public float getOutboundCallDurationSec() { return prefs.getFloat("outboundCallDurationSec", 0f); }
    /**
     * Set from a spinner, so it holds the float parsed from one of its choices.
     */
    public void setOutboundCallDurationSec(float v) { putFloat("outboundCallDurationSec", v); }
    public float getOutboundCallIntervalSec() { return prefs.getFloat("outboundCallIntervalSec", 0f); }
    public void setOutboundCallIntervalSec(float v) { putFloat("outboundCallIntervalSec", v); }

    // ── Beeps, each "type|times|speak" ──
    public String getSameNameBeep() { return string("sameNameBeep", "success|1|"); }
    public void setSameNameBeep(String v) { putString("sameNameBeep", v); }
    /**
     * Every beep defaults to "success|1|": type success, 1 time, empty speak text.
     */
    public String getLightbarSuccessBeep() { return string("lightbarSuccessBeep", "success|1|"); }
    public void setLightbarSuccessBeep(String v) { putString("lightbarSuccessBeep", v); }
    public String getLightbarFailBeep() { return string("lightbarFailBeep", "success|1|"); }
    public void setLightbarFailBeep(String v) { putString("lightbarFailBeep", v); }
    public String getOutboundCompleteBeep() { return string("outboundCompleteBeep", "success|1|"); }
    public void setOutboundCompleteBeep(String v) { putString("outboundCompleteBeep", v); }
    public String getOutboundFailBeep() { return string("outboundFailBeep", "success|1|"); }
    public void setOutboundFailBeep(String v) { putString("outboundFailBeep", v); }
    public String getOutboundSuccessBeep() { return string("outboundSuccessBeep", "success|1|"); }
    public void setOutboundSuccessBeep(String v) { putString("outboundSuccessBeep", v); }
    public String getOutboundNoTagBeep() { return string("outboundNoTagBeep", "success|1|"); }
    public void setOutboundNoTagBeep(String v) { putString("outboundNoTagBeep", v); }
    public String getLocationSuccessBeep() { return string("locationSuccessBeep", "success|1|"); }
    public void setLocationSuccessBeep(String v) { putString("locationSuccessBeep", v); }
    public String getTrackingScanBeep() { return string("trackingScanBeep", "success|1|"); }
    public void setTrackingScanBeep(String v) { putString("trackingScanBeep", v); }
    /**
     * Speak texts kept as plain strings, outside the type|times|speak form.
     */
    public void setTagSuccessSpeak(String v) { putString("tagSuccessSpeak", v); }
    public void setTagFailSpeak(String v) { putString("tagFailSpeak", v); }

    // ── Timing ──
    public int getTagScanTimeoutSeconds() { return prefs.getInt("tagScanTimeoutSeconds", 0); }
    public void setTagScanTimeoutSeconds(int v) { putInt("tagScanTimeoutSeconds", v); }
    /**
     * Milliseconds as a Long, the only Long setting SettingsActivity edits, so it parses with
     * toLongOrNull.
     */
    public long getSuccessTimeoutMs() { return prefs.getLong("successTimeoutMs", 0L); }
    public void setSuccessTimeoutMs(long v) { putLong("successTimeoutMs", v); }
    public int getCacheRefreshInterval() { return prefs.getInt("cacheRefreshInterval", 0); }
    public void setCacheRefreshInterval(int v) { putInt("cacheRefreshInterval", v); }
    public int getDownloadNameDays() { return prefs.getInt("downloadNameDays", 0); }
    public void setDownloadNameDays(int v) { putInt("downloadNameDays", v); }
    public void setUnmuteDelayMs(long v) { putLong("unmuteDelayMs", v); }
    public void setTagRetryTimes(int v) { putInt("tagRetryTimes", v); }
    /**
     * An Int, unlike the Long unmuteDelayMs and outboundSuccessCheckRetryIntervalMs, so callers
     * must pass an Int.
     */
    public void setTagRetryIntervalMs(int v) { putInt("tagRetryIntervalMs", v); }
    public void setOutboundSuccessCheckRetryCount(int v) { putInt("outboundSuccessCheckRetryCount", v); }
    public void setOutboundSuccessCheckRetryIntervalMs(long v) { putLong("outboundSuccessCheckRetryIntervalMs", v); }

    // ── Feature switches ──
    public boolean getScanPin() { return prefs.getBoolean("scanPin", false); }
    /**
     * Every feature switch defaults to off.
     */
    public void setScanPin(boolean v) { putBoolean("scanPin", v); }
    public boolean getAutoCompleteOutbound() { return prefs.getBoolean("autoCompleteOutbound", false); }
    public void setAutoCompleteOutbound(boolean v) { putBoolean("autoCompleteOutbound", v); }
    public boolean getAutoHideControlPanel() { return prefs.getBoolean("autoHideControlPanel", false); }
    public void setAutoHideControlPanel(boolean v) { putBoolean("autoHideControlPanel", v); }
    public boolean getAutoRevealPhone() { return prefs.getBoolean("autoRevealPhone", false); }
    public void setAutoRevealPhone(boolean v) { putBoolean("autoRevealPhone", v); }
    public boolean getEnableCustomerScreen() { return prefs.getBoolean("enableCustomerScreen", false); }
    public void setEnableCustomerScreen(boolean v) { putBoolean("enableCustomerScreen", v); }
    public boolean getEnableDownloadName() { return prefs.getBoolean("enableDownloadName", false); }
    public void setEnableDownloadName(boolean v) { putBoolean("enableDownloadName", v); }
    public boolean getLargeTextOverlay() { return prefs.getBoolean("largeTextOverlay", false); }
    public void setLargeTextOverlay(boolean v) { putBoolean("largeTextOverlay", v); }
    public boolean getReciteLocations() { return prefs.getBoolean("reciteLocations", false); }
    public void setReciteLocations(boolean v) { putBoolean("reciteLocations", v); }
    public boolean getSayNoTag() { return prefs.getBoolean("sayNoTag", false); }
    public void setSayNoTag(boolean v) { putBoolean("sayNoTag", v); }

    // ── Server configuration ──
    public List<String> getExpressList() { return list("expressList"); }
    /**
     * Written as JSON array text and read back through list, so a value that does not parse as an
     * array reads as empty.
     */
    public void setExpressList(List<String> v) { putList("expressList", v); }
    public void setPackageName(String v) { putString("packageName", v); }
    /**
     * Regex text defaults to empty; nothing here compiles or checks it.
     */
    public String getTagRegex() { return string("tagRegex", ""); }
    public void setTagRegex(String v) { putString("tagRegex", v); }
    public String getLocationRegex() { return string("locationRegex", ""); }
    public void setLocationRegex(String v) { putString("locationRegex", v); }
    public String getJntTrackingNumberRegex() { return string("jntTrackingNumberRegex", ""); }
    public void setJntTrackingNumberRegex(String v) { putString("jntTrackingNumberRegex", v); }
    /**
     * Kept as a string, not a number.
     */
    public void setMinAndroidVersion(String v) { putString("minAndroidVersion", v); }
    public void setUpdateUrl(String v) { putString("updateUrl", v); }
    public void setYoyiPlusAvailable(boolean v) { putBoolean("yoyiPlusAvailable", v); }
    public void setJntAutoCompleteInbound(boolean v) { putBoolean("jntAutoCompleteInbound", v); }
    public void setJntAutoCompleteOutboundReturn(boolean v) { putBoolean("jntAutoCompleteOutboundReturn", v); }
    /**
     * Pools are stored as the plain strings given.
     */
    public void setJntDevicePool(String v) { putString("jntDevicePool", v); }
    public void setJntAppVersionPool(String v) { putString("jntAppVersionPool", v); }
}
