// Stand-in for the Wi-Fi microscope, on 127.0.0.1: the MJPEG stream on port 8080 (HTTP Basic auth)
// and the command port 2002. Its frames lose contrast as the focus moves away from the sharpest
// position, and are brighter while the light is on.
package com.rentarex.micronview;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class Microscope implements Closeable {
    private static final double SPEED = 2000;

    final int sharpest;
    volatile double position = 0;
    volatile boolean light = false;
    /** The stream's account, user:password. */
    volatile String account = "micronscope:YOUR_PASSWORD";
    /** Each command received, without its ';'. */
    final List<String> commands = new CopyOnWriteArrayList<>();
    /** Streams being sent now. */
    final AtomicInteger streams = new AtomicInteger();
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();

    public Microscope(int sharpest) throws IOException {
        this.sharpest = sharpest;
        serve(8080, this::stream);
        serve(2002, this::commands);
    }

    interface Handler {
        void handle(Socket socket) throws Exception;
    }

    interface Task {
        void run() throws Exception;
    }

    private void serve(int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        sockets.add(server);
        daemon(() -> {
            while (true) {
                Socket socket = server.accept();
                sockets.add(socket);
                daemon(() -> {
                    try (socket) {
                        handler.handle(socket);
                    }
                });
            }
        });
    }

    private static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void stream(Socket socket) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String request = reader.readLine(), line;
        boolean authorized = false;
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            authorized |= line.equals("Authorization: Basic " + Base64.getEncoder().encodeToString(account.getBytes()));
        }
        OutputStream out = socket.getOutputStream();
        if (request == null || !request.startsWith("GET /?action=stream ")) {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
        } else if (!authorized) {
            out.write("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"microscope\"\r\nContent-Length: 0\r\n\r\n".getBytes());
        } else {
            out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=frame\r\n\r\n".getBytes());
            streams.incrementAndGet();
            try {
                while (true) {
                    byte[] jpeg = frame();
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
                    out.write(jpeg);
                    out.write("\r\n".getBytes());
                    out.flush();
                    Thread.sleep(100);
                }
            } finally {
                streams.decrementAndGet();
            }
        }
    }

    /** A 320x240 checkerboard whose contrast falls with the distance from the sharpest position. */
    byte[] frame() throws IOException {
        double contrast = 100 / (1 + Math.abs(position - sharpest) / 100);
        int base = light ? 150 : 100;
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                int grey = (int) (((x / 16 + y / 16) % 2 == 0) ? base + contrast : base - contrast);
                image.setRGB(x, y, grey * 0x010101);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** Reads commands ending in ';', carries each out and replies "ok" when it is done. */
    private void commands(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        StringBuilder command = new StringBuilder();
        for (int c; (c = in.read()) >= 0; ) {
            if (c != ';') {
                command.append((char) c);
                continue;
            }
            String text = command.toString().trim();
            command.setLength(0);
            System.out.println("microscope: " + text);
            commands.add(text);
            carryOut(text.split(" +"));
            socket.getOutputStream().write("ok".getBytes());
        }
    }

    private void carryOut(String[] words) throws InterruptedException {
        double x = 0, speed = SPEED;
        for (String word : words) {
            if (word.startsWith("X")) x = Double.parseDouble(word.substring(1));
            if (word.startsWith("V")) speed = Double.parseDouble(word.substring(1));
        }
        switch (words[0]) {
            case "G0": moveTo(position + x, speed); break;
            case "G1": moveTo(x, speed); break;
            case "G90": moveTo(0, speed); break;
            case "G4": light = !light; break;
        }
    }

    /** Moves in 10 ms steps at speed units per 3 s, so a sweep shows enough frames to find the sharpest. */
    private void moveTo(double target, double speed) throws InterruptedException {
        while (position != target) {
            double step = speed / 300;
            position = Math.abs(target - position) <= step ? target : position + Math.signum(target - position) * step;
            Thread.sleep(10);
        }
    }

    @Override
    public void close() throws IOException {
        for (Closeable socket : sockets) socket.close();
    }
}
