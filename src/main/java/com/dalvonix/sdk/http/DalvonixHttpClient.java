package com.dalvonix.sdk.http;

import com.dalvonix.sdk.exceptions.ApiException;
import com.dalvonix.sdk.exceptions.AuthenticationException;
import com.dalvonix.sdk.exceptions.DalvonixException;
import com.dalvonix.sdk.exceptions.RateLimitException;
import com.dalvonix.sdk.exceptions.ServerException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP client for communicating with the Dalvonix API.
 *
 * <p>This client handles authentication, retry logic with exponential backoff,
 * and error mapping to the exception hierarchy.
 */
public class DalvonixHttpClient {

    /**
     * Every request URL is this base, or the system property dalvonix.api.url when it is set, with
     * the path appended as given, so paths are expected to start with a slash.
     */
    private static final String BASE_URL = "https://api.sandbox-host.example/v1";
    /**
     * This counts total attempts, not extra retries. With 3, a call is sent at most three times,
     * with two waits in between.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * This content type is attached to every serialized request body.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client;
    private final String apiKey;
    private final Gson gson;

    /**
     * Creates a new Dalvonix HTTP client.
     *
     * @param apiKey the API key for authentication
     */
    public DalvonixHttpClient(String apiKey) {
        this(apiKey, 120); // default 120 second timeout
    }

    /**
     * Creates a new Dalvonix HTTP client.
     *
     * @param apiKey the API key for authentication
     * @param timeoutSeconds HTTP timeout in seconds
     */
    public DalvonixHttpClient(String apiKey, int timeoutSeconds) {
        this.apiKey = apiKey;
        this.gson = new Gson();
        // Each of the three timeouts applies on its own, and retries add whole new attempts, so
        // one call can run well past timeoutSeconds in total.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Performs a GET request.
     *
     * @param path the API path
     * @param responseClass the response class
     * @param <T> the response type
     * @return the parsed response
     * @throws DalvonixException if the request fails
     */
    public <T> T get(String path, Class<T> responseClass) throws DalvonixException {
        return request("GET", path, null, responseClass);
    }

    /**
     * Performs a POST request.
     *
     * @param path the API path
     * @param body the request body (will be serialized to JSON)
     * @param responseClass the response class
     * @param <T> the response type
     * @return the parsed response
     * @throws DalvonixException if the request fails
     */
    public <T> T post(String path, Object body, Class<T> responseClass) throws DalvonixException {
        return request("POST", path, body, responseClass);
    }

    /**
     * Performs a PUT request.
     *
     * @param path the API path
     * @param body the request body (will be serialized to JSON)
     * @param responseClass the response class
     * @param <T> the response type
     * @return the parsed response
     * @throws DalvonixException if the request fails
     */
    public <T> T put(String path, Object body, Class<T> responseClass) throws DalvonixException {
        return request("PUT", path, body, responseClass);
    }

    /**
     * Performs a DELETE request.
     *
     * @param path the API path
     * @throws DalvonixException if the request fails
     */
    public void delete(String path) throws DalvonixException {
        request("DELETE", path, null, Void.class);
    }

    /**
     * Performs an HTTP request with retry logic.
     *
     * @param method the HTTP method
     * @param path the API path
     * @param body the request body (or null)
     * @param responseClass the response class
     * @param <T> the response type
     * @return the parsed response
     * @throws DalvonixException if the request fails
     */
    private <T> T request(String method, String path, Object body, Class<T> responseClass)
            throws DalvonixException {
        // Attempts are numbered from 1, and this number drives both the retry limit and the
        // backoff delay.
        return requestWithRetry(method, path, body, responseClass, 1);
    }

    /**
     * Performs an HTTP request with retry logic and exponential backoff.
     *
     * @param method the HTTP method
     * @param path the API path
     * @param body the request body (or null)
     * @param responseClass the response class
     * @param attempt current attempt number (1-indexed)
     * @param <T> the response type
     * @return the parsed response
     * @throws DalvonixException if the request fails after all retries
     */
    private <T> T requestWithRetry(String method, String path, Object body, Class<T> responseClass, int attempt)
            throws DalvonixException {
        String url = System.getProperty("dalvonix.api.url", BASE_URL) + path;

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + apiKey)
                .addHeader("User-Agent", "Dalvonix-Java-SDK/0.1.0");

        // The body stays null when the caller passed null. The switch below never attaches a body
        // for GET or DELETE.
        RequestBody requestBody = null;
        if (body != null) {
            String json = gson.toJson(body);
            requestBody = RequestBody.create(json, JSON);
        }

        switch (method) {
            case "GET":
                requestBuilder.get();
                break;
            case "POST":
                // OkHttp requires a body for POST and PUT, so an empty body is sent when the
                // caller passed none.
                requestBuilder.post(requestBody != null ? requestBody : RequestBody.create("", null));
                break;
            case "PUT":
                requestBuilder.put(requestBody != null ? requestBody : RequestBody.create("", null));
                break;
            case "DELETE":
                requestBuilder.delete();
                break;
        }

        try {
            // Try-with-resources closes the response, so the connection is released even when an
            // error path returns or throws.
            try (Response response = client.newCall(requestBuilder.build()).execute()) {
                // The body can be read only once. It is read here before the status check so that
                // both error and success parsing use the same string.
                String responseBody = response.body() != null ? response.body().string() : "";
                // This is null when the header is absent, and it is passed to the exceptions as
                // is.
                String requestId = response.header("X-Request-ID");

                // Any status outside 200 to 299 goes to handleError, which may itself retry.
                if (!response.isSuccessful()) {
                    return handleError(response.code(), responseBody, requestId, attempt, method, path, body, responseClass);
                }

                // DELETE never parses the body, so an empty success body does not reach Gson.
                if (responseClass == Void.class) {
                    return null;
                }

                // Gson returns null here for an empty body.
                return gson.fromJson(responseBody, responseClass);
            }
        } catch (IOException e) {
            // Only transport failures are retried in this block. HTTP error statuses are handled
            // above.
            if (attempt < MAX_RETRIES) {
                try {
                    // Exponential backoff doubling from 1s, capped at 10s
                    long delayMs = Math.min(1000L * (long) Math.pow(2, attempt - 1), 10000L);
                    // With MAX_RETRIES at 3 the 10 second cap is never reached: the wait is 1000
                    // ms after attempt 1 and 2000 ms after attempt 2.
                    Thread.sleep(delayMs);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored so callers can still see it, and no further
                    // attempt is made.
                    Thread.currentThread().interrupt();
                    throw new DalvonixException("Request interrupted", ie);
                }
                // Recursion depth is bounded by MAX_RETRIES.
                return requestWithRetry(method, path, body, responseClass, attempt + 1);
            }
            // This is reached on the last attempt, and only the last IOException is kept as the
            // cause.
            throw new DalvonixException("Network error: " + e.getMessage(), e);
        }
    }

