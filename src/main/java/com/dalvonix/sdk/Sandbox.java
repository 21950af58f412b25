/*
 * Wraps one remote sandbox and the calls made against it. Static methods create, connect to or
 * list sandboxes through a DalvonixHttpClient built from the API key. An instance keeps the
 * sandbox id and an agent base URL, and sends health, metrics and code-execution requests to that
 * URL through one AgentHttpClient. The same agent client is shared by all six resource
 * sub-clients. Closing an instance deletes the remote sandbox, so try-with-resources ends the
 * sandbox's life with the block.
 */
package com.dalvonix.sdk;

import com.dalvonix.sdk.exceptions.ApiException;
import com.dalvonix.sdk.exceptions.DalvonixException;
import com.dalvonix.sdk.http.AgentHttpClient;
import com.dalvonix.sdk.http.DalvonixHttpClient;
import com.dalvonix.sdk.models.AgentInfo;
import com.dalvonix.sdk.models.ExecutionResult;
import com.dalvonix.sdk.models.HealthStatus;
import com.dalvonix.sdk.models.MetricsSnapshot;
import com.dalvonix.sdk.models.ResourceInfo;
import com.dalvonix.sdk.models.RichOutput;
import com.dalvonix.sdk.models.SandboxInfo;
import com.dalvonix.sdk.resources.Cache;
import com.dalvonix.sdk.resources.Commands;
import com.dalvonix.sdk.resources.Desktop;
import com.dalvonix.sdk.resources.EnvironmentVariables;
import com.dalvonix.sdk.resources.Files;
import com.dalvonix.sdk.resources.ProcessManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements AutoCloseable so that leaving a try-with-resources block calls kill and deletes the
 * remote sandbox.
 */
public class Sandbox implements AutoCloseable {
    private final String sandboxId;
    private final String agentUrl;
    /**
     * Sends sandbox-management calls with the API key; the agent client below is built from the
     * agent URL only.
     */
    private final DalvonixHttpClient publicClient;
    private final AgentHttpClient agentClient;
    private final Files files;
    private final Commands commands;
    private final EnvironmentVariables env;
    private final Desktop desktop;
    private final Cache cache;
    private final ProcessManager processes;

    /**
     * Private, so instances come only from create or connect; every sub-client gets the same
     * agentClient instance.
     */
    private Sandbox(String sandboxId, String agentUrl, String apiKey) {
        this.sandboxId = sandboxId;
        this.agentUrl = agentUrl;
        this.publicClient = new DalvonixHttpClient(apiKey);
        this.agentClient = new AgentHttpClient(agentUrl);
        this.files = new Files(agentClient);
        this.commands = new Commands(agentClient);
        this.env = new EnvironmentVariables(agentClient);
        this.desktop = new Desktop(agentClient);
        this.cache = new Cache(agentClient);
        this.processes = new ProcessManager(agentClient);
    }

    // Static factory methods

    public static Sandbox create(String template, String apiKey) throws DalvonixException {
        // Passing nulls makes the full overload apply 2 vCPU, 2048 MB, a timeout of 300 and no
        // disk_gb key.
        return create(template, apiKey, null, null, null, null);
    }

