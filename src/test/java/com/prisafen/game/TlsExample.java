package com.prisafen.game;

import java.nio.charset.StandardCharsets;

/**
 * Does native code's part for VerifiedTlsChannel and no more: connects to the game server, sends a
 * message, polls until the echo has come back, prints it and closes. See README for the command.
 */
public final class TlsExample {
    public static void main(String[] args) throws Exception {
        try (VerifiedTlsChannel channel = VerifiedTlsChannel.connect(
                "game.home.example", 44405, "game.home.example", 5000)) {
            byte[] message = "hola desde el juego".getBytes(StandardCharsets.UTF_8);
            channel.send(message);
            byte[] echo = new byte[message.length];
            int received = 0;
            while (received < echo.length) {
                int read = channel.poll(echo, received, echo.length - received);
                if (read < 0) throw new IllegalStateException("channel closed");
                if (read == 0) Thread.sleep(10);
                received += read;
            }
            System.out.println("echo: " + new String(echo, StandardCharsets.UTF_8));
        }
    }
}
