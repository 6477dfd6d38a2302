/*
 * Checked exception, carrying only a message, that the blocking call methods declare they throw.
 */
package com.galroren.protobuf;

public final class ServiceException extends Exception {
    private static final long serialVersionUID = -1219262335729891920L;

    public ServiceException(String message) {
        super(message);
    }
}
