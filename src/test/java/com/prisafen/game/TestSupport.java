/*
 * Holds the helpers the Robolectric tests share. They start and stop an external server process,
 * build UpdateActivity and wait for its update thread, and find the text views on screen. They
 * also reach private fields and methods by reflection. awaitUpdate, field, set and call depend on
 * private names in the activity, so renaming those breaks the tests at run time, not at compile
 * time.
 */
package com.prisafen.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: the servers' stand-in process, the updater's screen and its own steps. */
final class TestSupport {
    private TestSupport() {}

    /** Starts stubs/Servers.java serving the folder and waits until it listens. */
    static Process startServers(File folder) throws Exception {
        // Launches stubs/Servers.java as a single-file source program on the running JVM's java,
        // passing on the tls.keystore property; stderr is merged so one reader sees all output.
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dtls.keystore=" + System.getProperty("tls.keystore"),
                "stubs/Servers.java", folder.getPath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Returns at the first line that is exactly "ready"; if the process ends first, the stream
        // closes and startup is reported as failed.
        for (String line; (line = out.readLine()) != null; ) if (line.equals("ready")) return process;
        throw new IllegalStateException("servers' stand-in did not start");
    }

    static void stop(Process process) throws Exception {
        // Skips a null process, as when starting the servers threw during class setup.
        if (process != null) { process.destroy(); process.waitFor(); }
    }

    /** Builds the launcher activity as Android does, window focus too, and awaits its update. */
    static ActivityController<UpdateActivity> startUpdater() throws Exception {
        // Gives window focus after setup, as a device does once the screen appears.
        ActivityController<UpdateActivity> updater = Robolectric.buildActivity(UpdateActivity.class)
                .setup().windowFocusChanged(true);
        awaitUpdate(updater.get());
        return updater;
    }

    /** Runs the main looper until the updater's own update thread has ended. */
    static void awaitUpdate(UpdateActivity activity) throws Exception {
        AtomicBoolean updating = (AtomicBoolean) field(activity, "updating");
        // Gives up after 60 seconds instead of hanging; the checks that follow then fail on the
        // screen's state.
        long end = System.currentTimeMillis() + 60_000;
        while (updating.get() && System.currentTimeMillis() < end) {
            // The update thread may wait on work posted to the main thread, so the looper runs on
            // every turn.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last run, for UI changes posted just before the flag went false.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, String view) throws Exception {
        return ((TextView) field(activity, view)).getText().toString();
    }

    /** The shown view (a button, a link) with that text, or null. */
    static TextView shown(Activity activity, String text) {
        // contentEquals compares against any CharSequence, such as styled link text; the first
        // match in layout order wins.
        for (TextView view : shown(activity)) if (text.contentEquals(view.getText())) return view;
        return null;
    }

    /** Every shown text, title, button and link on the screen, in layout order. */
    static List<TextView> shown(Activity activity) {
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        // isShown is false for hidden views and for views under hidden parents, so hidden buttons
        // are not collected.
        if (view instanceof TextView && view.isShown()) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    static Object field(Object target, String name) throws Exception {
        return accessible(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        accessible(target, name).set(target, value);
    }

    private static Field accessible(Object target, String name) throws Exception {
        // Looks only in the object's own class, not in its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, 64 characters in all, the form the manifests and
        // AppRelease use.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Calls the activity's own private step, the way update() calls it. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            // Matched by name and argument count only; the argument types are not checked.
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            method.setAccessible(true);
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException thrown) {
                // Unwraps the method's own exception, so tests can assert on it directly.
                throw (Exception) thrown.getCause();
            }
        }
        throw new NoSuchMethodException(name);
    }
}
