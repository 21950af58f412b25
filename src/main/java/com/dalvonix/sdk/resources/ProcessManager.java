/*
 * Lists processes running on the agent and kills one by pid. list copies each JSON element into a
 * ProcessInfo, substituting defaults for absent fields. kill posts the pid in a JSON body and
 * returns nothing, so a caller usually takes the pid from an earlier list.
 */
package com.dalvonix.sdk.resources;

import com.dalvonix.sdk.exceptions.DalvonixException;
import com.dalvonix.sdk.http.AgentHttpClient;
import com.dalvonix.sdk.models.ProcessInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process manager resource of the SDK.
 */
public class ProcessManager {
    private final AgentHttpClient client;

    public ProcessManager(AgentHttpClient client) {
        this.client = client;
    }

    public List<ProcessInfo> list() throws DalvonixException {
        JsonObject response = client.getJson("/processes", JsonObject.class);
        List<ProcessInfo> result = new ArrayList<>();
        // A missing or non-array "processes" entry gives an empty list.
        if (response.has("processes") && response.get("processes").isJsonArray()) {
            JsonArray processesArray = response.getAsJsonArray("processes");
            for (int i = 0; i < processesArray.size(); i++) {
                JsonObject proc = processesArray.get(i).getAsJsonObject();
                // The defaults are pid 0, cpu 0.0, memory 0 and empty strings. A pid of 0 can
                // therefore mean the key was missing.
                result.add(new ProcessInfo(
                        proc.has("pid") ? proc.get("pid").getAsInt() : 0,
                        proc.has("name") ? proc.get("name").getAsString() : "",
                        proc.has("cmdline") ? proc.get("cmdline").getAsString() : "",
                        proc.has("cpu_percent") ? proc.get("cpu_percent").getAsDouble() : 0.0,
                        proc.has("memory_mb") ? proc.get("memory_mb").getAsLong() : 0,
                        proc.has("status") ? proc.get("status").getAsString() : "",
                        proc.has("username") ? proc.get("username").getAsString() : ""
                ));
            }
        }
        return result;
    }

    public void kill(int pid) throws DalvonixException {
        Map<String, Object> body = new HashMap<>();
        // The pid goes into the body as a JSON number, for example {"pid":42}.
        body.put("pid", pid);
        client.postJson("/processes/kill", body, Void.class);
    }
}
