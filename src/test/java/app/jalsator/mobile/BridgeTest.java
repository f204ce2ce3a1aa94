/*
 * Tests the native side of the page bridge in Player through Robolectric. Page requests go through
 * the WebView client's shouldInterceptRequest by way of Host, and native calls go through the
 * SwarmNative interface object. A local HttpServer plays the remote source: serve() creates it
 * lazily, and every context a test adds shares it. Its handlers append the headers they received
 * to seen, so tests can check exactly what was forwarded. Other tests drive the file chooser,
 * playback settings, soft keyboard, trailer intent, back key and Enter holds, and check the
 * JavaScript last evaluated on the page.
 */
package app.jalsator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Stays null until the first serve() call, so a test that never serves skips stopping it in
     * stop().
     */
    HttpServer server;
    /**
     * Each entry is "path cookie authorization", in arrival order, with "null" for an absent
     * header.
     */
    final List<String> seen = new ArrayList<>();
    Player player;

    /** A source on the given address: fixed bodies by path, a redirect from /hop to /body, and /chain?n,target redirecting n times. */
    String serve(String host, String path, int status, byte[] body) throws Exception {
        // The first call binds to port 0 so the system picks a free port, and adds /hop and /chain
        // once. Later calls only add a context to the same server, so the host argument of a later
        // call changes the returned text and not the binding.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(host, 0), 8);
            server.start();
            // The Location "body" is relative and resolves against /hop to /body. Recording this
            // hop's Cookie and Authorization lets a test show which credentials reached the first
            // request.
            server.createContext("/hop", exchange -> {
                seen.add("hop " + exchange.getRequestHeaders().getFirst("Cookie") + " " + exchange.getRequestHeaders().getFirst("Authorization"));
                exchange.getResponseHeaders().add("Location", "body");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            });
            server.createContext("/chain", exchange -> {
                // The query is "n,target". For example, "chain?3,body" answers "chain?2,body",
                // then "chain?1,body", then "body", which is three redirects before the target.
                String[] at = exchange.getRequestURI().getQuery().split(",");
                int left = Integer.parseInt(at[0]);
                exchange.getResponseHeaders().add("Location", left > 1 ? "chain?" + (left - 1) + "," + at[1] : at[1]);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            });
        }
        server.createContext(path, exchange -> {
            seen.add(path + " " + exchange.getRequestHeaders().getFirst("Cookie") + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            // A length of -1 tells HttpServer that no body follows. Otherwise the exact length is
            // declared and then written.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The base carries the given host text and the port the server actually got.
        return "http://" + host + ":" + server.getAddress().getPort();
    }

    /**
     * The extra headers are copied into a HashMap because callers pass Map.of results, which can't
     * take the added x-source entry.
     */
    WebResourceResponse read(String source, Map<String, String> more) {
        Map<String, String> headers = new java.util.HashMap<>(more);
        headers.put("x-source", Uri.encode(source));
        return Host.get(player, Player.HOME + "read", headers);
    }

    @Before public void start() { player = Host.start().get(); }

    /**
     * Art.cache is reached through the class and outlives a single Player, so it is emptied to
     * keep size assertions starting from zero.
     */
    @After public void stop() { if (server != null) server.stop(0); Art.cache.evictAll(); }

    @Test public void remoteFetchSendsCredentialsOnceAndMapsFailures() throws Exception {
        String base = serve("127.0.0.1", "/body", 200, "hello".getBytes());
        serve("127.0.0.1", "/empty", 204, new byte[0]);
        serve("127.0.0.1", "/gone", 404, new byte[0]);
        // X-Mac and X-Token go in as page headers, and the test expects them to reach the source
        // as Cookie and Authorization.
        WebResourceResponse ok = read(base + "/hop", Map.of("X-Mac", "00:1A:79:00:00:01", "X-Token", "abc.def"));
        assertEquals(200, ok.getStatusCode());
        assertEquals("no-store", ok.getResponseHeaders().get("Cache-Control"));
        assertEquals("hello", Host.text(ok));
        // The /hop request got the Uri-encoded X-Mac value in a "mac=" cookie with "stb_lang=en"
        // and a Bearer token, while /body, reached by the redirect, got neither header.
        assertEquals(List.of("hop mac=00%3A1A%3A79%3A00%3A00%3A01; stb_lang=en Bearer abc.def", "/body null null"), seen);
        // Five redirects are followed but six give 523, so the redirect limit sits at five hops.
        assertEquals("hello", Host.text(read(base + "/chain?5,body", Map.of())));
        assertEquals(523, read(base + "/chain?6,body", Map.of()).getStatusCode());
        // An empty 204 is expected as 502 and a 404 passes through. An unparsable source gives
        // 400, an unresolvable host 521, and a scheme other than http 523.
        assertEquals(502, read(base + "/empty", Map.of()).getStatusCode());
        assertEquals(404, read(base + "/gone", Map.of()).getStatusCode());
        assertEquals(400, read("nonsense", Map.of()).getStatusCode());
        assertEquals(521, read("http://unknown.invalid/", Map.of()).getStatusCode());
        assertEquals(523, read("ftp://127.0.0.1/", Map.of()).getStatusCode());
    }

    @Test public void remoteFetchRefusesABodyOverTheCap() throws Exception {
        // 24 × 1024 × 1024 + 1 bytes is one byte over the cap, so the body is expected to be
        // refused with 413.
        String base = serve("127.0.0.1", "/big", 200, new byte[24 * 1024 * 1024 + 1]);
        assertEquals(413, read(base + "/big", Map.of()).getStatusCode());
    }

    @Test public void catalogsAreCompactedInBatches() throws Exception {
        StringBuilder list = new StringBuilder("[");
        // There are 401 entries, each with a numeric stream_id and a plot field; the expected
        // output turns the id into a string and drops plot.
        for (int i = 0; i < 401; i++) list.append(i == 0 ? "" : ",").append("{\"stream_id\":").append(i).append(",\"name\":\"M").append(i).append("\",\"plot\":\"long\"}");
        String base = serve("127.0.0.1", "/full/player_api.php", 200, list.append("]").toString().getBytes());
        serve("127.0.0.1", "/cut/player_api.php", 200, "[{\"name\":\"A\"},".getBytes());
        serve("127.0.0.1", "/object/player_api.php", 200, "{\"user_info\":{}}".getBytes());
        // The expected text is a "SWARM17" line, then batch lines, then "END". With 401 items
        // there are two batches, and the second holds only item 400, so a batch holds 400 items.
        String[] lines = Host.text(read(base + "/full/player_api.php?action=get_vod_streams", Map.of())).split("\n");
        assertEquals(4, lines.length);
        assertEquals("SWARM17", lines[0]);
        assertTrue(lines[1].startsWith("[{\"stream_id\":\"0\",\"name\":\"M0\"},"));
        assertEquals("[{\"stream_id\":\"400\",\"name\":\"M400\"}]", lines[2]);
        assertEquals("END", lines[3]);
        // A truncated array yields no END line, which is how the page can tell the list was cut
        // short.
        assertFalse(Host.text(read(base + "/cut/player_api.php?action=get_series", Map.of())).contains("END"));
        // A top-level JSON object, not an array, is expected back unchanged.
        assertEquals("{\"user_info\":{}}", Host.text(read(base + "/object/player_api.php?action=get_live_streams", Map.of())));
    }

    @Test public void artworkIsShrunkToWebpCachedAndCleared() throws Exception {
        // The 600 × 900 source is expected back as a 300 × 450 WebP, half of each side.
        Bitmap picture = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff7a5cff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        String address = serve("192.168.77.1", "/poster.png", 200, png.toByteArray()) + "/poster.png";
        WebResourceResponse art = Host.get(player, "art?url=" + Uri.encode(address));
        assertEquals("image/webp", art.getMimeType());
        byte[] webp = Host.body(art);
        Bitmap small = BitmapFactory.decodeByteArray(webp, 0, webp.length);
        assertEquals(300, small.getWidth());
        assertEquals(450, small.getHeight());
        // The cache size equals the WebP byte count, so the cache is measured in bytes of stored
        // images.
        assertEquals(webp.length, Art.cache.size());
        Host.bridge(player).clearMediaCache();
        assertEquals(0, Art.cache.size());
        Host.get(player, "art?url=" + Uri.encode(address));
        // A TRIM_MEMORY_RUNNING_LOW call empties the cache just as clearMediaCache did.
        player.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(0, Art.cache.size());
        // The same picture on the loopback address is expected to fail with 404.
        assertEquals(404, Host.get(player, "art?url=" + Uri.encode(address.replace("192.168.77.1", "127.0.0.1"))).getStatusCode());
        String chain = address.replace("/poster.png", "/chain?");
        // Art follows four redirects, but five give 404, one fewer than read allows.
        assertEquals("image/webp", Host.get(player, "art?url=" + Uri.encode(chain + "4,poster.png")).getMimeType());
        assertEquals(404, Host.get(player, "art?url=" + Uri.encode(chain + "5,poster.png")).getStatusCode());
    }

    @Test public void fileImportPassesOnlyContentUris() {
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        ShadowActivity activity = shadowOf((Activity) player);
        // A second chooser while one is pending gets a null answer at once, so answers holds one
        // null entry and one document request remains open.
        shadowOf(player.page).getWebChromeClient().onShowFileChooser(player.page, callback, null);
        shadowOf(player.page).getWebChromeClient().onShowFileChooser(player.page, callback, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        Intent request = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        Uri picked = Uri.parse("content://documents/list.m3u");
        // A content: result comes back as the single element of the answer array.
        activity.receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answers.get(1)[0]);
        shadowOf(player.page).getWebChromeClient().onShowFileChooser(player.page, callback, null);
        // A file: result is answered with null instead of being passed on.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/list.m3u")));
        assertNull(answers.get(2));
    }

    @Test public void playbackSettingsAreKeptAndBadModesIgnored() {
        Player.Playback bridge = Host.bridge(player);
        // Mode 3 is kept and mode 4 is ignored, and maxQuality stays true, so the ignored call
        // changes neither setting.
        bridge.playbackPrefs(3, true);
        bridge.playbackPrefs(4, false);
        assertEquals(3, bridge.decoderMode());
        assertTrue(bridge.maxQuality());
    }

    @Test public void searchShowsTheKeyboardOnlyWhileThePageKeepsFocus() throws Exception {
        // focus and textField fake a page element that takes text, which Robolectric's WebView
        // can't report by itself.
        Host.focus(player);
        Host.textField(player);
        android.view.inputmethod.InputMethodManager keyboard = player.getSystemService(android.view.inputmethod.InputMethodManager.class);
        Host.bridge(player).searchIme();
        // If focus is lost before the delay runs out, the keyboard is expected to stay hidden.
        player.page.clearFocus();
        Host.idle(120);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        Host.focus(player);
        Host.bridge(player).searchIme();
        // The keyboard is still hidden at 100 ms and shown by 120 ms, so searchIme shows it with a
        // delay between those two times.
        Host.idle(100);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        Host.idle(20);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test public void trailerOpensTheViewerOrTellsThePage() {
        Host.bridge(player).trailer("https://www.youtube.com/watch?v=abcdefghijk");
        // idle(0) runs posted main-thread work, so trailer posts the intent through the looper.
        Host.idle(0);
        Intent view = shadowOf((Activity) player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", view.getDataString());
        // With checkActivities(true), Robolectric throws when no activity resolves the intent, so
        // the same call is now expected to notify the page.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        Host.bridge(player).trailer("https://www.youtube.com/watch?v=abcdefghijk");
        Host.idle(0);
        assertTrue(Host.script(player).startsWith("notify(t("));
    }

    @Test public void backClosesThePanelThenAsksThePage() {
        player.liveView.active = true;
        player.showPanel(0);
        // The first back closes the panel without asking the page.
        player.onBackPressed();
        assertFalse(player.shown());
        player.onBackPressed();
        // The page's leave() answers: "true" means the page handled back and the activity stays,
        // and "false" lets it finish or move the task back.
        assertEquals("typeof leave==='function' && leave()", Host.script(player));
        shadowOf(player.page).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(player.isFinishing());
        player.onBackPressed();
        shadowOf(player.page).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(player.isFinishing() || shadowOf((Activity) player).isTaskMovedToBack());
    }

    @Test public void confirmKeyHoldReportsPressReleaseAndCancel() throws Exception {
        Host.focus(player);
        Host.bridge(player).categoryFocus(true);
        // For these KeyEvents the first argument is the down time and the second is the event
        // time. An Enter press is reported with true and 0.
        player.dispatchKeyEvent(new KeyEvent(1000, 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
        assertEquals("window.catNativeOK?.(true,0)", Host.script(player));
        player.dispatchKeyEvent(new KeyEvent(1000, 1400, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        // The long-press repeat and then the release end the hold, and the release is reported
        // with false and the asserted duration of 500.
        player.dispatchKeyEvent(new KeyEvent(1000, 1450, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
        assertEquals("window.catNativeOK?.(false,500)", Host.script(player));
        player.dispatchKeyEvent(new KeyEvent(2000, 2000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
        // Any other key during a hold cancels it instead of reporting a release.
        player.dispatchKeyEvent(new KeyEvent(2000, 2100, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0));
        assertEquals("window.catCancelHold?.()", Host.script(player));
        player.dispatchKeyEvent(new KeyEvent(3000, 3000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
        // An Enter release flagged FLAG_CANCELED also cancels the hold.
        player.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(3000, 3100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0), KeyEvent.FLAG_CANCELED));
        assertEquals("window.catCancelHold?.()", Host.script(player));
    }
}
