/*
 * Runs shell commands on the agent through POST /commands/run. run waits for the output, while
 * runAsync starts the command and returns an id to pass to getResult later. Both build the same
 * command and cwd body, and the async one adds a flag. Replies are copied into CommandResult with
 * defaults for missing keys. The one-argument overloads fix the working directory to "/workspace".
 */
package com.dalvonix.sdk.resources;

import com.dalvonix.sdk.exceptions.DalvonixException;
import com.dalvonix.sdk.http.AgentHttpClient;
import com.dalvonix.sdk.models.CommandResult;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Commands resource of the SDK.
 */
public class Commands {
    private final AgentHttpClient client;

    public Commands(AgentHttpClient client) {
        this.client = client;
    }

    /**
     * Delegates to the two-argument form with "/workspace" as the working directory.
     */
    public CommandResult run(String command) throws DalvonixException {
        return run(command, "/workspace");
    }

    public CommandResult run(String command, String cwd) throws DalvonixException {
        Map<String, Object> body = new HashMap<>();
        body.put("command", command);
        body.put("cwd", cwd);

        JsonObject response = client.postJson("/commands/run", body, JsonObject.class);
        // Missing fields become empty output, exit code 0 and success false. A reply with no keys
        // therefore reads as exit code 0 yet unsuccessful, so the success flag and the exit code
        // can disagree.
        return new CommandResult(
                response.has("stdout") ? response.get("stdout").getAsString() : "",
                response.has("stderr") ? response.get("stderr").getAsString() : "",
                response.has("exit_code") ? response.get("exit_code").getAsInt() : 0,
                response.has("success") ? response.get("success").getAsBoolean() : false
        );
    }

    public String runAsync(String command) throws DalvonixException {
        return runAsync(command, "/workspace");
    }

    public String runAsync(String command, String cwd) throws DalvonixException {
        Map<String, Object> body = new HashMap<>();
        body.put("command", command);
        body.put("cwd", cwd);
        // The async flag is the only difference from run's body. The reply is expected to carry an
        // execution_id instead of output.
        body.put("async", true);

        JsonObject response = client.postJson("/commands/run", body, JsonObject.class);
        // Returns null when the reply has no execution_id, so callers need to check before passing
        // it to getResult.
        return response.has("execution_id") ? response.get("execution_id").getAsString() : null;
    }

    public CommandResult getResult(String executionId) throws DalvonixException {
        // The id is joined onto the path as given, with no URL encoding.
        JsonObject response = client.getJson("/commands/result/" + executionId, JsonObject.class);
        // Uses the same field mapping and defaults as run.
        return new CommandResult(
                response.has("stdout") ? response.get("stdout").getAsString() : "",
                response.has("stderr") ? response.get("stderr").getAsString() : "",
                response.has("exit_code") ? response.get("exit_code").getAsInt() : 0,
                response.has("success") ? response.get("success").getAsBoolean() : false
        );
    }
}
