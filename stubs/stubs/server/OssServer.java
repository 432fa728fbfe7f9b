/*
 * Stand-in for the object storage (OSS) host that the OSS Android SDK uploads to. The SDK sends a
 * numeric-IP endpoint such as http://127.0.0.1:PORT path-style: PUT /<bucket>/<key>. This server
 * keeps buckets and their objects, checks each put's Content-MD5 against the bytes received, and
 * answers with the ETag, the CRC-64 (ECMA-182, as the SDK's check computes it) and a request id.
 * The SDK reads those headers by their exact names (ETag, x-oss-...), which the JDK's HttpServer
 * would rewrite (Etag, X-oss-...), so this stand-in serves HTTP on its own socket.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class OssServer extends StubHttpServer {

    /** Reflected form of the ECMA-182 polynomial, as used by the OSS CRC-64. */
    private static final long CRC64_POLY = 0xC96C5795D7870F42L;

    private final Map<String, Map<String, byte[]>> buckets = new HashMap<>();

    private final AtomicLong requestIds = new AtomicLong();

    public OssServer() {
    }

    /** Seeds an empty bucket; puts to a bucket that was not created answer NoSuchBucket. */
    public synchronized void createBucket(String bucket) {
        if (!buckets.containsKey(bucket)) {
            buckets.put(bucket, new HashMap<String, byte[]>());
        }
    }

    /** The stored bytes of bucket/key, or null if there is no such object. */
    public synchronized byte[] getObject(String bucket, String key) {
        Map<String, byte[]> objects = buckets.get(bucket);
        return objects == null ? null : objects.get(key);
    }

    private ServerSocket socket;

    @Override
    public synchronized String start() throws IOException {
        if (socket == null) {
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            final ServerSocket listening = socket;
            Thread acceptor = new Thread(new Runnable() {
                @Override
                public void run() {
                    accept(listening);
                }
            }, "oss-stand-in");
            acceptor.setDaemon(true);
            acceptor.start();
        }
        return baseUrl();
    }

    @Override
    public synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    @Override
    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** Paths are served by the socket loop below, not by StubHttpServer's routes. */
    @Override
    protected void routes() {
    }

    private void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            try (Socket client = listening.accept()) {
                serve(client);
            } catch (IOException e) {
                // closed by stop(), or the client went away: next connection
            }
        }
    }

    /** One request per connection: request line, headers, Content-Length body; then closes. */
    private void serve(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        String length = headers.get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        for (int off = 0, n; off < body.length; off += n) {
            if ((n = in.read(body, off, body.length - off)) < 0) {
                throw new IOException("body cut short");
            }
        }
        Reply reply = put(requestLine[0], URI.create(requestLine[1]).getPath(), headers.get("content-md5"), body);
        byte[] out = reply.body == null ? new byte[0] : reply.body;
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status).append(reply.status == 200 ? " OK" : " Error").append("\r\n");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        // Every answer closes the connection after one request, unlike OSS, which keeps HTTP/1.1
        // connections open for further requests.
        head.append("Content-Length: ").append(out.length).append("\r\nConnection: close\r\n\r\n");
        OutputStream os = client.getOutputStream();
        os.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        os.write(out);
        os.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private Reply put(String method, String path, String contentMd5, byte[] body) {
        String requestId = String.format("%024X", requestIds.incrementAndGet());
        // Only PutObject is served here, and every other method answers 405. OSS also serves
        // GetObject, HeadObject, DeleteObject and other calls on these same paths.
        if (!"PUT".equals(method)) {
            return error(405, "MethodNotAllowed", "only PutObject is served", requestId);
        }
        int slash = path.indexOf('/', 1);
        if (slash < 0 || slash == path.length() - 1) {
            return error(400, "InvalidObjectName", "expected /<bucket>/<key>", requestId);
        }
        String bucket = path.substring(1, slash);
        String key = path.substring(slash + 1);
        byte[] md5 = md5(body);
        if (contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5))) {
            return error(400, "InvalidDigest", "The Content-MD5 you specified was invalid", requestId);
        }
        // The put is stored without looking at any Authorization header. OSS rejects a request
        // whose signature does not match, unless the bucket allows anonymous writes.
        synchronized (this) {
            Map<String, byte[]> objects = buckets.get(bucket);
            if (objects == null) {
                return error(404, "NoSuchBucket", "The specified bucket does not exist", requestId);
            }
            objects.put(key, body);
        }
        Reply reply = new Reply(200, null);
        reply.headers.put("ETag", "\"" + hex(md5) + "\"");
        reply.headers.put("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(body)));
        reply.headers.put("x-oss-request-id", requestId);
        return reply;
    }

    private static Reply error(int status, String code, String message, String requestId) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
            + "</Code><Message>" + message + "</Message><RequestId>" + requestId
            + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        Reply reply = new Reply(status, xml.getBytes(StandardCharsets.UTF_8));
        reply.headers.put("Content-Type", "application/xml");
        reply.headers.put("x-oss-request-id", requestId);
        return reply;
    }

    /** CRC-64/ECMA-182 in its reflected form: initial value and final xor all ones. */
    private static long crc64(byte[] data) {
        long crc = ~0L;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ CRC64_POLY : crc >>> 1;
            }
        }
        return ~crc;
    }

}
