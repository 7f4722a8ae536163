/*
 * Brings the game's data files up to date before starting the game activity. A worker thread
 * fetches a JSON manifest and checks its ECDSA signature against a built-in public key. It then
 * checks whether the app itself is outdated: it either sends the player to Google Play or
 * downloads an APK, verifies it and hands it to ApkInstaller. Otherwise it compares the manifest's
 * file list with a local index of size and hash per path and downloads only changed files, alone
 * or sliced from packs, on an eight-thread pool. The index is saved as it goes, so Retry resumes
 * the download. When everything is in place it copies bundled assets, rewrites config.ini, writes
 * a ready marker and launches CelestraActivity, with every view change posted to the main-looper
 * Handler.
 */
package com.prisafen.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateActivity extends Activity {
    private static final String FILES = "https://files.example";
    private static final String SITE = "https://www.site.example";
    private static final String PRIVACY_URL = SITE + "/privacidad.html";
    private static final String ACCOUNT_DELETION_URL =
            "https://home.example/privacidad.html#eliminar-cuenta";
    /**
     * INDEX names the progress file of "size, hash, path" lines read by loadIndex and written by
     * saveIndex; READY is the marker written with the version after a complete update; PUBLIC_KEY
     * is the Base64 X.509 EC key that signedByUs checks the manifest against.
     */
    private static final String INDEX = ".celestra_index", READY = ".celestra_ready",
            PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE"
                    + "felGneL9vI6sCXpPe8MhusrC5cA32Jgtxf+UPPOfCLBdWd/+Gj7/mby8/05XyTxZ3xY+x+/FuCQiTSXDR1AONQ==";
    /**
     * Suffix for in-progress files, which are renamed over the real path only after their SHA-256
     * matches.
     */
    private static final String PART = ".part";
    /**
     * Sets the size of the download thread pool and also the minimum number of needed files before
     * a pack is fetched whole.
     */
    private static final int DOWNLOADERS = 8;
    private static final String PUBLIC_SERVER = "game.home.example";
    private static final int SERVER_PORT = 44405;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * True while an update thread runs; start only launches a new thread after this flips from
     * false to true.
     */
    private final AtomicBoolean updating = new AtomicBoolean();
    private TextView status, detail;
    private ProgressBar bar;
    private Button retry, play;
    /**
     * pendingApk is non-null while a verified APK awaits installation, which blocks launchGame and
     * makes Retry cancel the pending install first.
     */
    private File folder, pendingApk;
    /**
     * Set only after all files, assets, config and the ready marker are written; launchGame
     * refuses to run while it is false.
     */
    private boolean readyToPlay;
    private boolean playDistribution;
    /**
     * Only set for the update-test package; when true the game is not launched automatically after
     * an update.
     */
    private boolean updaterReviewOnly;
    /**
     * Base for the manifest and APK downloads; readDistribution replaces it only for update-test
     * package names.
     */
    private String updateSite = SITE;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(10, 12, 28));
        // 32 density-independent pixels converted to physical pixels; quarter and half of it are
        // used as smaller gaps below.
        int pad = (int)(32 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("CELESTRA MU");
        title.setTextColor(Color.rgb(236, 222, 190));
        title.setTextSize(30);
        title.setTypeface(Typeface.SERIF, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        status = new TextView(this);
        status.setTextColor(Color.rgb(230, 224, 212));
        status.setTextSize(17);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, pad / 2, 0, pad / 4);
        root.addView(status);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is shown in thousandths, so both download paths scale their byte counts to
        // 0..1000.
        bar.setMax(1000);
        bar.setProgressTintList(
                ColorStateList.valueOf(Color.rgb(207, 174, 105)));
        root.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        detail = new TextView(this);
        detail.setTextColor(Color.rgb(170, 165, 150));
        detail.setTextSize(13);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, pad / 4, 0, 0);
        root.addView(detail);

        retry = new Button(this);
        retry.setText("Reintentar");
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(v -> {
            // A pending APK install is cancelled before starting over, because the new run may
            // fetch and verify a different APK.
            if (pendingApk != null) ApkInstaller.cancelPending(this);
            start();
        });
        root.addView(retry);

        play = new Button(this);
        play.setText("Jugar");
        play.setVisibility(View.GONE);
        play.setOnClickListener(v -> launchGame());
        root.addView(play);

        TextView privacy = new TextView(this);
        privacy.setText("Política de privacidad");
        privacy.setTextColor(Color.rgb(236, 208, 145));
        privacy.setTextSize(15);
        privacy.setGravity(Gravity.CENTER);
        privacy.setPadding(pad / 2, pad / 4, pad / 2, pad / 4);
        // Each footer link gets at least 48dp of height so it stays tappable.
        privacy.setMinHeight((int)(48 * getResources().getDisplayMetrics().density));
        privacy.setOnClickListener(v -> openPrivacy());

        TextView deletion = new TextView(this);
        deletion.setText("Solicitar eliminación de cuenta");
        deletion.setTextColor(Color.rgb(236, 208, 145));
        deletion.setTextSize(15);
        deletion.setGravity(Gravity.CENTER);
        deletion.setPadding(pad / 2, pad / 4, pad / 2, pad / 4);
        deletion.setMinHeight((int)(48 * getResources().getDisplayMetrics().density));
        deletion.setOnClickListener(v -> openAccountDeletion());

        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER);
        footer.addView(privacy, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        footer.addView(deletion, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(footer);

        setContentView(root);
        // May be null when external storage is unavailable; update reports that case instead of
        // crashing.
        folder = getExternalFilesDir(null);
        // Must run before start, because checkApplication reads playDistribution and updateSite.
        readDistribution();
        start();
    }

    private void start() {
        // A second tap on Retry while an update is running does nothing.
        if (!updating.compareAndSet(false, true)) return;
        readyToPlay = false; pendingApk = null; retry.setVisibility(View.GONE);
        play.setVisibility(View.GONE); play.setText("Jugar");
        // The listener is restored because checkApplication may have rebound the button to open
        // Google Play.
        play.setOnClickListener(v -> launchGame());
        say("Buscando actualizaciones…", "");
        new Thread(this::update, "CelestraUpdate").start();
    }

    /**
     * Called from worker threads, so the text change is posted to the main thread.
     */
    private void say(String title, String info) {
        ui.post(() -> { status.setText(title); detail.setText(info); });
    }

    private void fail(String message) {
        ui.post(() -> { status.setText(message); detail.setText(""); retry.setVisibility(View.VISIBLE); });
    }

    /**
     * Runs on the update thread in this order: manifest, app version check, file diff, space
     * check, optional mobile-data prompt, download, assets, config, ready marker.
     */
    private void update() {
        try {
            if (folder == null) { fail("No se puede usar el almacenamiento del teléfono."); return; }
            Map<String, String[]> index = loadIndex();
            byte[] manifestBody;
            try {
                manifestBody = fetchManifest();
            } catch (SecurityException tampered) {
                fail("La actualización no tiene una firma válida. Reintenta más tarde."); return;
            } catch (Exception unavailable) {
                fail("No se pudo conectar con Celestra MU. Revisa tu conexión a Internet."); return;
            }
            // Parsed only after fetchManifest has verified the signature over these exact bytes.
            JSONObject manifest = new JSONObject(new String(manifestBody, StandardCharsets.UTF_8));
            // False means an app update is being handled or required, so the data update stops
            // here.
            if (!checkApplication(manifest)) return;
            String version = manifest.optString("version", "");
            JSONArray files = manifest.getJSONArray("files");
            List<String[]> pending = new ArrayList<>();
            long bytes = 0;
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                // Backslashes become slashes, then absolute paths, ".." segments, colons, tabs and
                // newlines are rejected; for example "Data/../x" splits into Data, .., x and
                // fails, and tabs or newlines would break the index file's line format.
                String path = file.getString("path").replace('\\', '/');
                if (path.startsWith("/") || Arrays.asList(path.split("/")).contains("..")
                        || path.contains(":") || path.contains("\t") || path.contains("\n")) {
                    throw new SecurityException("ruta no válida");
                }
                // Paths outside the Android folders are neither downloaded nor added to the index.
                if (!forAndroid(path)) continue;
                String hash = file.getString("sha256").toLowerCase(Locale.ROOT);
                long size = file.getLong("size");
                // The hash must be exactly 64 lowercase hex characters after lowercasing, because
                // hex() produces that form for comparison.
                if (size < 0 || !hash.matches("[0-9a-f]{64}")) {
                    throw new SecurityException("archivo no válido");
                }
                String[] old = index.get(path);
                File local = new File(folder, path);
                // Skipped when the index holds the same hash and the file on disk has the expected
                // length; the local content is not rehashed here.
                if (old != null && old[1].equals(hash) && local.length() == size) continue;
                String pack = file.optString("pack", "");
                long offset = file.optLong("offset", 0);
                long packSize = file.optLong("packSize", 0);
                // Pack entries must name a 64-hex pack, a pack size from 1 byte to 16 MiB and a
                // slice inside it; for example offset 1000, packSize 5000 and size 4001 fail
                // because 4001 > 4000.
                if (!pack.isEmpty() && (!pack.matches("[0-9a-f]{64}") || offset < 0
                        || packSize < 1 || packSize > 16_777_216L || offset > packSize
                        || size > packSize - offset)) throw new SecurityException("paquete no válido");
                // Fixed layout used by download and fetchPack: path, hash, size, pack hash,
                // offset, pack size, all as strings.
                pending.add(new String[]{path, hash, Long.toString(size), pack,
                        Long.toString(offset), Long.toString(packSize)});
                bytes += size;
            }
            // Keeps 256 MiB spare when anything is to be downloaded; with 1 GiB usable and
            // 900 MiB needed, 900 > 768 fails and the message asks for 1156 MB. Pack overhead is
            // not counted.
            if (bytes > 0 && bytes > folder.getUsableSpace() - 256L * 1024L * 1024L) {
                fail("Necesitas " + megabytes(bytes + 256L * 1024L * 1024L)
                        + " libres para instalar el juego."); return;
            }
            // The ready marker is removed before any download so a partly updated folder never
            // carries it.
            if (!pending.isEmpty()) new File(folder, READY).delete();
            // Asks only on a metered network for more than 200 MiB, and blocks this thread until
            // the dialog is answered.
            if (!pending.isEmpty() && bytes > 200L * 1024 * 1024 && metered()
                    && !confirm(bytes)) { fail("Descarga en pausa. Conéctate a una red Wi-Fi o pulsa Reintentar."); return; }
            // The index is saved even on failure, so files that finished are skipped by the next
            // run.
            if (!pending.isEmpty() && !download(pending, index)) {
                saveIndex(index); fail("La descarga se interrumpió. Pulsa Reintentar para seguir donde quedó."); return;
            }
            saveIndex(index); say("Preparando el juego…", version);
            // Runs on every successful pass, even when nothing was downloaded.
            copyAssets(); writeConfig();
            try (OutputStream out = new FileOutputStream(new File(folder, READY))) {
                out.write(version.getBytes(StandardCharsets.UTF_8));
            }
            readyToPlay = true; showReady();
        } catch (Exception e) {
            // Reports any other failure, including rejected paths or packs and malformed JSON,
            // with the exception message.
            fail("Error al actualizar: " + e.getMessage());
        } finally {
            // Cleared on every exit path, including an app update or a required Play update, so
            // Retry can start a new run.
            updating.set(false);
        }
    }

    /**
     * Only these three top-level folders are installed on Android.
     */
    private static boolean forAndroid(String path) {
        return path.startsWith("Data/") || path.startsWith("DataHD/") || path.startsWith("fonts/");
    }

    /**
     * The signature arrives in a response header as hex over the raw body bytes. A bad or missing
     * one raises SecurityException so update can tell tampering apart from network errors.
     */
    private byte[] fetchManifest() throws Exception {
        HttpURLConnection c = open(updateSite + "/update/manifest.json");
        try {
            if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
            String signature = c.getHeaderField("x-celestra-signature");
            byte[] body = readAll(c.getInputStream());
            if (signature == null || !signedByUs(body, signature.trim()))
                throw new SecurityException("firma no válida");
            return body;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Expects 128 hex characters, which become 64 bytes of r followed by s at 32 bytes each. A
     * non-hex character throws NumberFormatException, which update reports as a connection
     * failure. The key is rebuilt on every call.
     */
    private static boolean signedByUs(byte[] data, String hex) throws Exception {
        if (hex.length() != 128) return false;
        byte[] raw = new byte[64];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        PublicKey key = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        // Java's ECDSA verifier expects DER, so the raw pair is re-encoded first.
        return verifier.verify(der(raw));
    }

    // Converts a raw r||s ECDSA signature into a DER sequence of two integers.
    private static byte[] der(byte[] raw) {
        byte[] r = integer(raw, 0), s = integer(raw, 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A single length byte is enough, since two encoded integers total at most 70 bytes, below
        // the 128 limit for the short length form.
        out.write(0x30); out.write(r.length + s.length); out.write(r, 0, r.length);
        out.write(s, 0, s.length); return out.toByteArray();
    }

    /**
     * Builds one DER INTEGER from 32 bytes. Leading zero bytes are stripped but at least one byte
     * is kept, and a zero byte is added when the top bit is set so the value stays positive. For
     * example, two leading zeros then 0x9A gives length 30 plus 1 pad, so the header is 02 1F.
     */
    private static byte[] integer(byte[] raw, int offset) {
        int start = offset;
        while (start < offset + 31 && raw[start] == 0) start++;
        int length = offset + 32 - start;
        boolean pad = (raw[start] & 0x80) != 0;
        byte[] out = new byte[2 + length + (pad ? 1 : 0)];
        out[0] = 2; out[1] = (byte)(length + (pad ? 1 : 0));
        // Copies to the end of the array, leaving the pad byte as the zero from array creation.
        System.arraycopy(raw, start, out, out.length - length, length);
        return out;
    }

    /**
     * Groups pending files into requests, runs them on the pool, records each success in the
     * shared index, and reports progress until all tasks end. Returns true only if nothing failed.
     */
    private boolean download(List<String[]> pending, Map<String, String[]> index)
            throws InterruptedException {
        List<List<String[]>> requests = new ArrayList<>();
        Map<String, List<String[]>> packs = new HashMap<>();
        for (String[] file : pending) {
            if (file[3].isEmpty()) { requests.add(Collections.singletonList(file)); continue; }
            packs.computeIfAbsent(file[3], unused -> new ArrayList<>()).add(file);
        }
        // A pack is fetched whole only when it holds enough of the needed files.
        for (List<String[]> group : packs.values()) {
            long used = 0;
            for (String[] file : group) used += Long.parseLong(file[2]);
            // For example, 10 files totalling 3 MiB from an 8 MiB pack are fetched one by one
            // since 6 < 8, while 20 files totalling 5 MiB are fetched as the whole pack. The first
            // entry's pack size stands for the group.
            if (group.size() < DOWNLOADERS
                    || used * 2 < Long.parseLong(group.get(0)[5])) {
                for (String[] file : group) requests.add(Collections.singletonList(file));
            } else requests.add(group);
        }
        // Grouped requests count the full pack size and single ones the file size, matching the
        // bytes actually transferred.
        long total = 0;
        for (List<String[]> request : requests) {
            String[] first = request.get(0);
            total += Long.parseLong(request.size() == 1 ? first[2] : first[5]);
        }
        long started = SystemClock.elapsedRealtime();
        AtomicInteger done = new AtomicInteger(), failures = new AtomicInteger();
        AtomicLong written = new AtomicLong();
        ExecutorService pool = Executors.newFixedThreadPool(DOWNLOADERS);
        for (List<String[]> request : requests) {
            pool.execute(() -> {
                // Once more than 20 requests have failed, tasks still queued return without
                // downloading.
                if (failures.get() > 20) return;
                boolean ok = request.size() > 1
                        ? fetchPack(request, written)
                        : fetchFile(request.get(0)[0], request.get(0)[1], written);
                // Locks the same map that saveIndex locks; entries are stored as size then hash,
                // the order loadIndex reads back.
                if (ok) synchronized (index) {
                    for (String[] item : request) {
                        index.put(item[0], new String[]{item[2], item[1]});
                    }
                    int before = done.getAndAdd(request.size());
                    // Saves whenever the count crosses a multiple of 500; for example, going from
                    // 499 to 502 gives 0 then 1, so it saves.
                    if (before / 500 != (before + request.size()) / 500) saveIndex(index);
                } else failures.incrementAndGet();
            });
        }
        pool.shutdown();
        long expected = Math.max(1, total);
        // No new tasks are accepted after shutdown; this loop polls every 300 ms and refreshes
        // progress until every task has finished.
        while (!pool.awaitTermination(300, TimeUnit.MILLISECONDS)) {
            long current = written.get();
            // The divisor is at least 1 to avoid dividing by zero when total is 0, and the bar is
            // capped at 1000.
            ui.post(() -> bar.setProgress((int)(1000 * Math.min(1.0, current / (double)expected))));
            // Elapsed time is floored at one second so early speed readings are not inflated.
            double seconds = Math.max(1, (SystemClock.elapsedRealtime() - started) / 1000.0);
            say("Descargando Celestra MU…", String.format(Locale.forLanguageTag("es"),
                    "%,d de %,d archivos · %s de %s · %.1f MB/s", done.get(), pending.size(),
                    megabytes(current), megabytes(total), current / seconds / 1_048_576.0));
        }
        Log.i("CelestraUpdate", "files=" + pending.size() + " requests=" + requests.size()
                + " bytes=" + written.get() + " elapsedMs="
                + (SystemClock.elapsedRealtime() - started) + " failed=" + failures.get());
        return failures.get() == 0;
    }

    /**
     * Downloads the pack by its hash, checks its length, then cuts out each file by offset and
     * size, hashes it and moves it into place. Any mismatch fails the whole request, and the
     * archive is always deleted, so a retry downloads it again.
     */
    private boolean fetchPack(List<String[]> files, AtomicLong written) {
        String hash = files.get(0)[3];
        String archivePath = ".celestra_packs/" + hash;
        File archive = new File(folder, archivePath);
        if (!fetchFile(archivePath, hash, written)) return false;
        try (RandomAccessFile input = new RandomAccessFile(archive, "r")) {
            if (input.length() != Long.parseLong(files.get(0)[5])) return false;
            byte[] data = new byte[64 * 1024];
            for (String[] file : files) {
                File output = new File(folder, file[0]), temporary = new File(folder, file[0] + PART);
                output.getParentFile().mkdirs();
                input.seek(Long.parseLong(file[4]));
                long left = Long.parseLong(file[2]);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (OutputStream out = new FileOutputStream(temporary)) {
                    while (left > 0) {
                        // Never reads past the current file's slice; an early end of the pack
                        // becomes an EOFException.
                        int read = input.read(data, 0, (int)Math.min(data.length, left));
                        if (read < 0) throw new EOFException();
                        out.write(data, 0, read); digest.update(data, 0, read); left -= read;
                    }
                }
                // Files already moved from this pack stay on disk but are not indexed, so the next
                // run fetches them again.
                if (!hex(digest.digest()).equals(file[1])) {
                    temporary.delete();
                    return false;
                }
                Files.move(temporary.toPath(), output.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            }
            return true;
        } catch (Exception damaged) {
            Log.w("CelestraUpdate", "Cannot unpack verified content", damaged);
            return false;
        } finally {
            archive.delete();
        }
    }

    /**
     * Uses GB with two decimals from 1 GiB upward and whole MB below, with Spanish formatting; for
     * example 1610612736 bytes gives "1,50 GB".
     */
    private static String megabytes(long bytes) {
        if (bytes >= 1L << 30) return String.format(
                Locale.forLanguageTag("es"), "%.2f GB", bytes / (double)(1 << 30));
        return String.format(Locale.forLanguageTag("es"), "%.0f MB", bytes / 1_048_576.0);
    }

    /**
     * Files are addressed by hash on the server. Attempts 0 and 2 use FILES and attempts 1 and 3
     * use SITE. The shared byte counter grows live during a transfer and is rolled back on
     * failure, so progress counts only kept data.
     */
    private boolean fetchFile(String relativePath, String hash, AtomicLong written) {
        File destination = new File(folder, relativePath);
        File temporary = new File(folder, relativePath + PART);
        // Alternates between the two download hosts.
        for (int attempt = 0; attempt < 4; attempt++) {
            String site = attempt % 2 == 0 ? FILES : SITE;
            HttpURLConnection connection = null;
            long received = 0;
            try {
                File parent = destination.getParentFile(); if (parent != null) parent.mkdirs();
                connection = open(site + "/update/files/" + hash);
                if (connection.getResponseCode() != 200) throw new Exception("HTTP " + connection.getResponseCode());
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    // Stops on end of stream; a short transfer is then caught by the hash check
                    // below.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read); digest.update(buffer, 0, read);
                        received += read;
                        written.addAndGet(read);
                    }
                }
                // A hash mismatch is handled like a network error and retried on the other host.
                if (!hex(digest.digest()).equals(hash)) throw new Exception("hash");
                Files.move(temporary.toPath(), destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                return true;
            } catch (Exception failed) {
                written.addAndGet(-received);
                temporary.delete();
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        return false;
    }

    /**
     * 15 s connect and 30 s read timeouts; callers must disconnect the connection themselves.
     */
    private static HttpURLConnection open(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "PrisaFen-Android");
        return connection;
    }

    /**
     * Reads to end of stream and always closes the input stream it was given.
     */
    private static byte[] readAll(InputStream input) throws Exception {
        try (InputStream source = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            for (int read; (read = source.read(buffer)) > 0; ) output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }

    /**
     * Lowercase, two characters per byte, matching the lowercased hashes from the manifest.
     */
    private static String hex(byte[] data) {
        StringBuilder result = new StringBuilder(data.length * 2);
        char[] table = "0123456789abcdef".toCharArray();
        for (byte value : data) {
            result.append(table[(value & 255) >>> 4]).append(table[value & 15]);
        }
        return result.toString();
    }

    /**
     * With no connectivity service or no active network this returns false, so the mobile-data
     * prompt is skipped.
     */
    private boolean metered() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return network != null && !network.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    /**
     * Blocks the worker thread on a latch until a dialog button or cancel releases it; cancelling
     * counts as a refusal. The array lets the click lambda store the answer.
     */
    private boolean confirm(long bytes) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        boolean[] accepted = {false};
        ui.post(() -> new AlertDialog.Builder(this)
                .setTitle("Descarga grande")
                .setMessage("Celestra MU necesita descargar " + megabytes(bytes)
                        + ". Estás usando datos móviles. ¿Descargar igualmente?")
                .setPositiveButton("Descargar", (d, w) -> { accepted[0] = true; done.countDown(); })
                .setNegativeButton("Esperar a Wi-Fi", (d, w) -> done.countDown())
                .setOnCancelListener(d -> done.countDown())
                .show());
        done.await();
        return accepted[0];
    }

    /**
     * Each line is "size TAB hash TAB path" and becomes a map entry keyed by path. Malformed lines
     * are dropped, and a read error leaves a partial or empty map, so those files are simply
     * checked and downloaded again.
     */
    private Map<String, String[]> loadIndex() {
        Map<String, String[]> map = new HashMap<>();
        File file = new File(folder, INDEX);
        if (!file.exists()) return map;
        try (InputStream in = new FileInputStream(file)) {
            for (String line : new String(readAll(in), StandardCharsets.UTF_8).split("\n")) {
                String[] parts = line.split("\t", 3);
                if (parts.length == 3) map.put(parts[2], new String[]{parts[0], parts[1]});
            }
        } catch (Exception ignored) { }
        return map;
    }

    /**
     * Takes a snapshot under the index lock, writes it to a temporary file and renames it over the
     * index. If writing fails, the existing index is left untouched. Called from pool threads and
     * the update thread.
     */
    private void saveIndex(Map<String, String[]> index) {
        StringBuilder builder = new StringBuilder();
        synchronized (index) {
            for (Map.Entry<String, String[]> item : index.entrySet()) {
                builder.append(item.getValue()[0]).append('\t').append(item.getValue()[1])
                        .append('\t').append(item.getKey()).append('\n');
            }
        }
        File temporary = new File(folder, INDEX + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) {
            out.write(builder.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) { return; }
        temporary.renameTo(new File(folder, INDEX));
    }

    /**
     * The bundled JSON files overwrite any copies in the data folder on every run.
     */
    private void copyAssets() throws Exception {
        AssetManager assets = getAssets();
        for (String name : new String[]{"hd_textures.json", "ui_extents.json"}) {
            File output = new File(folder, name);
            try (InputStream in = assets.open(name); OutputStream out = new FileOutputStream(output)) {
                byte[] buffer = new byte[16384]; int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            }
        }
    }

    /**
     * A config without the connection section is replaced entirely by defaults; then size, window
     * mode, HD textures and server are always forced. Width takes the longer screen side, so
     * 720x1600 in portrait becomes Width=1600 Height=720.
     */
    private void writeConfig() throws Exception {
        File file = new File(folder, "config.ini");
        String text = "";
        if (file.exists()) try (InputStream in = new FileInputStream(file)) {
            text = new String(readAll(in), StandardCharsets.UTF_8);
        }
        if (!text.contains("[CONNECTION SETTINGS]")) {
            text = "[LOGIN]\r\nRememberMe=0\r\nLanguage=Eng\r\n[Window]\r\nWidth=1600\r\n"
                    + "Height=720\r\nWindowed=0\r\nHDTextures=0\r\n[Audio]\r\nSoundVolume=5\r\n"
                    + "MusicVolume=10\r\n[CONNECTION SETTINGS]\r\nServerIP=" + PUBLIC_SERVER
                    + "\r\nServerPort=" + SERVER_PORT + "\r\n[UI]\r\nLocale=es\r\nFont=\r\n";
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int width = Math.max(metrics.widthPixels, metrics.heightPixels);
        int height = Math.min(metrics.widthPixels, metrics.heightPixels);
        text = setValue(text, "Width", Integer.toString(width));
        text = setValue(text, "Height", Integer.toString(height));
        text = setValue(text, "Windowed", "0");
        text = setValue(text, "HDTextures", "0");
        text = setValue(text, "ServerIP", PUBLIC_SERVER);
        text = setValue(text, "ServerPort", Integer.toString(SERVER_PORT));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Replaces every line that begins with the key and "=", in any section, and never adds a
     * missing key. The -1 limit keeps a trailing empty piece, so "A=1\r\nWidth=5\r\n" comes back
     * still ending in CRLF.
     */
    private static String setValue(String text, String key, String value) {
        String[] lines = text.split("\r?\n", -1);
        StringBuilder result = new StringBuilder();
        for (String line : lines) {
            if (line.startsWith(key + "=")) line = key + "=" + value;
            if (result.length() > 0) result.append("\r\n");
            result.append(line);
        }
        return result.toString();
    }

    /**
     * Shows Play and auto-launches after 900 ms unless in review mode, finishing or without window
     * focus; the button remains the manual path.
     */
    private void showReady() {
        ui.post(() -> {
            status.setText("Todo listo para jugar");
            detail.setText("");
            retry.setVisibility(View.GONE);
            play.setVisibility(View.VISIBLE);
            ui.postDelayed(() -> {
                if (!updaterReviewOnly && !isFinishing() && hasWindowFocus()) launchGame();
            }, 900);
        });
    }

    /**
     * Does nothing until data is ready or while an APK install is pending.
     */
    private void launchGame() {
        if (!readyToPlay || pendingApk != null) return;
        startActivity(new Intent(this, CelestraActivity.class));
        finish();
    }

    /**
     * The distribution is Play if the metadata says "play" or Google Play installed the app. Only
     * update-test package names may override the update site and the review flag. Our own package
     * missing is treated as a fatal state.
     */
    private void readDistribution() {
        try {
            Bundle data = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (data != null) {
                playDistribution = "play".equals(
                        data.getString("celestra.distribution", "website"));
                if (getPackageName().startsWith("com.prisafen.updatetest")) {
                    updateSite = data.getString("celestra.update_site", SITE);
                    updaterReviewOnly = data.getBoolean("celestra.updater_test", false);
                }
            }
            // Installs from Google Play always count as Play distribution.
            if ("com.android.vending".equals(
                    getPackageManager().getInstallerPackageName(getPackageName()))) {
                playDistribution = true;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Uses the long version code on API 28 and newer and the int field before that.
     */
    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * When no update is needed, cached APKs are cleared and data updating continues. Play installs
     * get a button to the store. Other installs download and verify the APK, then ask to install
     * it. Both update paths return false to stop the data update.
     */
    private boolean checkApplication(JSONObject manifest) throws Exception {
        JSONObject remote = manifest.getJSONObject("android");
        AppRelease release = new AppRelease(
                remote.getString("packageName"), getPackageName(),
                remote.getLong("versionCode"), remote.getString("versionName"),
                remote.getInt("nativeBuild"), remote.getString("fileName"),
                remote.getLong("bytes"), remote.getString("sha256"));
        PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), 0);
        if (!release.needsUpdate(versionCode(installed))) {
            File[] obsolete = new File(getCacheDir(), "app-update").listFiles();
            if (obsolete != null) for (File file : obsolete) if (file.isFile()) file.delete();
            return true;
        }
        if (playDistribution) {
            ui.post(() -> {
                status.setText("Actualización requerida: " + release.versionName);
                detail.setText("Actualiza Celestra MU desde Google Play para continuar.");
                retry.setVisibility(View.VISIBLE);
                play.setText("Actualizar en Google Play");
                play.setOnClickListener(v -> openPlayStore());
                play.setVisibility(View.VISIBLE);
            });
            return false;
        }
        File apk = downloadApplication(release);
        verifyApplication(apk, release);
        pendingApk = apk;
        ui.post(this::requestInstallation);
        return false;
    }

    private File downloadApplication(AppRelease release) throws Exception {
        File directory = new File(getCacheDir(), "app-update");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new Exception("No hay espacio para la actualización");
        }
        File cached = new File(directory, release.sha256 + ".apk");
        // A cached file named by its hash is reused without downloading when its length and hash
        // still match.
        if (cached.isFile() && cached.length() == release.bytes
                && fileHash(cached).equals(release.sha256)) return cached;
        // Needs twice the APK size plus 32 MiB; for a 100 MiB APK that is 232 MiB.
        if (directory.getUsableSpace() < release.bytes * 2 + 32L * 1024 * 1024) {
            throw new Exception("Libera "
                    + megabytes(release.bytes * 2 + 32L * 1024 * 1024)
                    + " para actualizar");
        }
        say("Descargando Celestra MU " + release.versionName + "…",
                "La instalación conservará tus datos y ajustes.");
        File output = new File(directory, "download.part");
        HttpURLConnection connection = open(
                updateSite + "/descargas/archivos/" + release.fileName);
        try {
            if (connection.getResponseCode() != 200) {
                throw new Exception("No se pudo descargar la aplicación");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0, shown = 0;
            try (InputStream in = connection.getInputStream();
                    FileOutputStream out = new FileOutputStream(output)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Aborts as soon as the stream exceeds the declared size instead of writing
                    // the excess.
                    if (total > release.bytes) {
                        throw new SecurityException("Tamaño de aplicación no válido");
                    }
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    // The bar is refreshed at most every 256 KiB, plus once at the exact final
                    // size.
                    if (total - shown < 256 * 1024 && total != release.bytes) continue;
                    shown = total;
                    final int progress = (int)(1000 * total / release.bytes);
                    ui.post(() -> bar.setProgress(progress));
                }
                // Forces the data to storage before the hash check and rename.
                out.getFD().sync();
            }
            if (total != release.bytes || !hex(digest.digest()).equals(release.sha256)) {
                throw new SecurityException("La aplicación descargada no coincide con la publicación firmada");
            }
            if (!output.renameTo(cached)) throw new Exception("No se pudo guardar la actualización");
            return cached;
        } finally {
            // Always deletes the partial file; after a successful rename it no longer exists under
            // that name.
            connection.disconnect(); output.delete();
        }
    }

    private static String fileHash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Hashes each signer certificate and sorts the hashes, so two APKs compare equal when they
     * have the same signer set in any order. An APK with no signers is rejected.
     */
    private static List<String> signingCertificates(PackageInfo info) throws Exception {
        android.content.pm.Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        if (signatures == null || signatures.length == 0) {
            throw new SecurityException("La aplicación no tiene firma");
        }
        List<String> result = new ArrayList<>();
        for (android.content.pm.Signature signature : signatures) {
            result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        Collections.sort(result);
        return result;
    }

    /**
     * The downloaded APK must have our package name, exactly the manifest's version code and the
     * same signer set as the installed app.
     */
    private void verifyApplication(File apk, AppRelease release) throws Exception {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), flags);
        if (candidate == null || !getPackageName().equals(candidate.packageName)
                || versionCode(candidate) != release.versionCode
                || !signingCertificates(installed).equals(signingCertificates(candidate))) {
            throw new SecurityException("La actualización no corresponde a esta instalación de Celestra MU");
        }
    }

    /**
     * Runs on the main thread. Without install permission it offers the settings screen; otherwise
     * it starts installation on a separate thread. Retry stays visible so the player can cancel
     * and start over.
     */
    private void requestInstallation() {
        if (pendingApk == null || isFinishing()) return;
        status.setText("Actualización lista para instalar");
        detail.setText("Confirma la instalación y vuelve a abrir Celestra MU cuando termine. "
                + "Tus datos se conservarán.");
        retry.setVisibility(View.VISIBLE);
        if (!ApkInstaller.canInstall(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Permitir la actualización")
                    .setMessage("Android necesita que permitas a Celestra MU instalar su actualización. Activa el permiso y vuelve al juego.")
                    .setPositiveButton("Continuar", (d, w) -> ApkInstaller.openPermission(this))
                    .setNegativeButton("Ahora no", (d, w) -> fail("Debes actualizar Celestra MU antes de jugar."))
                    .show();
            return;
        }
        File apk = pendingApk;
        new Thread(() -> {
            // Runs on a background thread, so a failure is reported through fail, which posts to
            // the UI.
            try { ApkInstaller.install(this, apk); }
            catch (Exception ex) { fail("No se pudo iniciar la instalación. Pulsa Reintentar."); }
        }, "CelestraInstall").start();
    }

    @Override protected void onResume() {
        super.onResume();
        ApkInstaller.Result result = ApkInstaller.consumeResult(this);
        // Success and waiting-for-user results are ignored; any other consumed status shows a
        // failure with Retry.
        if (result != null && result.status != PackageInstaller.STATUS_SUCCESS
                && result.status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            fail("La actualización no se instaló. Pulsa Reintentar para continuar.");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores every request code other than the install-permission screen's.
        if (request != ApkInstaller.PERMISSION_REQUEST) return;
        if (ApkInstaller.canInstall(this)) requestInstallation();
        else fail("Permite la instalación de la actualización y pulsa Reintentar.");
    }

    /**
     * Tries the Play Store app first and falls back to the web store page when it is missing.
     */
    private void openPlayStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName()))
                    .setPackage("com.android.vending"));
        } catch (ActivityNotFoundException missing) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Shows a toast instead of crashing when no app can open the link.
     */
    private void openAccountDeletion() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ACCOUNT_DELETION_URL)));
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(this, "No hay un navegador disponible para solicitar la eliminación.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same fallback as the deletion link when no browser is present.
     */
    private void openPrivacy() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)));
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(this,
                    "No hay un navegador disponible para abrir la política.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
