package com.dalvonix.sdk.exceptions;

/**
 * Thrown when a sandbox's agent answers with an error status.
 */
public class AgentException extends DalvonixException {
    public AgentException(String message) {
        super(message);
    }

    public AgentException(String message, String requestId, Integer statusCode) {
        super(message, null, requestId, statusCode);
    }
}
