/*
 * Stands in for the plain file (CDN) server the game's downloads come from: serves the bytes
 * a test puts under a path, with Content-Length, and answers Range requests (bytes=a-b, bytes=a-)
 * with 206 and Content-Range, as the downloader asks for parts of a file.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileServer extends StubHttpServer {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();

    /** Serves the bytes under the path (e.g. "/game/patch.zip"); returns the file's full URL. */
    public String addFile(String path, byte[] data) {
        files.put(path, data.clone());
        return baseUrl() + path;
    }

    /** While failing, requests for the path are answered with 500. */
    public void setFailing(String path, boolean fail) {
        if (fail) {
            failing.add(path);
        } else {
            failing.remove(path);
        }
    }

    /** How many requests the path has had. */
    public int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    @Override
    protected void routes() {
        handle("/", new Route() {
            @Override
            public Reply answer(HttpExchange exchange, byte[] body) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.merge(path, 1, Integer::sum);
                if (failing.contains(path)) {
                    return new Reply(500, null);
                }
                byte[] data = files.get(path);
                if (data == null) {
                    return new Reply(404, null);
                }
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range == null || !range.startsWith("bytes=")) {
                    return new Reply(200, data);
                }
                // HTTP also reads bytes=-n as the last n bytes, allows several ranges separated by
                // commas, and answers 416 to a start at or past the end of the file; this stub
                // handles none of these the way HTTP does.
                String[] ends = range.substring(6).split("-", -1);
                int from = Integer.parseInt(ends[0].trim());
                int to = ends[1].trim().isEmpty() ? data.length - 1
                        : Math.min(Integer.parseInt(ends[1].trim()), data.length - 1);
                Reply reply = new Reply(206, Arrays.copyOfRange(data, from, to + 1));
                reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                return reply;
            }
        });
    }
}
