/*
 * Tests LauncherRows, a static singleton, on Robolectric's package manager. Apps installed with
 * TvHost.install are turned into the apps-row JSON by runRequestApps. That JSON is read back with
 * appsSnapshot and is also pushed to a listener. serveIcon answers icon URLs from a cache folder,
 * and categorizePackage picks a group for a package name. Statics outlive each test's application,
 * so the tests clear the listener and reset the receiver flag themselves.
 */
package com.elrobex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.TvHost;

@RunWith(RobolectricTestRunner.class)
public class LauncherRowsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appsRowKeepsCuratedFirstAndLeavesSystemLaunchersOut() throws Exception {
        // Of the five apps, com.android.tv.settings and com.google.android.tvlauncher are expected
        // to be left out, with the featured package first and the rest after it.
        TvHost.install(context, "com.example.notes", "Notes", Intent.CATEGORY_LAUNCHER);
        TvHost.install(context, "com.android.tv.settings", "TV Settings", Intent.CATEGORY_LEANBACK_LAUNCHER);
        TvHost.install(context, "com.google.android.tvlauncher", "Stock Home", Intent.CATEGORY_LEANBACK_LAUNCHER);
        TvHost.install(context, "com.android.settings", "Settings", Intent.CATEGORY_LAUNCHER);
        TvHost.install(context, "com.netflix.ninja", "Netflix app", Intent.CATEGORY_LEANBACK_LAUNCHER);
        List<String> pushed = new ArrayList<>();
        // The listener is a Kotlin function type, hence the returned kotlin.Unit. Only pushes with
        // a non-null apps row are collected.
        LauncherRows.INSTANCE.setListener((apps, watch) -> {
            if (apps != null) pushed.add(apps);
            return kotlin.Unit.INSTANCE;
        });
        LauncherRows.INSTANCE.init(context);

        // The snapshot is read right after this call with no wait, so the build is complete when
        // runRequestApps returns.
        LauncherRows.runRequestApps(context, true);

        JSONArray apps = new JSONArray(LauncherRows.INSTANCE.appsSnapshot());
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) packages.add(apps.getJSONObject(i).getString("packageName"));
        assertEquals(List.of("com.netflix.ninja", "com.android.settings", "com.example.notes"), packages);
        // The installed label "Netflix app" is replaced by a short fixed label, and the entry is
        // marked featured.
        assertEquals("Netflix", apps.getJSONObject(0).getString("label"));
        assertEquals(true, apps.getJSONObject(0).getBoolean("featured"));
        // The icon is addressed by package name on appassets.local with a v query. serveIcon
        // answering 200 for it shows that the file was written during the build.
        assertTrue(apps.getJSONObject(0).getString("icon").startsWith("https://appassets.local/icons/com.netflix.ninja.png?v="));
        assertEquals(200, LauncherRows.INSTANCE.serveIcon(apps.getJSONObject(0).getString("icon")).getStatusCode());
        assertEquals("Tools", apps.getJSONObject(1).getString("category"));
        assertEquals("More apps", apps.getJSONObject(2).getString("category"));
        assertTrue(pushed.contains(apps.toString()));
        // The listener is static, so leaving it set would make later tests push into this list.
        LauncherRows.INSTANCE.setListener(null);
    }

    @Test
    public void packageChangesRebuildTheAppsRow() throws Exception {
        // Each test has a new application while LauncherRows' statics live on: register anew.
        java.lang.reflect.Field registered = LauncherRows.class.getDeclaredField("receiverRegistered");
        registered.setAccessible(true);
        // Reflection reaches the private static flag. Without resetting it, init would skip
        // registration and the broadcast below would go unheard.
        registered.set(null, false);
        LauncherRows.INSTANCE.init(context);
        TvHost.install(context, "org.example.weather", "Weather", Intent.CATEGORY_LAUNCHER);
        // The broadcast carries a package: URI. The rebuild happens off the test thread, so the
        // test waits for the new package to appear in the snapshot.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:org.example.weather")));
        MainActivityTest.idleUntil(() -> LauncherRows.INSTANCE.appsSnapshot().contains("org.example.weather"));
    }

    @Test
    public void categoriesFollowTheFirstMatchingGroup() {
        // "com.amazon.music" lands in Streaming, which shows that the first matching group wins. A
        // package matching no group falls back to "More apps".
        assertEquals("UK TV", LauncherRows.INSTANCE.categorizePackage("com.bskyb.skygo"));
        assertEquals("Streaming", LauncherRows.INSTANCE.categorizePackage("com.amazon.music"));
        assertEquals("Games", LauncherRows.INSTANCE.categorizePackage("com.example.gamestore"));
        assertEquals("More apps", LauncherRows.INSTANCE.categorizePackage("com.example.notes"));
    }

    @Test
    public void iconsAreServedOnlyFromTheIconFolder() throws Exception {
        LauncherRows.INSTANCE.init(context);
        // Icons live in cacheDir/appicons-v2, named by package plus .png. The three bytes written
        // here need not form a real image.
        File dir = new File(context.getCacheDir(), "appicons-v2");
        dir.mkdirs();
        Files.write(new File(dir, "com.example.notes.png").toPath(), new byte[]{1, 2, 3});
        String prefix = "https://appassets.local/icons/";

        // The v query is ignored when finding the file, and the answer is 200 with image/png.
        WebResourceResponse icon = LauncherRows.INSTANCE.serveIcon(prefix + "com.example.notes.png?v=5");
        assertEquals(200, icon.getStatusCode());
        assertEquals("image/png", icon.getMimeType());
        // A well-formed name with no file gives 404. An encoded ../ path, a nested path and a URL
        // outside /icons/ give null, so they are not answered at all.
        assertEquals(404, LauncherRows.INSTANCE.serveIcon(prefix + "missing.png").getStatusCode());
        assertNull(LauncherRows.INSTANCE.serveIcon(prefix + "..%2F..%2Fsecret"));
        assertNull(LauncherRows.INSTANCE.serveIcon(prefix + "a/b.png"));
        assertNull(LauncherRows.INSTANCE.serveIcon("https://appassets.local/index.html"));
    }
}
