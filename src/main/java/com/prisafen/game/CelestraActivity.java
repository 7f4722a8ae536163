/*
 * Game activity built on SDLActivity. Before SDL starts, it copies the bundled mobile HUD assets
 * into app-specific external storage. It then loads the "main" native library and passes the
 * VerifiedTlsChannel class to it. openUpdater switches to UpdateActivity from any thread and ends
 * the game activity.
 */
package com.prisafen.game;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.libsdl.app.SDLActivity;

/**
 * SDL activity for Celestra MU Mobile.
 *
 * Installs the mobile HUD assets before SDL starts and registers Celestra's host-verifying
 * TLS channel with the native library.
 */
public class CelestraActivity extends SDLActivity {
    /** Opens the updater and closes the game activity. */
    @SuppressWarnings("unused")
    public void openUpdater() {
        // Starting the activity and finishing are posted to the UI thread, because openUpdater can
        // be called from other threads.
        runOnUiThread(() -> {
            startActivity(new Intent(this, UpdateActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
    }

    @Override
    protected String[] getLibraries() {
        // SDL loads the libraries named here, and only "main" is listed.
        return new String[]{"main"};
    }

    @Override
    public void loadLibraries() {
        // The native library must be loaded before its native method can be called.
        super.loadLibraries();
        try {
            // If the library does not export this method, the UnsatisfiedLinkError is caught and
            // the game starts without the TLS bridge.
            nativeInitializeTls(VerifiedTlsChannel.class);
        } catch (UnsatisfiedLinkError error) {
            // The native library may not provide the TLS bridge.
        }
    }

    private static native boolean nativeInitializeTls(Class<?> channelClass);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Files land under Data/Interface/astral in the app's external files directory, and an
        // existing directory is reused.
        File hudDirectory = new File(getExternalFilesDir(null), "Data/Interface/astral");
        if (!hudDirectory.isDirectory() && !hudDirectory.mkdirs()) {
            throw new IllegalStateException("Cannot create the mobile HUD directory");
        }
        try {
            // Each asset overwrites a file of the same name, so the copies are refreshed on every
            // launch. Any I/O error stops creation before SDL starts.
            for (String name : getAssets().list("mobile-hud")) {
                try (InputStream input = getAssets().open("mobile-hud/" + name);
                     FileOutputStream output = new FileOutputStream(new File(hudDirectory, name))) {
                    byte[] buffer = new byte[8192];
                    for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                        output.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException("Cannot install the mobile HUD", error);
        }
        // Called last so that the assets are on disk before SDL and native code run.
        super.onCreate(savedInstanceState);
    }
}
