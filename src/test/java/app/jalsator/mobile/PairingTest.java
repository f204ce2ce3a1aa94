/*
 * Tests the small HTTP server Player opens for pairing a phone. It covers the assets served, the
 * key and challenge the page reports, and the /send, /status and inbox path by which a packet
 * reaches the page. Requests are written raw over a socket so that the Host, Origin, x-link and
 * length rules can be checked, and an empty answer means the connection was dropped unanswered.
 * The bridge calls report, done, received and waiting are the page's side of the same exchange.
 */
package app.jalsator.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /**
     * The address and port where link() says the server listens.
     */
    static final String HOST = "192.168.77.1:8791";

    /** One request on a fresh connection, as the phone's browser sends it; the whole answer comes back. */
    static String http(String head, byte[] body) throws Exception {
        // Each call opens a new socket and reads to end of stream, so it returns only once the
        // server closes the connection.
        try (Socket socket = new Socket("192.168.77.1", 8791)) {
            OutputStream out = socket.getOutputStream();
            out.write((head + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            socket.getInputStream().transferTo(answer);
            return answer.toString("UTF-8");
        }
    }

    static String get(String path) throws Exception { return http("GET " + path + " HTTP/1.1\r\nHost: " + HOST, new byte[0]); }

    static String send(String challenge, byte[] body) throws Exception {
        return http("POST /send HTTP/1.1\r\nHost: " + HOST + "\r\nOrigin: http://" + HOST + "\r\nx-link: " + challenge
                + "\r\nContent-Length: " + body.length, body);
    }

    /**
     * Drops the status line and headers, keeping what follows the blank line.
     */
    static String body(String answer) { return answer.substring(answer.indexOf("\r\n\r\n") + 4); }

    @Test public void phoneHandsSourcesToThePage() throws Exception {
        Player player = Host.start().get();
        Player.Playback bridge = Host.bridge(player);
        JSONObject link = new JSONObject(bridge.link());
        assertEquals("http://" + HOST + "/", link.getString("url"));
        String challenge = link.getString("challenge");
        assertTrue(get("/").contains("text/html") && get("/").contains("link.js"));
        assertTrue(get("/link.js").contains("application/javascript"));
        assertTrue(body(get("/box.js")).contains("nacl"));
        assertTrue(get("/icon.svg").contains("image/svg+xml"));
        assertTrue(get("/other").startsWith("HTTP/1.1 404"));
        // A Host header that doesn't match HOST gets no answer at all.
        assertEquals("", http("GET / HTTP/1.1\r\nHost: 10.0.0.1:8791", new byte[0]));
        String key = "ab".repeat(32);
        // A "pub:" report sets the hex key that /pub then serves back.
        bridge.report("pub:" + key);
        assertEquals(key, body(get("/pub")));
        assertEquals(challenge, body(get("/challenge")));

        // The 72-byte packet is sent first with a wrong challenge, then without Origin, then as a
        // 41-byte body; each is dropped and nothing is left waiting.
        byte[] packet = new byte[72];
        packet[0] = 7;
        assertEquals("", send("wrong", packet));
        assertEquals("", http("POST /send HTTP/1.1\r\nHost: " + HOST + "\r\nx-link: " + challenge + "\r\nContent-Length: 72", packet));
        assertEquals("", send(challenge, new byte[41]));
        assertFalse(bridge.waiting());
        // An accepted send returns a 32-character hex receipt, and a second send while one waits
        // gets 429.
        String receipt = body(send(challenge, packet));
        assertTrue(receipt.matches("[0-9a-f]{32}"));
        assertTrue(send(challenge, packet).startsWith("HTTP/1.1 429"));
        assertTrue(bridge.waiting());
        assertEquals("pending", body(get("/status/" + receipt)));

        // inbox hands the packet to the page once, and a second read comes back empty.
        assertArrayEquals(packet, Host.body(Host.get(player, "inbox")));
        assertEquals(0, Host.body(Host.get(player, "inbox")).length);
        // The page's order: done, then the count for the phone; received() turns true once the phone read it.
        bridge.done(true);
        bridge.report("saved:3");
        assertFalse(bridge.received());
        // The status turns from pending to the page's report, and received() becomes true only
        // after the phone has read it.
        assertEquals("saved:3", body(get("/status/" + receipt)));
        assertTrue(bridge.received());

        bridge.unlink();
        // A connection that races the close is dropped unanswered; then the port refuses.
        for (int tries = 0; ; tries++) {
            String answer;
            try { answer = get("/"); } catch (ConnectException closed) { break; } catch (java.net.SocketException reset) { answer = ""; }
            assertEquals("", answer);
            if (tries == 20) throw new AssertionError("still open");
            Thread.sleep(10);
        }
    }

    @Test public void sendIsLimitedToTenTriesAMinute() throws Exception {
        Player player = Host.start().get();
        String challenge = new JSONObject(Host.bridge(player).link()).getString("challenge");
        byte[] packet = new byte[64];
        // Ten sends are made, the inbox is drained, and delivered is set so that the one-pending
        // rule can't be what refuses the eleventh send; only the per-minute count is left to give
        // 429.
        for (int i = 0; i < 10; i++) send(challenge, packet);
        Host.body(Host.get(player, "inbox"));
        player.server.delivered = true;
        assertTrue(send(challenge, packet).startsWith("HTTP/1.1 429"));
        Host.bridge(player).unlink();
    }
}
