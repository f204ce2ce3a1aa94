/*
 * Checks an HTTPS JSON manifest for a newer build of the running app, downloads the archive,
 * verifies its SHA-256 and signing certificates, and hands it to the Android installer through
 * this content provider. The static active field holds the one live Job. start reads the page
 * language and runs lookup on a background thread; lookup may offer the update, authorize may
 * detour through system settings and resume via result, download verifies the archive, and install
 * opens a content URI that file() maps back to the cached archive. Each UI step rechecks
 * current(), so a cancelled or replaced job stops without effect.
 */
package app.jalsator.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Read-only provider that exposes verified archives from the cache folder; it rejects inserts,
 * updates and deletes.
 */
public final class Update22 extends android.content.ContentProvider {
    /**
     * Request code passed to startActivityForResult in authorize; result() only reacts to this
     * value.
     */
    private static final int SETTINGS = 2202;
    private static final String APK = "application/vnd.android.package-archive";
    /**
     * fetch picks this 192 MiB cap when a hash is supplied, and the 16 KiB manifest cap otherwise.
     */
    private static final int MAX_APK = 192 * 1024 * 1024;
    private static final int MAX_JSON = 16 * 1024;
    /**
     * At most one job exists at a time; start replaces it, and cancel clears it only while the job
     * is still the one stored here.
     */
    private static Job active;

    private static File folder(Context c) { return new File(c.getCacheDir(), "verified-updates"); }
    /**
     * install builds URIs with this authority, and file() refuses any URI whose authority differs.
     */
    private static String authority(Context c) { return c.getPackageName() + ".updates"; }

