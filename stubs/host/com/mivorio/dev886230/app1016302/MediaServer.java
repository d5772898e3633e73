/*
 * Serves a generated 440 Hz tone over HTTP on two local ports. The first port is a station with a
 * status page, a WAV file and a podcast feed. The second port carries the stream only. The stream
 * and the status page share listener counts, kept under the instance lock.
 */
package com.mivorio.dev886230.app1016302;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the outside media servers the shipped playlists name, run on this machine: a
 * SHOUTcast radio station (its stream at /stream and its status page at /7.html), a remote audio
 * file at /files/remote_track.wav and a podcast feed at /feed.xml whose enclosures are served
 * under /episodes/. The port after it serves the same stream with no status page, as a station
 * whose 7.html cannot be had. The audio is a generated tone: 8 kHz, 16-bit mono PCM in WAV,
 * which makes the stream's bitrate 128 kbps.
 *
 * Start: java stubs/host/com/mivorio/dev886230/app1016302/MediaServer.java [port]
 */
public final class MediaServer {
    public static final int DEFAULT_PORT = 8765;
    private static final int SAMPLE_RATE = 8000;
    private static final int MAX_LISTENERS = 100;
    private static final String[] SONGS = {
            "Stub Radio, Live: Tones, Beeps and Hums", "The Sine Waves - 440, Again"};

    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    /** Starts the server on port and port + 1, or does nothing when port is already taken. */
    public static void ensureStarted(int port) throws IOException {
        try {
            new MediaServer().start(port);
        } catch (BindException alreadyRunning) {
            // Another instance serves this port.
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new MediaServer().start(port);
        System.out.println("Media server on http://localhost:" + port + "/ and :" + (port + 1));
    }

    private void start(int port) throws IOException {
        HttpServer station = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        station.createContext("/stream", this::stream);
        station.createContext("/7.html", this::status);
        station.createContext("/files/", exchange -> send(exchange, "audio/wav", wav(3)));
        station.createContext("/episodes/", exchange -> send(exchange, "audio/wav", wav(2)));
        station.createContext("/feed.xml", exchange -> send(exchange, "application/rss+xml",
                feed("http://localhost:" + port).getBytes(StandardCharsets.UTF_8)));
        station.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(MediaServer::daemon));
        HttpServer silent = HttpServer.create(new InetSocketAddress("localhost", port + 1), 0);
        silent.createContext("/stream", this::stream);
        silent.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(MediaServer::daemon));
        station.start();
        silent.start();
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "MediaServer");
        thread.setDaemon(true);
        return thread;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        if (!exchange.getRequestURI().getPath().matches("/(feed\\.xml|(files|episodes)/[\\w.-]+\\.wav)")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The SHOUTcast v1 status line: current, status, peak, max, unique, bitrate, song title. */
    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The status field is always 1, the maximum is a fixed 100, and the song title changes
            // with the clock minute rather than with what is playing. A SHOUTcast server takes
            // these from its configuration and its current stream.
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + (SAMPLE_RATE * 16 / 1000) + ","
                    + SONGS[(int) (System.currentTimeMillis() / 60000 % SONGS.length)];
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends the tone in one-second pieces, in real time, until the listener goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        // The stream goes out as a plain HTTP 200 carrying a WAV header and raw PCM, with no ICY
        // headers or metadata. A SHOUTcast v1 server answers with ICY headers and compressed
        // audio.
        exchange.sendResponseHeaders(200, 0);
        byte[] second = tone(1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wav(0), 0, 44);
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // The listener closed the connection.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private static String feed(String base) {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= 2; i++) {
            items.append("<item><title>Episode ").append(i).append("</title>")
                    .append("<description>Tone number ").append(i).append("</description>")
                    .append("<enclosure url=\"").append(base).append("/episodes/episode").append(i)
                    .append(".wav\" type=\"audio/wav\" length=\"").append(wav(2).length).append("\"/></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>Stub Podcast</title><description>Tones served on this machine</description>"
                + items + "</channel></rss>";
    }

    private static byte[] tone(int seconds) {
        byte[] pcm = new byte[SAMPLE_RATE * 2 * seconds];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /** A WAV file of the tone; its header alone when seconds is 0. */
    private static byte[] wav(int seconds) {
        byte[] pcm = tone(seconds);
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + pcm.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return wav.array();
    }
}
