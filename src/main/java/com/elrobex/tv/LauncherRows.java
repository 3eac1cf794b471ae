/*
 * Keeps two JSON array strings, one for the apps row and one for the Watch Next row, builds them
 * as tasks on one single-threaded executor, and reports each to the listener only when its text
 * changes. init stores the application context, registers a package broadcast receiver once, and
 * queues the first builds; refresh forces both rows again. Package broadcasts delete that app's
 * cached icon, mark the apps row dirty and queue a rebuild. Atomic flags drop repeat requests
 * while one of the same kind is still waiting. Each app icon is rendered once to a PNG in the
 * cache directory, and serveIcon answers WebView requests for it.
 */
package com.elrobex.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Triple;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import tasks.RequestAppsTask;

/**
 * Builds the JSON for the launcher's apps row and Watch Next row on a single
 * worker thread, caches app icons as PNG files and serves them to the WebView
 * under https://appassets.local/icons/. Changes are reported to the listener
 * as (appsJson, watchNextJson), with the unchanged side passed as null.
 */
public final class LauncherRows {
    private LauncherRows() {}

    public static final LauncherRows INSTANCE = new LauncherRows();

    private static final String TAG = "ElroBex";

    /**
     * Known apps with their display label and row category; installed ones are
     * listed first in the apps row.
     */
    private static final List<Triple<String, String, String>> CURATED_APPS = CollectionsKt.listOf(
            // ── Streaming ─────────────────────────────────────────────────
            new Triple<>("com.netflix.ninja",                         "Netflix",      "Streaming"),
            new Triple<>("com.disney.disneyplus",                     "Disney+",      "Streaming"),
            new Triple<>("com.amazon.amazonvideo.livingroom",         "Prime Video",  "Streaming"),
            new Triple<>("com.apple.atve.androidtv.appletv",          "Apple TV",     "Streaming"),
            new Triple<>("com.hulu.livingroomplus",                   "Hulu",         "Streaming"),
            new Triple<>("com.wbd.stream",                            "Max",          "Streaming"),
            new Triple<>("com.paramount.android.pplusapp",            "Paramount+",   "Streaming"),
            new Triple<>("com.plexapp.android",                       "Plex",         "Streaming"),
            // ── UK TV ─────────────────────────────────────────────────────
            new Triple<>("uk.co.bbc.iplayer",                         "BBC iPlayer",  "UK TV"),
            new Triple<>("com.channel4.ondemand",                     "Channel 4",    "UK TV"),
            new Triple<>("com.channel5.demand5",                      "My5",          "UK TV"),
            new Triple<>("air.ITVMobilePlayer",                       "ITVX",         "UK TV"),
            new Triple<>("uk.co.itv.hub",                             "ITVX",         "UK TV"),
            new Triple<>("com.bskyb.nowtv.androidthings",             "NOW",          "UK TV"),
            new Triple<>("com.bskyb.skygo",                          "Sky Go",       "UK TV"),
            // ── Music & video ─────────────────────────────────────────────
            new Triple<>("com.google.android.youtube.tv",             "YouTube",      "Music & video"),
            new Triple<>("com.google.android.apps.youtube.kids",      "YouTube Kids", "Music & video"),
            new Triple<>("com.spotify.tv.android",                    "Spotify",      "Music & video"),
            new Triple<>("tv.twitch.android.app",                     "Twitch",       "Music & video"),
            // ── Games ─────────────────────────────────────────────────────
            new Triple<>("com.google.android.play.games",             "Play Games",   "Games"),
            // ── Tools ─────────────────────────────────────────────────────
            new Triple<>("com.android.vending",                       "Play Store",   "Tools")
    );

    /**
     * Checked first in isBlockedSystemPackage, so these packages stay visible even if a hidden
     * name or a system prefix also matches them.
     */
    private static final Set<String> ALLOW_SYSTEM_APPS = SetsKt.setOf(new String[]{
            "com.android.vending", "com.google.android.youtube.tv",
            "com.google.android.play.games", "com.android.settings",
            "com.android.chrome"
    });

    /**
     * Exact package names that are always blocked, because none of them appears in
     * ALLOW_SYSTEM_APPS.
     */
    private static final Set<String> HIDDEN_PACKAGES = SetsKt.setOf(new String[]{
            "com.google.android.leanbacklauncher", "com.google.android.tvlauncher",
            "com.google.android.apps.tv.launcherx"
    });

