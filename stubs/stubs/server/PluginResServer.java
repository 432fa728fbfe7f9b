/*
 * Stand-in for the plugin-resource service of the plugin manager: it keeps the plugin packages
 * (signed zips) it is given, answers the plugin list request that PluginInventoryMgr posts
 * ({"appId":...} with header "sign" = lower-case hex MD5 of the body) with the newest version of
 * each package, and serves the packages at the URLs it lists.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginResServer extends StubHttpServer {

    /** errorCode of an answered list request; anything else tells the SDK to use its cache. */
    private static final int OK = 1;
    private static final int BAD_SIGN = 401;
    private static final int NO_APP = 404;

    private static final Gson GSON = new Gson();

    /** Newest package of each plugin name. */
    private final Map<String, Package> mPackages = new LinkedHashMap<>();
    /** App ids of the list requests received, in order. */
    private final List<String> mAskedAppIds = new ArrayList<>();

    private static final class Package {
        String name;
        int version;
        byte[] bytes;
        String md5;
        String preload;
    }

    public PluginResServer() {
    }

    /** Adds (or replaces with a new version) a plugin package; the list gives its MD5 and URL. */
    public synchronized void addPackage(String name, int version, byte[] bytes) {
        addPackage(name, version, bytes, null);
    }

    /** As above; the list also gives preload ("1": the SDK preloads the plugin's page once installed). */
    public synchronized void addPackage(String name, int version, byte[] bytes, String preload) {
        Package p = new Package();
        p.preload = preload;
        p.name = name;
        p.version = version;
        p.bytes = bytes.clone();
        p.md5 = hex(md5(p.bytes)).toLowerCase();
        mPackages.put(name, p);
    }

    /** The URL the SDK posts the list request to (the "pluginResUrl" of tpfSdk_Env.cfg). */
    public String listUrl() {
        return baseUrl() + "/plugin/list";
    }

    /** App ids of the list requests received so far, oldest first. */
    public synchronized List<String> askedAppIds() {
        return new ArrayList<>(mAskedAppIds);
    }

    @Override
    protected void routes() {
        handle("/plugin/list", new Route() {
            @Override
            public Reply answer(HttpExchange exchange, byte[] body) {
                return list(exchange.getRequestHeaders().getFirst("sign"), new String(body, StandardCharsets.UTF_8));
            }
        });
        handle("/plugin/pkg/", new Route() {
            @Override
            public Reply answer(HttpExchange exchange, byte[] body) {
                return pkg(exchange.getRequestURI().getPath().substring("/plugin/pkg/".length()));
            }
        });
    }

    private synchronized Reply list(String sign, String body) {
        JsonObject answer = new JsonObject();
        if (sign == null || !sign.equals(hex(md5(body.getBytes(StandardCharsets.UTF_8))).toLowerCase())) {
            answer.addProperty("errorCode", BAD_SIGN);
            answer.addProperty("msg", "bad sign");
            return Reply.json(answer.toString());
        }
        JsonObject request = GSON.fromJson(body, JsonObject.class);
        String appId = request != null && request.has("appId") && !request.get("appId").isJsonNull()
                ? request.get("appId").getAsString() : "";
        if (appId.isEmpty()) {
            answer.addProperty("errorCode", NO_APP);
            answer.addProperty("msg", "no appId");
            return Reply.json(answer.toString());
        }
        mAskedAppIds.add(appId);
        List<Map<String, Object>> content = new ArrayList<>();
        for (Package p : mPackages.values()) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("display_name", p.name);
            info.put("plugin_name", p.name);
            info.put("version_code", p.version);
            info.put("min_versioncode", 0);
            info.put("plugin_type", 1);
            info.put("url", baseUrl() + "/plugin/pkg/" + p.name + "/" + p.version);
            info.put("file_md5", p.md5);
            info.put("preload", p.preload); // left out when null
            content.add(info);
        }
        answer.addProperty("errorCode", OK);
        answer.addProperty("content", GSON.toJson(content));
        return Reply.json(answer.toString());
    }

    /**
     * path is "name/version"; only the version the list gives is served, whole (no byte ranges:
     * with a known length okdownload pre-allocates the file, which Robolectric can't do).
     */
    private synchronized Reply pkg(String path) {
        int slash = path.indexOf('/');
        Package p = slash < 0 ? null : mPackages.get(path.substring(0, slash));
        if (p == null || !path.substring(slash + 1).equals(Integer.toString(p.version))) {
            return new Reply(404, "no such package".getBytes(StandardCharsets.UTF_8));
        }
        Reply reply = new Reply(200, p.bytes);
        reply.headers.put("Content-Type", "application/octet-stream");
        return reply;
    }
}
