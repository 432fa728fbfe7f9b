/*
 * Stand-in for the TPF proxy service (TPFUrl.Host.TPF_PROXY, tpfSdk_Env.cfg key "tpfProxyUrl"):
 * JSON posts to PATH, the message chosen by the X-Tpf-Msg-Id header. Each post must be signed
 * for a registered app as the SDK's requests sign it. msgId 4025 answers the log settings given
 * with setLogSettings; msgId 4028 keeps the uploaded log files that the SDK reports.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyServer extends StubHttpServer {

    public static final String PATH = "/proxy";

    /** appId -> {appKey, appSecret} */
    private final Map<String, String[]> apps = new ConcurrentHashMap<>();

    private final List<String> reportedFiles = new ArrayList<>();

    private volatile String logSettings;

    public ProxyServer() {
    }

    /** Registers an app whose requests are accepted when signed with its key and secret. */
    public void addApp(String appId, String appKey, String appSecret) {
        apps.put(appId, new String[]{appKey, appSecret});
    }

    /**
     * The "cfg" object that 4025 answers with (writerProp, uploadProp); null means no settings,
     * answered with opCode 0.
     */
    public void setLogSettings(String cfgJson) {
        logSettings = cfgJson;
    }

    /** Every log file reported with 4028 so far, each entry of logFiles as JSON. */
    public List<String> reportedFiles() {
        synchronized (reportedFiles) {
            return new ArrayList<>(reportedFiles);
        }
    }

    @Override
    protected void routes() {
        handle(PATH, new Route() {
            @Override
            public Reply answer(HttpExchange exchange, byte[] body) throws IOException {
                Headers h = exchange.getRequestHeaders();
                String msgId = h.getFirst("X-Tpf-Msg-Id");
                if (!signed(h, msgId, body)) {
                    return reply(403, -1, "signature mismatch");
                }
                JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                if ("4025".equals(msgId)) {
                    String cfg = logSettings;
                    if (cfg == null) {
                        return reply(200, 0, "no log settings");
                    }
                    JsonObject answer = new JsonObject();
                    answer.addProperty("opCode", 1);
                    answer.add("cfg", JsonParser.parseString(cfg));
                    return Reply.json(answer.toString());
                }
                if ("4028".equals(msgId)) {
                    synchronized (reportedFiles) {
                        for (JsonElement file : request.getAsJsonArray("logFiles")) {
                            reportedFiles.add(file.toString());
                        }
                    }
                    return reply(200, 1, "ok");
                }
                return reply(404, -1, "unknown msgId " + msgId);
            }
        });
    }

    /**
     * X-Tpf-Signature is the upper-case hex MD5 of appId, msgId, Base64 MD5 of the body, appKey,
     * timestamp and appSecret joined with \n.
     */
    private boolean signed(Headers h, String msgId, byte[] body) {
        String appId = h.getFirst("X-Tpf-App-Id");
        String appKey = h.getFirst("X-Tpf-App-Key");
        String[] app = appId == null ? null : apps.get(appId);
        if (app == null || !app[0].equals(appKey)) {
            return false;
        }
        String contentMd5 = Base64.getEncoder().encodeToString(md5(body));
        String plain = appId + "\n" + msgId + "\n" + contentMd5 + "\n" + appKey + "\n"
            + h.getFirst("X-Tpf-Timestamp") + "\n" + app[1];
        return hex(md5(plain.getBytes(StandardCharsets.UTF_8))).equals(h.getFirst("X-Tpf-Signature"));
    }

    private static Reply reply(int status, int opCode, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("opCode", opCode);
        answer.addProperty("msg", msg);
        Reply reply = Reply.json(answer.toString());
        return status == 200 ? reply : new Reply(status, reply.body);
    }
}
