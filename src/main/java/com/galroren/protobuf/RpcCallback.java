/*
 * Single-method callback that receives one value of its type parameter.
 */
package com.galroren.protobuf;

public interface RpcCallback<ParameterType> {
    void run(ParameterType parameter);
}
