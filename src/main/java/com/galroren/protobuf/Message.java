package com.galroren.protobuf;

/**
 * A request or response passed through the RPC interfaces in this package.
 */
public interface Message {
}
