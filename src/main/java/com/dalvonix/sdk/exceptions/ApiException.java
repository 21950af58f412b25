package com.dalvonix.sdk.exceptions;

/**
 * Thrown when the public API answers with an error status, or with a reply the SDK cannot use.
 */
public class ApiException extends DalvonixException {
    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause, String requestId, Integer statusCode) {
        super(message, cause, requestId, statusCode);
    }
}
