/*
 * Entry point for sending TelemetryData through Google Play services. Each sendTelemetry call
 * packages a TelemetryRequestCall into a task-based API call. The static block registers the API
 * once with its client key and TelemetryClientBuilder. That builder creates the
 * TelemetryServiceClient connection on which the call later runs.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;

import features.TelemetryFeatures;

import telemetryapi.TelemetryLogger;
import telemetryapi.TelemetryOptions;

public final class TelemetryClient extends GoogleApi<TelemetryOptions> implements TelemetryLogger {
    public static final int apiVersion = 0;
    private static final Api.ClientKey<TelemetryServiceClient> CLIENT_KEY;
    private static final Api.AbstractClientBuilder<TelemetryServiceClient, TelemetryOptions> CLIENT_BUILDER;
    private static final Api<TelemetryOptions> API;

    @Override
    public final Task<Void> sendTelemetry(TelemetryData telemetryData) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(TelemetryFeatures.REQUEST_FEATURES);
        // Features the service lacks are not resolved automatically for this call.
        builder.setAutoResolveMissingFeatures(false);
        // The request object only carries the data; its accept method runs later against the
        // connected client.
        builder.run(new TelemetryRequestCall(telemetryData));
        return d(builder.build());
    }

    static {
        CLIENT_KEY = new Api.ClientKey<>();
        CLIENT_BUILDER = new TelemetryClientBuilder();
        API = new Api<>("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    public TelemetryClient(Context context, TelemetryOptions clientOptions) {
        super(context, API, clientOptions, GoogleApi.Settings.c);
    }


}
