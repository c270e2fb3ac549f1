/*
 * Stand-in for the SDK's backend (the maker's server is not here): a JDK-only HTTP server on
 * 127.0.0.1 that reads a settings file (see backend.properties beside this folder), answers the
 * config request with the app's ad units and whether the user is in holdout, refuses a wrong API
 * key (401) or an unknown app (404), and keeps and prints every event posted to it.
 *
 * Run: java stubs/backend/com/garsavan/backend/BackendServer.java stubs/backend/backend.properties 8080
 */
package com.garsavan.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.Properties;

public final class BackendServer {
    /** The JSON body of every event received, in arrival order. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final Properties settings = new Properties();
    private final HttpServer server;

    public BackendServer(Path settingsFile, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(settingsFile)) {
            settings.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config", this::config);
        server.createContext("/events", this::event);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("backend listening on " + backend.endpoint());
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void config(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String appId = query.getOrDefault("appId", "");
        String inter = settings.getProperty("app." + appId + ".INTER");
        String reward = settings.getProperty("app." + appId + ".REWARD");
        if (!authorized(exchange)) {
            reply(exchange, 401, "config " + query + " -> refused: wrong API key", "{\"error\":\"wrong API key\"}");
        } else if (inter == null && reward == null) {
            reply(exchange, 404, "config " + query + " -> refused: unknown app", "{\"error\":\"unknown app\"}");
        } else {
            boolean holdout = Arrays.asList(settings.getProperty("holdoutUsers", "").split(","))
                    .contains(query.getOrDefault("userId", ""));
            String body = "{\"holdout\":" + holdout + ",\"adUnits\":{\"INTER\":" + units(inter)
                    + ",\"REWARD\":" + units(reward) + "}}";
            reply(exchange, 200, "config " + query + " -> " + body, body);
        }
    }

    private void event(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!authorized(exchange)) {
            reply(exchange, 401, "event refused: wrong API key", "{\"error\":\"wrong API key\"}");
            return;
        }
        events.add(body);
        reply(exchange, 200, "event " + body, "{}");
    }

    private boolean authorized(HttpExchange exchange) {
        return settings.getProperty("apiKey", "").equals(exchange.getRequestHeaders().getFirst("X-Api-Key"));
    }

    /** "unitA:10,unitB:5" becomes [{"adUnitId":"unitA","timeoutSecs":10},...]. */
    private static String units(String spec) {
        StringJoiner json = new StringJoiner(",", "[", "]");
        for (String unit : spec == null ? new String[0] : spec.split(",")) {
            if (unit.isBlank()) continue;
            String[] idTimeout = unit.trim().split(":");
            json.add("{\"adUnitId\":\"" + idTimeout[0] + "\",\"timeoutSecs\":" + Integer.parseInt(idTimeout[1]) + "}");
        }
        return json.toString();
    }

    private static void reply(HttpExchange exchange, int status, String logLine, String body) throws IOException {
        System.out.println(logLine);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
