package com.prisafen.game;

import static com.prisafen.game.TestSupport.awaitUpdate;
import static com.prisafen.game.TestSupport.button;
import static com.prisafen.game.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2 with no server for the update site. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    private static final String OFFLINE =
            "No se pudo conectar con Celestra MU. Revisa tu conexión a Internet.";

    @Test
    public void withoutServerEndsOnConnectionFailureAndRetryRunsTheCheckAgain() throws Exception {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        awaitUpdate(activity);
        assertEquals(OFFLINE, text(activity, "status"));
        assertNotNull(button(activity, "Reintentar"));

        button(activity, "Reintentar").performClick();
        assertNull(button(activity, "Reintentar"));
        awaitUpdate(activity);
        assertEquals(OFFLINE, text(activity, "status"));
        assertTrue(button(activity, "Reintentar").isShown());
    }
}
