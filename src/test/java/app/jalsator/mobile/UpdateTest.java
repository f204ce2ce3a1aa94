/*
 * Tests Player's update flow against an HTTPS server that serves a manifest at /update.json and
 * the archive at /app.apk, both taken from target/update. Each test starts a check through the
 * page bridge, answers the page's language query, waits for dialogs and clicks their buttons. It
 * then checks the installer intent, the content provider and the failure messages. The server
 * handler reads the manifest and moved fields on every request, so a test changes what is served
 * by reassigning them between checks. Setup gives the installed package and the cached archive
 * path the same signer and allows installs.
 */
package app.jalsator.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * start reads update.apk and server.p12 from here, so setup fails if either is absent.
     */
    static final File BUILD = new File("target/update");
    HttpsServer server;
    Update22 provider;
    String manifest;
    byte[] archive;
    String sha;
    /**
     * When true, every path is answered as /moved.json, a 302 pointing at /update.json, so even
     * the redirect target redirects again.
     */
    boolean moved;
    ActivityController<Player> controller;
    Player player;

    @Before public void start() throws Exception {
        archive = Files.readAllBytes(new File(BUILD, "update.apk").toPath());
        // Lowercase hex SHA-256 of the archive; it goes into the manifest and names both the
        // cached file and the content URI.
        sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(archive));
        manifest = offer("2", "2.0", "app.apk", sha);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(BUILD, "server.p12"))) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("192.168.77.1", 443), 8);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = moved ? "/moved.json" : exchange.getRequestURI().getPath();
            byte[] body = path.equals("/update.json") ? manifest.getBytes(StandardCharsets.UTF_8) : path.equals("/app.apk") ? archive : null;
            if (path.equals("/moved.json")) exchange.getResponseHeaders().add("Location", "/update.json");
            // 200 when there is a body, 302 for the moved path, otherwise 404 with no body.
            exchange.sendResponseHeaders(body != null ? 200 : path.equals("/moved.json") ? 302 : 404, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        controller = Host.start();
        player = controller.get();
        PackageManager packages = player.getPackageManager();
        // The installed package and the archive registered below get the same signer string; the
        // failure test swaps the archive's signer for another one.
        shadowOf(packages).getInternalMutablePackageInfo(player.getPackageName()).signingInfo = signers("30820001");
        PackageInfo update = packages.getPackageArchiveInfo(new File(BUILD, "update.apk").getPath(), 0);
        update.signingInfo = signers("30820001");
        // Registers archive info for cacheDir/verified-updates/<sha>.apk, the path the tests treat
        // as where a verified download lands.
        shadowOf(packages).setPackageArchiveInfo(new File(player.getCacheDir(), "verified-updates/" + sha + ".apk").getPath(), update);
        // Installs are allowed here; the failure test turns this off to reach the settings screen.
        shadowOf(packages).setCanRequestPackageInstalls(true);
        // Creates the provider under the authority used by the content URIs in these tests.
        provider = Robolectric.setupContentProvider(Update22.class, "app.jalsator.mobile.updates");
    }

    @After public void stop() { server.stop(0); }

    /**
     * Every field is written as a JSON string, e.g. offer("2", "2.0", "app.apk", h) gives
     * {"versionCode":"2","versionName":"2.0","url":"app.apk","sha256":h}.
     */
    static String offer(String code, String name, String url, String sha) {
        return "{\"versionCode\":\"" + code + "\",\"versionName\":\"" + name + "\",\"url\":\"" + url + "\",\"sha256\":\"" + sha + "\"}";
    }

    /** Signers as the package manager of the host knows them. */
    static SigningInfo signers(String certificate) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[]{new Signature(certificate)});
        return info;
    }

    /** The page answers the language question as a WebView would, then the job runs until a dialog says something. */
    String check() throws Exception {
        // The check first asks the page for its language by evaluating script; the next line
        // answers that callback with "en" encoded as a JSON string, as a WebView returns values.
        Host.bridge(player).checkUpdates();
        shadowOf(player.page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"en\"");
        return answer("Checking");
    }

    String answer(String... busy) throws Exception {
        // Polls until the newest dialog is showing and its message starts with none of the busy
        // words, so progress dialogs such as Checking or Downloading are waited past.
        Host.until(() -> { AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if (shown == null || !shown.isShowing()) return false;
            for (String word : busy) if (shadowOf(shown).getMessage().toString().startsWith(word)) return false;
            return true; });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle(100);
    }

    @Test public void manualUpdateOpensTheInstallerOnTheProvider() throws Exception {
        assertTrue(check().startsWith("New version available: 2.0"));
        click(AlertDialog.BUTTON_POSITIVE);
        // The download and checks finish asynchronously, so the test waits until an activity start
        // has been recorded.
        Host.until(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent install = shadowOf(player).getNextStartedActivity();
        Uri uri = Uri.parse("content://app.jalsator.mobile.updates/" + sha + ".apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(uri, install.getData());
        // Masks the read-grant bit, because other flags may be set on the intent too.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ContentResolver resolver = player.getContentResolver();
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(uri, "r");
             InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(file)) {
            assertArrayEquals(archive, in.readAllBytes());
        }
        // Column 0 is expected to hold the display name and column 1 the size in bytes.
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("SWARM-Player.apk", row.getString(0));
            assertEquals(archive.length, row.getLong(1));
        }
    }

    @Test public void failuresEndWithAMessageAndNoInstaller() throws Exception {
        String failed = "Download or verification failed. Your current app is unchanged.";
        String source = "Update source unavailable or invalid. Check the HTTPS address and connection.";
        // An offer of versionCode 1 is expected to be reported as up to date, with no download.
        manifest = offer("1", "1.0", "app.apk", sha);
        assertEquals("Your app is up to date.", check());
        // A hash that is not the archive's must make verification fail after the offer is
        // accepted.
        manifest = offer("2", "2.0", "app.apk", "0".repeat(64));
        check();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(failed, answer("Downloading", "Verifying"));
        manifest = offer("2", "2.0", "app.apk", sha);
        // Same hash as the archive, but the cached archive now has a different signer from the
        // installed app, so this failure comes after the hash matched.
        PackageInfo other = player.getPackageManager().getPackageArchiveInfo(new File(BUILD, "update.apk").getPath(), 0);
        other.signingInfo = signers("30820002");
        shadowOf(player.getPackageManager()).setPackageArchiveInfo(new File(player.getCacheDir(), "verified-updates/" + sha + ".apk").getPath(), other);
        check();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(failed, answer("Downloading", "Verifying"));
        // An absolute URL on another host must be refused as an invalid source.
        manifest = offer("2", "2.0", "https://other.example/app.apk", sha);
        assertEquals(source, check());
        // Every request now redirects, and the check must end with the source message.
        moved = true;
        assertEquals(source, check());
        moved = false;
        manifest = offer("2", "2.0", "app.apk", sha);
        // With installs not allowed, the first click accepts the offer. The second confirms a
        // prompt that opens the settings screen for this package. Cancelling it must give the
        // refusal message.
        shadowOf(player.getPackageManager()).setCanRequestPackageInstalls(false);
        check();
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals("package:app.jalsator.mobile", settings.getDataString());
        shadowOf(player).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("Android has not allowed installs from SWARM Player.", answer());
        // Drains every recorded activity start and checks that none was the installer's VIEW
        // intent.
        for (Intent started; (started = shadowOf(player).getNextStartedActivity()) != null; )
            assertNotEquals(Intent.ACTION_VIEW, started.getAction());
    }

    @Test public void automaticCheckIsQuietAndWaitsSixHours() throws Exception {
        android.content.SharedPreferences updates = player.getSharedPreferences("updates", 0);
        // One hour ago is inside the six-hour wait, so resume must not start a check; the test
        // sees this as no language script being evaluated.
        updates.edit().putLong("last", System.currentTimeMillis() - 3_600_000).apply();
        controller.windowFocusChanged(true);
        controller.pause().resume();
        Host.idle(2600);
        assertTrue(Host.script(player) == null || !Host.script(player).contains("lang"));
        manifest = offer("1", "1.0", "app.apk", sha);
        // Seven hours ago passes the six-hour gate, so the resume below must ask for the page's
        // language.
        updates.edit().putLong("last", System.currentTimeMillis() - 7 * 3_600_000).apply();
        long before = updates.getLong("last", 0);
        controller.pause().resume();
        Host.idle(2600);
        assertEquals("document.documentElement.lang", Host.script(player));
        shadowOf(player.page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"nl\"");
        // The stored time changing marks the quiet check as done; with versionCode 1 no dialog may
        // appear.
        Host.until(() -> updates.getLong("last", 0) != before);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        manifest = offer("2", "2.0", "app.apk", sha);
        // Zero lets the next resume check at once; the offer of version 2 is then shown in the
        // page's language, Dutch here.
        updates.edit().putLong("last", 0).apply();
        controller.pause().resume();
        Host.idle(2600);
        shadowOf(player.page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"nl\"");
        assertTrue(answer().startsWith("Nieuwe versie beschikbaar: 2.0"));
    }

    @Test public void providerServesOnlyAVerifiedArchiveToRead() throws Exception {
        File folder = new File(player.getCacheDir(), "verified-updates");
        folder.mkdirs();
        // Places the archive where a verified download would be, without running a check.
        Files.write(new File(folder, sha + ".apk").toPath(), archive);
        Uri uri = Uri.parse("content://app.jalsator.mobile.updates/" + sha + ".apk");
        assertEquals("application/vnd.android.package-archive", provider.getType(uri));
        // Refused in turn: a hash with no file, a name that is not a hash, an added query string
        // and another authority.
        for (String refused : new String[]{"content://app.jalsator.mobile.updates/" + "a".repeat(64) + ".apk",
                "content://app.jalsator.mobile.updates/x.apk", uri + "?x=1", "content://other.updates/" + sha + ".apk"}) {
            assertNull(provider.getType(Uri.parse(refused)));
            assertNull(provider.query(Uri.parse(refused), null, null, null, null));
        }
        // Only read mode opens; rw gives FileNotFoundException, and insert, update and delete all
        // throw.
        assertThrows(java.io.FileNotFoundException.class, () -> provider.openFile(uri, "rw"));
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(uri, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.update(uri, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(uri, null, null));
    }
}
