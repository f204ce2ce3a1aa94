package app.jalsator.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

    /** A real WebView's provider says the page's focused element takes text when a text field has focus; Robolectric's never does. */
    static void textField(Player player) {
        android.webkit.WebViewProvider provider = org.robolectric.util.ReflectionHelpers.getField(player.page, "mProvider");
        android.webkit.WebViewProvider.ViewDelegate views = provider.getViewDelegate();
        Object field = java.lang.reflect.Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{android.webkit.WebViewProvider.ViewDelegate.class},
                (proxy, method, args) -> method.getName().equals("onCheckIsTextEditor") ? Boolean.TRUE : method.invoke(views, args));
        Object page = java.lang.reflect.Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{android.webkit.WebViewProvider.class},
                (proxy, method, args) -> method.getName().equals("getViewDelegate") ? field : method.invoke(provider, args));
        org.robolectric.util.ReflectionHelpers.setField(player.page, "mProvider", page);
    }

    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Lets the clock run in small steps, the players' own threads taking their turn at each. */
    static void run(long millis, Looper... threads) throws InterruptedException {
        for (long spent = 0; spent < millis; spent += 50) {
            idle(50);
            for (Looper thread : threads) {
                try { shadowOf(thread).idle(); } catch (IllegalStateException quit) { /* a closed player's thread has nothing left to run */ }
            }
            Thread.sleep(2);
        }
    }

    /** Runs as run() does until the condition holds, for at most 20 s of the clock, so that reads on other threads can land. */
    static void until(BooleanSupplier condition, Looper... threads) throws InterruptedException {
        for (int step = 0; step < 400 && !condition.getAsBoolean(); step++) { run(50, threads); Thread.sleep(5); }
    }

    /** A real WebView fills its parent; Robolectric's keeps a 0 size, so the page is given the root's size. */
    static void size(Player player) {
        player.page.setRight(player.root.getWidth());
        player.page.setBottom(player.root.getHeight());
    }

    /** The display's texture, whose timestamp moves with each frame drawn. */
    static final class Texture extends SurfaceTexture {
        long stamp;

        Texture() { super(0); }

        @Override public long getTimestamp() { return stamp; }
    }

    /** The display's part: the view's texture becomes available. */
    static Texture show(TextureView view) {
        Texture texture = new Texture();
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
        return texture;
    }

    /** The display's part: a new frame is drawn on the texture. */
    static void draw(TextureView view, Texture texture) {
        texture.stamp += 40_000_000;
        view.getSurfaceTextureListener().onSurfaceTextureUpdated(texture);
    }
}
