/*
 * Drives the app update in UpdateActivity through Robolectric. checkApplication decides from a
 * manifest whether the installed build may go on, and sends Play installs to the store. Website
 * installs are downloaded into the cache under their SHA-256, checked for signer and versionCode,
 * and permitted through Android's unknown-sources screen. They are then written into a
 * PackageInstaller session. RecordingSession replaces the session's write and commit, so the test
 * sees the bytes and delivers Android's answer itself through the committed IntentSender. The
 * server process is shared by the class, and the session's static fields carry over between tests
 * unless reset.
 */
package com.prisafen.game;

import static com.prisafen.game.TestSupport.call;
import static com.prisafen.game.TestSupport.sha256;
import static com.prisafen.game.TestSupport.shown;
import static com.prisafen.game.TestSupport.startUpdater;
import static com.prisafen.game.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/** The app update through Google Play or the website, and the install session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppUpdateTest.RecordingSession.class)
public class AppUpdateTest {
    private static final String ID = "com.prisafen.game";
    /**
     * The bytes the site serves under the release's file name; downloads and session writes are
     * compared with them, and the expected hash is computed from them.
     */
    private static final byte[] APK = "a newer build of the game, as the website serves it".getBytes();
    private static Process servers;
    private Application application;
    private ShadowPackageManager packages;

    /**
     * Android's part of a session that Robolectric doesn't do: it keeps what is written and the
     * receiver given at commit, through which the test sends the result as Android would.
     */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static so the test can read it without a handle on the session; reset at each openWrite,
         * so it holds only the last session's bytes.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();
        /**
         * Set by commit, possibly from the updater's own thread, and polled by the test thread;
         * volatile makes that write visible to the poll.
         */
        static volatile IntentSender committed;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            written.reset();
            // Only write(int) is overridden; FilterOutputStream sends its array writes through
            // write(int) byte by byte, so every byte reaches both the copy and the real stream.
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override public void write(int b) throws IOException {
                    written.write(b);
                    super.write(b);
                }
            };
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // super.commit is not called, so nothing is installed and no answer arrives until the
            // test sends one through result.
            committed = statusReceiver;
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // The manifest is an empty object because these tests hand their manifest straight to
        // checkApplication; the site only has to serve the APK under the release file name.
        File site = Files.createTempDirectory("site").toFile();
        Files.write(new File(site, "manifest.json").toPath(), "{}".getBytes());
        Files.write(new File(site, "PrisaFen-Android-1.1.0.apk").toPath(), APK);
        servers = TestSupport.startServers(site);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestSupport.stop(servers);
    }

    @Before
    public void signers() {
        // Clears a receiver left by an earlier test, so polling for committed and sending results
        // only reach this test's session.
        RecordingSession.committed = null;
        application = RuntimeEnvironment.getApplication();
        packages = shadowOf(application.getPackageManager());
        // The installed package is signed by "maker"; verification compares a downloaded archive's
        // signer with this one.
        packages.getInternalMutablePackageInfo(ID).signingInfo = signedBy("maker");
        // Installs start forbidden, so the website path must first ask for the unknown-sources
        // permission.
        packages.setCanRequestPackageInstalls(false);
    }

    private static SigningInfo signedBy(String signer) {
        // The signature bytes are just the name's bytes, so equal names give equal signatures.
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(
                new Signature[]{new Signature(signer.getBytes())});
        return info;
    }

    private static JSONObject manifest(long versionCode, String versionName, String sha256)
            throws Exception {
        // The file name follows the versionName, so "1.1.0" gives PrisaFen-Android-1.1.0.apk, the
        // name the site serves; bytes is APK's length.
        return new JSONObject().put("android", new JSONObject().put("packageName", ID)
                .put("versionCode", versionCode).put("versionName", versionName)
                .put("nativeBuild", 7).put("fileName", "PrisaFen-Android-" + versionName + ".apk")
                .put("bytes", APK.length).put("sha256", sha256));
    }

    private static AppRelease release(String sha256) {
        // A release with versionCode 2 and APK's size; only the hash varies, to test whether
        // downloaded bytes must match it.
        return new AppRelease(ID, ID, 2, "1.1.0", 7, "PrisaFen-Android-1.1.0.apk", APK.length, sha256);
    }

    private File cached(UpdateActivity activity) throws Exception {
        // Where the download keeps the APK, named by the hash of its content; the download test
        // reads the served bytes back from this path.
        return new File(activity.getCacheDir(), "app-update/" + sha256(APK) + ".apk");
    }

    /** Android's answer for the downloaded archive, which Robolectric can't parse. */
    private void archive(File apk, long versionCode, String signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = ID;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signedBy(signer);
        // Keyed by absolute path, so verification finds this answer only when it parses the
        // archive at exactly that path.
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), info);
    }

    @Test
    public void sameVersionGoesOnAndClearsCachedApks() throws Exception {
        UpdateActivity activity = startUpdater().get();
        File old = cached(activity);
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), APK);
        // A manifest versionCode of 1 lets the installed build go on: the call returns true, and
        // an APK left in the update cache is deleted.
        assertEquals(true, call(activity, "checkApplication", manifest(1, "1.0.0", sha256(APK))));
        assertFalse(old.exists());
    }

    @Test
    public void playInstallsAreSentToTheStore() throws Exception {
        // Marking the Play store as installer selects the store path instead of a download.
        application.getPackageManager().setInstallerPackageName(ID, "com.android.vending");
        UpdateActivity activity = startUpdater().get();
        assertEquals(false, call(activity, "checkApplication", manifest(2, "1.1.0", sha256(APK))));
        // Runs work the update posted to the main thread, such as the status text and the button.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Actualización requerida: 1.1.0", text(activity, "status"));
        shown(activity, "Actualizar en Google Play").performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The first click targets the store app directly through a market URI.
        assertEquals("market://details?id=" + ID, store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + ID));
        // With checkActivities on, Robolectric starts only intents that resolve, and only the web
        // page does, so the second click must fall back to the https address.
        packages.addResolveInfoForIntent(web, new ResolveInfo());
        shadowOf(application).checkActivities(true);
        shown(activity, "Actualizar en Google Play").performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void websiteUpdateIsDownloadedVerifiedAndInstalledOncePermitted() throws Exception {
        UpdateActivity activity = startUpdater().get();
        // Registered before the check because verification inside it parses the archive at the
        // cached path.
        archive(cached(activity), 2, "maker");
        // False means the game may not go on yet; the download has already finished when the call
        // returns, as the next line reads it.
        assertEquals(false, call(activity, "checkApplication", manifest(2, "1.1.0", sha256(APK))));
        assertArrayEquals(APK, Files.readAllBytes(cached(activity).toPath()));
        shadowOf(Looper.getMainLooper()).idle();

        // Installs are still forbidden, so the updater asks first instead of opening a session.
        AlertDialog permission = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permitir la actualización", shadowOf(permission).getTitle().toString());
        permission.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        Intent settings = asked.intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The request code under which the activity receives the answer from settings.
        assertEquals(5302, asked.requestCode);
        // Cleared so the later search for the reopened updater doesn't find the settings intent
        // first.
        shadowOf(activity).clearNextStartedActivities();

        packages.setCanRequestPackageInstalls(true);
        // Granting the permission and returning from settings starts the install.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        // Waits up to about ten seconds (1000 × 10 ms) for the session to be committed.
        for (int i = 0; i < 1000 && RecordingSession.committed == null; i++) Thread.sleep(10);
        assertArrayEquals(APK, RecordingSession.written.toByteArray());
        // Success reopens the updater with exactly NEW_TASK and CLEAR_TOP and no other flag.
        result(PackageInstaller.STATUS_SUCCESS, null);
        Intent reopened = shadowOf(application).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, reopened.getFlags());
    }

    @Test
    public void downloadKeepsOnlyTheReleasedBytes() throws Exception {
        UpdateActivity activity = startUpdater().get();
        String other = sha256("other bytes".getBytes());
        // The served bytes don't hash to the release's sha256, so the download throws.
        assertThrows(SecurityException.class, () -> call(activity, "downloadApplication", release(other)));
        // The folder exists but is empty: the mismatched file was not kept.
        assertEquals(0, new File(activity.getCacheDir(), "app-update").list().length);
    }

    @Test
    public void verifyRefusesAnotherSignerOrVersion() throws Exception {
        UpdateActivity activity = startUpdater().get();
        File apk = (File) call(activity, "downloadApplication", release(sha256(APK)));
        // Same versionCode but another signer: refused.
        archive(apk, 2, "someone else");
        assertThrows(SecurityException.class, () -> call(activity, "verifyApplication", apk, release(sha256(APK))));
        // Right signer, but versionCode 3 where the release says 2: refused too.
        archive(apk, 3, "maker");
        assertThrows(SecurityException.class, () -> call(activity, "verifyApplication", apk, release(sha256(APK))));
        archive(apk, 2, "maker");
        // With both matching it returns without throwing.
        call(activity, "verifyApplication", apk, release(sha256(APK)));
    }

    /** Installs the APK from the cache the way requestInstallation does; gives the session id. */
    private int install(UpdateActivity activity) throws Exception {
        // Installs are permitted here because this helper skips the permission step.
        packages.setCanRequestPackageInstalls(true);
        File apk = cached(activity);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK);
        // Called on the test thread; the session has been written before it returns, as the next
        // line checks.
        ApkInstaller.install(activity, apk);
        assertArrayEquals(APK, RecordingSession.written.toByteArray());
        List<PackageInstaller.SessionInfo> sessions = installer().getMySessions();
        // The largest id among this app's sessions, taken as the one just created.
        return sessions.stream().mapToInt(PackageInstaller.SessionInfo::getSessionId).max().getAsInt();
    }

    private PackageInstaller installer() {
        return application.getPackageManager().getPackageInstaller();
    }

    /** Android's answer through the receiver committed with the session. */
    private void result(int status, Intent prompt) throws Exception {
        Intent answer = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (prompt != null) answer.putExtra(Intent.EXTRA_INTENT, prompt);
        // Sent through the captured IntentSender as Android would; the main looper then runs so
        // the result receiver handles it before the test looks.
        RecordingSession.committed.sendIntent(application, 0, answer, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installRefusesFilesOutsideTheCacheAndWhileASealedSessionWaits() throws Exception {
        UpdateActivity activity = startUpdater().get();
        int session = install(activity);
        assertNotNull(RecordingSession.committed);

        File outside = new File(activity.getFilesDir(), "x.apk");
        Files.write(outside.toPath(), APK);
        // A file outside the cache directory is refused with IOException.
        assertThrows(IOException.class, () -> ApkInstaller.install(activity, outside));
        // Marking the earlier session sealed gives a committed session still waiting; a new
        // install is then refused.
        installer().getSessionInfo(session).sealed = true;
        assertThrows(IllegalStateException.class, () -> ApkInstaller.install(activity, cached(activity)));
    }

    @Test
    public void failureIsReportedOnceAndRetryShows() throws Exception {
        ActivityController<UpdateActivity> updater = startUpdater();
        install(updater.get());
        // A failure starts no activity; the result is held for the updater.
        result(PackageInstaller.STATUS_FAILURE, null);
        assertNull(shadowOf(application).getNextStartedActivity());
        // Pausing and resuming makes the updater pick up the held result and offer Retry.
        updater.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("La actualización no se instaló. Pulsa Reintentar para continuar.",
                text(updater.get(), "status"));
        assertNotNull(shown(updater.get(), "Reintentar"));
        // The result was consumed on resume, so none is left to read.
        assertNull(ApkInstaller.consumeResult(updater.get()));
    }

    @Test
    public void userActionOpensAndroidsPromptAndKeepsTheSession() throws Exception {
        UpdateActivity activity = startUpdater().get();
        int session = install(activity);
        Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // With a prompt, the updater opens Android's confirmation screen as a new task and keeps
        // the session open for the answer.
        result(PackageInstaller.STATUS_PENDING_USER_ACTION, prompt);
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(prompt.getAction(), opened.getAction());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNotNull(installer().getSessionInfo(session));
        // The later success is then held for the activity to consume.
        result(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(PackageInstaller.STATUS_SUCCESS, ApkInstaller.consumeResult(activity).status);

        session = install(activity);
        // Pending user action with no prompt to open cannot go on: the session is abandoned and a
        // failure is reported.
        result(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertNull(installer().getSessionInfo(session));
        assertEquals(PackageInstaller.STATUS_FAILURE, ApkInstaller.consumeResult(activity).status);
    }

    @Test
    public void broadcastOfAnotherSessionIsIgnored() throws Exception {
        UpdateActivity activity = startUpdater().get();
        int session = install(activity);
        // A success for the id after this test's session must be ignored: nothing is held and
        // nothing is started.
        application.sendBroadcast(new Intent(application, ApkInstallResultReceiver.class)
                .setAction(ApkInstaller.action(application))
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session + 1)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ApkInstaller.consumeResult(activity));
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void retryWithAPendingApkCancelsItsInstall() throws Exception {
        UpdateActivity activity = startUpdater().get();
        int session = install(activity);
        // An APK waiting to install when Retry is pressed.
        TestSupport.set(activity, "pendingApk", cached(activity));
        shown(activity, "Reintentar").performClick();
        TestSupport.awaitUpdate(activity);
        // Retry abandons that session, and its result is recorded as aborted.
        assertNull(installer().getSessionInfo(session));
        assertEquals(PackageInstaller.STATUS_FAILURE_ABORTED, ApkInstaller.consumeResult(activity).status);
    }
}
