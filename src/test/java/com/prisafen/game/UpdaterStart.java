package com.prisafen.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Android's part and no more. Builds the launcher activity through its lifecycle,
 * runs the main looper until its update thread has ended and prints what the screen shows.
 * Not a test: run it with mvn test -Dtest=UpdaterStart.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterStart {
    @Test
    public void start() throws Exception {
        UpdateActivity activity = TestSupport.startUpdater().get();
        System.out.println("status: " + TestSupport.text(activity, "status"));
        System.out.println("detail: " + TestSupport.text(activity, "detail"));
        for (TextView view : TestSupport.shown(activity)) {
            if (view instanceof Button) System.out.println("button: " + view.getText());
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) System.out.println("started: " + started);
    }
}
