/*
 * Moves files between the caller and the agent's filesystem. Text read and write, listing,
 * existence checks, mkdir and delete use JSON bodies or query strings. Upload and download carry
 * raw bytes through multipart and binary calls. Paths placed in query strings are URL-encoded as
 * UTF-8, while paths in JSON bodies and multipart fields are sent as given. Local I/O failures in
 * upload and download are rethrown as FileOperationException carrying the original message.
 */
package com.dalvonix.sdk.resources;

import com.dalvonix.sdk.exceptions.DalvonixException;
import com.dalvonix.sdk.exceptions.FileOperationException;
import com.dalvonix.sdk.http.AgentHttpClient;
import com.dalvonix.sdk.models.FileInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Files resource of the SDK.
 */
public class Files {
    private final AgentHttpClient client;
    private final Gson gson;

    public Files(AgentHttpClient client) {
        this.client = client;
        this.gson = new Gson();
    }

    public String read(String path) throws DalvonixException {
        // URLEncoder applies form encoding, so a space becomes "+" and "/" becomes "%2F". For
        // example, "/a b" is sent as "%2Fa+b".
        String encodedPath = URLEncoder.encode(path, StandardCharsets.UTF_8);
        // Returns the reply body as a plain string, not parsed JSON.
        return client.getString("/files/read?path=" + encodedPath);
    }

    public void write(String path, String content) throws DalvonixException {
        Map<String, Object> body = new HashMap<>();
        body.put("path", path);
        body.put("content", content);
        client.postJson("/files/write", body, Void.class);
    }

    public List<FileInfo> list(String path) throws DalvonixException {
        String encodedPath = URLEncoder.encode(path, StandardCharsets.UTF_8);
        JsonObject response = client.getJson("/files/list?path=" + encodedPath, JsonObject.class);

        List<FileInfo> result = new ArrayList<>();
        if (response.has("files") && response.get("files").isJsonArray()) {
            JsonArray filesArray = response.getAsJsonArray("files");
            for (int i = 0; i < filesArray.size(); i++) {
                JsonObject fileObj = filesArray.get(i).getAsJsonObject();
                result.add(new FileInfo(
                        fileObj.has("name") ? fileObj.get("name").getAsString() : "",
                        fileObj.has("path") ? fileObj.get("path").getAsString() : "",
                        fileObj.has("size") ? fileObj.get("size").getAsLong() : 0,
                        fileObj.has("is_dir") && fileObj.get("is_dir").getAsBoolean(),
                        fileObj.has("modified") ? fileObj.get("modified").getAsString() : "",
                        fileObj.has("mode") ? fileObj.get("mode").getAsString() : null
                ));
            }
        }
        return result;
    }

    public void upload(String localPath, String remotePath) throws DalvonixException {
        try {
            // Reads the whole local file into one byte array before sending, so the file must fit
            // in memory.
            byte[] fileContent = java.nio.file.Files.readAllBytes(Paths.get(localPath));
            Map<String, Object> fields = new HashMap<>();
            fields.put("path", remotePath);
            fields.put("file", fileContent);
            client.postMultipart("/files/upload", fields, Void.class);
        } catch (IOException e) {
            // Only the IOException's message is carried into the new exception.
            throw new FileOperationException("Failed to read local file: " + e.getMessage());
        }
    }

    public void download(String remotePath, String localPath) throws DalvonixException {
        try {
            String encodedPath = URLEncoder.encode(remotePath, StandardCharsets.UTF_8);
            byte[] content = client.getBinary("/files/download?path=" + encodedPath);
            // java.nio.file.Files.write creates or truncates the target file. A missing parent
            // directory raises IOException, which is reported here as a write failure.
            java.nio.file.Files.write(Paths.get(localPath), content);
        } catch (IOException e) {
            throw new FileOperationException("Failed to write local file: " + e.getMessage());
        }
    }

    public void delete(String path) throws DalvonixException {
        String encodedPath = URLEncoder.encode(path, StandardCharsets.UTF_8);
        client.delete("/files/delete?path=" + encodedPath);
    }

    public void mkdir(String path) throws DalvonixException {
        Map<String, Object> body = new HashMap<>();
        body.put("path", path);
        client.postJson("/files/mkdir", body, Void.class);
    }

    public boolean exists(String path) throws DalvonixException {
        String encodedPath = URLEncoder.encode(path, StandardCharsets.UTF_8);
        JsonObject response = client.getJson("/files/exists?path=" + encodedPath, JsonObject.class);
        // Returns false when the exists key is absent.
        return response.has("exists") && response.get("exists").getAsBoolean();
    }
}
