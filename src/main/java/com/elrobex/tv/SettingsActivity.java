/*
 * Settings screen that fills the hub URL, username and password from HubPrefs, shows the app
 * version and wires five buttons. Save uses a FormClickListener holding the three fields. The
 * other four use SettingsButtonListener action numbers that lead to the static methods below,
 * which call the APK updater, HomeLauncherHelper or AndroidSettingsHelper. saveSettings validates
 * the form, stores it, clears the hub session cookie and closes the screen.
 */
package com.elrobex.tv;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import java.util.Objects;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import listeners.FormClickListener;

/** Native settings — hub login, APK updates, Android Settings (ATV panel). */
public final class SettingsActivity extends ComponentActivity {

    private ApkUpdateHelper apkUpdater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_settings);

        // The updater receives a callback instead of a string, so the hub URL is read from
        // HubPrefs whenever the updater invokes it, not at construction.
        apkUpdater = new ApkUpdateHelper(this, null, new Function0<String>() {
            @Override
            public String invoke() {
                return HubPrefs.INSTANCE.getHubUrl(SettingsActivity.this);
            }
        });

        EditText hubUrl = findViewById(AppResources.id.hubUrl);
        EditText hubUsername = findViewById(AppResources.id.hubUsername);
        EditText hubPassword = findViewById(AppResources.id.hubPassword);
        HubPrefs prefs = HubPrefs.INSTANCE;
        // getHubUrl also writes the fixed URL back to preferences.
        hubUrl.setText(prefs.getHubUrl(this));
        hubUsername.setText(prefs.getUsername(this));
        hubPassword.setText(prefs.getPassword(this));
        TextView appVersion = findViewById(AppResources.id.appVersion);
        // The version name and the version code fill the two placeholders of settings_app_version.
        appVersion.setText(
                getString(AppResources.string.settings_app_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

        findViewById(AppResources.id.save).setOnClickListener(new FormClickListener(hubUrl, this, hubUsername, hubPassword, 1));

        // Action numbers must match the switch in SettingsButtonListener: 0 update check, 1
        // forceHomeLauncher, 2 restoreDefaultHome, and 3, via the default branch, Android
        // settings.
        findViewById(AppResources.id.updateApp).setOnClickListener(new SettingsButtonListener(this, 0));
        findViewById(AppResources.id.setHomeLauncher).setOnClickListener(new SettingsButtonListener(this, 1));
        findViewById(AppResources.id.restoreDefaultHome).setOnClickListener(new SettingsButtonListener(this, 2));
        findViewById(AppResources.id.openAndroidSettings).setOnClickListener(new SettingsButtonListener(this, 3));
    }

    public static void openAndroidSettings(SettingsActivity activity, View view) {
        AndroidSettingsHelper.INSTANCE.open(activity);
    }

    /**
     * Validates the URL first and then the username. At the first blank value it shows a toast and
     * returns without saving. The password may be empty.
     */
    public static void saveSettings(EditText hubUrl, SettingsActivity activity, EditText hubUsername, EditText hubPassword, View view) {
        Editable urlText = hubUrl.getText();
        String url = urlText != null ? StringsKt.trim((CharSequence) urlText.toString()).toString() : "";
        if (url.isEmpty()) {
            Toast.makeText(activity, "Enter hub URL", Toast.LENGTH_SHORT).show();
        } else {
            Editable usernameText = hubUsername.getText();
            String username = usernameText != null ? StringsKt.trim((CharSequence) usernameText.toString()).toString() : "";
            if (username.isEmpty()) {
                Toast.makeText(
                        activity,
                        AppResources.string.hub_username_required,
                            Toast.LENGTH_SHORT).show();
            } else {
                Editable passwordText = hubPassword.getText();
                // The password is not trimmed, so leading and trailing spaces are kept as part of
                // it.
                String password = passwordText != null ? passwordText.toString() : "";
                if (!StringsKt.startsWith(url, "http://", false) && !StringsKt.startsWith(url, "https://", false)) {
                    url = "http://" + url;
                }
                HubPrefs prefs = HubPrefs.INSTANCE;
                // The old values are read before anything is written, so the comparison below sees
                // the previous username and hub URL.
                String previousUser = prefs.getUsername(activity);
                String previousHub = prefs.getHubUrl(activity);
                // The normalized URL is only used in the comparison below; setHubUrl stores
                // HubPrefs' fixed URL.
                prefs.setHubUrl(activity, url);
                prefs.setCredentials(activity, username, password);

                // The new URL is trimmed of whitespace and trailing slashes to match how HubPrefs
                // normalizes the stored one. Both branches clear the hub session cookie.
                if (!Objects.equals(previousUser, username)
                        || !Objects.equals(previousHub, StringsKt.trimEnd(StringsKt.trim((CharSequence) url).toString(), new char[]{'/'}))) {
                    prefs.clearHubSessionCookie(activity);
                } else {
                    prefs.clearHubSessionCookie(activity);
                }

                Toast.makeText(
                        activity,
                        AppResources.string.settings_saved,
                        Toast.LENGTH_SHORT).show();
                // Reached only after a successful save, so validation failures keep the screen
                // open.
                activity.finish();
            }
        }
    }

    public static void restoreDefaultHome(SettingsActivity activity, View view) {
        HomeLauncherHelper.INSTANCE.confirmAndRestoreDefault(activity);
    }

    public static void checkForUpdate(SettingsActivity activity, View view) {
        ApkUpdateHelper apkUpdater = activity.apkUpdater;
        // apkUpdater is assigned in onCreate. Reading it before then throws Kotlin's
        // UninitializedPropertyAccessException.
        if (apkUpdater == null) {
            Intrinsics.throwUninitializedPropertyAccessException("apkUpdater");
            throw null;
        }
        apkUpdater.checkFromSettings();
    }

    /**
     * Reached from the setHomeLauncher button through action 1.
     */
    public static void forceHomeLauncher(SettingsActivity activity, View view) {
        HomeLauncherHelper.INSTANCE.confirmAndForce(activity);
    }
}
