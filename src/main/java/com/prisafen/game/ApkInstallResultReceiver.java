/*
 * Handles the broadcast that PackageInstaller sends for a committed update session and ignores any
 * broadcast whose action or session id does not match the session stored by ApkInstaller. A
 * pending-user-action status opens Android's confirmation screen and saves a non-final result that
 * keeps the session stored. Every other status becomes a final message saved through saveResult,
 * which clears the stored session. On success the receiver also reopens UpdateActivity so that it
 * can read that result.
 */
package com.prisafen.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

/** Receives the asynchronous PackageInstaller result for the active update session. */
public final class ApkInstallResultReceiver extends BroadcastReceiver {
    private static final String TAG = "CelestraApkInstaller";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts from a session that was abandoned and replaced carry a different session id,
        // so they are dropped here.
        if (intent == null || !ApkInstaller.matchesSession(context, intent)) return;

        // A missing status extra falls back to a generic failure, so it gets the retry message and
        // is never treated as success.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // The session stays active here, and a later broadcast with the same session id reports
        // the final outcome after the user answers.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            showConfirmation(context, intent);
            return;
        }

        String message = status == PackageInstaller.STATUS_SUCCESS
                ? "Actualización instalada. Comprobando el juego…"
                : status == PackageInstaller.STATUS_FAILURE_ABORTED
                ? "Instalación cancelada. Actualiza para entrar al juego."
                : "Android no pudo instalar la actualización. Puedes reintentar.";
        // Passing true removes the stored session id, so any later broadcast for this session no
        // longer matches.
        ApkInstaller.saveResult(context, status, message, true);

        if (status == PackageInstaller.STATUS_SUCCESS) {
            try {
                // The result is already saved, so if the system refuses this launch,
                // UpdateActivity can still read it when the app is opened again.
                context.startActivity(new Intent(context, UpdateActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (RuntimeException e) {
                Log.w(TAG, "Open the application again to finish the update check", e);
            }
        }
    }

    private void showConfirmation(Context context, Intent result) {
        Intent prompt;
        // Android 13 added the typed getParcelableExtra overload, and older versions use the
        // untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            prompt = result.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        } else {
            prompt = result.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        try {
            // A missing confirmation intent goes through the same catch path as a failed launch.
            if (prompt == null) throw new IllegalStateException("Missing installation confirmation");
            // The result is saved before the launch with false, so the session id stays stored and
            // the follow-up broadcast still matches.
            ApkInstaller.saveResult(context, PackageInstaller.STATUS_PENDING_USER_ACTION,
                    "Confirma la instalación de Android para continuar.", false);
            context.startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            // Without the prompt the session cannot be confirmed, so it is abandoned and a final
            // failure replaces the pending result.
            ApkInstaller.abandon(context.getPackageManager().getPackageInstaller(),
                    result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
            ApkInstaller.saveResult(context, PackageInstaller.STATUS_FAILURE,
                    "No se pudo abrir la confirmación. Vuelve a intentar la actualización.", true);
            Log.w(TAG, "Cannot show installation confirmation", e);
        }
    }
}
