/*
 * Checks the client side of the verified TLS channel against a local echo server that starts once
 * for the class and stops after all its tests. The tests cover a send and poll round trip, end of
 * stream after close, refusal of a peer whose certificate names another host, and rejection of bad
 * arguments.
 */
package com.prisafen.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Native code's side of the channel, against the game server's stand-in (an echo). */
public class VerifiedTlsChannelTest {
    private static final String GAME = "game.home.example";
    /**
     * Kept across tests so that the class teardown can stop the same process.
     */
    private static Process servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = TestSupport.startServers(Files.createTempDirectory("site").toFile());
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestSupport.stop(servers);
    }

    @Test
    public void echoRoundTripThenClosed() throws Exception {
        VerifiedTlsChannel channel = VerifiedTlsChannel.connect(GAME, 44405, GAME, 5000);
        byte[] message = "hola servidor".getBytes(StandardCharsets.UTF_8);
        assertTrue(channel.send(message));
        byte[] first = new byte[1];
        // Poll returns 0 while nothing has arrived, so this waits up to 10 seconds, polling every
        // 10 ms, for the first echoed byte.
        long end = System.currentTimeMillis() + 10_000;
        int read;
        while ((read = channel.poll(first, 0, 1)) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(1, read);

        // The test expects send to fail once the channel is closed.
        channel.close();
        assertFalse(channel.send(message));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        received.write(first[0]);
        // After close, bytes already received should still be drained; the loop stops on 0 or -1,
        // and -1 is required, meaning end of stream rather than no data yet.
        byte[] buffer = new byte[64];
        while ((read = channel.poll(buffer, 0, buffer.length)) > 0) received.write(buffer, 0, read);
        assertArrayEquals(message, received.toByteArray());
        assertEquals(-1, read);
    }

    @Test
    public void refusesPeerThatTheCertificateDoesNotName() {
        // The connection goes to the game host but expects its certificate to name otro.example,
        // so verification must fail.
        assertThrows(IOException.class,
                () -> VerifiedTlsChannel.connect(GAME, 44405, "otro.example", 5000));
    }

    @Test
    public void refusesBadArguments() throws Exception {
        // Empty host, port 0, null expected name and zero timeout are each rejected before
        // connecting.
        assertThrows(IllegalArgumentException.class, () -> VerifiedTlsChannel.connect("", 44405, GAME, 5000));
        assertThrows(IllegalArgumentException.class, () -> VerifiedTlsChannel.connect(GAME, 0, GAME, 5000));
        assertThrows(IllegalArgumentException.class, () -> VerifiedTlsChannel.connect(GAME, 44405, null, 5000));
        assertThrows(IllegalArgumentException.class, () -> VerifiedTlsChannel.connect(GAME, 44405, GAME, 0));
        try (VerifiedTlsChannel channel = VerifiedTlsChannel.connect(GAME, 44405, GAME, 5000)) {
            assertThrows(IllegalArgumentException.class, () -> channel.poll(null, 0, 1));
            // Offset 2 plus length 3 runs past a 4-byte array.
            assertThrows(IllegalArgumentException.class, () -> channel.poll(new byte[4], 2, 3));
            assertThrows(IllegalArgumentException.class, () -> channel.poll(new byte[4], 0, 0));
            // An empty message gives false rather than an exception.
            assertFalse(channel.send(new byte[0]));
        }
    }
}