    /**
     * Makes two calls: a POST that creates the sandbox, then a GET that reads its public_host. A
     * null vcpu, memoryMb or timeout falls back to the defaults, and a null diskGb leaves disk_gb
     * out of the body.
     */
    public static Sandbox create(String template, String apiKey,
                                 Integer vcpu, Integer memoryMb, Integer diskGb, Integer timeout)
            throws DalvonixException {
        DalvonixHttpClient client = new DalvonixHttpClient(apiKey);

        Map<String, Object> body = new HashMap<>();
        body.put("template_name", template);
        body.put("vcpu", vcpu != null ? vcpu : 2);
        body.put("memory_mb", memoryMb != null ? memoryMb : 2048);
        if (diskGb != null) {
            body.put("disk_gb", diskGb);
        }
        body.put("timeout", timeout != null ? timeout : 300);

        JsonObject response = client.post("/sandboxes", body, JsonObject.class);
        // The id is read before the cleanup try block, so a failure at this point deletes nothing.
        String sandboxId = response.get("id").getAsString();

        String publicHost;
        try {
            JsonObject info = client.get("/sandboxes/" + sandboxId, JsonObject.class);
            publicHost = info.has("public_host") ? info.get("public_host").getAsString() : null;

            // A missing or empty public_host fails the call with ApiException, and the sandbox
            // that was already created is deleted.
            if (publicHost == null || publicHost.isEmpty()) {
                throw new ApiException("No public_host in response");
            }
        } catch (DalvonixException | RuntimeException e) {
            try {
                client.delete("/sandboxes/" + sandboxId);
            } catch (DalvonixException deleteError) {
                e.addSuppressed(deleteError);
            }
            // The multi-catch rethrow keeps the exact type, so an ApiException still reaches the
            // caller as ApiException.
            throw e;
        }

        // Strips at most one trailing slash, so "h/" becomes "h" but "h//" becomes "h/", letting
        // sub-clients append paths that start with "/".
        String agentUrl = publicHost.endsWith("/") ? publicHost.substring(0, publicHost.length() - 1) : publicHost;
        return new Sandbox(sandboxId, agentUrl, apiKey);
    }

    /**
     * Unlike create, reads agent_url instead of public_host and trims no trailing slash. It throws
     * ApiException when that field is absent or empty.
     */
    public static Sandbox connect(String sandboxId, String apiKey) throws DalvonixException {
        DalvonixHttpClient client = new DalvonixHttpClient(apiKey);
        JsonObject response = client.get("/sandboxes/" + sandboxId, JsonObject.class);

        String agentUrl = response.has("agent_url") ? response.get("agent_url").getAsString() : null;
        if (agentUrl == null || agentUrl.isEmpty()) {
            throw new ApiException("No agent URL for sandbox");
        }

        return new Sandbox(sandboxId, agentUrl, apiKey);
    }

    /**
     * A response with no "sandboxes" field, or one that is not an array, gives an empty list
     * rather than an error.
     */
    public static List<SandboxInfo> list(String apiKey) throws DalvonixException {
        DalvonixHttpClient client = new DalvonixHttpClient(apiKey);
        JsonObject response = client.get("/sandboxes", JsonObject.class);

        List<SandboxInfo> result = new ArrayList<>();
        if (response.has("sandboxes") && response.get("sandboxes").isJsonArray()) {
            JsonArray sandboxes = response.getAsJsonArray("sandboxes");
            for (int i = 0; i < sandboxes.size(); i++) {
                JsonObject sb = sandboxes.get(i).getAsJsonObject();
                result.add(parseSandboxInfo(sb));
            }
        }
        return result;
    }

    // Instance methods

    public SandboxInfo getInfo() throws DalvonixException {
        JsonObject response = publicClient.get("/sandboxes/" + sandboxId, JsonObject.class);
        return parseSandboxInfo(response);
    }

    /**
     * Missing fields fall back to status "unknown", healthy false and an empty message.
     */
    public HealthStatus getHealth() throws DalvonixException {
        JsonObject response = agentClient.getJson("/health", JsonObject.class);
        return new HealthStatus(
                response.has("status") ? response.get("status").getAsString() : "unknown",
                response.has("healthy") && response.get("healthy").getAsBoolean(),
                response.has("message") ? response.get("message").getAsString() : ""
        );
    }

    /**
     * Every missing metric reads as 0.
     */
    public MetricsSnapshot getMetrics() throws DalvonixException {
        JsonObject response = agentClient.getJson("/metrics", JsonObject.class);
        return new MetricsSnapshot(
                response.has("cpu_percent") ? response.get("cpu_percent").getAsDouble() : 0,
                response.has("memory_mb") ? response.get("memory_mb").getAsLong() : 0,
                response.has("disk_mb") ? response.get("disk_mb").getAsLong() : 0,
                response.has("network_rx_mb") ? response.get("network_rx_mb").getAsLong() : 0,
                response.has("network_tx_mb") ? response.get("network_tx_mb").getAsLong() : 0
        );
    }

    public ExecutionResult runCode(String code) throws DalvonixException {
        // Language defaults to "python".
        return runCode(code, "python");
    }

    public ExecutionResult runCode(String code, String language) throws DalvonixException {
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("language", language);

        JsonObject response = agentClient.postJson("/execute", body, JsonObject.class);
        return parseExecutionResult(response);
    }

