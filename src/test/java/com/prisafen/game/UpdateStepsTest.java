package com.prisafen.game;

import static com.prisafen.game.TestSupport.awaitUpdate;
import static com.prisafen.game.TestSupport.button;
import static com.prisafen.game.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Against the update site's stand-in: the manifest check (job 1), then the steps behind it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateStepsTest {
    private static File site;
    private static Process servers;

    @BeforeClass
    public static void startServers() throws Exception {
        site = Files.createTempDirectory("site").toFile();
        Files.write(new File(site, "manifest.json").toPath(),
                "{\"version\":\"2\",\"files\":[]}".getBytes(StandardCharsets.UTF_8));
        servers = TestSupport.startServers(site);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestSupport.stop(servers);
    }

    private UpdateActivity updater() throws Exception {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        awaitUpdate(activity);
        return activity;
    }

    @Test
    public void manifestNotSignedByTheBuiltInKeyIsRefused() throws Exception {
        UpdateActivity activity = updater();
        assertEquals("La actualización no tiene una firma válida. Reintenta más tarde.",
                text(activity, "status"));
        assertNotNull(button(activity, "Reintentar"));
    }
}
