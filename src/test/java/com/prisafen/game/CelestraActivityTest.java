/*
 * Builds CelestraActivity in Robolectric twice. The first run checks that it copies every file of
 * the mobile-hud assets over what is already on external storage and stays open. The second checks
 * that openUpdater hands control back to UpdateActivity and finishes.
 */
package com.prisafen.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game activity and the way back to the updater. */
@RunWith(RobolectricTestRunner.class)
public class CelestraActivityTest {
    @Test
    public void installsTheHudThenStaysUpWithoutTheNativeLibrary() throws Exception {
        Context application = RuntimeEnvironment.getApplication();
        File hud = new File(application.getExternalFilesDir(null), "Data/Interface/astral");
        String[] names = application.getAssets().list("mobile-hud");
        // Guards against an empty asset folder, which would let the comparison loop below check
        // nothing.
        assertTrue(names.length > 0);
        // True only if the folder didn't exist yet, so the test starts from a known state; the
        // first file then gets three stale bytes that the activity must overwrite.
        assertTrue(hud.mkdirs());
        Files.write(new File(hud, names[0]).toPath(), new byte[]{1, 2, 3});

        CelestraActivity activity = Robolectric.buildActivity(CelestraActivity.class).setup().get();
        for (String name : names) {
            assertArrayEquals(application.getAssets().open("mobile-hud/" + name).readAllBytes(),
                    Files.readAllBytes(new File(hud, name).toPath()));
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openUpdaterStartsTheUpdaterAndFinishes() {
        CelestraActivity activity = Robolectric.buildActivity(CelestraActivity.class).setup().get();
        activity.openUpdater();
        // The start is posted, so the looper must run before it can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        // Masked so other flags may be set too; only these two are required.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        assertTrue(activity.isFinishing());
    }
}
