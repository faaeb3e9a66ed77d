package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;

import tasks.PendingTask;

import telemetryapi.TelemetryLogger;
import telemetryapi.TelemetryOptions;

public final class TelemetryClient extends com.google.android.gms.common.api.GoogleApi<TelemetryOptions> implements TelemetryLogger {
    public static final int apiVersion = 0;
    private static final com.google.android.gms.common.api.Api.ClientKey<TelemetryServiceClient> CLIENT_KEY;
    private static final com.google.android.gms.common.api.Api.AbstractClientBuilder<TelemetryServiceClient, TelemetryOptions> CLIENT_BUILDER;
    private static final com.google.android.gms.common.api.Api<TelemetryOptions> API;

    @Override
    public final PendingTask<Void> sendTelemetry(TelemetryData telemetryData) {
        TaskApiCall.Builder builder = TaskApiCall.a();
        builder.setFeatures(features.TelemetryFeatures.REQUEST_FEATURES);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryRequestCall(telemetryData));
        return d(builder.a());
    }

    static {
        CLIENT_KEY = new com.google.android.gms.common.api.Api.ClientKey<>();
        CLIENT_BUILDER = new TelemetryClientBuilder();
        API = new com.google.android.gms.common.api.Api<>("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    public TelemetryClient(Context context, TelemetryOptions clientOptions) {
        super(context, API, clientOptions, com.google.android.gms.common.api.GoogleApi.Settings.c);
    }


}
