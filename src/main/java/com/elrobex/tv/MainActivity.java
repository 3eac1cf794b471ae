package com.elrobex.tv;

import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;

import com.elrobex.tv.databinding.ActivityMainBinding;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * The TV's Home screen: the bundled home page in a WebView (served under https://appassets.local/)
 * with the NativeBridge as its JavaScript interface, the native player over it, and the start
 * sequence: hub login, home page, set-as-Home prompt, update check.
 */
public final class MainActivity extends ComponentActivity {

    /** The name the page reaches the NativeBridge under: window.ElroBex. */
    public static final String JS_BRIDGE = "ElroBex";
    public static final String HOME_URL = "https://" + LauncherRows.ICON_HOST + "/index.html";

    private ActivityMainBinding binding;
    private NativePlayerController player;
    private NativeBridge bridge;
    private ApkUpdateHelper apkUpdater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.splash.setVisibility(View.VISIBLE);
        binding.status.setText(getString(AppResources.string.connecting));

        player = new NativePlayerController(this, binding);
        apkUpdater = new ApkUpdateHelper(this, binding.webView, () -> HubPrefs.INSTANCE.getHubUrl(this));
        bridge = new NativeBridge(this, binding.webView, player,
                () -> {
                    runOnUiThread(new MainActivityRunnable(this, 0));
                    return Unit.INSTANCE;
                },
                mode -> {
                    binding.webView.loadUrl(HubPrefs.INSTANCE.getHubUrl(this) + "/" + mode);
                    return Unit.INSTANCE;
                },
                () -> {
                    binding.webView.loadUrl(HOME_URL);
                    return Unit.INSTANCE;
                });

        WebView webView = binding.webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(bridge, JS_BRIDGE);
        webView.setOnTouchListener(new MainTouchListener());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return serveLocal(request.getUrl());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                binding.splash.setVisibility(View.GONE);
                apkUpdater.onPageFinished();
            }
        });

        LauncherRows.INSTANCE.init(this);
        LauncherRows.INSTANCE.setListener((appsJson, watchJson) -> {
            runOnUiThread(() -> {
                String js = "window.ElroBexRows&&window.ElroBexRows(" + appsJson + "," + watchJson + ")";
                binding.webView.evaluateJavascript(js, null);
            });
            return Unit.INSTANCE;
        });

        new Thread(new MainActivityRunnable(this, 2), "hub-login").start();
    }

    /** Icons from LauncherRows, the home page from the bundled assets; anything else goes out. */
    private WebResourceResponse serveLocal(Uri uri) {
        String url = uri.toString();
        WebResourceResponse icon = LauncherRows.INSTANCE.serveIcon(url);
        if (icon != null || !LauncherRows.ICON_HOST.equals(uri.getHost())) return icon;
        String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        try {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
            return new WebResourceResponse(mime != null ? mime : "text/html", "utf-8", getAssets().open(path));
        } catch (Exception e) {
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
        }
    }

    /** Logs in to the hub off the UI thread, then loads the home page, or shows why it could not. */
    public static void ensureHubSessionAndRefresh(MainActivity activity) {
        JSONObject session;
        try {
            session = new JSONObject(HubClient.INSTANCE.ensureSession(activity));
        } catch (Exception e) {
            session = new JSONObject();
        }
        boolean ok = session.optBoolean("ok");
        String error = session.optString("error", "Could not reach hub");
        activity.runOnUiThread(() -> {
            if (!ok) {
                activity.binding.status.setText(error);
                return;
            }
            activity.binding.webView.loadUrl(HOME_URL);
            activity.binding.webView.post(new MainActivityRunnable(activity, 3));
            activity.binding.webView.post(new MainActivityRunnable(activity, 4));
        });
    }

    public static void promptSetAsHome(MainActivity activity) {
        HomeLauncherHelper.INSTANCE.maybePromptSetAsHome(activity);
    }

    public static void checkUpdateAfterHub(MainActivity activity) {
        activity.apkUpdater.checkAfterHubReady();
    }

    public static void startApkUpdate(MainActivity activity) {
        activity.apkUpdater.startUpdate();
    }

    public static void restoreWebViewFocus(MainActivity activity) {
        activity.binding.webView.requestFocus();
    }

    /** While the VOD player shows, a touch brings up its controls instead of reaching the page. */
    public static boolean onWebViewTouch(View view, MotionEvent event) {
        MainActivity activity = (MainActivity) view.getContext();
        if (!activity.player.isVodShowing()) return false;
        activity.player.showVodController();
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // The Home screen never finishes on Back.
        if (player.isShowing()) {
            bridge.stop();
            binding.webView.post(new MainActivityRunnable(this, 1));
        } else if (binding.webView.canGoBack()) {
            binding.webView.goBack();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.resume();
    }

    @Override
    protected void onDestroy() {
        LauncherRows.INSTANCE.setListener(null);
        player.release();
        super.onDestroy();
    }
}
