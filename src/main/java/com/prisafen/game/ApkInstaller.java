/*
 * Installs an update APK through a PackageInstaller session and keeps the session id and its
 * outcome in one private preferences file that ApkInstallResultReceiver also uses. install checks
 * the install permission and that the file lies inside the app cache, then abandons a stale
 * unsealed session. It records the new session id, streams the file in, and commits with a
 * broadcast PendingIntent aimed at the receiver. The receiver writes status and message through
 * saveResult, and consumeResult later returns them once and removes them. install, cancelPending
 * and consumeResult are synchronized on the class.
 */
package com.prisafen.game;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Streams an APK from the private cache into Android's PackageInstaller session and keeps
 * the session state and its result in private preferences.
 *
 * <p>On Android 12 and later the session requires explicit Android confirmation.</p>
 */
public final class ApkInstaller {
    /**
     * SESSION holds the active session id, and reads default to -1 when it is absent.
     */
    private static final String PREFERENCES = "apk-install-result";
    private static final String SESSION = "session";
    private static final String STATUS = "status";
    private static final String MESSAGE = "message";
    /**
     * Appended to the package name to form the broadcast action that matchesSession checks.
     */
    private static final String ACTION_SUFFIX = ".APK_INSTALL_RESULT";
    private static final int COPY_BUFFER_BYTES = 64 * 1024;
    /**
     * Request code for the unknown-sources settings screen that openPermission opens.
     */
    public static final int PERMISSION_REQUEST = 5302;

    /**
     * Snapshot returned by consumeResult: a PackageInstaller status constant and its user-facing
     * message.
     */
    public static final class Result {
        public final int status;
        public final String message;

        Result(int status, String message) {
            this.status = status;
            this.message = message;
        }
    }

    private ApkInstaller() {}

