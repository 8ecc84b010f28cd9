/*
 * Stand-in for the game's server, used by the tests and by the README's start command.
 * A small HTTP server on loopback with in-memory state (GameBackend), answering every path that
 * HttpRequest and ServerUtilities POST to. The app is pointed at it through the Java system
 * property jalsarex.server (read in HttpRequest.Set), e.g. -Djalsarex.server=http://127.0.0.1:PORT
 * Only the JDK's HttpServer and org.json are used.
 */
package com.jalsarex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves HTTP on loopback from a cached pool of daemon threads, and every request goes through
 * handle. handle parses the form body and answers the fixed check_version path without checking
 * hash_app. Any other path not under /hsg/ and ending in .asp gets 404. For the rest, hash_app
 * must match APP_HASH; then the name between "/hsg/" and ".asp" (for example, /hsg/extra.asp gives
 * "extra") and the form go to GameBackend. A null answer gives 404, and a RuntimeException gives
 * 500, both with "{}". Every reply is escaped to ASCII, and stop closes both the server and the
 * pool.
 */
public final class GameServer {

    /** What HttpRequest sends as hash_app: Utility.getMD5("YOUR_APP_SECRET"), lower-case hex. */
    static final String APP_HASH = md5("YOUR_APP_SECRET");
    private static final String VERSION_PATH = "/cervellone/hsg-api/1.0/mobile/check_version";

    private final HttpServer http;
    private final ExecutorService pool;
    private final GameBackend backend = new GameBackend();

    private GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "game-server-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1 on a free port and starts answering. */
    public static GameServer start() throws IOException {
        return start(0);
    }

    /** Binds 127.0.0.1 on the given port (0: a free one) and starts answering. */
    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer(port);
        server.http.start();
        return server;
    }

    /** "http://127.0.0.1:PORT": the value for the jalsarex.server property. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** What the version check (check_version) answers: update flag, banner image URL, store link. */
    public void setUpdate(boolean available, String bannerUrl, String storeLink) {
        backend.setUpdate(available, bannerUrl, storeLink);
    }

    /** The banner image URL that endmatch2.asp answers (a sponsor banner at start). */
    public void setMatchBanner(String url) {
        backend.setMatchBanner(url);
    }

    /** Drops every extra group and item, so extra.asp answers an empty list. */
    public void clearExtras() {
        backend.clearExtras();
    }

    /** The push tokens sent to setdevtok.asp: Utente -> regId (a copy). */
    public Map<String, String> pushTokens() {
        return backend.pushTokens();
    }

    /** The school suggestions sent to send_sugg.asp, each "commune id|school name" (a copy). */
    public java.util.List<String> schoolSuggestions() {
        return backend.suggestions();
    }

    /** Starts the stand-in (optional argument: the port), prints its URL and keeps running. */
    public static void main(String[] args) throws Exception {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = parseForm(ex);
            if (path.equals(VERSION_PATH)) {
                body = backend.versionCheck().toString();
            } else if (!path.startsWith("/hsg/") || !path.endsWith(".asp")) {
                status = 404;
                body = "{}";
            } else if (!APP_HASH.equalsIgnoreCase(form.getOrDefault("hash_app", ""))) {
                body = "{\"android\":\"0\"}"; // every path but the version check checks hash_app
            } else {
                JSONObject answer = backend.answer(path.substring(5, path.length() - 4), form);
                if (answer == null) {
                    status = 404;
                    body = "{}";
                } else {
                    body = answer.toString();
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = "{}";
        }
        byte[] out = ascii(body).getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Form-encoded body; a pair without '=' (a null value in the app) reads as "". Without a
     * charset in Content-Type, ISO-8859-1: what the app's UrlEncodedFormEntity(list) encodes in.
     */
    static Map<String, String> parseForm(HttpExchange ex) throws IOException {
        Charset cs = StandardCharsets.ISO_8859_1;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().contains("charset=")) {
            try {
                cs = Charset.forName(type.substring(type.toLowerCase().indexOf("charset=") + 8).trim());
            } catch (RuntimeException ignored) {
                // keep ISO-8859-1
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(buf.toByteArray(), StandardCharsets.US_ASCII).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs.name());
            form.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs.name()));
        }
        return form;
    }

    /** The app reads answers with the platform charset: non-ASCII goes out as \\uXXXX. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
