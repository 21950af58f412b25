/*
 * Signals failed authentication as a DalvonixException, optionally with request id and status
 * code.
 */
package com.dalvonix.sdk.exceptions;

public class AuthenticationException extends DalvonixException {
    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, String requestId, Integer statusCode) {
        super(message, null, requestId, statusCode);
    }
}
