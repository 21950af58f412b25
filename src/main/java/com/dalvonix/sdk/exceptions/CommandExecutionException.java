/*
 * AgentException raised for failed command execution, optionally carrying request id and status
 * code.
 */
package com.dalvonix.sdk.exceptions;

public class CommandExecutionException extends AgentException {
    public CommandExecutionException(String message) {
        super(message);
    }

    public CommandExecutionException(String message, String requestId, Integer statusCode) {
        super(message, requestId, statusCode);
    }
}
