/*
 * Reads and writes the hub URL and account in the private "elrobex" preferences file. The URL
 * comes from the build configuration, not from storage, and both URL methods write that value
 * back. The username falls back to the build default when blank, and the password only when it was
 * never saved. clearHubSessionCookie expires the hub session cookie for the current URL.
 */
package com.elrobex.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import kotlin.text.StringsKt;

/**
 * SharedPreferences-backed hub URL / account.
 */
public final class HubPrefs {

    /**
     * Stateless singleton. Every method reads or writes the "elrobex" preferences file for the
     * given context.
     */
    public static final HubPrefs INSTANCE = new HubPrefs();

    private static final String PREFS = "elrobex";
    private static final String KEY_URL = "hub_url";
    private static final String KEY_USER = "hub_username";
    private static final String KEY_PASS = "hub_password";
    private static final String FORCED_HUB_URL = BuildConfig.DEFAULT_HUB_URL;

    private HubPrefs() {
    }

    /** Always returns the fixed hub URL (without trailing slashes) and stores it. */
    public final String getHubUrl(Context context) {
        String trimmed = StringsKt.trimEnd(FORCED_HUB_URL, new char[]{'/'});
        String url = !trimmed.isEmpty() ? trimmed : FORCED_HUB_URL;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_URL, url).apply();
        return url;
    }

    public final String getUsername(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String u = sp.getString(KEY_USER, null);
        String trimmed = u != null ? StringsKt.trim((CharSequence) u).toString() : "";
        // A missing, empty or whitespace-only stored username yields TV_USERNAME. Otherwise the
        // trimmed value is returned.
        return trimmed.isEmpty() ? BuildConfig.TV_USERNAME : trimmed;
    }

    public final String getPassword(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A password that was explicitly saved, even an empty one, takes precedence over the build
        // default. Only an absent key falls back to TV_PASSWORD.
        return sp.contains(KEY_PASS)
                ? (sp.getString(KEY_PASS, "") != null ? sp.getString(KEY_PASS, "") : "")
                : BuildConfig.TV_PASSWORD;
    }

    /** The hub URL is fixed; the given URL is not stored. */
    public final void setHubUrl(Context context, String url) {
        String trimmed = StringsKt.trimEnd(FORCED_HUB_URL, new char[]{'/'});
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_URL, !trimmed.isEmpty() ? trimmed : FORCED_HUB_URL).apply();
    }

    public final void setCredentials(Context context, String username, String password) {
        // The username is trimmed before saving and the password is stored as typed; both are
        // written in a single apply.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_USER, StringsKt.trim((CharSequence) username).toString())
                .putString(KEY_PASS, password)
                .apply();
    }

    public final void clearHubSessionCookie(Context context) {
        String base = getHubUrl(context);
        try {
            CookieManager cm = CookieManager.getInstance();
            // An empty value with Max-Age=0 expires hub_session for the hub URL, and flush
            // persists the change. Exceptions from the WebView cookie store are ignored.
            cm.setCookie(base, "hub_session=; Max-Age=0; Path=/");
            cm.flush();
        } catch (Exception ignored) {
        }
    }
}
