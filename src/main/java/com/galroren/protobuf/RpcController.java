/*
 * Per-call control object that tracks failure with a reason, cancellation, and callbacks to run on
 * cancel.
 */
package com.galroren.protobuf;

public interface RpcController {
    void reset();

    boolean failed();

    String errorText();

    void startCancel();

    void setFailed(String reason);

    boolean isCanceled();

    void notifyOnCancel(RpcCallback<Object> callback);
}