    // Package prefixes of TV system components that are kept out of the apps row.
    private static final List<String> SYSTEM_PREFIXES = CollectionsKt.listOf(new String[]{
            "com.android.tv.",
            "com.google.android.tvlauncher",
            "com.google.android.tvsuggestions",
            "com.google.android.tungsten",
            "com.google.android.apps.tv.",
            "com.mediatek.",
            "com.amlogic.",
            "com.xiaomi.mitv.tvplayer",
            "com.mitv."
    });

    /**
     * ensureIcon builds icon URLs under this base, and serveIcon handles only URLs that start with
     * it.
     */
    private static final String ICON_PREFIX = "https://appassets.local/icons/";
    /**
     * Must stay equal to the host inside ICON_PREFIX.
     */
    public static final String ICON_HOST = "appassets.local";
    /**
     * Edge length, in pixels, of the square bitmap each icon is drawn into.
     */
    private static final int ICON_PX = 112;
    /**
     * Holds the last published apps JSON in the files directory, so a cold start can show the row
     * before a fresh build finishes.
     */
    private static final String DISK_FILE = "launcher-apps-v2.json";

    /**
     * Set by init; until then serveIcon returns null for every URL.
     */
    private static volatile Context appContext;
    /**
     * Called as (appsJson, null) or (null, watchJson), so the side that did not change always
     * arrives as null.
     */
    private static volatile Function2<String, String, Unit> listener;
    private static volatile boolean receiverRegistered;
    /**
     * Null until the first publish or cache load; the snapshot methods report that state as "[]".
     */
    private static volatile String appsJson;
    private static volatile String watchJson;

    /**
     * With a single thread, queued tasks run one at a time in submission order, so two builds
     * never overlap.
     */
    private static final ExecutorService worker =
            Executors.newSingleThreadExecutor(new LauncherThreadFactory());

    /**
     * Starts true so that the first non-forced publish builds. It is cleared when a build starts
     * and set again on failure or by markAppsDirty.
     */
    private static final AtomicBoolean appsDirty = new AtomicBoolean(true);
    /**
     * True while an apps publish is queued but has not started; publishAppsNow clears it first, so
     * a request made during a build queues one more run.
     */
    private static final AtomicBoolean appsQueued = new AtomicBoolean(false);
    private static final AtomicBoolean watchQueued = new AtomicBoolean(false);

