/*
 * DalvonixException for server-side errors, optionally carrying request id and status code.
 */
package com.dalvonix.sdk.exceptions;

public class ServerException extends DalvonixException {
    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, String requestId, Integer statusCode) {
        super(message, null, requestId, statusCode);
    }
}
