/*
 * Robolectric tests drive NativeBridge, the JavaScript interface MainActivity registers on its
 * WebView, the way the home page would call it. Each test starts TestHub, installs a stock home,
 * builds MainActivity and takes the bridge from the shadow WebView under MainActivity.JS_BRIDGE.
 * Bridge calls that finish on background threads are awaited with MainActivityTest.idleUntil.
 * Their effects are read back as started activities, shown dialogs, toasts or the last JavaScript
 * the WebView evaluated. registerActivity makes a settings action resolvable, so the tests can
 * check when the bridge uses an action and when it uses a fixed class name.
 */
package com.elrobex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.tv.TvContract;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tv.TvHost;
import tv.WatchNextProvider;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity activity;
    private WebView webView;
    private NativeBridge bridge;

    /**
     * The hub and the stock home must exist before the activity is built, because startup logs in
     * to the hub and the home-status test expects the stock package as the current home.
     */
    @Before
    public void home() throws Exception {
        TestHub.start();
        TvHost.installStockHome(org.robolectric.RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(AppResources.id.webView);
        // This is the object the activity handed to addJavascriptInterface, so calls made here act
        // on the activity's own state.
        bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface(MainActivity.JS_BRIDGE);
    }

    /**
     * Launches can be posted from a worker, so this waits until one is recorded.
     * getNextStartedActivity also removes it, so successive calls return each launch once, in the
     * order they were made.
     */
    private Intent started() throws InterruptedException {
        MainActivityTest.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Every dialog shown so far is checked, not only the latest, so a dialog covered by a later
     * one still counts. String.valueOf turns a missing title into "null" instead of throwing.
     */
    private static boolean shown(String title) {
        return org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(
                d -> title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
    }

    /**
     * Gives pkg an activity named pkg + ".Screen" that answers action. CATEGORY_DEFAULT is added
     * because implicit intents passed to startActivity only resolve to activities whose filter
     * carries that category.
     */
    private static void registerActivity(String action, String pkg) {
        ComponentName c = new ComponentName(pkg, pkg + ".Screen");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /**
     * The older entry has no package and time 1000, while the newer one has a package, a poster
     * and time 2000, so newest-first order puts "Episode 2" at index 0.
     */
    @Test
    public void watchNextRowComesFromTheProviderNewestFirst() throws Exception {
        // Registering the provider under TvContract.AUTHORITY makes queries on
        // WatchNextPrograms.CONTENT_URI reach it.
        WatchNextProvider provider = Robolectric.setupContentProvider(WatchNextProvider.class, TvContract.AUTHORITY);
        ContentValues older = new ContentValues();
        older.put(TvContract.WatchNextPrograms.COLUMN_TITLE, "Old film");
        older.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, 1000L);
        provider.insert(TvContract.WatchNextPrograms.CONTENT_URI, older);
        ContentValues newer = new ContentValues();
        newer.put(TvContract.WatchNextPrograms.COLUMN_TITLE, "Episode 2");
        newer.put(TvContract.WatchNextPrograms.COLUMN_PACKAGE_NAME, "com.netflix.ninja");
        newer.put(TvContract.WatchNextPrograms.COLUMN_THUMBNAIL_URI, "https://img.example/2.png");
        newer.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, 2000L);
        provider.insert(TvContract.WatchNextPrograms.CONTENT_URI, newer);

        // The refresh runs off the test thread. Waiting for the older title makes sure both
        // entries are in the row before it is parsed.
        bridge.refreshHomeRows();
        MainActivityTest.idleUntil(() -> bridge.listWatchNext().contains("Old film"));
        JSONArray row = new JSONArray(bridge.listWatchNext());
        assertEquals("Episode 2", row.getJSONObject(0).getString("title"));
        // The app label comes out as the short fixed name, although no app with that package is
        // installed in this test.
        assertEquals("Netflix", row.getJSONObject(0).getString("appLabel"));
        assertEquals("https://img.example/2.png", row.getJSONObject(0).getString("posterUrl"));
        // An entry without a package gets no packageName key at all, rather than an empty one.
        assertFalse(row.getJSONObject(1).has("packageName"));
    }

    @Test
    public void launchesAppsAndWatchNextItems() throws Exception {
        TvHost.install(activity, "com.netflix.ninja", "Netflix", Intent.CATEGORY_LEANBACK_LAUNCHER);
        // Surrounding spaces are trimmed before the package is looked up. An uninstalled package
        // gives false.
        assertTrue(bridge.launchApp(" com.netflix.ninja "));
        assertEquals("com.netflix.ninja", started().getComponent().getPackageName());
        assertFalse(bridge.launchApp("com.example.absent"));

        // An intent: URI is parsed and started as given, here a VIEW action, even though the
        // package argument is empty.
        assertTrue(bridge.openWatchNext("intent:#Intent;action=android.intent.action.VIEW;package=com.netflix.ninja;end", ""));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        // With no intent URI, the package argument alone is launched.
        assertTrue(bridge.openWatchNext(null, "com.netflix.ninja"));
        assertEquals("com.netflix.ninja", started().getComponent().getPackageName());
        // An entry's intent may not open this app's own unexported screens: its app opens instead.
        assertTrue(bridge.openWatchNext("intent:#Intent;component=com.elrobex.tv/.SettingsActivity;end", "com.netflix.ninja"));
        assertEquals("com.netflix.ninja", started().getComponent().getPackageName());
    }

    @Test
    public void pageReachesTheHub() throws Exception {
        assertEquals("https://hub.example", bridge.getHubUrl());
        assertEquals("tv", bridge.getUsername());
        // A path without a leading slash is joined onto the hub URL with exactly one slash.
        assertEquals("https://hub.example/api/x", bridge.hubAbsoluteUrl("api/x"));
        assertTrue(new JSONObject(bridge.ensureHubSession()).getBoolean("ok"));
        // The async fetch answers through evaluated JavaScript carrying the request id "r1". The
        // response JSON appears with escaped quotes, so it is passed inside a string literal.
        bridge.hubFetchAsync("PUT", "/api/library/items/9/progress", "{\"positionSec\":20}", "r1");
        MainActivityTest.idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("\"r1\""));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\\\"status\\\":200"));
        // The synchronous GET reads back the position the async PUT wrote, with the text "null"
        // given as the body.
        assertTrue(bridge.hubFetch("GET", "/api/library/items/9/progress", "null").contains("positionSec"));
    }

    @Test
    public void homeStatusTellsTheCurrentHome() throws Exception {
        // With only the stock home installed, the status reports this app as not default and names
        // the stock package as current. The async form replies through evaluated JavaScript tagged
        // "s1".
        JSONObject status = new JSONObject(bridge.getHomeLauncherStatus());
        assertFalse(status.getBoolean("isDefault"));
        assertTrue(status.getBoolean("googleTvHome"));
        assertEquals(TvHost.STOCK_HOME, status.getString("currentPackage"));
        assertFalse(bridge.isDefaultHome());
        bridge.getHomeLauncherStatusAsync("s1");
        MainActivityTest.idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("\"s1\""));
    }

    @Test
    public void firstRunPromptLeadsToTheHelpAndIsNotAskedAgain() throws Exception {
        // The prompt appears by itself after startup. Accepting it opens the help dialog, whose
        // message names the current home and this app's flattened component.
        MainActivityTest.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Use ElroBex as Home?", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This waits for a dialog other than the prompt, since the help dialog replaces it as the
        // latest.
        MainActivityTest.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Home launcher", shadowOf(help).getTitle().toString());
        assertTrue(shadowOf(help).getMessage().toString().startsWith("Home is Google TV (" + TvHost.STOCK_HOME + ")."));
        assertTrue(shadowOf(help).getMessage().toString().contains("com.elrobex.tv/com.elrobex.tv.MainActivity"));

        // After the shown dialogs are cleared, asking again shows nothing, which proves the
        // earlier answer was remembered.
        ShadowAlertDialog.reset();
        HomeLauncherHelper.INSTANCE.maybePromptSetAsHome(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pageOpensSettingsAndTheForceHelp() throws Exception {
        // openSettings starts SettingsActivity directly. The help dialog is found among all shown
        // dialogs.
        bridge.openSettings();
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
        bridge.openHomeLauncherHelp();
        MainActivityTest.idleUntil(() -> shown("Set as Home launcher"));
    }

    @Test
    public void androidSettingsTryEachKnownScreen() throws Exception {
        // Nothing answers the settings actions: the TV settings app is opened by its class name.
        bridge.openAndroidSettings();
        assertEquals("com.android.tv.settings.MainSettings", started().getComponent().getClassName());
        // Once an activity answers Settings.ACTION_SETTINGS, the action intent is used in
        // preference to the class-name fallback.
        registerActivity(Settings.ACTION_SETTINGS, "com.android.tv.settings");
        bridge.openAndroidSettings();
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
    }

    @Test
    public void homeAppSettingsOpenThenTheStatusFollows() throws Exception {
        registerActivity(Settings.ACTION_HOME_SETTINGS, "com.android.tv.settings");
        // Opening home settings starts the action and shows a toast first. The status dialog
        // follows later on the main looper.
        HomeLauncherHelper.INSTANCE.openHomeAppSettings(activity);
        assertEquals(Settings.ACTION_HOME_SETTINGS, started().getAction());
        assertEquals("Choose ElroBex in the list", ShadowToast.getTextOfLatestToast());
        // Idling 799 ms and then 1 ms more pins the delayed status dialog to exactly 800 ms after
        // the call.
        ShadowLooper.idleMainLooper(799, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(shown("Home launcher"));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(shown("Home launcher"));
    }
}
