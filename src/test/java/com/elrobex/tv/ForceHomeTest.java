/*
 * Tests the Settings screen's force-Home and restore buttons, and the bridge's force call. They
 * run against a stock home installed in the shadow package manager and an AdbDaemon started on
 * that package manager before each test. pressAndConfirm builds a fresh SettingsActivity, clicks a
 * button, accepts the confirmation and returns the result dialog that follows, so each test only
 * reads its title and message. The outcome is checked through HomeLauncherHelper and the stock
 * package's enabled setting. Stopping the daemon early exercises the failure path.
 */
package com.elrobex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import adb.AdbDaemon;
import tv.TvHost;

@RunWith(RobolectricTestRunner.class)
public class ForceHomeTest {
    /**
     * One application context serves both the helper checks and the daemon, so both see the same
     * package manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private AdbDaemon adbd;

    @Before
    public void device() throws Exception {
        TvHost.installStockHome(context);
        adbd = new AdbDaemon(context.getPackageManager()).start();
    }

    /**
     * withoutTheDaemonForceSaysAdbIsNotListening has already stopped the daemon, so stop runs
     * twice in that test and must tolerate it.
     */
    @After
    public void stopDaemon() throws Exception {
        adbd.stop();
    }

    /** Presses a Settings button, confirms the dialog it opens, and answers the result dialog. */
    private static AlertDialog pressAndConfirm(int button) throws Exception {
        // Each call builds a new activity, so the second press in a test starts from a freshly
        // built screen.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(button).performClick();
        // The confirm dialog may appear only after background work, hence the wait. The result
        // dialog is whichever one replaces the confirm dialog as the latest.
        MainActivityTest.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivityTest.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void forceMakesThisAppHomeAndRestoreGivesItBack() throws Exception {
        assertFalse(HomeLauncherHelper.INSTANCE.isDefaultHome(context));
        assertEquals("ElroBex is Home", title(pressAndConfirm(AppResources.id.setHomeLauncher)));
        assertTrue(HomeLauncherHelper.INSTANCE.isDefaultHome(context));
        // Forcing leaves this app as default home and the stock home disabled with the
        // user-disabled state. Restoring then makes the stock package the current home again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                context.getPackageManager().getApplicationEnabledSetting(TvHost.STOCK_HOME));

        assertEquals("Stock Home restored", title(pressAndConfirm(AppResources.id.restoreDefaultHome)));
        assertEquals(TvHost.STOCK_HOME, HomeLauncherHelper.INSTANCE.currentHomeInfo(context).getPackageName());
    }

    @Test
    public void withoutTheDaemonForceSaysAdbIsNotListening() throws Exception {
        // With the daemon stopped before the press, forcing fails and the message opens by saying
        // ADB is not listening.
        adbd.stop();
        AlertDialog result = pressAndConfirm(AppResources.id.setHomeLauncher);
        assertEquals("Could not set Home", title(result));
        assertTrue(shadowOf(result).getMessage().toString().startsWith("ADB is not listening on this box yet."));
    }

    @Test
    public void bridgeForceAnswersJson() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeBridge bridge = (NativeBridge) shadowOf(activity.<android.webkit.WebView>findViewById(AppResources.id.webView))
                .getJavascriptInterface(MainActivity.JS_BRIDGE);
        // The bridge returns its result at once as JSON, with ok, isDefault and this app's
        // flattened component.
        JSONObject result = new JSONObject(bridge.forceAsHomeLauncher());
        assertTrue(result.getBoolean("ok"));
        assertTrue(result.getBoolean("isDefault"));
        assertEquals("com.elrobex.tv/com.elrobex.tv.MainActivity", result.getString("component"));
    }
}
