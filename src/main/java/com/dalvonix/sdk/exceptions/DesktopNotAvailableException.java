/*
 * AgentException for when a desktop cannot be used, optionally carrying request id and status
 * code.
 */
package com.dalvonix.sdk.exceptions;

public class DesktopNotAvailableException extends AgentException {
    public DesktopNotAvailableException(String message) {
        super(message);
    }

    public DesktopNotAvailableException(String message, String requestId, Integer statusCode) {
        super(message, requestId, statusCode);
    }
}
