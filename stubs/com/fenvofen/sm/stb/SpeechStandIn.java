package com.fenvofen.sm.stb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * Stand-in for the speech recognizer that the remote's voice button posts to (the app's
 * "prefSpeechApiUrl" setting), written from RemoteListener: POST <path>?...&lang=..  with
 * "audio/L16; rate=8000" PCM. It recognizes no words: it answers a first line that is an empty
 * result ("[]}" at index 33, 37 characters with its newline, which the app drops) and, when the
 * clip holds sound, a result whose transcript tells how long the sound lasted.
 *
 * java -cp target/classes com.fenvofen.sm.stb.SpeechStandIn [port]  (default 8803); then set
 * prefSpeechApiUrl to http://127.0.0.1:<port>/speech-api/v2/recognize
 */
public class SpeechStandIn {
    public static final String PATH = "/speech-api/v2/recognize";
    private static final String EMPTY_RESULT = "{\"result\": [], \"interim_results\":[]}\n";
    /** 16-bit samples whose size stays under this count as silence */
    private static final int SILENCE = 500;
    private static final int RATE = 8000;

    private final HttpServer server;

    public SpeechStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = recognize(read(exchange.getRequestBody())).getBytes("UTF-8");
                StbStandIn.reply(exchange, "application/json; charset=utf-8", body);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8803;
        new SpeechStandIn(port);
        System.out.println("speech stand-in on http://127.0.0.1:" + port + PATH);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** pcm: 16-bit little-endian mono samples at 8000 Hz */
    static String recognize(byte[] pcm) {
        int sound = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            if (Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))) >= SILENCE) {
                sound++;
            }
        }
        if (sound == 0) {
            return EMPTY_RESULT;
        }
        String transcript = String.format(Locale.US, "%.1f seconds of sound", sound / (double) RATE);
        return EMPTY_RESULT + "{\"result\":[{\"alternative\":[{\"transcript\":\"" + transcript
                + "\",\"confidence\":1}],\"final\":true}],\"result_index\":0}\n";
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