    public String runCodeAsync(String code) throws DalvonixException {
        return runCodeAsync(code, "python");
    }

    /**
     * Adds "async": true, so the agent returns an execution id instead of a result. That id is
     * passed to getExecutionResult, and the method returns null when the response has no
     * execution_id.
     */
    public String runCodeAsync(String code, String language) throws DalvonixException {
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("language", language);
        body.put("async", true);

        JsonObject response = agentClient.postJson("/execute", body, JsonObject.class);
        return response.has("execution_id") ? response.get("execution_id").getAsString() : null;
    }

    public ExecutionResult getExecutionResult(String executionId) throws DalvonixException {
        // The id is appended to the path as given, without escaping.
        JsonObject response = agentClient.getJson("/execute/result/" + executionId, JsonObject.class);
        return parseExecutionResult(response);
    }

    /**
     * Deletes the sandbox through the public API by its stored id; close calls this.
     */
    public void kill() throws DalvonixException {
        publicClient.delete("/sandboxes/" + sandboxId);
    }

    // Getters for sub-clients

    public Files files() {
        return files;
    }

    public Commands commands() {
        return commands;
    }

    public EnvironmentVariables env() {
        return env;
    }

    public Desktop desktop() {
        return desktop;
    }

    public Cache cache() {
        return cache;
    }

    public ProcessManager processes() {
        return processes;
    }

    public String getSandboxId() {
        return sandboxId;
    }

    public String getAgentUrl() {
        return agentUrl;
    }

    @Override
    public void close() throws Exception {
        kill();
    }

    // Helper methods

    private static SandboxInfo parseSandboxInfo(JsonObject json) {
        ResourceInfo resources = null;
        if (json.has("resources")) {
            JsonObject res = json.getAsJsonObject("resources");
            resources = new ResourceInfo(
                    res.has("vcpu") ? res.get("vcpu").getAsInt() : 0,
                    res.has("memory_mb") ? res.get("memory_mb").getAsInt() : 0,
                    res.has("disk_gb") ? res.get("disk_gb").getAsInt() : 0
            );
        }

        AgentInfo agent = null;
        if (json.has("agent")) {
            JsonObject ag = json.getAsJsonObject("agent");
            agent = new AgentInfo(
                    ag.has("version") ? ag.get("version").getAsString() : "",
                    ag.has("status") ? ag.get("status").getAsString() : ""
            );
        }

        return new SandboxInfo(
                json.has("sandbox_id") ? json.get("sandbox_id").getAsString() : "",
                json.has("status") ? json.get("status").getAsString() : "",
                json.has("template") ? json.get("template").getAsString() : "",
                json.has("agent_url") ? json.get("agent_url").getAsString() : "",
                resources,
                agent,
                json.has("created_at") ? json.get("created_at").getAsString() : ""
        );
    }

    /**
     * With no rich outputs, null is passed instead of an empty list. A missing error or exit_code
     * also becomes null, a missing success becomes false, and a missing execution time becomes 0.
     */
    private ExecutionResult parseExecutionResult(JsonObject json) {
        List<RichOutput> richOutputs = new ArrayList<>();
        if (json.has("rich_outputs") && json.get("rich_outputs").isJsonArray()) {
            JsonArray outputs = json.getAsJsonArray("rich_outputs");
            for (int i = 0; i < outputs.size(); i++) {
                JsonObject output = outputs.get(i).getAsJsonObject();
                richOutputs.add(new RichOutput(
                        output.has("format") ? output.get("format").getAsString() : "",
                        output.has("data") ? output.get("data").getAsString() : ""
                ));
            }
        }

        return new ExecutionResult(
                json.has("success") && json.get("success").getAsBoolean(),
                json.has("stdout") ? json.get("stdout").getAsString() : "",
                json.has("stderr") ? json.get("stderr").getAsString() : "",
                json.has("error") ? json.get("error").getAsString() : null,
                richOutputs.isEmpty() ? null : richOutputs,
                json.has("exit_code") ? json.get("exit_code").getAsInt() : null,
                json.has("execution_time_ms") ? json.get("execution_time_ms").getAsLong() : 0
        );
    }
}
