/*
 * Base of the stand-in servers in stubs/: a small HTTP server on this machine (127.0.0.1, a free
 * port) that stands for one of the game's servers, which can't be had here. Each stand-in adds
 * its paths with handle(...) and answers from what it keeps.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class StubHttpServer {

    /** Answers one request; returns the status and the body to send. */
    public interface Route {
        Reply answer(HttpExchange exchange, byte[] body) throws IOException;
    }

    public static class Reply {
        public final int status;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public static Reply json(String json) {
            return new Reply(200, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private HttpServer server;

    /** Starts on 127.0.0.1 with a free port and returns the base URL, e.g. http://127.0.0.1:4711 */
    public synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            routes();
            server.start();
        }
        return baseUrl();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds the stand-in's paths with handle(path, route). */
    protected abstract void routes();

    protected void handle(String path, final Route route) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Reply reply;
                try {
                    reply = route.answer(exchange, readAll(exchange.getRequestBody()));
                } catch (RuntimeException e) {
                    reply = new Reply(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
                for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                    exchange.getResponseHeaders().set(h.getKey(), h.getValue());
                }
                byte[] out = reply.body == null ? new byte[0] : reply.body;
                exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
                if (out.length > 0) {
                    OutputStream os = exchange.getResponseBody();
                    os.write(out);
                }
                exchange.close();
            }
        });
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /** Parses a query string or a form body (a=1&b=2) into a map. */
    public static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The MD5 digest of data. */
    protected static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MD5 of text's UTF-8 bytes as 32 upper-case hex digits. */
    protected static String md5(String text) {
        return hex(md5(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** bytes as upper-case hex digits. */
    protected static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
