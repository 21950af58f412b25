/*
 * Wraps the agent's cache endpoints in three blocking calls. getStats and listFiles send GETs
 * through the shared AgentHttpClient and copy the JSON fields into CacheStats and FileInfo
 * objects, while clear posts without a body. Missing JSON keys become default values, not errors.
 * The class holds no state beyond the client reference.
 */
package com.dalvonix.sdk.resources;

import com.dalvonix.sdk.exceptions.DalvonixException;
import com.dalvonix.sdk.http.AgentHttpClient;
import com.dalvonix.sdk.models.CacheStats;
import com.dalvonix.sdk.models.FileInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache resource of the SDK.
 */
public class Cache {
    private final AgentHttpClient client;

    public Cache(AgentHttpClient client) {
        this.client = client;
    }

    /**
     * Each absent key falls back to a default: 0 for size and count, and null for both timestamps.
     * A reply of {} therefore gives a CacheStats of zeros and nulls.
     */
    public CacheStats getStats() throws DalvonixException {
        JsonObject response = client.getJson("/cache/stats", JsonObject.class);
        return new CacheStats(
                response.has("total_size_mb") ? response.get("total_size_mb").getAsLong() : 0,
                response.has("file_count") ? response.get("file_count").getAsInt() : 0,
                response.has("oldest_file") ? response.get("oldest_file").getAsString() : null,
                response.has("newest_file") ? response.get("newest_file").getAsString() : null
        );
    }

    public List<FileInfo> listFiles() throws DalvonixException {
        JsonObject response = client.getJson("/cache/list", JsonObject.class);
        List<FileInfo> result = new ArrayList<>();
        // A missing or non-array "files" entry gives an empty list, not an exception. An array
        // element that is not a JSON object makes getAsJsonObject throw.
        if (response.has("files") && response.get("files").isJsonArray()) {
            JsonArray filesArray = response.getAsJsonArray("files");
            for (int i = 0; i < filesArray.size(); i++) {
                JsonObject fileObj = filesArray.get(i).getAsJsonObject();
                // Cache entries are always built as non-directories with a null mode. Files.list,
                // by contrast, reads is_dir and mode from the reply.
                result.add(new FileInfo(
                        fileObj.has("name") ? fileObj.get("name").getAsString() : "",
                        fileObj.has("path") ? fileObj.get("path").getAsString() : "",
                        fileObj.has("size") ? fileObj.get("size").getAsLong() : 0,
                        false,
                        fileObj.has("modified") ? fileObj.get("modified").getAsString() : "",
                        null
                ));
            }
        }
        return result;
    }

    public void clear() throws DalvonixException {
        // No request body is built, and the reply is read as Void.
        client.postJson("/cache/clear", null, Void.class);
    }
}
