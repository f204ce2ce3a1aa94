package app.jalsator.mobile;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start launcher (README): Player under Robolectric, then the page and each path in -Dpaths. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Player player = Host.start().get();
        String paths = System.getProperty("paths", "");
        for (String path : ("/ " + paths).trim().split("\\s+")) {
            String url = path.equals("/") ? org.robolectric.Shadows.shadowOf(player.page).getLastLoadedUrl() : Player.HOME + path;
            WebResourceResponse response = Host.get(player, url, java.util.Map.of());
            byte[] body = Host.body(response);
            String first = new String(body, "UTF-8").split("\n", 2)[0];
            // A response built without a status is served by the WebView as 200.
            int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
            System.out.println(url + "  " + status + " " + response.getMimeType() + " " + body.length + " bytes  " + first);
        }
    }
}
