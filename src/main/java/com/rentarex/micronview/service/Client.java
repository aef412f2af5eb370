/*
 * Keeps one TCP socket to the device's command port. open, reconn, send and close each queue a
 * task on one single-thread executor, so they take effect in call order and only that thread
 * touches the socket field. state is volatile because those tasks write it and other threads may
 * read it. A reconnect closes the old socket first; this makes the old reader thread's read fail,
 * which ends that thread.
 */
package com.rentarex.micronview.service;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The device's command port: connects, sends and closes in order on one worker thread, and hands
 * each reply to the listener as text from a reader thread.
 */
public class Client {
    /**
     * These are distinct single-bit values, though state is only ever compared with ==.
     */
    public static final int STATE_CLOSE = 2;
    public static final int STATE_CONNECT_START = 4;
    public static final int STATE_CONNECT_SUCCESS = 8;
    public static final int STATE_CONNECT_FAILED = 16;

    public volatile int state = STATE_CLOSE;
    private final ISocketResponse response;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String host;
    private int port;
    private Socket socket;

    public Client(Context context, ISocketResponse response) {
        this.response = response;
    }

    public void open(String host, int port) {
        this.host = host;
        this.port = port;
        reconn();
    }

    public void reconn() {
        worker.execute(() -> {
            closeSocket();
            state = STATE_CONNECT_START;
            try {
                socket = new Socket();
                // Waits at most 3000 ms. A refused or timed-out connect leaves
                // STATE_CONNECT_FAILED, and only a later reconn tries again.
                socket.connect(new InetSocketAddress(host, port), 3000);
                final InputStream in = socket.getInputStream();
                new Thread(() -> {
                    byte[] buffer = new byte[256];
                    try {
                        // read returns -1 once the peer closes, which ends the loop. Each chunk
                        // holds up to 256 bytes and is decoded with the default charset, so a
                        // reply split across two reads reaches the listener as two strings.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            // This runs on the reader thread, not the main thread.
                            response.onSocketResponse(new String(buffer, 0, n));
                        }
                    } catch (IOException ignored) {
                    }
                }).start();
                state = STATE_CONNECT_SUCCESS;
            } catch (IOException e) {
                state = STATE_CONNECT_FAILED;
            }
        });
    }

    /** Sends the bytes that this thread last packed. */
    public void send(Packet packet) {
        // The bytes must be taken here on the caller's thread because Packet keeps them per
        // thread; the worker would only see its own empty array.
        final byte[] data = packet.getPacket();
        worker.execute(() -> {
            try {
                // Commands sent while not connected are dropped without notice.
                if (state == STATE_CONNECT_SUCCESS) socket.getOutputStream().write(data);
            } catch (IOException e) {
                // A failed write only marks the state and does not reconnect.
                state = STATE_CONNECT_FAILED;
            }
        });
    }

    public void close() {
        worker.execute(() -> {
            closeSocket();
            state = STATE_CLOSE;
        });
    }

    /**
     * The field is not cleared, so a second close of the same socket does nothing.
     */
    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
