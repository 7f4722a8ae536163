/*
 * Stand-in for SDL's Java layer, which is not served as a jar; SDL and the game's native library
 * are the host and are not rebuilt. It keeps only the members that the project calls: it loads the
 * libraries that getLibraries names and, when one can't be loaded, logs it and stays up.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    public void loadLibraries() {
        for (String library : getLibraries()) System.loadLibrary(library);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            loadLibraries();
        } catch (UnsatisfiedLinkError error) {
            Log.e(TAG, "Native library not loaded, SDL does not start", error);
        }
    }
}
