/*
 * Robolectric tests of the in-app player, reached through NativeBridge. They cover the VOD start
 * position, grouped seeking, progress saving, the live badge, play/pause and subtitle controls,
 * and the end of media. Before each test, writeWav makes a 60-second and a 2-second silent WAV,
 * which TestHub serves as items 3 and 4, the ids in the stream URLs. runUntil advances the main
 * looper's clock as well as real time, so the player's delayed timers fire. close tears the
 * activity down so none outlives its test. Saved progress is read back from the hub through
 * HubClient.
 */
package com.elrobex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String STREAM = "https://hub.example/api/library/stream/3";
    private org.robolectric.android.controller.ActivityController<MainActivity> screen;
    private MainActivity activity;
    private NativeBridge bridge;

    /** Silent 8 kHz mono 16-bit PCM in a WAV file of the given length. */
    static File writeWav(String name, int seconds) throws Exception {
        // Files go under target/test-media, relative to the working directory, and the folder is
        // created first.
        File file = new File("target/test-media/" + name);
        file.getParentFile().mkdirs();
        // At 8000 samples per second and 2 bytes per sample, 60 seconds is 960000 data bytes.
        int dataSize = 8000 * 2 * seconds;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header is RIFF with size 36 + dataSize, then a 16-byte fmt chunk: PCM (1),
        // one channel, 8000 Hz, byte rate 16000, block align 2 and 16 bits. The data chunk size
        // comes last.
        h.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(h.array());
        // The data is all zero bytes, which is silence in 16-bit PCM.
        out.write(new byte[dataSize]);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /** Lets the player's threads and the main looper's timers run until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round moves looper time forward 20 ms and sleeps 20 ms, so the wait lasts about 6 s
        // of both. Unlike idleUntil, this fires delayed timers and not only work that is already
        // due.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private String text(int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Before
    public void start() throws Exception {
        // The key=path pairs register the files as media items 3 and 4, which STREAM and stream/4
        // address.
        TestHub.start("media", "3=" + writeWav("movie.wav", 60).getPath(), "media", "4=" + writeWav("short.wav", 2).getPath());
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        bridge = (NativeBridge) shadowOf(activity.<android.webkit.WebView>findViewById(AppResources.id.webView))
                .getJavascriptInterface(MainActivity.JS_BRIDGE);
    }

    @org.junit.After
    public void close() {
        // Pausing, stopping and destroying the activity, then idling, lets teardown work posted to
        // the main looper run before the next test.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void vodStartsAtItsPositionSeeksOnceAndSavesWhereItStopped() throws Exception {
        // Pausing at once keeps the position at the 20000 ms start, so it can be compared exactly.
        bridge.playVod(STREAM, "Film", 20_000);
        bridge.pause();
        runUntil(() -> bridge.getDurationMs() > 0);
        assertEquals(View.VISIBLE, visibility(AppResources.id.vodChrome));
        assertEquals("Film", text(AppResources.id.vodTitle));
        // The 60-second file is shown as 1:00.
        assertEquals("1:00", text(AppResources.id.vodDuration));
        assertEquals(20_000, bridge.getPositionMs());

        // Two presses add up to one seek, made once the presses stop.
        activity.findViewById(AppResources.id.vodForward).performClick();
        activity.findViewById(AppResources.id.vodForward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each press adds 10 s to the shown position at once, taking 0:20 to 0:40. The player
        // itself is only moved after a second of looper time with no presses.
        assertEquals("0:40", text(AppResources.id.vodPosition));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runUntil(() -> bridge.getPositionMs() == 40_000);

        // Stop hides the player and saves where it stopped, so the hub then holds positionSec 40
        // and durationSec 60 for item 3. The saved progress is polled because the save is
        // asynchronous.
        bridge.stop();
        runUntil(() -> visibility(AppResources.id.playerHost) == View.GONE);
        runUntil(() -> HubClient.INSTANCE.fetch(activity, "GET", "/api/library/items/3/progress", null).contains("positionSec"));
        String saved = new org.json.JSONObject(HubClient.INSTANCE.fetch(activity, "GET", "/api/library/items/3/progress", null)).getString("body");
        double positionSec = new org.json.JSONObject(saved).getDouble("positionSec");
        assertEquals(40.0, positionSec, 0.001);
        assertEquals(60.0, new org.json.JSONObject(saved).getDouble("durationSec"), 0.001);
    }

    @Test
    public void liveBadgeShowsTheProgrammeThenHidesItself() throws Exception {
        long now = System.currentTimeMillis();
        // The programme started 30 minutes ago and ends in 30, so the fill should be half the bar,
        // allowing 5 percent of the bar either way.
        bridge.playLiveMeta(STREAM, "News at Ten", "BBC One", "UK", now - 1_800_000, now + 1_800_000);
        runUntil(() -> visibility(AppResources.id.liveBadge) == View.VISIBLE);
        assertEquals("UK", text(AppResources.id.liveBadgeKicker));
        assertEquals("BBC One", text(AppResources.id.liveBadgeTitle));
        assertEquals("News at Ten", text(AppResources.id.liveBadgeNow));
        int full = activity.findViewById(AppResources.id.liveBadgeProg).getLayoutParams().width;
        int fill = activity.findViewById(AppResources.id.liveBadgeProgFill).getLayoutParams().width;
        assertEquals(full / 2.0, fill, full / 20.0);
        // Live playback keeps the VOD controls hidden.
        assertEquals(View.GONE, visibility(AppResources.id.vodChrome));

        // Six seconds of looper time are enough for the badge to hide itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, visibility(AppResources.id.liveBadge));
    }

    @Test
    public void pauseResumeAndSubtitlesToggle() throws Exception {
        bridge.playVod(STREAM, "Film", 0);
        bridge.pause();
        runUntil(() -> bridge.getDurationMs() > 0);
        assertFalse(bridge.isPlaying());
        // The button shows ▶ while paused and ❚❚ after resume.
        assertEquals("▶", text(AppResources.id.vodPlayPause));
        bridge.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("❚❚", text(AppResources.id.vodPlayPause));

        TextView chip = activity.findViewById(AppResources.id.vodSubs);
        assertFalse(bridge.getSubtitles());
        // toggleSubtitles returns the new state. The chip's colour follows it once the looper
        // runs, and clicking the chip turns subtitles back off.
        assertTrue(bridge.toggleSubtitles());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getColor(AppResources.color.vod_play_label), chip.getCurrentTextColor());
        chip.performClick();
        assertFalse(bridge.getSubtitles());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getColor(AppResources.color.vod_muted), chip.getCurrentTextColor());
    }

    @Test
    public void endOfMediaClosesThePlayerAndSavesTheEnd() throws Exception {
        android.webkit.WebView webView = activity.findViewById(AppResources.id.webView);
        bridge.playVod("https://hub.example/api/library/stream/4", "Short", 0);
        // Reaching the end of the 2-second clip makes the player call the page's save hook with
        // position and duration both 2000 ms, then close. The call is guarded and wrapped in try,
        // so a missing hook is harmless.
        runUntil(() -> "try{window.ElroBexSaveProgressAt&&window.ElroBexSaveProgressAt(2000,2000)}catch(e){}"
                .equals(shadowOf(webView).getLastEvaluatedJavascript()));
        assertEquals(View.GONE, visibility(AppResources.id.playerHost));
        // The progress for item 4 also reaches the hub.
        runUntil(() -> HubClient.INSTANCE.fetch(activity, "GET", "/api/library/items/4/progress", null).contains("positionSec"));
    }
}
