/*
 * Asynchronous counterpart of BlockingService: methods are invoked by descriptor and results go to
 * a callback, with request and response prototypes exposed per method.
 */
package com.galroren.protobuf;

public interface Service {
    Descriptors.ServiceDescriptor getDescriptorForType();

    void callMethod(Descriptors.MethodDescriptor method, RpcController controller, Message request, RpcCallback<Message> done);

    Message getRequestPrototype(Descriptors.MethodDescriptor method);

    Message getResponsePrototype(Descriptors.MethodDescriptor method);
}
