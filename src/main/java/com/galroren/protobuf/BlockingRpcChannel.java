/*
 * Declares a blocking call that sends one request for a described method and returns its response.
 */
package com.galroren.protobuf;

public interface BlockingRpcChannel {
    Message callBlockingMethod(Descriptors.MethodDescriptor method, RpcController controller, Message request, Message responsePrototype) throws ServiceException;
}
