/*
 * Sends the SDK's requests to one sandbox's agent over OkHttp and turns the replies into model
 * objects. getJson, postJson, postMultipart, getBinary, getString and delete each build a request
 * and hand it to execute, which sets the URL and User-Agent, runs the call and returns the reply
 * body as bytes. The JSON methods then pass those bytes to parse, which reads them with the shared
 * Gson into the requested class. A non-2xx status becomes the AgentException subclass that
 * agentError picks from the path; a timeout becomes a TimeoutException, and any other I/O failure
 * a plain DalvonixException.
 */
package com.dalvonix.sdk.http;

import com.dalvonix.sdk.exceptions.AgentException;
import com.dalvonix.sdk.exceptions.CodeExecutionException;
import com.dalvonix.sdk.exceptions.CommandExecutionException;
import com.dalvonix.sdk.exceptions.DalvonixException;
import com.dalvonix.sdk.exceptions.DesktopNotAvailableException;
import com.dalvonix.sdk.exceptions.FileOperationException;
import com.dalvonix.sdk.exceptions.TimeoutException;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP client for a sandbox's agent. Requests go to the agent URL with the path appended, carry no
 * API key and are not retried.
 */
public class AgentHttpClient {

    /**
     * OkHttp encodes a String body with this media type's charset, so JSON bodies go out as UTF-8.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

    private final String agentUrl;
    private final OkHttpClient client;
    private final Gson gson;

    /**
     * Creates a client for the agent at agentUrl, with a 120 second timeout.
     *
     * @param agentUrl the agent's base URL, without a trailing slash
     */
    public AgentHttpClient(String agentUrl) {
        this.agentUrl = agentUrl;
        this.gson = new Gson();
        this.client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    public <T> T getJson(String path, Class<T> responseClass) throws DalvonixException {
        return parse(execute(path, new Request.Builder().get()), responseClass);
    }

    /**
     * Sends body as JSON, or an empty body when it is null.
     */
    public <T> T postJson(String path, Object body, Class<T> responseClass) throws DalvonixException {
        // OkHttp's post needs a non-null body, so a null body becomes a zero-length one with no
        // Content-Type rather than the text null.
        RequestBody requestBody = body != null ? RequestBody.create(gson.toJson(body), JSON) : RequestBody.create("", null);
        return parse(execute(path, new Request.Builder().post(requestBody)), responseClass);
    }

    public String getString(String path) throws DalvonixException {
        // Decodes as UTF-8 whatever charset the reply declares.
        return new String(getBinary(path), StandardCharsets.UTF_8);
    }

    public byte[] getBinary(String path) throws DalvonixException {
        return execute(path, new Request.Builder().get());
    }

    public void delete(String path) throws DalvonixException {
        execute(path, new Request.Builder().delete());
    }

    /**
     * Sends a multipart form: a byte[] value becomes a file part under its key, any other value a
     * text field.
     */
    public <T> T postMultipart(String path, Map<String, Object> fields, Class<T> responseClass)
            throws DalvonixException {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getValue() instanceof byte[]) {
                // The key doubles as the part's filename. For example, {file: bytes, path:
                // "/workspace/up.bin"} gives a file part named file with filename file plus a text
                // field path. A null value becomes the text null through String.valueOf.
                form.addFormDataPart(field.getKey(), field.getKey(),
                        RequestBody.create((byte[]) field.getValue(), OCTET_STREAM));
            } else {
                form.addFormDataPart(field.getKey(), String.valueOf(field.getValue()));
            }
        }
        return parse(execute(path, new Request.Builder().post(form.build())), responseClass);
    }

    private <T> T parse(byte[] responseBody, Class<T> responseClass) {
        // Void.class skips Gson, so callers that expect no reply get null even when the body is
        // empty or not JSON.
        if (responseClass == Void.class) {
            return null;
        }
        return gson.fromJson(new String(responseBody, StandardCharsets.UTF_8), responseClass);
    }

    /**
     * Sends the request and returns the reply's bytes. A status outside 200 to 299 throws the
     * AgentException subclass of the part of the agent that the path names.
     */
    private byte[] execute(String path, Request.Builder requestBuilder) throws DalvonixException {
        // The path is appended verbatim, query string included, so callers must pass it already
        // encoded and starting with a slash.
        Request request = requestBuilder
                .url(agentUrl + path)
                .addHeader("User-Agent", "Dalvonix-Java-SDK/0.1.0")
                .build();
        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status check so that an error reply's text is still
            // there to build the message from.
            byte[] responseBody = response.body() != null ? response.body().bytes() : new byte[0];
            if (!response.isSuccessful()) {
                String message = DalvonixHttpClient.parseErrorMessage(new String(responseBody, StandardCharsets.UTF_8));
                throw agentError(path, message, response.header("X-Request-ID"), response.code());
            }
            return responseBody;
        } catch (InterruptedIOException e) {
            throw new TimeoutException("Request timed out: " + e.getMessage());
        } catch (IOException e) {
            throw new DalvonixException("Network error: " + e.getMessage(), e);
        }
    }

    /**
     * Matches the raw path, query included, by prefix. /files/read?path=x gives
     * FileOperationException, /execute/result/abc gives CodeExecutionException, and /health falls
     * through to a plain AgentException.
     */
    private static AgentException agentError(String path, String message, String requestId, int statusCode) {
        if (path.startsWith("/files")) {
            return new FileOperationException(message, requestId, statusCode);
        }
        if (path.startsWith("/commands")) {
            return new CommandExecutionException(message, requestId, statusCode);
        }
        if (path.startsWith("/execute")) {
            return new CodeExecutionException(message, requestId, statusCode);
        }
        if (path.startsWith("/desktop")) {
            return new DesktopNotAvailableException(message, requestId, statusCode);
        }
        return new AgentException(message, requestId, statusCode);
    }
}
