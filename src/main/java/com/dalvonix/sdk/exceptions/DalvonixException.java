package com.dalvonix.sdk.exceptions;

/**
 * Base of the SDK's exceptions; request id and status code are null when the error did not come
 * from a server reply.
 */
public class DalvonixException extends Exception {
    private final String requestId;
    private final Integer statusCode;

    public DalvonixException(String message) {
        this(message, null, null, null);
    }

    public DalvonixException(String message, Throwable cause) {
        this(message, cause, null, null);
    }

    public DalvonixException(String message, Throwable cause, String requestId, Integer statusCode) {
        super(message, cause);
        this.requestId = requestId;
        this.statusCode = statusCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public Integer getStatusCode() {
        return statusCode;
    }
}
