/*
 * Runs a small HTTP server on one local IPv4 address so a browser page on the same network can
 * hand over a single data packet. An accept thread passes each connection to a bounded pool, and
 * handle() parses one request per connection. It serves the bundled page files, the challenge and
 * pairPublic, and accepts POST /send only with matching Host, Origin and x-link headers.
 * handlePacket() rate-limits and stores the body in the one-slot packet field, returning a receipt
 * the page polls at /status/<receipt>. take() hands the packet over and empties the slot, and
 * close() stops accepting and interrupts workers.
 */
package app.jalsator.mobile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class PairServer {
    /** Opens bundled page assets; handle() only passes names from a fixed list. */
    interface Files {
        InputStream open(String name) throws IOException;
    }

    final String host, challenge;
    final Files files;
    final ServerSocket listener;
    /**
     * At most three workers plus eight queued connections; beyond that execute throws and the
     * accept loop closes the socket unanswered.
     */
    final ExecutorService pool =
            new ThreadPoolExecutor(
                    2, 3, 15, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(8));
    /**
     * delivered starts true so the first packet is not held back, and it turns true again once a
     * non-pending status is read; reported records that a status beginning with saved: was read.
     */
    volatile boolean active = true, delivered = true, reported;
    /**
     * One-slot mailbox between handlePacket and take, both synchronized on this server, so a
     * stored packet is handed out at most once.
     */
    volatile byte[] packet;
    /**
     * Volatile because pool threads read these outside the lock in handle().
     */
    volatile String status = "empty", receipt = "", pairPublic = "";
    /**
     * last is the time of the last accepted packet; window and attempts form a one-minute counter,
     * only touched under the lock in handlePacket.
     */
    long last, window;
    int attempts;

    PairServer(InetAddress addr, Files f) throws IOException {
        files = f;
        challenge = random();
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        // Fixed port 8791 with a backlog of 6; host (address:port) becomes the exact value
        // required in the Host and Origin headers.
        listener.bind(new InetSocketAddress(addr, 8791), 6);
        host = addr.getHostAddress() + ":" + listener.getLocalPort();
        new Thread(() -> {
            while (active) {
                try {
                    Socket s = listener.accept();
                    try {
                        pool.execute(() -> handle(s));
                    } catch (RejectedExecutionException busy) {
                        s.close();
                    }
                } catch (IOException e) {
                    // Closing the listener in close() makes accept throw, which ends this loop.
                    break;
                }
            }
        }, "swarm-link").start();
    }

    /**
     * Keeps the last IPv4 private-range address on an up, non-loopback interface whose name starts
     * with wlan, eth, en, wifi or ap; with none found it throws IOException.
     */
    static InetAddress address() throws Exception {
        InetAddress best = null;
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.isUp() || nic.isLoopback()) continue;
            for (InetAddress a : Collections.list(nic.getInetAddresses()))
                if (a instanceof Inet4Address && a.isSiteLocalAddress() && nic.getName().matches("(wlan|eth|en|wifi|ap).*"))
                    best = a;
        }
        if (best == null) throw new IOException();
        return best;
    }
    static String random() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        // Adding 256 forces three hex digits and substring(1) drops the leading 1: byte 0x0a gives
        // 266, "10a", then "0a"; 16 bytes make 32 lowercase hex chars.
        for (byte item : b) s.append(Integer.toHexString((item & 255) + 256).substring(1));
        return s.toString();
    }
    synchronized void close() {
        active = false;
        packet = null;
        try { listener.close(); } catch (IOException ignored) {}
        // shutdownNow drops queued connections and interrupts running handlers.
        pool.shutdownNow();
    }
    synchronized byte[] take() {
        // An empty array, never null, means no packet is waiting.
        if (packet == null) return new byte[0];
        byte[] s = packet;
        packet = null;
        return s;
    }
    /** Stores a packet in the single slot, at most 10 attempts a minute; an
     * undelivered packet is only replaced after a wait, longer while pending. */
    synchronized void handlePacket(byte[] body, OutputStream stream) throws IOException {
        long now = System.currentTimeMillis();
        // The counter resets on the first call more than a minute after the window opened; within
        // one window the 11th call is rejected.
        if (now - window > 60000) {
            window = now;
            attempts = 0;
        }
        // An undelivered packet blocks replacement for 540000 ms (nine minutes) while status is
        // pending, otherwise 6000 ms; rejected calls still count toward the ten whenever active is
        // true.
        if (!active || ++attempts > 10 || (!delivered && now - last
                < ("pending".equals(status) ? 540000 : 6000))) {
            response(stream, 429, "text/plain", "busy".getBytes());
            return;
        }
        last = now;
        delivered = false;
        reported = false;
        // A fresh receipt per packet makes earlier /status URLs stop matching.
        receipt = random();
        status = "pending";
        packet = body;
        response(stream, 200, "text/plain", receipt.getBytes());
    }
    static void response(OutputStream out, int code, String type, byte[] body) throws IOException {
        // Every response closes the connection and gives Content-Length, so each socket serves one
        // request; any code other than 200 is sent with the reason Error.
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + type + "; charset=utf-8\r\nCache-Control: no-store\r\n"
                + "X-Frame-Options: DENY\r\nX-Content-Type-Options: nosniff\r\n"
                + "Referrer-Policy: no-referrer\r\n"
                + "Content-Security-Policy: default-src 'self'; style-src 'self' 'unsafe-inline'; "
                + "frame-ancestors 'none'; form-action 'none'; base-uri 'none'\r\n"
                + "Connection: close\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    void handle(Socket s) {
        try (Socket autoClosed = s) {
            // The 7-second read timeout keeps a slow client from holding one of the three workers.
            s.setSoTimeout(7000);
            InputStream raw = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            StringBuilder head = new StringBuilder();
            // Reads the header byte by byte, each byte cast to a char, until a blank line or 8192
            // chars; at the cap, parsing goes on with what was read.
            while (head.length() < 8192) {
                int ch = raw.read();
                if (ch < 0) return;
                head.append((char) ch);
                if (ch == '\n' && head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) break;
            }
            String[] lines = head.toString().split("\r\n");
            String[] first = lines[0].split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1).trim());
            }
            // A Host header not exactly equal to host gets no response; a malformed request line
            // or a missing or non-numeric Content-Length throws and ends in the silent catch
            // below.
            if (!active || !host.equals(headers.get("host"))) return;
            String path = first[1];
            if (first[0].equals("POST") && path.equals("/send")) {
                // Reject cross-origin use before mutating the one-slot bridge.
                if (!("http://" + host).equals(headers.get("origin")) || !challenge.equals(headers.get("x-link"))) return;
                int length = Integer.parseInt(headers.get("content-length"));
                // Bodies under 42 bytes or over 8 MiB are dropped; the loop below reads exactly
                // length bytes and gives up if the stream ends first.
                if (length < 42 || length > 8 * 1024 * 1024) return;
                byte[] body = new byte[length];
                int offset = 0;
                while (offset < length) {
                    int count = raw.read(body, offset, length - offset);
                    if (count < 1) return;
                    offset += count;
                }
                handlePacket(body, out);
                return;
            }
            if (!first[0].equals("GET")) return;
            if (path.equals("/pub")) response(out, 200, "text/plain", pairPublic.getBytes());
            else if (path.equals("/challenge")) response(out, 200, "text/plain", challenge.getBytes());
            else if (!receipt.isEmpty() && path.equals("/status/" + receipt)) {
                String verdict = status;
                response(out, 200, "text/plain", verdict.getBytes());
                // A non-pending answer counts as delivery, which lifts the wait handlePacket
                // imposes before a new packet can replace this one.
                if (!verdict.equals("pending") && path.equals("/status/" + receipt)) delivered = true;
                if (verdict.startsWith("saved:")) reported = true;
            }
            else if (!Arrays.asList("/", "/link.js", "/box.js", "/icon.svg").contains(path)) response(out, 404, "text/plain", new byte[0]);
            else try (InputStream item = files.open(path.equals("/") ? "link.html" : path.substring(1));
                      ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = item.read(buffer)) > 0; ) body.write(buffer, 0, read);
                // The content type follows the path: HTML for /, JavaScript for .js files, SVG for
                // the icon.
                response(out, 200, path.equals("/") ? "text/html" : path.endsWith(".js") ? "application/javascript" : "image/svg+xml", body.toByteArray());
            }
        } catch (Exception failure) {
        }
    }
}
