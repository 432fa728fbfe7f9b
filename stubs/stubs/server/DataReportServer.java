/*
 * Stand-in for the TPF data-report service (TPFUrl.DATA_REPORT, tpfSdk_Env.cfg key
 * "dataReportUrl"; a custom event report names its own site and path, which may point here too).
 * It takes event posts on any path, keeps each one (path, query and body) in the order they
 * arrive and answers {"retcode":0}. Tests and the start read the events back with events().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DataReportServer extends StubHttpServer {

    /** One event as it was received. */
    public static class Event {
        public final String path;
        /** The decoded query, null when there is none. */
        public final String query;
        public final String body;

        Event(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    private final List<Event> events = new ArrayList<>();

    public DataReportServer() {
    }

    /** Every event received so far, oldest first. */
    public List<Event> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    @Override
    protected void routes() {
        handle("/", new Route() {
            @Override
            public Reply answer(HttpExchange exchange, byte[] body) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    return new Reply(405, "{\"retcode\":1,\"msg\":\"events are posted\"}".getBytes(StandardCharsets.UTF_8));
                }
                synchronized (events) {
                    events.add(new Event(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(),
                            new String(body, StandardCharsets.UTF_8)));
                }
                return Reply.json("{\"retcode\":0}");
            }
        });
    }
}
