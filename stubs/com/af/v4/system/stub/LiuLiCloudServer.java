// Stand-in for the LiuLi config cloud, which can't be had: a small HTTP server on loopback, on a
// free port, serving the configs and the newest SystemV4 version that its caller puts in.
package com.af.v4.system.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONObject;

public class LiuLiCloudServer implements AutoCloseable {
    private final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    private final String newestVersion;
    private final HttpServer server;

    public LiuLiCloudServer(String newestVersion) throws IOException {
        this.newestVersion = newestVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/liuli/logic/getConfigByClient", exchange -> reply(exchange, this::getConfig));
        server.createContext("/liuli/logic/checkV4Version", exchange -> reply(exchange, this::checkV4Version));
        server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void addConfig(String namespaceName, String environment, String configName, String type, JSONObject content) {
        configs.put(namespaceName + "_" + environment + "_" + configName, new JSONObject().put("type", type).put("content", content));
    }

    private JSONObject getConfig(JSONObject params) {
        String configName = params.optString("configName");
        JSONObject config = configs.get(params.optString("namespaceName") + "_" + params.optString("environment") + "_" + configName);
        if (config == null) {
            return new JSONObject().put("code", 404).put("msg", "config not found: " + configName);
        }
        return new JSONObject().put("code", 200).put("data", config);
    }

    private JSONObject checkV4Version(JSONObject params) {
        if (!params.has("version")) {
            return new JSONObject().put("code", 400).put("msg", "version is required");
        }
        boolean hasUpdate = !newestVersion.equals(params.getString("version"));
        return new JSONObject().put("code", 200).put("data", new JSONObject().put("hasUpdate", hasUpdate));
    }

    private static void reply(HttpExchange exchange, Function<JSONObject, JSONObject> logic) throws IOException {
        JSONObject params = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] body = logic.apply(params).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
