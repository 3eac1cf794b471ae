/*
 * The host's part of a run (Robolectric stands for the TV here): starts the hub stub, the ADB
 * daemon stand-in and the Watch Next provider stand-in, puts a few apps and the stock launcher on
 * the device, opens MainActivity the way the Home button does, lets its start sequence finish,
 * prints what the screen shows and writes screenshots to target/. Started by the README command:
 *   mvn -q test -Dtest=TvHost
 */
package tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elrobex.tv.AppResources;
import com.elrobex.tv.BuildConfig;
import com.elrobex.tv.MainActivity;
import com.elrobex.tv.NativeBridge;
import com.elrobex.tv.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import adb.AdbDaemon;
import hub.HubStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvHost {
    public static final String STOCK_HOME = "com.google.android.apps.tv.launcherx";

    /** Installs a package, with a plain icon and one activity that answers MAIN in the given category. */
    public static void install(Context context, String pkg, String label, String category) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        app.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xff000000 | pkg.hashCode()));
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The TV's stock launcher, installed and chosen as Home. */
    public static void installStockHome(Context context) {
        install(context, STOCK_HOME, "Google TV", Intent.CATEGORY_HOME);
        ComponentName home = new ComponentName(STOCK_HOME, STOCK_HOME + ".Main");
        IntentFilter filter = shadowOf(context.getPackageManager()).getIntentFiltersForActivity(home).get(0);
        context.getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null, home);
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/" + name);
    }

    /**
     * Robolectric's main looper runs posted work only when idled, unlike a device, so each round
     * idles it. The wait gives up after 200 rounds of 50 ms, about ten seconds, without failing,
     * and the final idle runs work posted after the last check.
     */
    private static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Process hub = HubStub.launch(Arrays.asList("target/hub-key.p12", "tv:" + BuildConfig.TV_PASSWORD));
        AdbDaemon adbd = new AdbDaemon(context.getPackageManager()).start();
        WatchNextProvider watchNext = Robolectric.setupContentProvider(WatchNextProvider.class, TvContract.AUTHORITY);
        ContentValues episode = new ContentValues();
        episode.put(TvContract.WatchNextPrograms.COLUMN_TITLE, "The Crown · S2 E4");
        episode.put(TvContract.WatchNextPrograms.COLUMN_PACKAGE_NAME, "com.netflix.ninja");
        episode.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, System.currentTimeMillis());
        watchNext.insert(TvContract.WatchNextPrograms.CONTENT_URI, episode);
        install(context, "com.netflix.ninja", "Netflix", Intent.CATEGORY_LEANBACK_LAUNCHER);
        install(context, "org.example.weather", "Weather", Intent.CATEGORY_LAUNCHER);
        installStockHome(context);
        try {
            Intent homeButton = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .setComponent(new ComponentName(context, MainActivity.class));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, homeButton)
                    .create().start().resume().visible().get();
            WebView webView = activity.findViewById(AppResources.id.webView);
            TextView status = activity.findViewById(AppResources.id.status);
            System.out.println("splash status: " + status.getText());
            runUntil(() -> shadowOf(webView).getLastLoadedUrl() != null || !"Connecting…".contentEquals(status.getText()));
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null) {
                // The WebView's own part: fetch the page through the app's client, then report it loaded.
                Uri page = Uri.parse(url);
                android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
                    public Uri getUrl() { return page; }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return false; }
                    public String getMethod() { return "GET"; }
                    public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
                };
                android.webkit.WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
                System.out.println("page served: " + response.getMimeType() + ", " + response.getData().available() + " bytes");
                shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            }
            NativeBridge bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface(MainActivity.JS_BRIDGE);
            runUntil(() -> !bridge.listWatchNext().equals("[]") && ShadowAlertDialog.getLatestAlertDialog() != null);
            System.out.println("status line: " + status.getText()
                    + (activity.findViewById(AppResources.id.splash).getVisibility() == View.GONE ? " (splash hidden)" : ""));
            System.out.println("WebView shows: " + url);
            System.out.println("apps pushed: " + bridge.listInstalledApps());
            System.out.println("Watch Next pushed: " + bridge.listWatchNext());
            System.out.println("last script run on the page: " + shadowOf(webView).getLastEvaluatedJavascript());
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) System.out.println("dialog: " + shadowOf(dialog).getTitle());
            screenshot(activity, "main-screen.png");
            if (dialog != null) dialog.dismiss();
            screenshot(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "settings-screen.png");
        } finally {
            adbd.stop();
            hub.destroy();
        }
    }
}
