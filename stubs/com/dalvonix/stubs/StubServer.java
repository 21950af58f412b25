/*
 * Every request goes through one handler: route splits the path, sending /agents/{id}/... to that
 * sandbox's AgentStub with the prefix stripped, and /sandboxes[/{id}] to publicApi, which checks
 * the Bearer key before creating, listing, reading or deleting entries, while agent routes need no
 * key. A byte[] result is sent raw as octet-stream, anything else as JSON, with null sent as {}. A
 * StubError sets its own status, a NoSuchFileException gives 404 and any other exception 500, all
 * in the same error shape. Sandboxes sit in a concurrent map under a short random id, each pairing
 * its info object with an AgentStub, which is also told whether the template name contains
 * "desktop".
 */
package com.dalvonix.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the sandbox service's public API, which in truth commands machines: it keeps
 * sandboxes in memory, each with its own temporary folder, and serves each sandbox's agent
 * (AgentStub) under /agents/{id} on the same 127.0.0.1 port. Start: StubServer PORT API_KEY.
 */
public class StubServer {
    static final Gson GSON = new Gson();

    private final HttpServer server;
    private final String apiKey;
    private final Map<String, Sandbox> sandboxes = new ConcurrentHashMap<>();

    public StubServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Stand-in servers listening on " + stub.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Stops the server and ends every sandbox, as DELETE does.
     */
    public void stop() throws IOException {
        server.stop(0);
        for (Sandbox sandbox : sandboxes.values()) {
            sandbox.agent.close();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String contentType = "application/json";
        byte[] reply;
        try {
            Object result = route(new Call(exchange));
            if (result instanceof byte[]) {
                contentType = "application/octet-stream";
                reply = (byte[]) result;
            } else {
                reply = GSON.toJson(result != null ? result : new JsonObject()).getBytes(StandardCharsets.UTF_8);
            }
        } catch (StubError e) {
            status = e.status;
            reply = errorBody(e.getMessage());
        } catch (NoSuchFileException e) {
            status = 404;
            reply = errorBody("No such file or directory: " + e.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = errorBody(e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, reply.length > 0 ? reply.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] errorBody(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    }

    private Object route(Call call) throws Exception {
        String[] parts = call.path.split("/", 4);
        if (parts.length >= 3 && parts[1].equals("agents")) {
            Sandbox sandbox = sandboxes.get(parts[2]);
            if (sandbox == null) {
                throw new StubError(404, "Sandbox not found: " + parts[2]);
            }
            return sandbox.agent.handle(call.at("/" + (parts.length > 3 ? parts[3] : "")));
        }
        if (parts.length >= 2 && parts[1].equals("sandboxes")) {
            return publicApi(call, parts.length > 2 ? parts[2] : null);
        }
        throw new StubError(404, "No route for " + call.path);
    }

    private Object publicApi(Call call, String id) throws IOException {
        if (!("Bearer " + apiKey).equals(call.header("Authorization"))) {
            throw new StubError(401, "Invalid API key");
        }
        if (id == null && call.method.equals("POST")) {
            return create(call.json());
        }
        if (id == null && call.method.equals("GET")) {
            JsonArray list = new JsonArray();
            sandboxes.values().forEach(sandbox -> list.add(sandbox.info));
            JsonObject reply = new JsonObject();
            reply.add("sandboxes", list);
            return reply;
        }
        Sandbox sandbox = id != null ? sandboxes.get(id) : null;
        if (sandbox == null) {
            throw new StubError(404, "Sandbox not found: " + id);
        }
        if (call.method.equals("DELETE")) {
            sandboxes.remove(id);
            sandbox.agent.close();
            return null;
        }
        return sandbox.info;
    }

    private JsonObject create(JsonObject body) throws IOException {
        String template = text(body, "template_name");
        if (template == null) {
            throw new StubError(400, "template_name is required");
        }
        String id = "sb-" + UUID.randomUUID().toString().substring(0, 8);
        String agentUrl = url() + "/agents/" + id;
        JsonObject resources = new JsonObject();
        for (String key : List.of("vcpu", "memory_mb", "disk_gb")) {
            if (body.has(key)) {
                resources.add(key, body.get(key));
            }
        }
        JsonObject agent = new JsonObject();
        agent.addProperty("version", "0.1.0");
        agent.addProperty("status", "running");
        JsonObject info = new JsonObject();
        info.addProperty("sandbox_id", id);
        info.addProperty("status", "running");
        info.addProperty("template", template);
        info.addProperty("agent_url", agentUrl);
        info.addProperty("public_host", agentUrl);
        info.add("resources", resources);
        info.add("agent", agent);
        info.addProperty("created_at", Instant.now().toString());
        AgentStub stub = new AgentStub(Files.createTempDirectory("sandbox-" + id), template.contains("desktop"));
        sandboxes.put(id, new Sandbox(info, stub));

        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        return reply;
    }

    /**
     * The value of a JSON string field, or null when it is absent.
     */
    static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static final class Sandbox {
        final JsonObject info;
        final AgentStub agent;

        Sandbox(JsonObject info, AgentStub agent) {
            this.info = info;
            this.agent = agent;
        }
    }

    /**
     * One request: method, path, decoded query, headers and body.
     */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        private final HttpExchange exchange;

        Call(HttpExchange exchange) throws IOException {
            this(exchange, exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0]) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }

        private Call(HttpExchange exchange, String path, byte[] body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = path;
            this.body = body;
        }

        Call at(String subPath) {
            Call call = new Call(exchange, subPath, body);
            call.query.putAll(query);
            return call;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            return body.length > 0 ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
        }
    }

    /**
     * An error reply: its status, and the message sent as {"error":{"message"}}.
     */
    static final class StubError extends RuntimeException {
        final int status;

        StubError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
