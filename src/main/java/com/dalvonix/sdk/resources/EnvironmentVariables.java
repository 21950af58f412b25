/*
 * Reads, writes and removes agent environment variables one at a time through /env/ followed by
 * the name, or sets several at once through /env/batch. The name is joined into the path without
 * encoding.
 */
package com.dalvonix.sdk.resources;

import com.dalvonix.sdk.exceptions.DalvonixException;
import com.dalvonix.sdk.http.AgentHttpClient;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Environment variables resource of the SDK.
 */
public class EnvironmentVariables {
    private final AgentHttpClient client;

    public EnvironmentVariables(AgentHttpClient client) {
        this.client = client;
    }

    public String get(String name) throws DalvonixException {
        JsonObject response = client.getJson("/env/" + name, JsonObject.class);
        // Returns null when the reply lacks a value key, which is distinct from a variable whose
        // value is an empty string.
        return response.has("value") ? response.get("value").getAsString() : null;
    }

    public void set(String name, String value) throws DalvonixException {
        Map<String, Object> body = new HashMap<>();
        body.put("value", value);
        client.postJson("/env/" + name, body, Void.class);
    }

    public void delete(String name) throws DalvonixException {
        client.delete("/env/" + name);
    }

    public void setMany(Map<String, String> variables) throws DalvonixException {
        Map<String, Object> body = new HashMap<>();
        // The whole map is nested under "variables". For example, {"A":"1"} is sent as
        // {"variables":{"A":"1"}}.
        body.put("variables", variables);
        client.postJson("/env/batch", body, Void.class);
    }
}
