// Stands in for Play services' RemoteCall (com.google.android.gms.common.api.internal): the body of a TaskApiCall.
package com.google.android.gms.common.api.internal;

public interface RemoteCall {
    void accept(Object client, Object taskCompletionSource);
}
