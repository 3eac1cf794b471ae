/*
 * Exposes native functions to the HTML UI in the WebView: playback through NativePlayerController,
 * hub HTTP access through HubClient, home-launcher and app-launch actions, and navigation
 * callbacks supplied by the host. Calls that touch the UI are wrapped in small runnables and
 * posted to the activity's UI thread. The async variants do their work on a new Thread, then hop
 * to the UI thread to evaluate a JavaScript callback that carries the request id and the quoted
 * JSON result. Library playback state is shared through currentLibraryItemId, which playVod sets
 * and stop consumes, saving the resume position to the hub on a single-thread executor and echoing
 * it to the page.
 */
package com.elrobex.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * JavaScript interface exposed to the HTML UI.
 * All methods are called from a WebView background thread.
 */
class NativeBridge(
    private val activity: Activity,
    private val webView: WebView,
    private val player: NativePlayerController,
    private val onStartUpdate: () -> Unit,
    private val onOpenHub: (String) -> Unit,
    private val onOpenLocalHome: () -> Unit,
) {
    /**
     * Always returns true, so a page can check whether the bridge object is injected at all.
     */
    @android.webkit.JavascriptInterface
    fun available(): Boolean = true

    @android.webkit.JavascriptInterface
    fun startUpdate() {
        onStartUpdate()
    }

    @android.webkit.JavascriptInterface
    fun openHub(mode: String) {
        // Normalises the mode to one of two values, so the callback never sees arbitrary page
        // input: " Library " becomes "media", and anything unrecognised, including an empty
        // string, becomes "live".
        val safe = when (mode.trim().lowercase()) {
            "media", "library" -> "media"
            else -> "live"
        }
        // The host callback is not invoked on this binder thread; the runnable carries the
        // normalised mode to the activity's UI thread.
        activity.runOnUiThread(BridgeCallRunnable(this, safe, 2))
    }

    @android.webkit.JavascriptInterface
    fun openLocalHome() {
        activity.runOnUiThread(NativeBridgeRunnable(this, 3))
    }

    @android.webkit.JavascriptInterface
    fun getHubUrl(): String {
        // Any failure reading the stored value is reported to the page as an empty string rather
        // than as a thrown error.
        return try {
            HubPrefs.INSTANCE.getHubUrl(activity)
        } catch (_: Exception) {
            ""
        }
    }

    @android.webkit.JavascriptInterface
    fun getUsername(): String {
        return try {
            HubPrefs.INSTANCE.getUsername(activity)
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Runs synchronously on the calling bridge thread and returns whatever JSON string HubClient
     * produces; exceptions are not caught here, unlike in the async variant.
     */
    @android.webkit.JavascriptInterface
    fun ensureHubSession(): String = HubClient.ensureSession(activity)

    @android.webkit.JavascriptInterface
    fun hubFetch(method: String, path: String, body: String?): String {
        // A blank body or the literal text "null" is treated as no body, so the hub request is
        // sent without a payload.
        val payload = body?.takeIf { it.isNotBlank() && it != "null" }
        return HubClient.fetch(activity, method, path, payload)
    }

    @android.webkit.JavascriptInterface
    fun hubFetchAsync(method: String, path: String, body: String?, requestId: String) {
        val payload = body?.takeIf { it.isNotBlank() && it != "null" }
        // Returns at once; computeHubFetch runs on a new thread and later delivers the result
        // through window.__onHubFetchResult, keyed by requestId.
        Thread(HubFetchRunnable(this, method, path, payload, requestId, 0)).start()
    }

    @android.webkit.JavascriptInterface
    fun ensureHubSessionAsync(requestId: String) {
        // Each call starts a fresh thread; there is no pooling or de-duplication of request ids.
        Thread(BridgeCallRunnable(this, requestId, 1)).start()
    }

    @android.webkit.JavascriptInterface
    fun getHomeLauncherStatus(): String = HomeLauncherHelper.statusJson(activity)

    @android.webkit.JavascriptInterface
    fun getHomeLauncherStatusAsync(requestId: String) {
        Thread(BridgeCallRunnable(this, requestId, 0)).start()
    }

    @android.webkit.JavascriptInterface
    fun isDefaultHome(): Boolean = HomeLauncherHelper.isDefaultHome(activity)

    @android.webkit.JavascriptInterface
    fun openHomeLauncherHelp() {
        activity.runOnUiThread(NativeBridgeRunnable(this, 0))
    }

    /**
     * On success, the JSON from ForceHomeLauncher is extended with the home component. On any
     * exception, an object of the same shape is returned instead, with ok false, the current
     * isDefault state, a message and an empty log, so the page can parse either outcome the same
     * way.
     */
    @android.webkit.JavascriptInterface
    fun forceAsHomeLauncher(): String {
        return try {
            val r = ForceHomeLauncher.force(activity)
            JSONObject(r.toJson()).apply {
                put("component", HomeLauncherHelper.homeComponent(activity))
                put("componentFull", "${activity.packageName}/${MainActivity::class.java.name}")
            }.toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("isDefault", HomeLauncherHelper.isDefaultHome(activity))
                .put("message", e.message ?: "Force Home failed")
                .put("log", "")
                .toString()
        }
    }

    @android.webkit.JavascriptInterface
    fun restoreDefaultHomeLauncher(): String {
        return try {
            val r = ForceHomeLauncher.restoreDefault(activity)
            JSONObject(r.toJson()).apply {
                put("component", HomeLauncherHelper.homeComponent(activity))
            }.toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("isDefault", HomeLauncherHelper.isDefaultHome(activity))
                .put("message", e.message ?: "Restore Home failed")
                .put("log", "")
                .toString()
        }
    }

    @android.webkit.JavascriptInterface
    fun openSettings() {
        activity.runOnUiThread(NativeBridgeRunnable(this, 2))
    }

    @android.webkit.JavascriptInterface
    fun play(url: String, title: String?) {
        // A blank URL is ignored silently; nothing reaches the player.
        if (url.isBlank()) return
        player.play(url, title, isVod = false)
    }

    /**
     * JavaScript numbers arrive as Double and are truncated by toLong, so 1234.9 becomes 1234 and
     * NaN becomes 0.
     */
    @android.webkit.JavascriptInterface
    fun playLiveMeta(
        url: String,
        title: String?,
        channelName: String?,
        channelGroup: String?,
        programmeStartOut: Double,
        programmeEndOut: Double,
    ) {
        if (url.isBlank()) return
        player.play(
            url,
            title,
            isVod = false,
            channelName = channelName,
            channelGroup = channelGroup,
            programmeStartOut = programmeStartOut.toLong(),
            programmeEndOut = programmeEndOut.toLong(),
        )
    }

    @android.webkit.JavascriptInterface
    fun playVod(url: String, title: String?, startPositionMs: Double) {
        if (url.isBlank()) return
        // Records the library id before playback starts, so a later stop() knows which item's
        // progress to save; a URL without the stream path sets it to null.
        currentLibraryItemId = extractLibraryItemId(url)
        player.play(url, title, isVod = true, startPositionMs = startPositionMs.toLong())
    }

    @Volatile
    private var currentLibraryItemId: Long? = null
    /**
     * A single thread runs the progress uploads one at a time, in submission order.
     */
    private val io = Executors.newSingleThreadExecutor()

    private fun extractLibraryItemId(url: String): Long? {
        // Takes the first run of digits after the stream path: a URL containing
        // "/api/library/stream/42?t=1" gives 42, and a digit run too long for a Long gives null.
        val m = Regex("/api/library/stream/(\\d+)").find(url) ?: return null
        return m.groupValues[1].toLongOrNull()
    }

    /** Saves the resume position of the current library item to the hub and the web UI. */
    private fun persistLibraryProgress() {
        val itemId = currentLibraryItemId ?: return
        // A player read that throws counts as 0, so it cannot abort stop().
        val posMs = try {
            player.positionMs
        } catch (_: Exception) {
            0L
        }
        val durMs = try {
            player.durationMs
        } catch (_: Exception) {
            0L
        }
        // Positions under 15 seconds are not saved: 12000 ms is 12.0 s and returns here, while
        // 95000 ms is 95.0 s and continues.
        if (posMs / 1000.0 < 15.0) return
        val body = JSONObject().put("positionSec", posMs / 1000.0)
        // durationSec is included only when known; with durMs 0 the body is just
        // {"positionSec":95.0}.
        if (durMs > 0) body.put("durationSec", durMs / 1000.0)
        val bodyJson = body.toString()
        // The application context is handed to the background task instead of the activity.
        val ctx = activity.applicationContext
        // The hub upload runs off the bridge thread, and the page is notified via webView.post
        // without waiting for the upload to finish.
        io.execute(ContextCallRunnable(ctx, itemId, bodyJson, 0))
        webView.post(BridgeLongCallRunnable(this, posMs, durMs, 0))
    }

    private fun postLibraryProgressToWebView(positionMs: Long, durationMs: Long) {
        // The guard and try/catch make this a no-op when the page defines no ElroBexSaveProgressAt
        // or when that function throws.
        val js = "try{window.ElroBexSaveProgressAt&&window.ElroBexSaveProgressAt(" +
            "$positionMs,$durationMs)}catch(e){}"
        webView.evaluateJavascript(js, null)
    }

    companion object {
        /**
         * Runs on the io executor; any failure of the PUT is swallowed, so a lost progress save is
         * never reported.
         */
        @JvmStatic
        fun saveLibraryProgress(ctx: Context, itemId: Long, bodyJson: String) {
            try {
                HubClient.fetch(ctx, "PUT", "/api/library/items/$itemId/progress", bodyJson)
            } catch (_: Exception) {
            }
        }

        // The tasks that BridgeCallRunnable, BridgeStringCallRunnable, BridgeLongCallRunnable,
        // NativeBridgeRunnable, HubFetchRunnable and DispatchRunnable run for the bridge.
        @JvmStatic
        fun runOpenHub(bridge: NativeBridge, safe: String) {
            bridge.onOpenHub(safe)
        }

        @JvmStatic
        fun runOpenLocalHome(bridge: NativeBridge) {
            bridge.onOpenLocalHome()
        }

        @JvmStatic
        fun runHomeLauncherHelp(bridge: NativeBridge) {
            HomeLauncherHelper.confirmAndForce(bridge.activity)
        }

        @JvmStatic
        fun runOpenAndroidSettings(bridge: NativeBridge) {
            AndroidSettingsHelper.INSTANCE.open(bridge.activity)
        }

        @JvmStatic
        fun runOpenSettings(bridge: NativeBridge) {
            bridge.activity.startActivity(Intent(bridge.activity, SettingsActivity::class.java))
        }

        /**
         * Runs on the thread started by hubFetchAsync. A thrown exception is turned into an
         * {"ok":false,"error":...} string, so the page always receives a callback.
         */
        @JvmStatic
        fun computeHubFetch(bridge: NativeBridge, method: String, path: String, payload: String?, requestId: String) {
            val result = try {
                HubClient.fetch(bridge.activity, method, path, payload)
            } catch (e: Exception) {
                JSONObject().put("ok", false).put("error", e.message ?: "Request failed").toString()
            }
            // The result goes to the UI thread because it is posted to the WebView through
            // evaluateJavascript.
            bridge.activity.runOnUiThread(BridgeStringCallRunnable(requestId, result, bridge, 1))
        }

        @JvmStatic
        fun computeHubSession(bridge: NativeBridge, requestId: String) {
            val result = try {
                HubClient.ensureSession(bridge.activity)
            } catch (e: Exception) {
                JSONObject().put("ok", false).put("error", e.message ?: "Session failed").toString()
            }
            bridge.activity.runOnUiThread(BridgeStringCallRunnable(requestId, result, bridge, 2))
        }

        /**
         * On failure, reports isDefault false together with the error text, rather than leaving
         * the page waiting.
         */
        @JvmStatic
        fun computeHomeLauncherStatus(bridge: NativeBridge, requestId: String) {
            val result = try {
                HomeLauncherHelper.statusJson(bridge.activity)
            } catch (e: Exception) {
                JSONObject()
                    .put("isDefault", false)
                    .put("error", e.message ?: "status failed")
                    .toString()
            }
            bridge.activity.runOnUiThread(BridgeStringCallRunnable(bridge, requestId, result))
        }

        @JvmStatic
        fun postHubFetchResult(bridge: NativeBridge, requestId: String, json: String) =
            bridge.postHubFetchResult(requestId, json)

        @JvmStatic
        fun postHubSessionResult(bridge: NativeBridge, requestId: String, json: String) =
            bridge.postHubSessionResult(requestId, json)

        @JvmStatic
        fun postHomeLauncherStatusResult(bridge: NativeBridge, requestId: String, json: String) =
            bridge.postHomeLauncherStatusResult(requestId, json)

        @JvmStatic
        fun postLibraryProgressToWebView(bridge: NativeBridge, positionMs: Long, durationMs: Long) =
            bridge.postLibraryProgressToWebView(positionMs, durationMs)

        @JvmStatic
        fun startActivityQuietly(bridge: NativeBridge, intent: Intent) = bridge.startActivityQuietly(intent)
    }

    @android.webkit.JavascriptInterface
    fun stop() {
        // The order matters: persistLibraryProgress reads currentLibraryItemId and the player
        // position, so it must run before the id is cleared and the player is stopped.
        persistLibraryProgress()
        // Clearing the id means a second stop(), or one after a non-VOD play, saves nothing.
        currentLibraryItemId = null
        player.stop()
    }

    @android.webkit.JavascriptInterface
    fun listWatchNext(): String = LauncherRows.INSTANCE.watchSnapshot()

    @android.webkit.JavascriptInterface
    fun listInstalledApps(): String = LauncherRows.INSTANCE.appsSnapshot()

    @android.webkit.JavascriptInterface
    fun refreshHomeRows() {
        LauncherRows.INSTANCE.refresh(activity)
    }

    @android.webkit.JavascriptInterface
    fun launchApp(packageName: String): Boolean {
        // The package name is trimmed; an empty result returns false without touching the player.
        val pkg = packageName.trim()
        if (pkg.isEmpty()) return false
        return try {
            val pm = activity.packageManager
            // Returns false when LauncherRows finds no launch intent for the package.
            val launch = LauncherRows.INSTANCE.resolveLaunchIntent(pm, pkg) ?: return false
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Playback is stopped before leaving for the other app, and a failure there does not
            // block the launch.
            try { player.stop() } catch (_: Exception) {}
            activity.runOnUiThread(DispatchRunnable(this, 4, launch))
            // True means the launch was dispatched to the UI thread, not that the activity
            // actually started.
            true
        } catch (_: Exception) {
            false
        }
    }

    @android.webkit.JavascriptInterface
    fun openAndroidSettings() {
        activity.runOnUiThread(NativeBridgeRunnable(this, 1))
    }

    @android.webkit.JavascriptInterface
    fun openWatchNext(intentUri: String?, fallbackPackage: String?): Boolean {
        return try {
            if (!intentUri.isNullOrBlank()) {
                // Parses an intent: URI and clears its selector, so resolution and start use the
                // intent's own component and action.
                val intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    selector = null
                }
                // Another app's entry may not open this app's own unexported screens.
                val target = intent.resolveActivityInfo(activity.packageManager, 0)
                if (target != null && target.packageName == activity.packageName && !target.exported) {
                    throw SecurityException("Watch Next intent targets a private screen")
                }
                // startActivity happens on the UI thread, after this method has already returned
                // true. If the start fails, launchApp on the fallback package is tried instead,
                // and its result is discarded.
                activity.runOnUiThread {
                    try {
                        activity.startActivity(intent)
                    } catch (_: Exception) {
                        // Fall back to the app's launcher entry when the intent can't be started
                        if (!fallbackPackage.isNullOrBlank()) launchApp(fallbackPackage)
                    }
                }
                true
            } else if (!fallbackPackage.isNullOrBlank()) {
                launchApp(fallbackPackage)
            } else {
                false
            }
        } catch (_: Exception) {
            // A parse failure or the private-screen SecurityException falls back to the package
            // launcher when one is given.
            if (!fallbackPackage.isNullOrBlank()) launchApp(fallbackPackage) else false
        }
    }

    @android.webkit.JavascriptInterface
    fun pause() = player.pause()

    @android.webkit.JavascriptInterface
    fun resume() = player.resume()

    @android.webkit.JavascriptInterface
    fun seekTo(positionMs: Long) = player.seekTo(positionMs)

    /**
     * Reads the player directly on the bridge thread, without the exception guard used in
     * persistLibraryProgress.
     */
    @android.webkit.JavascriptInterface
    fun getPositionMs(): Long = player.positionMs

    @android.webkit.JavascriptInterface
    fun getDurationMs(): Long = player.durationMs

    @android.webkit.JavascriptInterface
    fun isPlaying(): Boolean = player.isPlayingMedia

    @android.webkit.JavascriptInterface
    fun setSubtitles(enabled: Boolean) {
        player.isSubtitlesEnabled = enabled
    }

    @android.webkit.JavascriptInterface
    fun getSubtitles(): Boolean = player.isSubtitlesEnabled

    @android.webkit.JavascriptInterface
    fun toggleSubtitles(): Boolean = player.toggleSubtitles()

    @android.webkit.JavascriptInterface
    fun hubAbsoluteUrl(path: String): String {
        // Joins the stored hub URL and the path with exactly one slash: a base ending in "/" and
        // the path "api/x" give the base followed by "/api/x".
        val base = HubPrefs.INSTANCE.getHubUrl(activity).trimEnd('/')
        val p = if (path.startsWith("/")) path else "/$path"
        return base + p
    }

    @android.webkit.JavascriptInterface
    fun showControls() = player.showVodController()

    private fun postHubFetchResult(requestId: String, json: String) {
        // JSONObject.quote turns both values into JavaScript string literals, so quotes or
        // newlines in the id or JSON cannot break the script; the page receives the JSON as a
        // string it must parse.
        val qid = JSONObject.quote(requestId)
        val qjson = JSONObject.quote(json)
        val js = "try{window.__onHubFetchResult&&window.__onHubFetchResult($qid,$qjson)}catch(e){}"
        webView.evaluateJavascript(js, null)
    }

    /**
     * Delivers session results through the same page callback as hub fetches, told apart only by
     * requestId.
     */
    private fun postHubSessionResult(requestId: String, json: String) {
        val qid = JSONObject.quote(requestId)
        val qjson = JSONObject.quote(json)
        val js = "try{window.__onHubFetchResult&&window.__onHubFetchResult($qid,$qjson)}catch(e){}"
        webView.evaluateJavascript(js, null)
    }

    /**
     * Status results also go through __onHubFetchResult, so request ids must be unique across all
     * three async calls.
     */
    private fun postHomeLauncherStatusResult(requestId: String, json: String) {
        val qid = JSONObject.quote(requestId)
        val qjson = JSONObject.quote(json)
        val js = "try{window.__onHubFetchResult&&window.__onHubFetchResult($qid,$qjson)}catch(e){}"
        webView.evaluateJavascript(js, null)
    }

    /**
     * Any failure to start the intent is dropped without reporting it to the page.
     */
    private fun startActivityQuietly(intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (_: Exception) {
        }
    }
}
