// Stands in for Play services' TaskApiCall (com.google.android.gms.common.api.internal): a call to run on a client.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.TaskCompletionSource;

public class TaskApiCall {
    private final RemoteCall remoteCall;

    private TaskApiCall(RemoteCall remoteCall) {
        this.remoteCall = remoteCall;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void execute(Object client, TaskCompletionSource<?> source) {
        remoteCall.accept(client, source);
    }

    public static final class Builder {
        private RemoteCall remoteCall;

        // The stand-in services offer every feature, so no call lacks one.
        public void setFeatures(Feature... features) {
        }

        public void setAutoResolveMissingFeatures(boolean autoResolve) {
        }

        public void run(RemoteCall remoteCall) {
            this.remoteCall = remoteCall;
        }

        public TaskApiCall build() {
            return new TaskApiCall(remoteCall);
        }
    }
}