    /**
     * install refuses to run while this returns false.
     */
    public static boolean canInstall(Activity activity) {
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    public static void openPermission(Activity activity) {
        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(settings, PERMISSION_REQUEST);
    }

    public static synchronized void install(Activity activity, File source) throws IOException {
        if (!canInstall(activity)) {
            throw new SecurityException("Autoriza la instalación desde Celestra MU.");
        }
        // Canonicalizing resolves symlinks and ".." before the prefix test. The separator appended
        // to cacheRoot stops a sibling such as ".../cache2/x.apk" from matching ".../cache".
        File canonical = source.getCanonicalFile();
        String cacheRoot = activity.getCacheDir().getCanonicalPath() + File.separator;
        // Also rejects directories, missing files and empty files.
        if (!canonical.getPath().startsWith(cacheRoot) || !canonical.isFile() || canonical.length() <= 0) {
            throw new IOException("El archivo de actualización no está en la caché privada.");
        }

        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // Throws IllegalStateException while a sealed session is still waiting for the user.
        clearUnfinishedSession(activity, installer);
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        // The same length is passed to openWrite in copyApk.
        params.setSize(canonical.length());
        // On Android 12 and later this forces the system confirmation prompt, which reaches the
        // receiver as STATUS_PENDING_USER_ACTION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }

        int sessionId = installer.createSession(params);
        // Stays false until commit returns, so the finally block abandons the session after any
        // failure in between, including a failed preferences write or copy.
        boolean committed = false;
        try {
            SharedPreferences preferences = preferences(activity);
            // The id is written with a synchronous commit before any copying, so a result
            // broadcast that arrives right after session.commit already matches. Old status and
            // message are removed so that consumeResult cannot report a previous attempt.
            if (!preferences.edit()
                    .putInt(SESSION, sessionId)
                    .remove(STATUS)
                    .remove(MESSAGE)
                    .commit()) {
                throw new IOException("No se pudo guardar el estado de instalación.");
            }
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                copyApk(session, canonical);
                // The session id is also the PendingIntent request code, which gives each session
                // its own PendingIntent. FLAG_MUTABLE on Android 12 and later lets the installer
                // add the status and confirmation extras to the broadcast.
                session.commit(PendingIntent.getBroadcast(activity, sessionId,
                        new Intent(activity, ApkInstallResultReceiver.class)
                                .setAction(action(activity))
                                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
                committed = true;
            }
        } finally {
            if (!committed) {
                abandon(installer, sessionId);
                // Clearing the id makes any later broadcast for the abandoned session fail
                // matchesSession.
                preferences(activity).edit().remove(SESSION).commit();
            }
        }
    }

    /** Writes the APK into the session; the stream is closed before the session is committed. */
    private static void copyApk(PackageInstaller.Session session, File source) throws IOException {
        try (FileInputStream input = new FileInputStream(source);
             OutputStream output = session.openWrite("base.apk", 0, source.length())) {
            byte[] buffer = new byte[COPY_BUFFER_BYTES];
            // Copies in 64 KiB chunks until end of file, then fsync makes the written bytes
            // durable before the streams close.
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                output.write(buffer, 0, read);
            }
            session.fsync(output);
        }
    }

    private static void clearUnfinishedSession(Context context, PackageInstaller installer) {
        SharedPreferences preferences = preferences(context);
        // A stored id whose session is unsealed or no longer known is abandoned and forgotten.
        // Only a sealed session, which is committed and may be awaiting confirmation, blocks a new
        // install.
        int sessionId = preferences.getInt(SESSION, -1);
        if (sessionId < 0) return;
        PackageInstaller.SessionInfo session = installer.getSessionInfo(sessionId);
        if (session != null && session.isSealed()) {
            throw new IllegalStateException("Hay una instalación pendiente. Confírmala o cancélala antes de reintentar.");
        }
        abandon(installer, sessionId);
        preferences.edit().remove(SESSION).commit();
    }

    public static synchronized void cancelPending(Activity activity) {
        SharedPreferences preferences = preferences(activity);
        // abandon skips -1 when no session is stored, and saveResult then records an aborted
        // result and clears the stored id.
        abandon(activity.getPackageManager().getPackageInstaller(), preferences.getInt(SESSION, -1));
        saveResult(activity, PackageInstaller.STATUS_FAILURE_ABORTED,
                "Instalación cancelada. Actualiza para entrar al juego.", true);
    }

    /**
     * Returns null when no status is stored. Otherwise it returns the status and message once and
     * deletes them, leaving the session id untouched.
     */
    public static synchronized Result consumeResult(Activity activity) {
        SharedPreferences preferences = preferences(activity);
        if (!preferences.contains(STATUS)) return null;
        Result result = new Result(preferences.getInt(STATUS, PackageInstaller.STATUS_FAILURE),
                preferences.getString(MESSAGE, "No se pudo completar la instalación."));
        preferences.edit().remove(STATUS).remove(MESSAGE).commit();
        return result;
    }

    static String action(Context context) {
        return context.getPackageName() + ACTION_SUFFIX;
    }

    static boolean matchesSession(Context context, Intent result) {
        // The two defaults differ (-1 and -2), so a broadcast without a session id cannot match
        // when no session is stored either.
        return action(context).equals(result.getAction())
                && result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                == preferences(context).getInt(SESSION, -2);
    }

    /**
     * clearActiveSession is false only for the pending-confirmation case, where the same session
     * must keep matching later broadcasts.
     */
    static void saveResult(Context context, int status, String message, boolean clearActiveSession) {
        SharedPreferences.Editor editor = preferences(context).edit()
                .putInt(STATUS, status)
                .putString(MESSAGE, message);
        if (clearActiveSession) editor.remove(SESSION);
        editor.commit();
    }

    static void abandon(PackageInstaller installer, int sessionId) {
        // Negative ids mean there is no session, so they are skipped.
        if (sessionId >= 0) {
            try {
                installer.abandonSession(sessionId);
            } catch (RuntimeException ignored) {
                // The session may already have been sealed or abandoned by Android.
            }
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
