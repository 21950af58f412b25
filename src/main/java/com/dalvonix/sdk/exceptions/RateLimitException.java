package com.dalvonix.sdk.exceptions;

/**
 * Thrown on 429; retryAfter is the wait in seconds that the reply asked for.
 */
public class RateLimitException extends ApiException {
    private final Integer retryAfter;

    public RateLimitException(String message, Integer retryAfter, String requestId) {
        super(message, null, requestId, 429);
        this.retryAfter = retryAfter;
    }

    public Integer getRetryAfter() {
        return retryAfter;
    }
}
