/*
 * AgentException raised for failed file operations, optionally carrying request id and status
 * code.
 */
package com.dalvonix.sdk.exceptions;

public class FileOperationException extends AgentException {
    public FileOperationException(String message) {
        super(message);
    }

    public FileOperationException(String message, String requestId, Integer statusCode) {
        super(message, requestId, statusCode);
    }
}
