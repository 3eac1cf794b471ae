/*
 * Robolectric tests of MainActivity's start-up and player host, each built after TestHub.start.
 * idleUntil, shared with the other test classes, pumps the main looper while real threads work.
 * Results are read from the shadow WebView's last loaded URL and last evaluated JavaScript. The
 * tests cover the splash during login, the error text when the hub is unreachable, rows pushed to
 * the page, opening a hub section, and back handling while the player shows.
 */
package com.elrobex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of idling and then sleeping 50 ms bound the wait at about 15 s. Idling
        // first runs callbacks that background threads posted to the main thread.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs anything posted during the final sleep before the condition is judged.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Before
    public void start() throws Exception {
        TestHub.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(AppResources.id.webView);
    }

    private ShadowWebView page() {
        return shadowOf(webView);
    }

    @Test
    public void startLogsInLoadsTheHomePageAndHidesTheSplash() throws Exception {
        View splash = activity.findViewById(AppResources.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals("Connecting…", activity.<TextView>findViewById(AppResources.id.status).getText().toString());

        idleUntil(() -> MainActivity.HOME_URL.equals(page().getLastLoadedUrl()));
        // The shadow WebView only records loads, so onPageFinished is called by hand, and the
        // splash hides on it.
        page().getWebViewClient().onPageFinished(webView, MainActivity.HOME_URL);
        assertEquals(View.GONE, splash.getVisibility());

        // Calling the listener with an apps row and a null watch-next row produces a guarded call
        // to window.ElroBexRows. The raw JSON is pasted in as the arguments, and a page without
        // that function gets no error.
        LauncherRows.INSTANCE.getListener().invoke("[{\"packageName\":\"com.example.notes\"}]", null);
        idleUntil(() -> String.valueOf(page().getLastEvaluatedJavascript()).startsWith("window.ElroBexRows"));
        assertEquals("window.ElroBexRows&&window.ElroBexRows([{\"packageName\":\"com.example.notes\"}],null)",
                page().getLastEvaluatedJavascript());
    }

    @Test
    public void unreachableHubShowsWhyOnTheSplash() throws Exception {
        // Stopping the hub before building a new activity makes login fail. The status changes
        // from "Connecting…" to a reason containing "refused", and the splash stays visible.
        TestHub.stop();
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = offline.findViewById(AppResources.id.status);
        idleUntil(() -> !"Connecting…".contentEquals(status.getText()));
        assertTrue(status.getText().toString().contains("refused"));
        assertEquals(View.VISIBLE, offline.findViewById(AppResources.id.splash).getVisibility());
    }

    @Test
    public void pageOpensTheHubsMediaSection() throws Exception {
        NativeBridge bridge = (NativeBridge) page().getJavascriptInterface(MainActivity.JS_BRIDGE);
        // The section name is trimmed, and "Library" leads to the hub's /media path.
        bridge.openHub(" Library ");
        idleUntil(() -> "https://hub.example/media".equals(page().getLastLoadedUrl()));
    }

    @Test
    public void backWhilePlayingStopsThePlayer() throws Exception {
        NativeBridge bridge = (NativeBridge) page().getJavascriptInterface(MainActivity.JS_BRIDGE);
        bridge.playVod("https://hub.example/api/library/stream/3", "Film", 0);
        View host = activity.findViewById(AppResources.id.playerHost);
        idleUntil(() -> host.getVisibility() == View.VISIBLE);

        // Back while the player shows hides the player host and is consumed there, so the activity
        // does not finish.
        activity.onBackPressed();
        idleUntil(() -> host.getVisibility() == View.GONE);
        assertFalse(activity.isFinishing());
    }
}