    /**
     * Handles package add, remove, change and replace broadcasts. The URI's scheme-specific part
     * is the package name, so "package:com.example.app" gives "com.example.app". That app's cached
     * icon is deleted so it is redrawn, the apps row is marked dirty, and a non-forced rebuild is
     * queued.
     */
    public static final class PackageReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String pkg = null;
            if (intent != null) {
                Uri data = intent.getData();
                pkg = data != null ? data.getSchemeSpecificPart() : null;
            }
            if (pkg != null && !StringsKt.isBlank(pkg)) {
                try {
                    // A failed delete is ignored; ensureIcon still redraws an icon whose file is
                    // older than the app's lastUpdateTime.
                    LauncherRows.INSTANCE.iconFile(context, pkg).delete();
                } catch (Throwable th) {
                }
            }
            // Must come before requestApps, because a non-forced publish returns at once when the
            // row is clean and apps JSON already exists.
            LauncherRows.INSTANCE.markAppsDirty();
            Context app = context.getApplicationContext();
            LauncherRows.INSTANCE.requestApps(app, false);
        }
    }

    /**
     * Called for every icon path, so the directory is created on first use; the mkdirs result is
     * ignored because the directory may already exist. serveIcon builds the same path by hand, so
     * the name must match there.
     */
    private final File iconDir(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "appicons-v2");
        dir.mkdirs();
        return dir;
    }

    /**
     * Replaces each character outside letters, digits, dot, underscore and hyphen with an
     * underscore, so "a b/c" becomes "a_b_c". iconFile and ensureIcon's URL both use it, so the
     * file name and the URL name always agree.
     */
    private final String safeName(String name) {
        return Pattern.compile("[^A-Za-z0-9._-]").matcher(name).replaceAll("_");
    }

    private final File iconFile(Context ctx, String pkg) {
        return new File(iconDir(ctx), safeName(pkg) + ".png");
    }

    /**
     * Package names are normally unchanged by safeName, so the file for "com.example.app" is
     * "com.example.app.png".
     */
    public final void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app;
        // Guards against registering a second receiver when init runs again, for example from a
        // recreated activity.
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PACKAGE_ADDED");
            filter.addAction("android.intent.action.PACKAGE_REMOVED");
            filter.addAction("android.intent.action.PACKAGE_CHANGED");
            filter.addAction("android.intent.action.PACKAGE_REPLACED");
            // Package broadcasts carry a "package:" data URI, and a filter without a data scheme
            // matches only intents that have no data, so this line is needed for any broadcast to
            // arrive.
            filter.addDataScheme("package");
            try {
                // From API 33, registration goes through ContextCompat, marked exported for the
                // system's broadcasts. Older versions use the plain call.
                if (Build.VERSION.SDK_INT >= 33) {
                    ContextCompat.registerReceiver(app, new PackageReceiver(), filter, ContextCompat.RECEIVER_EXPORTED);
                } else {
                    app.registerReceiver(new PackageReceiver(), filter);
                }
            } catch (Exception e) {
                // Only logged: the rows still build, but installs and removals no longer trigger a
                // rebuild until refresh is called.
                Log.w(TAG, "package receiver failed", e);
            }
        }
        // Null here means nothing has been published or loaded in this process yet. The single
        // worker runs the first task before the forced apps build that follows it.
        if (appsJson == null) {
            worker.execute(new LauncherRowsRunnable(app, 0));
            requestApps(app, true);
        }
        // The Watch Next row has no disk copy, so it is requested on every init.
        requestWatchNext(app);
    }

    /**
     * The forced build ignores the dirty flag, but the listener still hears about it only if the
     * new JSON differs.
     */
    public final void refresh(Context context) {
        Context app = context.getApplicationContext();
        requestApps(app, true);
        requestWatchNext(app);
    }

    private final void requestApps(Context ctx, boolean force) {
        // When a request is already waiting, this one is dropped together with its force value. A
        // waiting non-forced task therefore stays non-forced, even if a forced request arrives
        // after it.
        if (!appsQueued.compareAndSet(false, true)) return;
        worker.execute(new RequestAppsTask(ctx, force));
    }

    private final void requestWatchNext(Context ctx) {
        // Same single-waiting-task rule as requestApps, using watchQueued.
        if (!watchQueued.compareAndSet(false, true)) return;
        worker.execute(new LauncherRowsRunnable(ctx, 1));
    }

    // Entry points for the worker tasks.
    public static void runRequestApps(Context context, boolean force) {
        publishAppsNow(context, force);
    }

    public static void runLoadCachedApps(Context context) {
        loadCachedAppsNow(context);
    }

    public static void runRequestWatchNext(Context context) {
        publishWatchNextNow(context);
    }

    public static Thread newWorkerThread(Runnable runnable) {
        // Gives every worker thread the name and lowered priority set in newWorkerThreadNow.
        return newWorkerThreadNow(runnable);
    }

    private static final void publishAppsNow(Context publishContext, boolean force) {
        // Cleared before building, so a package change during the build can queue a follow-up run
        // instead of being dropped.
        appsQueued.set(false);
        // A non-forced request is skipped only when nothing changed and a row already exists; with
        // no JSON yet, it always builds.
        if (!force && !appsDirty.get() && appsJson != null) return;
        appsDirty.set(false);
        String next;
        try {
            next = INSTANCE.buildApps(publishContext);
        } catch (Exception e) {
            Log.w(TAG, "buildApps failed", e);
            // Restored so the next non-forced request retries; the previously published JSON stays
            // in place.
            appsDirty.set(true);
            return;
        }
        // An unchanged rebuild costs no disk write and no listener call.
        if (!Objects.equals(next, appsJson)) {
            appsJson = next;
            try {
                // A failed write is ignored: the in-memory row and the listener are still updated,
                // and only the next cold start loses the copy.
                FilesKt.writeText(new File(publishContext.getFilesDir(), DISK_FILE), next, StandardCharsets.UTF_8);
            } catch (Throwable th) {
            }
            Function2<String, String, Unit> l = listener;
            if (l != null) l.invoke(next, null);
        }
        // Example: a build clears dirty, an app is installed mid-build, and the receiver sets
        // dirty and queues a task. Here requestApps is dropped because that task is already
        // queued, so exactly one rebuild follows.
        if (appsDirty.get()) {
            INSTANCE.requestApps(publishContext, false);
        }
    }

    public final String appsSnapshot() {
        String json = appsJson;
        // Callers always get JSON array text, even before the first publish.
        return json != null ? json : "[]";
    }

    public final String watchSnapshot() {
        String json = watchJson;
        return json != null ? json : "[]";
    }

    /**
     * Output order is: installed and launchable curated apps in list order, then apps with
     * leanback launcher activities, then apps with standard launcher activities. The shared seen
     * set keeps each package to one entry, so a curated app keeps its curated label and featured
     * flag when a scan finds it again. The host app's own package is left out.
     */
    private final String buildApps(Context context) throws JSONException {
        PackageManager pm = context.getPackageManager();
        String selfPkg = context.getPackageName();
        JSONArray out = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        int flags = queryFlags();

        // Curated entries go first, with their own label and category.
        // Must be installed (pm.getPackageInfo succeeds) to appear at all.
        for (Triple<String, String, String> app : CURATED_APPS) {
            // Curated entries carry their fixed label and category and must resolve a launch
            // intent to be listed.
            addAppEntry(selfPkg, seen, pm, context, out,
                    app.getFirst(), app.getSecond(), app.getThird(), true, true);
        }
        // Then scan for every other launcher-visible package (Leanback + standard).
        scanCategory(pm, flags, selfPkg, seen, context, out, "android.intent.category.LEANBACK_LAUNCHER");
        // A package with activities in both categories is added by the first scan and skipped here
        // through the seen set.
        scanCategory(pm, flags, selfPkg, seen, context, out, "android.intent.category.LAUNCHER");

        // The log records only how many entries the row has.
        Log.i(TAG, "buildApps count=" + out.length());
        String serialized = out.toString();
        return serialized;
    }

    /**
     * Lists MAIN activities of one category and skips disabled activities or apps and null package
     * names. Any exception, including a JSONException from addAppEntry, ends only this category's
     * scan; entries already added to out stay.
     */
    private static final void scanCategory(PackageManager pm, int flags, String selfPkg,
                                           HashSet<String> seen, Context context,
                                           JSONArray out, String category) {
        try {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory(category);
            for (ResolveInfo info : pm.queryIntentActivities(intent, flags)) {
                ActivityInfo ai = info.activityInfo;
                if (ai == null || !ai.enabled) continue;
                ApplicationInfo ai2 = ai.applicationInfo;
                if (ai2 != null && !ai2.enabled) continue;
                String pkg = ai.packageName;
                if (pkg == null) continue;
                addAppEntry(selfPkg, seen, pm, context, out, pkg, null,
                        INSTANCE.categorizePackage(pkg), false, false);
            }
        } catch (Exception e) {
            Log.w(TAG, "scanCategory " + category + " failed", e);
        }
    }

    private static final void addAppEntry(
            String selfPkg, HashSet<String> seen, PackageManager pm, Context context, JSONArray out,
            String pkg, String curatedLabel, String category, boolean curated, boolean requireLaunchIntent) throws JSONException {
        // seen.add runs before the installed and launch checks, so a package rejected below is not
        // tried again by a later scan in the same build.
        if (StringsKt.isBlank(pkg)
                || pkg.equals(selfPkg)
                || !seen.add(pkg)) return;
        PackageInfo pi;
        try {
            // Throws for a package that is not installed, which is how curated entries for absent
            // apps drop out.
            pi = pm.getPackageInfo(pkg, 0);
        } catch (Throwable th) {
            return;
        }
        if (pi == null) return;
        ApplicationInfo ai = pi.applicationInfo;
        if (ai != null && !ai.enabled) return;
        // The allow list, hidden names and prefixes apply to curated and scanned entries alike.
        if (INSTANCE.isBlockedSystemPackage(pkg, ai)) return;

        // Curated entries must be launchable; scanned entries already come from
        // launcher activities.
        if (requireLaunchIntent) {
            // Scanned entries skip this check because they already come from a launcher activity
            // query.
            if (INSTANCE.resolveLaunchIntent(pm, pkg) == null) return;
        }

        // Label precedence: a non-blank curated label, then the system application label, then the
        // raw package name.
        String label = (curatedLabel != null && !StringsKt.isBlank(curatedLabel)) ? curatedLabel : null;
        if (label == null && ai != null) {
            try {
                label = pm.getApplicationLabel(ai).toString();
            } catch (Throwable th2) {
            }
        }
        if (label == null) label = pkg;

        JSONObject item = new JSONObject();
        item.put("packageName", pkg);
        item.put("label", label);
        item.put("category", category);
        // True only for curated entries.
        item.put("featured", curated);

        // Passing lastUpdateTime makes ensureIcon redraw the icon after the app is updated.
        String iconUrl = INSTANCE.ensureIcon(context, pm, pkg, pi.lastUpdateTime);
        // When no icon could be produced, the "icon" key is left out.
        if (iconUrl != null) item.put("icon", iconUrl);
        out.put(item);
    }

    /**
     * An exact curated package match wins. Otherwise the lower-cased name is checked for keywords
     * group by group in a fixed order, and the first hit wins. For example,
     * "com.example.musicgame" contains "music" and becomes "Music & video" before the games group
     * is reached, and "com.example.skygame" becomes "UK TV". A name with no hit falls to "More
     * apps". Locale.ROOT keeps the lower-casing the same on every device language.
     */
    public final String categorizePackage(String packageName) {
        for (Triple<String, String, String> app : CURATED_APPS) {
            String pkg = app.getFirst();
            String category = app.getThird();
            if (Objects.equals(pkg, packageName)) {
                return category;
            }
        }
        String lower = packageName.toLowerCase(Locale.ROOT);
        List<String> streaming = CollectionsKt.listOf(new String[]{"netflix", "disney", "amazon", "prime", "hulu",
                "paramount", "plex", "apple.atve", "wbd.stream", "max."});
        for (String keyword : streaming) {
            if (lower.contains(keyword)) return "Streaming";
        }
        List<String> ukTv = CollectionsKt.listOf(new String[]{"bbc", "iplayer", "itv", "channel4", "channel5",
                "demand5", "nowtv", "sky", "uk.co."});
        for (String keyword : ukTv) {
            if (lower.contains(keyword)) return "UK TV";
        }
        List<String> media = CollectionsKt.listOf(new String[]{"youtube", "spotify", "twitch", "music", "tidal",
                "deezer"});
        for (String keyword : media) {
            if (lower.contains(keyword)) return "Music & video";
        }
        List<String> games = CollectionsKt.listOf(new String[]{"game", "play.games", "xbox", "stadia", "nintendo"});
        for (String keyword : games) {
            if (lower.contains(keyword)) return "Games";
        }
        List<String> tools = CollectionsKt.listOf(new String[]{"vending", "settings", "file", "gallery", "chrome",
                "browser", "store"});
        for (String keyword : tools) {
            if (lower.contains(keyword)) return "Tools";
        }
        return "More apps";
    }

    /**
     * The allow list is checked first, then exact hidden names, then prefixes. For example,
     * "com.android.tv.settings" is blocked by the "com.android.tv." prefix, while
     * "com.android.settings" is allowed. Prefixes are matched with startsWith, so "com.mitv."
     * blocks every package below that name.
     */
    private final boolean isBlockedSystemPackage(String pkg, ApplicationInfo ai) {
        if (ALLOW_SYSTEM_APPS.contains(pkg)) return false;
        if (HIDDEN_PACKAGES.contains(pkg)) return true;
        for (String prefix : SYSTEM_PREFIXES) {
            if (pkg.startsWith(prefix)) return true;
        }
        return false;
    }

    private final int queryFlags() {
        // MATCH_ALL exists from API 23 and asks the package manager not to filter query results;
        // older versions pass no flags.
        return Build.VERSION.SDK_INT >= 23 ? PackageManager.MATCH_ALL : 0;
    }

    /**
     * Tries four sources in order: the leanback launch intent, the standard launch intent, then
     * direct queries for a MAIN activity in the leanback and then the standard launcher category,
     * limited to this package. A failed call falls through to the next source. A query hit becomes
     * an explicit intent for the first matching activity, with NEW_TASK set so it can start from a
     * non-activity context. Returns null when nothing is found.
     */
    public final Intent resolveLaunchIntent(PackageManager pm, String pkg) {
        Intent it = null;
        try {
            it = pm.getLeanbackLaunchIntentForPackage(pkg);
        } catch (Throwable th) {
        }
        if (it != null) return it;

        Intent it2 = null;
        try {
            it2 = pm.getLaunchIntentForPackage(pkg);
        } catch (Throwable th2) {
        }
        if (it2 != null) return it2;

        String[] categories = {"android.intent.category.LEANBACK_LAUNCHER", "android.intent.category.LAUNCHER"};
        int flags = queryFlags();
        for (int i = 0; i < 2; i++) {
            String category = categories[i];
            Intent q = new Intent("android.intent.action.MAIN").addCategory(category).setPackage(pkg);
            List<ResolveInfo> resolved = null;
            try {
                resolved = pm.queryIntentActivities(q, flags);
            } catch (Throwable th3) {
            }
            if (resolved != null) {
                // Only the first resolved activity is used when a package has several.
                ResolveInfo first = resolved.isEmpty() ? null : resolved.get(0);
                if (first != null) {
                    ActivityInfo activityInfo = first.activityInfo;
                    String activityName = activityInfo != null ? activityInfo.name : null;
                    if (activityName != null) {
                        Intent direct = new Intent("android.intent.action.MAIN");
                        direct.addCategory(category);
                        direct.setClassName(pkg, activityName);
                        direct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        return direct;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Writes the icon PNG when it is missing or older than the app's last update,
     * and returns its URL, or null when the icon can't be produced.
     */
    private final String ensureIcon(Context ctx, PackageManager pm, String pkg, long lastUpdateTime) {
        File file = iconFile(ctx, pkg);
        // Redraws when the file is missing or empty, or is older than the app's last update. For
        // example, a file written at 1000 ms for an app updated at 2000 ms is redrawn. Otherwise
        // the existing file is reused without loading the drawable.
        if (!file.isFile() || file.length() == 0 || file.lastModified() < lastUpdateTime) {
            Drawable icon = null;
            try {
                icon = pm.getApplicationIcon(pkg);
            } catch (Throwable th) {
            }
            // A null return here means the entry is listed without an "icon" key.
            if (icon == null) return null;
            Bitmap bitmap = renderIcon(icon);
            if (bitmap == null) return null;
            // The PNG is written to a ".tmp" file next to the target, and the final name is
            // replaced only by the rename after the whole image is written.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            try {
                FileOutputStream fos = new FileOutputStream(tmp);
                boolean compressed;
                try {
                    // PNG is lossless, so the quality value of 100 has no effect.
                    compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Throwable th) {
                    // Closes the stream with the failure attached and rethrows it; the catch below
                    // then deletes the temp file.
                    CloseableKt.closeFinally(fos, th);
                    throw th;
                }
                CloseableKt.closeFinally(fos, null);
                if (!compressed) return null;
                if (!tmp.renameTo(file)) return null;
            } catch (Exception e) {
                tmp.delete();
                return null;
            }
        }
        // The version is the file's modification time in whole seconds, so 5000 ms gives "?v=5". A
        // rewrite at a later second changes the URL, which gets around serveIcon's one-year cache
        // header.
        return ICON_PREFIX + safeName(pkg) + ".png?v=" + (file.lastModified() / 1000L);
    }

    /**
     * Renders the drawable into a square bitmap, or returns null on failure.
     */
    private final Bitmap renderIcon(Drawable drawable) {
        try {
            // ARGB_8888 keeps the alpha channel, so transparent icon corners stay transparent in
            // the PNG.
            Bitmap bitmap = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Draw the icon slightly larger than the bitmap, centred.
            float scale = 1.14f;
            // (int)(112 * 1.14) = (int)127.68 = 127.
            int size = (int) (ICON_PX * scale);
            // (112 - 127) / 2 = -7, because integer division truncates toward zero. The bounds
            // become (-7, -7, 120, 120): 7 px are cropped on the left and top, and 8 px on the
            // right and bottom.
            int offset = (ICON_PX - size) / 2;
            int end = size + offset;
            drawable.setBounds(offset, offset, end, end);
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            // Any drawing failure gives null, so the caller lists the app without an icon.
            return null;
        }
    }

    /**
     * Returns null for URLs outside ICON_PREFIX, before init, and when the file cannot be opened,
     * and a 404 response when the file is missing. The success headers allow caching for a year
     * (31536000 s) and reads from any origin.
     */
    public final WebResourceResponse serveIcon(String url) {
        if (!url.startsWith(ICON_PREFIX)) return null;
        Context context = appContext;
        if (context == null) return null;
        String name = StringsKt.removePrefix(url, ICON_PREFIX);
        // Drops the query string, so "com.x.png?v=5" becomes "com.x.png". A name without '?' is
        // kept whole.
        String nameFile = StringsKt.substringBefore(name, '?', name);
        // Rejecting "/" and ".." keeps the lookup inside the icon directory.
        if (nameFile.contains("/") || nameFile.contains("..")) return null;
        // Same path as iconDir, but the directory is not created here.
        File file = new File(new File(context.getCacheDir(), "appicons-v2"), nameFile);
        if (!file.isFile()) {
            return new WebResourceResponse("image/png", null, 404, "Not Found", MapsKt.emptyMap(), null);
        }
        try {
            return new WebResourceResponse("image/png", null, 200, "OK", MapsKt.mapOf(
                    TuplesKt.to("Cache-Control", "max-age=31536000"),
                    TuplesKt.to("Access-Control-Allow-Origin", "*")),
                    new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    public final List<Triple<String, String, String>> getCURATED_APPS() {
        return CURATED_APPS;
    }

    public final Function2<String, String, Unit> getListener() {
        return listener;
    }

    public final void setListener(Function2<String, String, Unit> l) {
        listener = l;
    }

    /**
     * Only sets the flag; the caller must also queue a request, as PackageReceiver does, or the
     * next publish handles it.
     */
    public final void markAppsDirty() {
        appsDirty.set(true);
    }

    private static final Thread newWorkerThreadNow(Runnable r) {
        // Named so the worker can be told apart in thread dumps and logs. Its priority is one
        // below normal, a hint that favours the UI thread.
        Thread t = new Thread(r, "launcher-rows");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    }

    private static final void publishWatchNextNow(Context context) {
        // Cleared first so a request made during this build queues another run.
        watchQueued.set(false);
        String next = INSTANCE.buildWatchNext(context);
        // The row is rebuilt on every request but reported only when its text changes, and it is
        // never written to disk.
        if (!Objects.equals(next, watchJson)) {
            watchJson = next;
            Function2<String, String, Unit> l = listener;
            if (l != null) l.invoke(null, next);
        }
    }

    // Loads the apps JSON saved by an earlier run, unless fresh data already arrived.
    private static final void loadCachedAppsNow(Context ctx) {
        // Skips the disk read once a fresh build or an earlier load has filled the row.
        if (appsJson != null) return;
        String cached = null;
        try {
            File file = new File(ctx.getFilesDir(), DISK_FILE);
            if (file.isFile()) {
                InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
                try {
                    cached = TextStreamsKt.readText(reader);
                } catch (Throwable th) {
                    // Closes the reader with the failure attached and rethrows it, and the outer
                    // catch then treats the file as absent.
                    CloseableKt.closeFinally(reader, th);
                    throw th;
                }
                CloseableKt.closeFinally(reader, null);
            }
        } catch (Throwable th) {
            cached = null;
        }
        // Checked again after the read, so a row published in the meantime is not replaced by the
        // older saved copy. A blank or unreadable file is ignored.
        if (cached == null || StringsKt.isBlank(cached) || appsJson != null) return;
        appsJson = cached;
        Function2<String, String, Unit> l = listener;
        if (l != null) l.invoke(cached, null);
    }

    private final String buildWatchNext(Context context) {
        // The Watch Next provider table exists only from API 26, so older devices always get an
        // empty row.
        if (Build.VERSION.SDK_INT < 26) return "[]";
        JSONArray out = new JSONArray();
        try {
            String[] projection = {
                    TvContract.WatchNextPrograms._ID, TvContract.WatchNextPrograms.COLUMN_TITLE,
                    TvContract.WatchNextPrograms.COLUMN_PACKAGE_NAME,
                    TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI,
                    TvContract.WatchNextPrograms.COLUMN_THUMBNAIL_URI,
                    TvContract.WatchNextPrograms.COLUMN_INTENT_URI,
                    TvContract.WatchNextPrograms.COLUMN_SHORT_DESCRIPTION
            };
            // Rows are sorted by last engagement time, newest first, so the 24-row cap keeps the
            // most recent items. A null cursor leaves the array empty.
            Cursor cursor = context.getContentResolver().query(
                    TvContract.WatchNextPrograms.CONTENT_URI, projection, null, null,
                    TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS + " DESC");
            if (cursor != null) {
                try {
                    // getColumnIndex returns -1 for a column the cursor lacks, so every read below
                    // is guarded by its index.
                    int idIndex = cursor.getColumnIndex(TvContract.WatchNextPrograms._ID);
                    int titleIndex = cursor.getColumnIndex(TvContract.WatchNextPrograms.COLUMN_TITLE);
                    int packageIndex = cursor.getColumnIndex(TvContract.WatchNextPrograms.COLUMN_PACKAGE_NAME);
                    int posterIndex = cursor.getColumnIndex(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI);
                    int thumbIndex = cursor.getColumnIndex(TvContract.WatchNextPrograms.COLUMN_THUMBNAIL_URI);
                    int intentIndex = cursor.getColumnIndex(TvContract.WatchNextPrograms.COLUMN_INTENT_URI);
                    int subtitleIndex = cursor.getColumnIndex(TvContract.WatchNextPrograms.COLUMN_SHORT_DESCRIPTION);
                    // Caches labels per package within this build only, so later rows of the same
                    // package reuse a label that was already found.
                    HashMap<String, String> map = new HashMap<>();
                    int count = 0;
                    // Only rows with a non-blank title are added and counted, so untitled rows do
                    // not use up the 24 slots.
                    while (cursor.moveToNext() && count < 24) {
                        String title = titleIndex >= 0 ? cursor.getString(titleIndex) : null;
                        if (title != null && !StringsKt.isBlank(title)) {
                            JSONObject item = new JSONObject();
                            // Falls back to the running count when there is no _ID column.
                            item.put("id", idIndex >= 0 ? cursor.getLong(idIndex) : count);
                            item.put("title", title);
                            if (packageIndex >= 0) {
                                String pkg = cursor.getString(packageIndex);
                                if (pkg != null) item.put("packageName", pkg);
                            }
                            String poster = posterIndex >= 0 ? cursor.getString(posterIndex) : null;
                            // The thumbnail is used only when the poster is null; a blank poster
                            // is neither used nor replaced.
                            if (poster == null) poster = thumbIndex >= 0 ? cursor.getString(thumbIndex) : null;
                            if (poster != null && !StringsKt.isBlank(poster)) item.put("posterUrl", poster);
                            if (intentIndex >= 0) {
                                String intentUri = cursor.getString(intentIndex);
                                if (intentUri != null) item.put("intentUri", intentUri);
                            }
                            if (subtitleIndex >= 0) {
                                String subtitle = cursor.getString(subtitleIndex);
                                if (subtitle != null) item.put("subtitle", subtitle);
                            }
                            // Reads back the package stored above, or "" when there was none, and
                            // no label is added for "".
                            String pkg = item.optString("packageName", "");
                            if (!StringsKt.isBlank(pkg)) {
                                String appLabel = map.get(pkg);
                                if (appLabel == null) {
                                    Triple<String, String, String> curated = null;
                                    for (Triple<String, String, String> app : CURATED_APPS) {
                                        if (Objects.equals(app.getFirst(), pkg)) {
                                            curated = app;
                                            break;
                                        }
                                    }
                                    // A curated label takes priority over the system application
                                    // label; an uninstalled package leaves appLabel null.
                                    if (curated == null || (appLabel = curated.getSecond()) == null) {
                                        try {
                                            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkg, 0);
                                            appLabel = context.getPackageManager().getApplicationLabel(ai).toString();
                                        } catch (Throwable th) {
                                            appLabel = null;
                                        }
                                    }
                                    map.put(pkg, appLabel);
                                }
                                if (appLabel != null && !StringsKt.isBlank(appLabel)) {
                                    item.put("appLabel", appLabel);
                                }
                            }
                            out.put(item);
                            count++;
                        }
                    }
                } catch (Throwable th2) {
                    // Closes the cursor with the failure attached and rethrows it. An Exception
                    // then reaches the outer catch, which drops any partial rows and returns "[]".
                    CloseableKt.closeFinally(cursor, th2);
                    throw th2;
                }
                CloseableKt.closeFinally(cursor, null);
            }
        } catch (Exception e) {
            Log.w(TAG, "listWatchNext failed", e);
            return "[]";
        }
        String serialized = out.toString();
        return serialized;
    }
}
