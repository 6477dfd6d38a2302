/*
 * Asynchronous call that hands the response message to a callback instead of returning it.
 */
package com.galroren.protobuf;

public interface RpcChannel {
    void callMethod(Descriptors.MethodDescriptor method, RpcController controller, Message request, Message responsePrototype, RpcCallback<Message> done);
}
