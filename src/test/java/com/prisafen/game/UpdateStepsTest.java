/*
 * Runs the steps of UpdateActivity against a local site. The startup check refuses the manifest as
 * not signed by the built-in key. The steps after it are then called directly by reflection:
 * downloading single files and pack slices, refusing bytes that don't match their hash, and saving
 * the index. They also cover the mobile-data prompt, the asset and config setup, and the move to
 * the game. The site folder and the server process are shared by the class, and the download tests
 * add files to the folder while it is served.
 */
package com.prisafen.game;

import static com.prisafen.game.TestSupport.shown;
import static com.prisafen.game.TestSupport.call;
import static com.prisafen.game.TestSupport.set;
import static com.prisafen.game.TestSupport.sha256;
import static com.prisafen.game.TestSupport.startUpdater;
import static com.prisafen.game.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Against the update site's stand-in: the manifest check, then the steps behind it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateStepsTest {
    /**
     * Hashed for the pending row in the mismatch test; the file on the site no longer holds these
     * bytes once the server has started.
     */
    private static final byte[] TAMPERED = bytes("the bytes that the manifest names");
    private static File site;
    private static Process servers;

    @BeforeClass
    public static void startServers() throws Exception {
        // Static so tests can drop more files into the folder the running server serves.
        site = Files.createTempDirectory("site").toFile();
        // A manifest with version 2 and no files; the startup check refuses it for its signature.
        Files.write(new File(site, "manifest.json").toPath(),
                bytes("{\"version\":\"2\",\"files\":[]}"));
        File tampered = new File(site, "tampered.bin");
        Files.write(tampered.toPath(), TAMPERED);
        servers = TestSupport.startServers(site);
        // The stand-in has learnt the hash; from now on it serves other bytes under it.
        Files.write(tampered.toPath(), bytes("other bytes"));
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestSupport.stop(servers);
    }

    @Test
    public void manifestNotSignedByTheBuiltInKeyIsRefused() throws Exception {
        UpdateActivity activity = startUpdater().get();
        // Every test's startUpdater runs into this refusal first, so the other steps are called
        // directly.
        assertEquals("La actualización no tiene una firma válida. Reintenta más tarde.",
                text(activity, "status"));
        assertNotNull(shown(activity, "Reintentar"));
    }

    @Test
    public void downloadFetchesSingleFilesAndSlicesAWholePack() throws Exception {
        UpdateActivity activity = startUpdater().get();
        List<String[]> pending = new ArrayList<>();
        Map<String, byte[]> expected = new HashMap<>();
        for (String name : new String[]{"Data/Local/a.bmd", "fonts/b.ttf"}) {
            byte[] data = bytes("single " + name);
            // Written flat under the path with '/' replaced by '_', so Data/Local/a.bmd becomes
            // Data_Local_a.bmd.
            Files.write(new File(site, name.replace('/', '_')).toPath(), data);
            // A row is path, SHA-256 and size, then pack hash, offset and pack size; a single file
            // has an empty pack hash and zeros.
            pending.add(new String[]{name, sha256(data), Integer.toString(data.length), "", "0", "0"});
            expected.put(name, data);
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        List<String[]> sliced = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            // File i repeats its phrase i+1 times, so the nine files differ in length and their
            // offsets are uneven.
            byte[] data = bytes("file " + i + " of the pack ".repeat(i + 1));
            String name = "Data/Pack/" + i + ".ozj";
            // The offset is the pack's size before this file is appended: 0 for the first file,
            // then the sum of the lengths before it.
            sliced.add(new String[]{name, sha256(data), Integer.toString(data.length), null,
                    Integer.toString(pack.size()), null});
            pack.write(data);
            expected.put(name, data);
        }
        // A hundred zero bytes after the last file make the pack longer than the sum of its
        // slices, so each slice must end at its own size.
        pack.write(new byte[100]);
        Files.write(new File(site, "pack.bin").toPath(), pack.toByteArray());
        for (String[] row : sliced) {
            // The pack's hash and size are known only once the whole pack is written, so they are
            // filled in afterwards.
            row[3] = sha256(pack.toByteArray());
            row[5] = Integer.toString(pack.size());
            pending.add(row);
        }
        Map<String, String[]> index = new HashMap<>();

        // True means every file was written; the index receives each path's size and hash.
        assertEquals(true, call(activity, "download", pending, index));
        File folder = activity.getExternalFilesDir(null);
        for (Map.Entry<String, byte[]> file : expected.entrySet()) {
            assertArrayEquals(file.getValue(), Files.readAllBytes(new File(folder, file.getKey()).toPath()));
            assertArrayEquals(new String[]{Integer.toString(file.getValue().length), sha256(file.getValue())},
                    index.get(file.getKey()));
            // No .part file is left for a finished file.
            assertFalse(new File(folder, file.getKey() + ".part").exists());
        }
        File[] archives = new File(folder, ".celestra_packs").listFiles();
        // Pack archives are not kept after slicing, and the folder may not exist at all.
        assertTrue(archives == null || archives.length == 0);
    }

    @Test
    public void servedBytesThatDoNotMatchTheirHashAreNotKept() throws Exception {
        UpdateActivity activity = startUpdater().get();
        List<String[]> pending = new ArrayList<>();
        // The row names the hash and size of TAMPERED, but the site now serves other bytes under
        // that name.
        pending.add(new String[]{"Data/x.bmd", sha256(TAMPERED), Integer.toString(TAMPERED.length),
                "", "0", "0"});
        Map<String, String[]> index = new HashMap<>();

        // False, with neither the file nor its .part left and nothing put in the index.
        assertEquals(false, call(activity, "download", pending, index));
        File folder = activity.getExternalFilesDir(null);
        assertFalse(new File(folder, "Data/x.bmd").exists());
        assertFalse(new File(folder, "Data/x.bmd.part").exists());
        assertTrue(index.isEmpty());
    }

    @Test
    public void savedIndexLoadsBackSoRetryResumes() throws Exception {
        UpdateActivity activity = startUpdater().get();
        Map<String, String[]> index = new HashMap<>();
        index.put("Data/a.bmd", new String[]{"12", sha256(bytes("a"))});
        // A path with a space and a size of 0 must come back unchanged too.
        index.put("DataHD/b c.ozt", new String[]{"0", sha256(bytes("b"))});
        call(activity, "saveIndex", index);
        @SuppressWarnings("unchecked")
        Map<String, String[]> loaded = (Map<String, String[]>) call(activity, "loadIndex");
        // Keys and each stored pair come back equal; String[] values need assertArrayEquals per
        // entry.
        assertEquals(index.keySet(), loaded.keySet());
        for (String path : index.keySet()) assertArrayEquals(index.get(path), loaded.get(path));
    }

    @Test
    public void mobileDataPromptAnswers() throws Exception {
        UpdateActivity activity = startUpdater().get();
        assertFalse(answer(activity, DialogInterface.BUTTON_NEGATIVE, "Esperar a Wi-Fi"));
        assertTrue(answer(activity, DialogInterface.BUTTON_POSITIVE, "Descargar"));
    }

    private static boolean answer(UpdateActivity activity, int which, String label) throws Exception {
        // confirm blocks until the dialog is answered, so it runs on its own thread while this
        // thread runs the main looper.
        CompletableFuture<Object> asked = new CompletableFuture<>();
        new Thread(() -> {
            // Asks about 300 MiB, that is 314,572,800 bytes.
            try { asked.complete(call(activity, "confirm", 300L * 1024 * 1024)); }
            catch (Exception e) { asked.completeExceptionally(e); }
        }).start();
        AlertDialog dialog = null;
        // Polls for up to about five seconds (500 × 10 ms) until the dialog shows.
        for (int i = 0; i < 500 && (dialog == null || !dialog.isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        // Also checks which label belongs to which button.
        assertEquals(label, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (Boolean) asked.get();
    }

    @Test
    public void assetsAndConfigArePrepared() throws Exception {
        UpdateActivity activity = startUpdater().get();
        File folder = activity.getExternalFilesDir(null);
        File config = new File(folder, "config.ini");
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // The longer side is the width and the shorter the height, so the landscape size is
        // expected however the device reports it.
        String width = "Width=" + Math.max(metrics.widthPixels, metrics.heightPixels);
        String height = "Height=" + Math.min(metrics.widthPixels, metrics.heightPixels);

        call(activity, "copyAssets");
        call(activity, "writeConfig");
        for (String name : new String[]{"hd_textures.json", "ui_extents.json"}) {
            assertArrayEquals(activity.getAssets().open(name).readAllBytes(),
                    Files.readAllBytes(new File(folder, name).toPath()));
        }
        // Config lines end in CRLF.
        List<String> written = Arrays.asList(read(config).split("\r\n"));
        // A new config contains these lines among others, in any order.
        assertTrue(written.containsAll(Arrays.asList(width, height, "Windowed=0", "HDTextures=0",
                "ServerIP=game.home.example", "ServerPort=44405", "[LOGIN]", "Locale=es")));

        // An existing config with older values, plus keys the updater doesn't set.
        Files.write(config.toPath(), bytes("[Window]\r\nWidth=1\r\nHeight=2\r\nWindowed=1\r\n"
                + "HDTextures=1\r\nFPS=60\r\n[CONNECTION SETTINGS]\r\nServerIP=10.0.0.1\r\n"
                + "ServerPort=1\r\nName=Kael\r\n"));
        call(activity, "writeConfig");
        // Listed keys are replaced in place, FPS and Name stay where they were, and nothing
        // missing, such as [LOGIN], is added.
        assertEquals("[Window]\r\n" + width + "\r\n" + height + "\r\nWindowed=0\r\nHDTextures=0\r\n"
                + "FPS=60\r\n[CONNECTION SETTINGS]\r\nServerIP=game.home.example\r\n"
                + "ServerPort=44405\r\nName=Kael\r\n", read(config));
    }

    @Test
    public void readyShowsPlayWhichStartsTheGame() throws Exception {
        UpdateActivity activity = startUpdater().get();
        call(activity, "launchGame");
        // Before the update is ready, launchGame starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        set(activity, "readyToPlay", true);
        set(activity, "pendingApk", new File(activity.getCacheDir(), "app-update/x.apk"));
        call(activity, "launchGame");
        // A waiting APK also holds the game back.
        assertNull(shadowOf(activity).getNextStartedActivity());
        set(activity, "pendingApk", null);

        call(activity, "showReady");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Todo listo para jugar", text(activity, "status"));
        // showReady doesn't start the game at once.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After 900 ms of looper time the game starts by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(CelestraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Jugar starts the game too, and the updater finishes.
        shown(activity, "Jugar").performClick();
        assertEquals(CelestraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
