/*
 * Contract for a service whose methods are called synchronously by descriptor, and which supplies
 * request and response prototypes for each method.
 */
package com.galroren.protobuf;

public interface BlockingService {
    Descriptors.ServiceDescriptor getDescriptorForType();

    Message callBlockingMethod(Descriptors.MethodDescriptor method, RpcController controller, Message request) throws ServiceException;

    Message getRequestPrototype(Descriptors.MethodDescriptor method);

    Message getResponsePrototype(Descriptors.MethodDescriptor method);
}
