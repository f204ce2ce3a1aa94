/*
 * Tests Player's start and lifecycle. The page loads from HOME, and interception serves only the
 * bundled page and assets, answering anything else with an empty 404. Navigation to other origins
 * is kept out of the WebView. The pairing link, the Enter-hold cancel on pause, resumeChannel on
 * resume, and teardown on destroy follow the activity's lifecycle.
 */
package app.jalsator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Test public void startServesThePageAndAssetsAndNothingElse() throws Exception {
        Player player = Host.start().get();
        assertEquals(Player.HOME, shadowOf(player.page).getLastLoadedUrl());
        WebResourceResponse page = Host.get(player, "");
        assertEquals("text/html", page.getMimeType());
        assertTrue(Host.text(page).contains("<html"));
        assertEquals("image/svg+xml", Host.get(player, "icon.svg").getMimeType());
        assertEquals("application/javascript", Host.get(player, "link.js").getMimeType());
        // An escaping "../" path, an unknown file and another origin must all give an empty 404.
        for (WebResourceResponse missing : new WebResourceResponse[]{Host.get(player, "../x"), Host.get(player, "none.html"),
                Host.get(player, "https://elsewhere.example/index.html", Map.of())}) {
            assertEquals(404, missing.getStatusCode());
            assertEquals(0, Host.body(missing).length);
        }
        // Returning true keeps the WebView from navigating to another origin.
        assertTrue(shadowOf(player.page).getWebViewClient().shouldOverrideUrlLoading(player.page,
                Host.request("https://elsewhere.example/", Map.of())));
    }

    @Test public void lifecycleResumesTheChannelAndTearsDown() throws Exception {
        ActivityController<Player> controller = Host.start();
        Player player = controller.get();
        String link = Host.bridge(player).link();
        assertTrue(link.contains("192.168.77.1:8791"));
        Host.focus(player);
        Host.bridge(player).categoryFocus(true);
        player.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        // Pausing during an Enter hold cancels the hold in the page.
        controller.pause();
        assertEquals("window.catCancelHold?.()", Host.script(player));
        controller.stop().restart().start().resume();
        assertTrue(Host.script(player).endsWith("resumeChannel(true)"));
        controller.pause().stop().destroy();
        // After destroy, the interface and the pairing server are gone, and binding the same port
        // succeeds only because its socket was released.
        assertNull(shadowOf(player.page).getJavascriptInterface("SwarmNative"));
        assertNull(player.server);
        new java.net.ServerSocket(8791, 1, java.net.InetAddress.getByName("192.168.77.1")).close();
    }
}
