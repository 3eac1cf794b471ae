/*
 * Tests the app-update flow against the hub stub. Pressing the update button on the settings
 * screen asks the hub for its APK version and compares it with BuildConfig.VERSION_CODE to pick
 * the dialog wording. On confirmation the APK is downloaded into the cache and handed to the
 * package installer as a content URI, or the user is sent to the unknown-sources settings when
 * installs aren't allowed. The main screen's variant injects an update offer into the WebView that
 * calls the bridge's startUpdate. Results arrive asynchronously, so the tests poll through
 * MainActivityTest.idleUntil.
 */
package com.elrobex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Writes a fake APK whose bytes are "apk " plus the version name, so the download can be
     * checked by content, then restarts the hub offering it. For example, code 42 and name 1.9.31
     * give the argument "42:1.9.31:target/test-media/update-42.apk".
     */
    private static void hubWithApk(int versionCode, String versionName) throws Exception {
        File apk = new File("target/test-media/update-" + versionCode + ".apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), ("apk " + versionName).getBytes());
        TestHub.start("apk", versionCode + ":" + versionName + ":" + apk.getPath());
    }

    @org.junit.Before
    public void forgetFileProviderRoots() throws Exception {
        // Robolectric gives each test a new data folder, while FileProvider keeps its roots.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Polls until the supplier gives non-null, then calls it once more to return the value, so the
     * supplier must answer the same way on that second call.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        MainActivityTest.idleUntil(() -> value.get() != null);
        return value.get();
    }

    /**
     * Every update path first shows this toast, and it is asserted straight after the click,
     * before an asynchronous result can replace it.
     */
    private static SettingsActivity pressUpdate() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(AppResources.id.updateApp).performClick();
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
        return settings;
    }

    private static AlertDialog dialog() throws InterruptedException {
        return (AlertDialog) await(ShadowAlertDialog::getLatestAlertDialog);
    }

    @Test
    public void newerApkDownloadsAndOpensTheInstaller() throws Exception {
        // VERSION_CODE + 1 makes the hub's APK newer than the running build, which selects the "is
        // available" wording.
        hubWithApk(BuildConfig.VERSION_CODE + 1, "1.9.31");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        SettingsActivity settings = pressUpdate();
        AlertDialog dialog = dialog();
        assertEquals("Version 1.9.31 is available. Install it now?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // peekNextStartedActivity leaves the intent queued, so the second call inside await
        // returns the same intent.
        Intent install = await(() -> shadowOf(settings).peekNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        // The APK is handed over as a content URI, so the installer needs the read grant to open
        // it.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The download is always saved as updates/update.apk under the cache, whatever the
        // version, and must hold the bytes that hubWithApk wrote.
        assertEquals("apk 1.9.31", new String(Files.readAllBytes(
                new File(settings.getCacheDir(), "updates/update.apk").toPath())));
    }

    @Test
    public void sameVersionOffersReinstallAndInstallsNeedPermission() throws Exception {
        // An equal version code switches the dialog to the reinstall wording, but confirming still
        // goes on to install.
        hubWithApk(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        SettingsActivity settings = pressUpdate();
        AlertDialog dialog = dialog();
        assertEquals("This version is already installed. Reinstall it?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // With install permission denied, confirming opens the unknown-sources screen for this
        // package instead of the installer, and a toast asks the user to try again.
        Intent allow = await(() -> shadowOf(settings).peekNextStartedActivity());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        assertEquals("package:com.elrobex.tv", allow.getDataString());
        assertEquals("Allow installs from this app, then try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hubDownSaysTheCheckFailed() throws Exception {
        // With no hub listening, the check fails later and asynchronously, so the failure toast is
        // polled for rather than asserted once.
        TestHub.stop();
        pressUpdate();
        MainActivityTest.idleUntil(() -> "Could not check for updates".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mainScreenOffersTheUpdateOnThePageAndInstallsFromIt() throws Exception {
        hubWithApk(BuildConfig.VERSION_CODE + 1, "1.9.31");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(AppResources.id.webView);
        // The offer is JavaScript evaluated into the page. String.valueOf turns a null, meaning
        // nothing has been evaluated yet, into "null", so contains doesn't throw while waiting.
        MainActivityTest.idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("elrobex-update"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.ElroBex.startUpdate()"));

        ((NativeBridge) shadowOf(webView).getJavascriptInterface(MainActivity.JS_BRIDGE)).startUpdate();
        // startUpdate was invoked directly on the registered bridge, as the page's button would
        // call it; the installer intent then arrives asynchronously.
        Intent install = await(() -> shadowOf(activity).peekNextStartedActivity());
        assertNotNull(install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
