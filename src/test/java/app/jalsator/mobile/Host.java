package app.jalsator.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The host's part for tests and the start launcher: requests as the WebView makes them. */
final class Host {
    /** Builds Player as its host does and lets the first layout pass run. */
    static ActivityController<Player> start() {
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class).setup();
        idle(0);
        return controller;
    }

    static WebResourceRequest request(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static WebResourceResponse get(Player player, String url, Map<String, String> headers) {
        return shadowOf(player.page).getWebViewClient().shouldInterceptRequest(player.page, request(url, headers));
    }

    static WebResourceResponse get(Player player, String path) { return get(player, Player.HOME + path, Map.of()); }

    static byte[] body(WebResourceResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) { in.transferTo(out); }
        return out.toByteArray();
    }

    static String text(WebResourceResponse response) throws IOException { return new String(body(response), "UTF-8"); }

    static Player.Playback bridge(Player player) { return (Player.Playback) shadowOf(player.page).getJavascriptInterface("SwarmNative"); }

    static String script(Player player) { return shadowOf(player.page).getLastEvaluatedJavascript(); }

    /** A real WebView's provider takes focus as a plain view does; Robolectric's declines it. */
    static void focus(Player player) throws Exception {
        java.lang.reflect.Method gain = android.view.View.class.getDeclaredMethod("handleFocusGainInternal", int.class, android.graphics.Rect.class);
        gain.setAccessible(true);
        gain.invoke(player.page, android.view.View.FOCUS_DOWN, null);
    }

    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }
}
