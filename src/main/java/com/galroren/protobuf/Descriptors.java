/*
 * Two empty nested classes that carry no state, only a type name each.
 */
package com.galroren.protobuf;

/**
 * Names the service and method types used by the RPC interfaces in this package.
 */
public final class Descriptors {

    public static final class ServiceDescriptor {
    }

    public static final class MethodDescriptor {
    }
}