    /**
     * Handles HTTP error responses by retrying server errors or mapping them to appropriate exceptions.
     *
     * @param statusCode the HTTP status code
     * @param responseBody the response body
     * @param requestId the request ID
     * @param attempt current attempt number
     * @param method the HTTP method
     * @param path the API path
     * @param body the request body
     * @param responseClass the response class
     * @param <T> the response type
     * @return the result of a retried request
     * @throws DalvonixException appropriate exception based on status code
     */
    private <T> T handleError(int statusCode, String responseBody, String requestId, int attempt,
                             String method, String path, Object body, Class<T> responseClass)
            throws DalvonixException {
        // The result is never null. It falls back to the raw body, or to "Unknown error" when the
        // body is empty.
        String errorMessage = parseErrorMessage(responseBody);

        // Retry on 5xx errors
        if (statusCode >= 500 && attempt < MAX_RETRIES) {
            // This uses the same backoff as for network errors. If the sleep is interrupted, the
            // flag is restored and the retry still goes ahead.
            try {
                long delayMs = Math.min(1000L * (long) Math.pow(2, attempt - 1), 10000L);
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // If the retried 5xx fails again, it comes back here with a higher attempt number. On
            // the last attempt it falls through to ServerException below.
            return requestWithRetry(method, path, body, responseClass, attempt + 1);
        }

        // Map status code to exception
        switch (statusCode) {
            // 401 and 403 both become AuthenticationException. The status code is kept so the two
            // can be told apart.
            case 401:
            case 403:
                throw new AuthenticationException(errorMessage, requestId, statusCode);
            case 404:
                throw new ApiException("Resource not found: " + errorMessage, null, requestId, statusCode);
            case 429:
                // The wait comes from a retry_after field in the JSON body, not from a header. A
                // 429 is never retried here.
                Integer retryAfter = parseRetryAfter(responseBody);
                throw new RateLimitException(errorMessage, retryAfter, requestId);
            default:
                // This is only reached for 5xx once the retries are used up.
                if (statusCode >= 500) {
                    throw new ServerException(errorMessage, requestId, statusCode);
                }
                // All other non-2xx codes end here, for example 400 or 409.
                throw new ApiException(errorMessage, null, requestId, statusCode);
        }
    }

    /**
     * Parses the error message from the response body.
     *
     * @param responseBody the response body
     * @return the error message
     */
    static String parseErrorMessage(String responseBody) {
        // error.message is checked before a top-level message. For example,
        // {"error":{"message":"bad"}} gives "bad". An empty body parses to null, and the exception
        // that follows is caught.
        try {
            JsonObject json = new Gson().fromJson(responseBody, JsonObject.class);
            if (json.has("error")) {
                JsonObject error = json.getAsJsonObject("error");
                if (error.has("message")) {
                    return error.get("message").getAsString();
                }
            }
            if (json.has("message")) {
                return json.get("message").getAsString();
            }
        } catch (Exception ignored) {
            // If JSON parsing fails, use the raw response body
        }
        // Non-JSON bodies, and JSON without a message field, come back as the raw text.
        return responseBody.isEmpty() ? "Unknown error" : responseBody;
    }

    /**
     * Parses the Retry-After value from the response body.
     *
     * @param responseBody the response body
     * @return the Retry-After value in seconds, or 60 as default
     */
    private Integer parseRetryAfter(String responseBody) {
        try {
            // Any parse failure or missing field gives 60.
            JsonObject json = gson.fromJson(responseBody, JsonObject.class);
            if (json.has("retry_after")) {
                return json.get("retry_after").getAsInt();
            }
        } catch (Exception ignored) {
            // Default to 60 seconds
        }
        return 60;
    }

}
