package com.elrobex.tv

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.elrobex.tv.databinding.ActivityMainBinding
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The native live and VOD player: media3 ExoPlayer in binding.playerView, shown over the WebView
 * in binding.playerHost, with the live badge and the VOD chrome. Bridge calls arrive on a WebView
 * thread; all player work runs on the main thread, and the getters return what the player last
 * reported there.
 */
class NativePlayerController(
    private val activity: Activity,
    private val binding: ActivityMainBinding,
) {
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private var player: ExoPlayer? = null
    private var isVod = false
    private var libraryItemId: Long? = null
    /** Where the rewind/forward presses made so far will seek to; null when none is pending. */
    private var pendingSeekMs: Long? = null

    private val hideBadge = PlayerActionRunnable(this, 0)
    private val hideChrome = PlayerActionRunnable(this, 9)
    private val commitSeek = PlayerActionRunnable(this, 8)
    private val progressTick = object : Runnable {
        override fun run() {
            snapshot()
            if (player != null) main.postDelayed(this, TICK_MS)
        }
    }

    @Volatile
    var positionMs: Long = 0L
        private set

    @Volatile
    var durationMs: Long = 0L
        private set

    @Volatile
    var isPlayingMedia: Boolean = false
        private set

    @Volatile
    var isSubtitlesEnabled: Boolean = false
        set(value) {
            field = value
            main.post { applySubtitles() }
        }

    /** True while the VOD player is on screen. */
    val isVodShowing: Boolean
        get() = isVod && binding.playerHost.visibility == View.VISIBLE

    val isShowing: Boolean
        get() = binding.playerHost.visibility == View.VISIBLE

    init {
        binding.playerView.useController = false
        binding.playerView.setOnClickListener(ControlClickListener(this, 0))
        binding.vodPlayPause.setOnClickListener(ControlClickListener(this, 1))
        binding.vodRewind.setOnClickListener(ControlClickListener(this, 2))
        binding.vodForward.setOnClickListener(ControlClickListener(this, 3))
        binding.vodSubs.setOnClickListener(ControlClickListener(this, 4))
        binding.vodSeek.isFocusable = false
    }

    /**
     * programmeStartOut and programmeEndOut are the programme's start and end in Unix epoch
     * milliseconds, as the page passes them (JavaScript Date values); 0 when unknown.
     */
    fun play(
        url: String,
        title: String?,
        isVod: Boolean,
        channelName: String? = null,
        channelGroup: String? = null,
        programmeStartOut: Long = 0L,
        programmeEndOut: Long = 0L,
        startPositionMs: Long = 0L,
    ) {
        main.post {
            startPlayer(url, title, isVod, channelName, channelGroup, programmeStartOut, programmeEndOut, startPositionMs)
        }
    }

    private fun startPlayer(
        url: String,
        title: String?,
        vod: Boolean,
        channelName: String?,
        channelGroup: String?,
        programmeStart: Long,
        programmeEnd: Long,
        startPositionMs: Long,
    ) {
        val p = player ?: ExoPlayer.Builder(activity).build().also { created ->
            player = created
            binding.playerView.player = created
            created.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    binding.vodLoading.visibility =
                        if (isVod && playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                    snapshot()
                    if (playbackState == Player.STATE_ENDED) main.post(PlayerActionRunnable(this@NativePlayerController, 10))
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    snapshot()
                }
            })
        }
        isVod = vod
        libraryItemId = Regex("/api/library/stream/(\\d+)").find(url)?.groupValues?.get(1)?.toLongOrNull()
        pendingSeekMs = null
        positionMs = startPositionMs
        durationMs = 0L
        p.setMediaItem(MediaItem.fromUri(url), startPositionMs)
        p.prepare()
        p.playWhenReady = true
        applySubtitles()
        binding.playerHost.visibility = View.VISIBLE
        main.removeCallbacks(progressTick)
        main.post(progressTick)
        if (vod) {
            main.removeCallbacks(hideBadge)
            resetLiveBadgeView(this)
            binding.vodTitle.text = title.orEmpty()
            showVodControllerTask(this)
        } else {
            hideChromeTask(this)
            showLiveBadge(title, channelName, channelGroup, programmeStart, programmeEnd)
            binding.playerView.requestFocus()
        }
    }

    private fun showLiveBadge(title: String?, channelName: String?, channelGroup: String?, start: Long, end: Long) {
        binding.liveBadgeKicker.text = channelGroup.orEmpty()
        binding.liveBadgeTitle.text = channelName ?: title.orEmpty()
        binding.liveBadgeNow.text = if (channelName != null) title.orEmpty() else ""
        binding.liveBadgeNext.visibility = View.GONE
        val known = end > start && start > 0
        binding.liveBadgeProg.visibility = if (known) View.VISIBLE else View.GONE
        if (known) {
            val fraction = ((System.currentTimeMillis() - start).toDouble() / (end - start)).coerceIn(0.0, 1.0)
            val fill = binding.liveBadgeProgFill.layoutParams
            fill.width = (binding.liveBadgeProg.layoutParams.width * fraction).toInt()
            binding.liveBadgeProgFill.layoutParams = fill
        }
        binding.liveBadge.alpha = 1f
        binding.liveBadge.visibility = View.VISIBLE
        main.removeCallbacks(hideBadge)
        main.postDelayed(hideBadge, BADGE_MS)
    }

    fun pause() {
        main.post(PlayerActionRunnable(this, 5))
    }

    fun resume() {
        main.post(PlayerActionRunnable(this, 1))
    }

    fun seekTo(ms: Long) {
        main.post(PlayerSeekRunnable(0, ms, this))
    }

    fun stop() {
        main.post(PlayerActionRunnable(this, 6))
    }

    fun release() {
        main.post(PlayerActionRunnable(this, 7))
    }

    fun showVodController() {
        main.post(PlayerActionRunnable(this, 2))
    }

    fun toggleSubtitles(): Boolean {
        isSubtitlesEnabled = !isSubtitlesEnabled
        return isSubtitlesEnabled
    }

    private fun applySubtitles() {
        val on = isSubtitlesEnabled
        player?.let {
            it.trackSelectionParameters = it.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !on)
                .build()
        }
        binding.vodSubs.setTextColor(
            ContextCompat.getColor(activity, if (on) AppResources.color.vod_play_label else AppResources.color.vod_muted),
        )
    }

    private fun snapshot() {
        val p = player ?: return
        positionMs = pendingSeekMs ?: p.currentPosition
        val d = p.duration
        durationMs = if (d == C.TIME_UNSET) 0L else d
        isPlayingMedia = p.isPlaying
        if (binding.vodChrome.visibility == View.VISIBLE) updateChrome()
    }

    private fun updateChrome() {
        binding.vodPosition.text = formatTime(positionMs)
        binding.vodDuration.text = formatTime(durationMs)
        binding.vodSeek.max = (durationMs / 1000L).toInt()
        binding.vodSeek.progress = (positionMs / 1000L).toInt()
        binding.vodPlayPause.text = if (player?.playWhenReady == true) "❚❚" else "▶"
    }

    private fun formatTime(ms: Long): String {
        val s = ms / 1000L
        return if (s >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60)
    }

    companion object {
        private const val BADGE_MS = 5000L
        private const val CHROME_MS = 5000L
        private const val SEEK_COMMIT_MS = 700L
        private const val SEEK_STEP_MS = 10_000L
        private const val TICK_MS = 500L

        @JvmStatic
        fun animateHideLiveBadge(c: NativePlayerController) {
            c.binding.liveBadge.animate().alpha(0f).setDuration(400L)
                .withEndAction(PlayerActionRunnable(c, 3))
        }

        @JvmStatic
        fun resetLiveBadgeView(c: NativePlayerController) {
            c.binding.liveBadge.animate().cancel()
            c.binding.liveBadge.visibility = View.GONE
            c.binding.liveBadge.alpha = 1f
        }

        @JvmStatic
        fun resumeTask(c: NativePlayerController) {
            c.player?.play()
            c.snapshot()
        }

        @JvmStatic
        fun pauseTask(c: NativePlayerController) {
            c.player?.pause()
            c.snapshot()
        }

        @JvmStatic
        fun togglePauseTask(c: NativePlayerController) {
            val p = c.player ?: return
            if (p.playWhenReady) p.pause() else p.play()
            showVodControllerTask(c)
        }

        @JvmStatic
        fun showVodControllerTask(c: NativePlayerController) {
            if (!c.isVodShowing) return
            c.binding.vodChrome.visibility = View.VISIBLE
            c.snapshot()
            if (!c.binding.vodChrome.hasFocus()) c.binding.vodPlayPause.requestFocus()
            c.main.removeCallbacks(c.hideChrome)
            c.main.postDelayed(c.hideChrome, CHROME_MS)
        }

        @JvmStatic
        fun hideChromeTask(c: NativePlayerController) {
            c.main.removeCallbacks(c.hideChrome)
            c.binding.vodChrome.visibility = View.GONE
            if (c.isShowing) c.binding.playerView.requestFocus()
        }

        @JvmStatic
        fun stopTask(c: NativePlayerController) {
            c.main.removeCallbacks(c.progressTick)
            c.main.removeCallbacks(c.commitSeek)
            c.main.removeCallbacks(c.hideBadge)
            c.player?.stop()
            c.pendingSeekMs = null
            c.snapshot()
            hideChromeTask(c)
            resetLiveBadgeView(c)
            c.binding.vodLoading.visibility = View.GONE
            c.binding.playerHost.visibility = View.GONE
        }

        @JvmStatic
        fun releaseTask(c: NativePlayerController) {
            stopTask(c)
            c.player?.release()
            c.player = null
            c.binding.playerView.player = null
        }

        @JvmStatic
        fun notifyMediaEnded(c: NativePlayerController) {
            if (c.isVod) {
                val itemId = c.libraryItemId
                if (itemId != null && c.durationMs > 0) {
                    val body = JSONObject().put("positionSec", c.durationMs / 1000.0)
                        .put("durationSec", c.durationMs / 1000.0).toString()
                    c.io.execute(ContextCallRunnable(c.activity.applicationContext, itemId, body, 1))
                }
                c.main.post(BridgeLongCallRunnable(c, c.durationMs, c.durationMs, 1))
            }
            stopTask(c)
            (c.activity as? MainActivity)?.let { c.main.post(MainActivityRunnable(it, 1)) }
        }

        /** One rewind/forward press: adds to the pending seek and commits once the presses stop. */
        @JvmStatic
        fun seekByTask(c: NativePlayerController, deltaMs: Long) {
            val p = c.player ?: return
            val from = c.pendingSeekMs ?: p.currentPosition
            val max = if (c.durationMs > 0) c.durationMs else Long.MAX_VALUE
            c.pendingSeekMs = (from + deltaMs).coerceIn(0L, max)
            showVodControllerTask(c)
            c.main.removeCallbacks(c.commitSeek)
            c.main.postDelayed(c.commitSeek, SEEK_COMMIT_MS)
        }

        @JvmStatic
        fun commitSeekTask(c: NativePlayerController) {
            val target = c.pendingSeekMs ?: return
            c.pendingSeekMs = null
            invokeSeekTo(c, target)
        }

        @JvmStatic
        fun invokeSeekTo(c: NativePlayerController, positionMs: Long) {
            val p = c.player ?: return
            p.seekTo(positionMs)
            c.snapshot()
        }

        @JvmStatic
        fun toggleChromeOnClick(c: NativePlayerController, view: View) {
            if (c.binding.vodChrome.visibility == View.VISIBLE) hideChromeTask(c) else showVodControllerTask(c)
        }

        @JvmStatic
        fun togglePauseOnClick(c: NativePlayerController, view: View) {
            c.main.post(PlayerActionRunnable(c, 4))
        }

        @JvmStatic
        fun seekBackOnClick(c: NativePlayerController, view: View) {
            c.main.post(PlayerSeekRunnable(1, -SEEK_STEP_MS, c))
        }

        @JvmStatic
        fun seekForwardOnClick(c: NativePlayerController, view: View) {
            c.main.post(PlayerSeekRunnable(1, SEEK_STEP_MS, c))
        }

        @JvmStatic
        fun subtitlesOnClick(c: NativePlayerController, view: View) {
            c.toggleSubtitles()
            showVodControllerTask(c)
        }

        /** Tells the page where the library item ended (window.ElroBexSaveProgressAt). */
        @JvmStatic
        fun saveProgressToWeb(c: NativePlayerController, positionMs: Long, durationMs: Long) {
            c.binding.webView.evaluateJavascript(
                "try{window.ElroBexSaveProgressAt&&window.ElroBexSaveProgressAt($positionMs,$durationMs)}catch(e){}",
                null,
            )
        }

        @JvmStatic
        fun putProgressToHub(context: Context, itemId: Long, bodyJson: String) {
            NativeBridge.saveLibraryProgress(context, itemId, bodyJson)
        }
    }
}