    private File file(Uri u) {
        Context c = getContext();
        if (c == null || !"content".equals(u.getScheme()) || !authority(c).equals(u.getEncodedAuthority()) ||
                u.getEncodedQuery() != null || u.getEncodedFragment() != null || u.getEncodedPath() == null ||
                !u.getEncodedPath().matches("/[0-9a-f]{64}\\.apk")) return null;
        File f = new File(folder(c), u.getLastPathSegment());
        return f.isFile() ? f : null;
    }
    public boolean onCreate() { return true; }
    public String getType(Uri u) { return file(u) != null ? APK : null; }
    /**
     * Only mode "r" is served; any other mode, or an unresolvable URI, raises
     * FileNotFoundException.
     */
    public android.os.ParcelFileDescriptor openFile(Uri u, String m) throws java.io.FileNotFoundException {
        File f = file(u);
        if (!"r".equals(m) || f == null) throw new java.io.FileNotFoundException();
        return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
    }
    public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        File f = file(u);
        if (f == null) return null;
        // A null projection defaults to name and size, giving one row such as ("SWARM-Player.apk",
        // 48000000); any unknown requested column gets null.
        String[] q = p == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : p;
        android.database.MatrixCursor c = new android.database.MatrixCursor(q, 1);
        android.database.MatrixCursor.RowBuilder r = c.newRow();
        for (String k : q) {
            if (OpenableColumns.DISPLAY_NAME.equals(k)) r.add("SWARM-Player.apk");
            else if (OpenableColumns.SIZE.equals(k)) r.add(f.length());
            else r.add(null);
        }
        return c;
    }
    public Uri insert(Uri u, android.content.ContentValues v) { throw new UnsupportedOperationException(); }
    public int update(Uri u, android.content.ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
    public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }

    /**
     * One update attempt: lookup fills url, digest, version and next, which download and its
     * checks then read.
     */
    private static final class Job {
        final Player owner;
        final String source;
        String lang = Locale.getDefault().getLanguage();
        URI url; String digest; String version; long next; AlertDialog dialog;
        boolean quiet, waiting;
        /**
         * Volatile because the download thread polls it while the UI thread sets it.
         */
        volatile boolean cancelled;
        Job(Player p, String s) { owner = p; source = s; }
        /**
         * Any language other than nl or tr falls back to English.
         */
        String tr(String nl, String en, String tr) { return "nl".equals(lang) ? nl : "tr".equals(lang) ? tr : en; }
        boolean current() { return active == this && !cancelled && !owner.isFinishing() && !owner.isDestroyed(); }
        void closeDialog() { if (dialog != null) { dialog.dismiss(); dialog = null; } }
        /**
         * The active check keeps a replaced job from clearing its successor.
         */
        void cancel() { cancelled = true; if (active == this) active = null; closeDialog(); }
        AlertDialog.Builder box() { return new AlertDialog.Builder(owner).setTitle("SWARM Player").setOnCancelListener(d -> cancel()); }
        /**
         * The job is cancelled before the message is shown, so later callbacks see current() as
         * false; quiet jobs end without any dialog.
         */
        void finish(String message) {
            if (!current()) return;
            cancel();
            if (!quiet) new AlertDialog.Builder(owner).setTitle("SWARM Player").setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
        String loading() { return tr("Update downloaden…", "Downloading update…", "Güncelleme indiriliyor…"); }

        /**
         * Shows a progress dialog unless quiet, then does the network work off the UI thread; any
         * exception becomes a failure message matched to the phase.
         */
        void run(boolean install) {
            if (!current()) return;
            closeDialog();
            if (!quiet) dialog = box().setMessage(install ? loading() :
                    tr("Updates zoeken…", "Checking for updates…", "Güncellemeler denetleniyor…"))
                    .setNegativeButton(android.R.string.cancel, (d, w) -> cancel()).show();
            Thread t = new Thread(() -> {
                try { if (install) download(); else lookup(); }
                catch (Exception e) { owner.runOnUiThread(() -> finish(install ?
                        tr("Download of verificatie mislukt. De huidige app blijft geïnstalleerd.",
                        "Download or verification failed. Your current app is unchanged.",
                        "İndirme veya doğrulama başarısız. Mevcut sürüm korundu.") :
                        tr("Updatebron niet beschikbaar of ongeldig. Controleer het HTTPS-adres en de verbinding.",
                        "Update source unavailable or invalid. Check the HTTPS address and connection.",
                        "Güncelleme kaynağı geçersiz veya erişilemiyor. HTTPS adresini ve bağlantıyı kontrol edin."))); }
            }, "SWARM-update");
            t.start();
        }

        // Streams the response into out, enforcing size and time limits; with a hash it also reports progress.
        void fetch(URI u, java.io.OutputStream out, MessageDigest hash) throws Exception {
            int limit = hash == null ? MAX_JSON : MAX_APK;
            // The manifest gets 30 seconds in total and the archive 15 minutes, checked against
            // elapsed time after each chunk.
            long deadline = android.os.SystemClock.elapsedRealtime() + (hash == null ? 30000 : 900000);
            HttpsURLConnection c = (HttpsURLConnection) u.toURL().openConnection();
            // Redirects are not followed, so only the address that endpoint validated is
            // contacted; identity encoding keeps byte counts equal to the declared length.
            c.setConnectTimeout(12000); c.setReadTimeout(18000); c.setInstanceFollowRedirects(false);
            c.setUseCaches(false); c.setRequestProperty("Accept-Encoding", "identity");
            try {
                // A declared length over the limit fails before reading; an unknown length (-1)
                // passes and is bounded by the running total.
                if (cancelled || c.getResponseCode() != HttpURLConnection.HTTP_OK || c.getContentLengthLong() > limit)
                    throw new java.io.IOException();
                long total = 0, expected = c.getContentLengthLong(), report = 0;
                byte[] buffer = new byte[65536];
                try (InputStream in = c.getInputStream()) {
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                        long now = android.os.SystemClock.elapsedRealtime();
                        total += n;
                        if (cancelled || total > limit || now > deadline) throw new java.io.IOException();
                        out.write(buffer, 0, n);
                        if (hash != null) {
                            hash.update(buffer, 0, n);
                            // report starts at 0, so the first chunk updates the dialog, then at
                            // most one update per 500 ms.
                            if (now - report >= 500) {
                                report = now;
                                // With 50,000,000 bytes expected and 12,500,000 read this shows
                                // 25%; with no length, 5,242,880 bytes shows 5 MiB.
                                String amount = expected > 0 ? (total * 100 / expected) + "%" : (total / 1048576) + " MiB";
                                owner.runOnUiThread(() -> { if (current() && dialog != null) dialog.setMessage(loading() + "  " + amount); });
                            }
                        }
                    }
                }
                // An empty body, or one whose size differs from a declared length, counts as
                // failure.
                if (cancelled || total < 1 || (expected >= 0 && expected != total)) throw new java.io.IOException();
            } finally { c.disconnect(); }
        }

        void lookup() throws Exception {
            // The configured source must itself pass endpoint with no base.
            URI trusted = endpoint(source, null);
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            fetch(trusted, body, null);
            JSONObject j = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // A versionCode that does not parse throws NumberFormatException, which run reports as
            // an invalid source.
            next = Long.parseLong(j.getString("versionCode"));
            version = j.getString("versionName");
            // The name must be 1 to 63 characters, starting with a letter or digit.
            if (next <= 0 || !version.matches("[a-zA-Z0-9][a-zA-Z0-9.+_-]{0,62}")) throw new java.io.IOException();
            long current = code(owner.getPackageManager().getPackageInfo(owner.getPackageName(), 0));
            // Not newer: the check time is recorded so auto waits again, and the job ends.
            if (next <= current) {
                owner.runOnUiThread(() -> {
                    if (!current()) return;
                    remember(); finish(tr("Je hebt de nieuwste versie.", "Your app is up to date.", "Uygulamanız güncel."));
                });
                return;
            }
            // The archive address may be relative to the manifest but must stay on its host and
            // port.
            url = endpoint(j.getString("url"), trusted);
            digest = j.getString("sha256").toLowerCase(Locale.ROOT);
            if (!digest.matches("[0-9a-f]{64}")) throw new java.io.IOException();
            owner.runOnUiThread(() -> {
                if (!current()) return;
                closeDialog();
                // A background check stays silent while the user is busy with something else.
                if (quiet && (!owner.hasWindowFocus() || owner.video != null || owner.shown())) {
                    cancel(); return;
                }
                // Once the offer is shown the job stops being quiet, so later failures are
                // reported to the user.
                remember(); quiet = false;
                dialog = box().setMessage(tr("Nieuwe versie beschikbaar: ", "New version available: ",
                                "Yeni sürüm: ") + version +
                        tr("\nAndroid vraagt je de installatie te bevestigen.", "\nAndroid will ask you to confirm installation.",
                                "\nAndroid yükleme onayınızı isteyecek."))
                        .setPositiveButton(tr("Nu bijwerken", "Update now", "Şimdi güncelle"), (d, w) -> authorize())
                        .setNegativeButton(tr("Later", "Later", "Daha sonra"), (d, w) -> cancel()).show();
            });
        }

        void remember() {
            // The stored time is what auto compares against.
            owner.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
                    .putLong("last", System.currentTimeMillis()).apply();
        }
        boolean allowed() {
            // Any runtime error from the query is treated as not allowed.
            try { return owner.getPackageManager().canRequestPackageInstalls(); }
            catch (RuntimeException e) { return false; }
        }
        String permissionMessage() {
            return tr("Android heeft installatie vanuit SWARM Player niet toegestaan.",
                    "Android has not allowed installs from SWARM Player.",
                    "Android, SWARM Player üzerinden yüklemeye izin vermedi.");
        }
        /**
         * waiting marks that this job sent the user to settings, so result resumes only that
         * request.
         */
        void authorize() {
            if (!current()) return;
            if (allowed()) { run(true); return; }
            dialog = box().setMessage(tr("Geef alleen SWARM Player toestemming om updates te installeren.",
                            "Allow installs from SWARM Player to continue.",
                            "Devam etmek için SWARM Player üzerinden yüklemeye izin verin."))
                    .setPositiveButton(tr("Instellingen", "Settings", "Ayarlar"), (d, w) -> {
                        try {
                            waiting = true;
                            owner.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + owner.getPackageName())), SETTINGS);
                        } catch (RuntimeException e) { waiting = false; finish(permissionMessage()); }
                    })
                    .setNegativeButton(android.R.string.cancel, (d, w) -> cancel()).show();
        }

        void download() throws Exception {
            File d = folder(owner);
            // The second isDirectory check covers a folder created concurrently after mkdirs
            // failed.
            if (!d.isDirectory() && !d.mkdirs() && !d.isDirectory()) throw new java.io.IOException();
            // Drop leftovers from earlier updates that are older than a day.
            File[] old = d.listFiles();
            if (old != null) for (File f : old) if (f.lastModified() < System.currentTimeMillis() - 86400000L &&
                    f.getName().matches("([0-9a-f]{64}\\.apk|update-\\d+\\.part)")) f.delete();
            // Bytes land in a temporary part file; the final name is the expected digest, which is
            // what file() accepts.
            File part = File.createTempFile("update-", ".part", d), apk = new File(d, digest + ".apk");
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                try (FileOutputStream out = new FileOutputStream(part)) { fetch(url, out, sha); }
                StringBuilder hash = new StringBuilder();
                // Each byte becomes two hex digits: 0x0a gives 0x10a, "10a", then "0a".
                for (byte b : sha.digest()) hash.append(Integer.toHexString(0x100 | (b & 0xff)).substring(1));
                if (cancelled || !digest.equals(hash.toString())) throw new java.io.IOException();
                owner.runOnUiThread(() -> { if (current() && dialog != null) dialog.setMessage(
                        tr("Handtekening controleren…", "Verifying signature…", "İmza doğrulanıyor…")); });
                // The archive only takes its servable name after the hash matches; the checks
                // below delete it again if they fail.
                if (!part.renameTo(apk)) throw new java.io.IOException();
                try {
                    // The archive must be a newer build of this package, signed by the same certificates.
                    PackageManager pm = owner.getPackageManager();
                    int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES :
                            PackageManager.GET_SIGNATURES;
                    PackageInfo installed = pm.getPackageInfo(owner.getPackageName(), flags);
                    PackageInfo update = pm.getPackageArchiveInfo(apk.getPath(), flags);
                    // Package name, version code and version name must equal what the manifest
                    // promised, and the code must exceed the installed one.
                    if (update == null || !installed.packageName.equals(update.packageName) ||
                            code(update) != next || next <= code(installed) || !version.equals(update.versionName))
                        throw new java.io.IOException();
                    Signature[] left = signers(installed), right = signers(update);
                    // Signer sets must be equal and non-empty; the length check also catches
                    // duplicates that a set comparison would hide.
                    if (left == null || left.length == 0 || right == null || left.length != right.length ||
                            !new HashSet<>(Arrays.asList(left)).equals(new HashSet<>(Arrays.asList(right))))
                        throw new java.io.IOException();
                } catch (Exception e) { apk.delete(); throw e; }
                if (cancelled) return;
                owner.runOnUiThread(() -> install(apk));
            } finally { part.delete(); }
        }

        /**
         * Permission is checked again, since it may have been revoked since authorize; the read
         * grant lets the installer open the provider URI.
         */
        void install(File apk) {
            if (!current()) return;
            if (!allowed()) { finish(permissionMessage()); return; }
            Uri uri = new Uri.Builder().scheme("content").authority(authority(owner)).appendPath(apk.getName()).build();
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                owner.startActivity(view);
                cancel();
            } catch (RuntimeException e) {
                finish(tr("Android kon de installatie niet openen.", "Android could not open the installer.",
                        "Android yükleyici açılamadı."));
            }
        }
    }

    /**
     * Only a background check is dropped; a check the user started keeps running.
     */
    static void pause(Player owner) {
        if (active != null && active.owner == owner && active.quiet) active.cancel();
    }

    static void auto(Player owner, String url) {
        if (active != null) return;
        // Six hours is 21,600,000 ms; a negative delta, from a clock moved back, also triggers a
        // check.
        long delta = System.currentTimeMillis() - owner.getSharedPreferences("updates", Context.MODE_PRIVATE)
                .getLong("last", 0);
        // Example: last check 7 hours ago gives 25,200,000, which is at least the limit, so a
        // quiet job starts.
        if (delta < 0 || delta >= 6 * 3600000L) start(owner, url, true);
    }

    public static void check(Player owner, String url) { start(owner, url, false); }

    static void start(Player owner, String url, boolean quiet) {
        if (owner.isFinishing() || owner.isDestroyed()) return;
        if (active != null) {
            // A user-started job for the same activity is kept; anything else is cancelled and
            // replaced.
            if (active.owner == owner && !active.quiet) return;
            active.cancel();
        }
        Job job = new Job(owner, url);
        job.quiet = quiet;
        active = job;
        owner.page.evaluateJavascript("document.documentElement.lang", value -> {
            if (!job.current()) return;
            // The callback value is JSON-quoted, so "\"tr\"" yields tr; other values leave the
            // device language.
            if (value != null && value.matches("\"(nl|en|tr)\"")) job.lang = value.substring(1, 3);
            job.run(false);
        });
    }

    /**
     * Returns true for the settings request code even when no job is waiting, marking the result
     * as handled.
     */
    public static boolean result(Player owner, int request) {
        if (request != SETTINGS) return false;
        Job job = active;
        if (job != null && job.owner == owner && job.current() && job.waiting) {
            job.waiting = false;
            if (job.allowed()) job.run(true);
            else job.finish(job.permissionMessage());
        }
        return true;
    }

    public static void destroy(Player owner) { if (active != null && active.owner == owner) active.cancel(); }
    private static int port(URI u) { return u.getPort() == -1 ? 443 : u.getPort(); }

    // Only HTTPS without user info or fragment; a relative address must stay on the base host and port.
    private static URI endpoint(String raw, URI base) throws Exception {
        // Null or over 2048 characters is rejected before parsing.
        if (raw == null || raw.length() > 2048) throw new java.io.IOException();
        URI next = new URI(raw);
        if (base != null) next = base.resolve(next);
        if (!"https".equalsIgnoreCase(next.getScheme()) || next.getHost() == null ||
                next.getRawUserInfo() != null || next.getRawFragment() != null ||
                port(next) < 1 || port(next) > 65535 ||
                (base != null && (!base.getHost().equalsIgnoreCase(next.getHost()) || port(base) != port(next))))
            throw new java.io.IOException();
        return next;
    }

    /**
     * From API 28 the long version code is used; older systems only have the int field.
     */
    private static long code(PackageInfo i) { return Build.VERSION.SDK_INT >= 28 ? i.getLongVersionCode() : i.versionCode; }
    @SuppressWarnings("deprecation")
    private static Signature[] signers(PackageInfo i) { return Build.VERSION.SDK_INT < 28 ? i.signatures :
            i.signingInfo == null ? null : i.signingInfo.getApkContentsSigners(); }
}
