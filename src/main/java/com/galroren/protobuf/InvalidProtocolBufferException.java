/*
 * A checked parse error that reuses its cause's message.
 */
package com.galroren.protobuf;

/**
 * Checked exception for bytes that cannot be parsed as a protocol buffer message.
 */
public class InvalidProtocolBufferException extends Exception {
    private static final long serialVersionUID = 4606427400536574153L;

    public InvalidProtocolBufferException(Throwable cause) {
        // A null cause throws NullPointerException here, as its message is read.
        super(cause.getMessage(), cause);
    }
}
