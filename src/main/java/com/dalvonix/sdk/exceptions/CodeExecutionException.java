/*
 * AgentException raised for failed code execution, optionally carrying request id and status code.
 */
package com.dalvonix.sdk.exceptions;

public class CodeExecutionException extends AgentException {
    public CodeExecutionException(String message) {
        super(message);
    }

    public CodeExecutionException(String message, String requestId, Integer statusCode) {
        super(message, requestId, statusCode);
    }
}
