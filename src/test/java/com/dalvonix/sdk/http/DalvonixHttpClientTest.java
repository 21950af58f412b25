/*
 * Drives Sandbox against a MockWebServer that replays queued replies in order, to check the public
 * API client's handling of replies the stub never sends. The server's request count shows how many
 * attempts were made: none for 429, retries for 5xx up to three attempts, and a clean-up DELETE
 * after a create that cannot be used. The last test shuts the server down first, so the call fails
 * at the network level.
 */
package com.dalvonix.sdk.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvonix.sdk.Sandbox;
import com.dalvonix.sdk.exceptions.ApiException;
import com.dalvonix.sdk.exceptions.DalvonixException;
import com.dalvonix.sdk.exceptions.RateLimitException;
import com.dalvonix.sdk.exceptions.ServerException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The public API's replies that the stand-in never sends: rate limits, server errors and no
 * server at all.
 */
class DalvonixHttpClientTest {
    private MockWebServer server;

    @BeforeEach
    void start() throws Exception {
        server = new MockWebServer();
        server.start();
        // The base URL carries /v1, which is why the recorded DELETE path starts with /v1.
        System.setProperty("dalvonix.api.url", server.url("/v1").toString());
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
        System.clearProperty("dalvonix.api.url");
    }

    @Test
    void rateLimitCarriesRetryAfter() {
        server.enqueue(new MockResponse().setResponseCode(429)
                .setBody("{\"error\":{\"message\":\"slow down\"},\"retry_after\":7}"));
        RateLimitException e = assertThrows(RateLimitException.class, () -> Sandbox.list("key"));
        assertEquals("slow down", e.getMessage());
        assertEquals(7, e.getRetryAfter());
        assertEquals(429, e.getStatusCode());
        // A single recorded request shows that a 429 is not retried.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    void serverErrorIsRetriedUntilAnAnswer() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("{\"sandboxes\":[{\"sandbox_id\":\"sb-1\"}]}"));
        assertEquals("sb-1", Sandbox.list("key").get(0).getSandboxId());
        // One 503 followed by a good reply takes two requests: the 503 is retried once and then
        // parsed normally.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    void serverErrorEveryTimeEndsInServerException() {
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"message\":\"down\"}"));
        }
        ServerException e = assertThrows(ServerException.class, () -> Sandbox.list("key"));
        assertEquals(500, e.getStatusCode());
        assertEquals("down", e.getMessage());
        // Three 500 replies use three attempts, and the last one's body message and status end up
        // in the ServerException.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    void createWithoutPublicHostDeletesTheSandbox() throws Exception {
        // Neither of the first two replies carries more than the sandbox id, so create fails with
        // ApiException. The third queued reply answers the DELETE it sends for that sandbox.
        server.enqueue(new MockResponse().setBody("{\"id\":\"sb-2\"}"));
        server.enqueue(new MockResponse().setBody("{\"sandbox_id\":\"sb-2\"}"));
        server.enqueue(new MockResponse().setResponseCode(204));
        assertThrows(ApiException.class, () -> Sandbox.create("python", "key"));
        assertEquals(3, server.getRequestCount());
        // These skip the first two recorded requests so that the third, the DELETE, can be
        // inspected.
        server.takeRequest();
        server.takeRequest();
        RecordedRequest delete = server.takeRequest();
        assertEquals("DELETE", delete.getMethod());
        assertEquals("/v1/sandboxes/sb-2", delete.getPath());
    }

    @Test
    void noServerEndsInNetworkError() throws Exception {
        // Shutting the server down before the call makes the connection itself fail.
        server.shutdown();
        DalvonixException e = assertThrows(DalvonixException.class, () -> Sandbox.list("key"));
        // The exact class is checked so that a subclass such as ApiException would fail the test.
        assertEquals(DalvonixException.class, e.getClass());
        assertTrue(e.getMessage().startsWith("Network error"));
    }
}
