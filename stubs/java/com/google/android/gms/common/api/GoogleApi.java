// Stands in for Play services' GoogleApi (com.google.android.gms.common.api): runs an API's calls on its client.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleApi<O> {
    private final Context context;
    private final Api<O> api;
    private final O options;
    private Api.Client client;

    public GoogleApi(Context context, Api<O> api, O options, Settings settings) {
        this.context = context;
        this.api = api;
        this.options = options;
    }

    // Builds the client on first use and runs the call on it; the call completes the task.
    protected <T> Task<T> d(TaskApiCall call) {
        if (client == null) {
            client = api.builder.buildClient(context, Looper.getMainLooper(), new ClientSettings(), options, null, null);
        }
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        call.execute(client, source);
        return source.getTask();
    }

    public static class Settings {
        public static final Settings c = new Settings();
    }
}
