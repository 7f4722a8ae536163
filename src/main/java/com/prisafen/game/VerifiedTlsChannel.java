/*
 * Gives native code a non-blocking TLS connection. connect does the TCP connect and a
 * host-verified handshake limited to TLS 1.2 and 1.3, then starts a reader and a writer daemon
 * thread. send copies messages into a bounded queue that the writer drains to the socket. The
 * reader pushes received chunks into a second bounded queue, and poll hands them out piece by
 * piece. An I/O error is stored in failure and closes the channel; after that, send returns false
 * and poll returns -1 once buffered data is used up.
 */
package com.prisafen.game;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS stream used by native game code. SSLSocket validates both the certificate chain and the
 * expected host during the handshake, before any data is exchanged.
 */
public final class VerifiedTlsChannel implements AutoCloseable {
    /**
     * Each queue holds at most 64 entries. A full outgoing queue fails the channel, while a full
     * incoming queue blocks the reader until poll frees space.
     */
    private static final int QUEUE_SIZE = 64;
    /**
     * Also the largest size of one incoming entry.
     */
    private static final int CHUNK_SIZE = 4096;

    private final SSLSocket socket;
    private final ArrayBlockingQueue<byte[]> incoming = new ArrayBlockingQueue<>(QUEUE_SIZE);
    private final ArrayBlockingQueue<byte[]> outgoing = new ArrayBlockingQueue<>(QUEUE_SIZE);
    private final Thread reader;
    private final Thread writer;
    /**
     * The chunk that poll is handing out and how far into it the caller has read; both change only
     * inside synchronized poll.
     */
    private byte[] pending;
    private int pendingOffset;
    /**
     * Volatile so that the threads and callers see close and the stored error.
     */
    private volatile boolean closed;
    private volatile IOException failure;

    private VerifiedTlsChannel(SSLSocket socket) {
        this.socket = socket;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "celestra-tls-read");
        writer = new Thread(new Runnable() {
            @Override
            public void run() {
                writeLoop();
            }
        }, "celestra-tls-write");
        // Daemon threads do not keep the process alive.
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
    }

    /** Opens a connection only after TLS identity validation succeeds for {@code peerHost}. */
    public static VerifiedTlsChannel connect(String address, int port, String peerHost,
                                             int timeoutMilliseconds) throws IOException {
        if (address == null || address.isEmpty() || peerHost == null || peerHost.isEmpty()
                || port < 1 || port > 65_535 || timeoutMilliseconds < 1) {
            throw new IllegalArgumentException("Invalid TLS endpoint");
        }
        Socket plain = new Socket();
        SSLSocket encrypted = null;
        try {
            // The same timeout also bounds the handshake below.
            plain.connect(new InetSocketAddress(address, port), timeoutMilliseconds);
            plain.setTcpNoDelay(true);
            encrypted = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(plain, peerHost, port, true);
            SSLParameters parameters = encrypted.getSSLParameters();
            // HTTPS identification makes the handshake fail unless the certificate matches
            // peerHost.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ArrayList<String> protocols = new ArrayList<>();
            // Keeps only TLS 1.2 and 1.3; if neither is supported, connect fails.
            for (String protocol : encrypted.getSupportedProtocols()) {
                if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) {
                    protocols.add(protocol);
                }
            }
            if (protocols.isEmpty()) throw new IOException("No supported modern TLS protocol");
            parameters.setProtocols(protocols.toArray(new String[0]));
            encrypted.setSSLParameters(parameters);
            encrypted.setSoTimeout(timeoutMilliseconds);
            encrypted.startHandshake();
            // Zero removes the timeout, so the reader thread can wait for data without limit.
            encrypted.setSoTimeout(0);
            return new VerifiedTlsChannel(encrypted);
        } catch (IOException | RuntimeException failure) {
            try {
                // Closing the TLS socket also closes the plain one, so only one close is needed.
                if (encrypted != null) encrypted.close(); else plain.close();
            } catch (IOException ignored) {
                // Preserve the original connection failure.
            }
            throw failure;
        }
    }

    public synchronized boolean send(byte[] bytes) {
        // Rejects null messages, empty ones, anything over 65,535 bytes, and any send after close
        // or failure. The copy lets the caller reuse its array.
        if (closed || failure != null || bytes == null || bytes.length == 0
                || bytes.length > 65_535) {
            return false;
        }
        // offer never blocks; a full queue becomes a fatal channel error instead of a dropped
        // message.
        if (!outgoing.offer(Arrays.copyOf(bytes, bytes.length))) {
            fail(new IOException("TLS outgoing queue is full"));
            return false;
        }
        return true;
    }

    public synchronized int poll(byte[] destination, int offset, int length) {
        // Testing offset > destination.length - length avoids the int overflow that offset +
        // length could cause.
        if (destination == null || offset < 0 || length <= 0 || offset > destination.length - length) {
            throw new IllegalArgumentException("Invalid receive buffer");
        }
        if (pending == null) {
            pending = incoming.poll();
            pendingOffset = 0;
        }
        // 0 means no data yet; -1 means the channel is closed or failed and nothing is left.
        if (pending == null) return closed || failure != null ? -1 : 0;
        // A 4096-byte chunk read with length 1000 comes back over five calls: 1000, 1000, 1000,
        // 1000 and 96.
        int copied = Math.min(length, pending.length - pendingOffset);
        System.arraycopy(pending, pendingOffset, destination, offset, copied);
        pendingOffset += copied;
        if (pendingOffset == pending.length) {
            pending = null;
            pendingOffset = 0;
        }
        return copied;
    }

    private void readLoop() {
        byte[] buffer = new byte[CHUNK_SIZE];
        try {
            while (!closed) {
                int read = socket.getInputStream().read(buffer);
                // End of stream becomes an error, so it is stored in failure and poll reports -1.
                if (read < 0) throw new EOFException("TLS peer closed");
                // put blocks while the incoming queue is full, which pauses socket reads until
                // poll drains it.
                if (read > 0) incoming.put(Arrays.copyOf(buffer, read));
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (IOException error) {
            // Errors after close come from the closed socket and are not recorded.
            if (!closed) fail(error);
        }
    }

    private void writeLoop() {
        try {
            while (!closed) {
                byte[] bytes = outgoing.take();
                socket.getOutputStream().write(bytes);
                socket.getOutputStream().flush();
            }
        } catch (InterruptedException ignored) {
            // The interrupt comes from close, so restoring the flag and returning ends the thread.
            Thread.currentThread().interrupt();
        } catch (IOException error) {
            if (!closed) fail(error);
        }
    }

    private void fail(IOException error) {
        // failure is written before close sets the volatile closed flag, so a thread that sees
        // closed set by fail also sees the error.
        failure = error;
        close();
    }

    @Override
    public void close() {
        // Setting closed first makes the loops treat the socket exceptions that follow as
        // shutdown, not failure.
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // Closing is best-effort during shutdown.
        }
        // Interrupting wakes threads blocked in take or put.
        reader.interrupt();
        writer.interrupt();
    }
}
