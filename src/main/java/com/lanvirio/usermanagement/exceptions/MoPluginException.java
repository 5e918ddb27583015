/*
 * An unchecked exception that carries a message and a cause, which may be null.
 */
package com.lanvirio.usermanagement.exceptions;

public class MoPluginException extends RuntimeException {
    public MoPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
