/*
 * DalvonixException for timeouts; it carries an optional request id, and its status code is null.
 */
package com.dalvonix.sdk.exceptions;

public class TimeoutException extends DalvonixException {
    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(String message, String requestId) {
        super(message, null, requestId, null);
    }
}
