/*
 * Stand-in for a SHOUTCAST server (one can't be had here); not part of the app. It serves on
 * 127.0.0.1 a live audio stream (a 440 Hz tone as 16-bit mono WAV at 8000 Hz, 128 kbit/s, sent in
 * real time) and the server's status page /7.html, computed from its own state: listeners
 * connected now, peak, maximum, unique listeners, bitrate and the song title it was started with.
 *
 * Run: java stubs/shoutcast/ShoutcastServer.java PORT "Song title" [MAX_LISTENERS]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ShoutcastServer {
    static final int SAMPLE_RATE = 8000;
    static final int BITRATE = SAMPLE_RATE * 16 / 1000;

    final String songTitle;
    final int maxListeners;
    int peakListeners;
    // listeners connected now, by address
    final Map<String, Integer> listeners = new HashMap<>();

    ShoutcastServer(String songTitle, int maxListeners) {
        this.songTitle = songTitle;
        this.maxListeners = maxListeners;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/shoutcast/ShoutcastServer.java PORT \"Song title\" [MAX_LISTENERS]");
            System.exit(2);
        }
        final ShoutcastServer state = new ShoutcastServer(args[1], args.length > 2 ? Integer.parseInt(args[2]) : 32);
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/7.html", state::status);
        server.createContext("/", state::stream);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("SHOUTCAST stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ playing \"" + args[1] + "\"");
    }

    synchronized String statusLine() {
        int current = 0;
        for (int n : listeners.values()) {
            current += n;
        }
        // the stream status is 1: the tone generator is the source and always connected
        return current + ",1," + peakListeners + "," + maxListeners + "," + listeners.size() + "," + BITRATE + "," + songTitle;
    }

    void status(HttpExchange exchange) throws IOException {
        final byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + statusLine()
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    synchronized boolean join(String address) {
        int current = 0;
        for (int n : listeners.values()) {
            current += n;
        }
        if (current >= maxListeners) {
            return false;
        }
        listeners.merge(address, 1, Integer::sum);
        peakListeners = Math.max(peakListeners, current + 1);
        return true;
    }

    synchronized void leave(String address) {
        if (listeners.merge(address, -1, Integer::sum) == 0) {
            listeners.remove(address);
        }
    }

    void stream(HttpExchange exchange) throws IOException {
        final String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (!join(address)) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // icy-name carries the song title and no icy-metaint header is sent, whatever the
            // client asks, so the stream holds no in-band title updates; a SHOUTCAST server uses
            // icy-name for the station name and interleaves StreamTitle metadata blocks, announced
            // by icy-metaint, when a client sends Icy-MetaData: 1.
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            final byte[] second = new byte[SAMPLE_RATE * 2];
            long sample = 0;
            while (true) {
                for (int i = 0; i < SAMPLE_RATE; i++, sample++) {
                    final short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
                    second[2 * i] = (byte) value;
                    second[2 * i + 1] = (byte) (value >> 8);
                }
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            leave(address);
            exchange.close();
        }
    }

    // a WAV header whose sizes say "as long as it goes"
    static byte[] wavHeader() {
        final byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, 0xFFFFFFFF);
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        h[20] = 1; // PCM
        h[22] = 1; // mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE * 2);
        h[32] = 2;
        h[34] = 16;
        put(h, 36, "data");
        putInt(h, 40, 0xFFFFFFFF);
        return h;
    }

    static void put(byte[] b, int at, String s) {
        System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, at, s.length());
    }

    static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
