/*
 * Runs UpdateActivity with no update site running, so every check ends in the connection failure
 * text. Also checks the footer links, with and without an app to open them.
 */
package com.prisafen.game;

import static com.prisafen.game.TestSupport.awaitUpdate;
import static com.prisafen.game.TestSupport.field;
import static com.prisafen.game.TestSupport.shown;
import static com.prisafen.game.TestSupport.startUpdater;
import static com.prisafen.game.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The updater screen, Retry and the footer links, with no server for the update site. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    private static final String OFFLINE =
            "No se pudo conectar con Celestra MU. Revisa tu conexión a Internet.";

    @Test
    public void withoutServerEndsOnConnectionFailureAndRetryRunsTheCheckAgain() throws Exception {
        UpdateActivity activity = startUpdater().get();
        assertNotNull(shown(activity, "CELESTRA MU"));
        // The bar is still shown once the check has failed.
        assertTrue(((View) field(activity, "bar")).isShown());
        assertEquals(OFFLINE, text(activity, "status"));
        // The detail line is left empty on this failure.
        assertEquals("", text(activity, "detail"));
        assertNotNull(shown(activity, "Reintentar"));

        shown(activity, "Reintentar").performClick();
        // Retry hides itself as soon as it is pressed, before the new check ends.
        assertNull(shown(activity, "Reintentar"));
        awaitUpdate(activity);
        // The second run fails the same way and offers Retry again.
        assertEquals(OFFLINE, text(activity, "status"));
        assertNotNull(shown(activity, "Reintentar"));
    }

    @Test
    public void footerLinksOpenTheirPagesOrSayThatNothingCan() throws Exception {
        UpdateActivity activity = startUpdater().get();
        ShadowActivity screen = shadowOf(activity);
        shown(activity, "Política de privacidad").performClick();
        Intent privacy = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // Each link is a plain VIEW intent carrying its address.
        assertEquals("https://www.site.example/privacidad.html", privacy.getDataString());
        shown(activity, "Solicitar eliminación de cuenta").performClick();
        assertEquals("https://home.example/privacidad.html#eliminar-cuenta",
                screen.getNextStartedActivity().getDataString());

        // With checkActivities on, no intent resolves, so each link shows its own toast instead
        // and starts nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        shown(activity, "Política de privacidad").performClick();
        assertEquals("No hay un navegador disponible para abrir la política.",
                ShadowToast.getTextOfLatestToast());
        shown(activity, "Solicitar eliminación de cuenta").performClick();
        assertEquals("No hay un navegador disponible para solicitar la eliminación.",
                ShadowToast.getTextOfLatestToast());
        assertNull(screen.getNextStartedActivity());
    }
}
