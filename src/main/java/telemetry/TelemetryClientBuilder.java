/*
 * Factory for the telemetry API's client: when Play services needs a connection it calls
 * buildClient, which creates a TelemetryServiceClient with the given looper, settings, options and
 * callbacks.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

import telemetryapi.TelemetryOptions;

final class TelemetryClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener) {
        // The options arrive untyped, so anything other than TelemetryOptions throws
        // ClassCastException here.
        TelemetryOptions clientOptions = (TelemetryOptions) options;
        return new TelemetryServiceClient(context, looper, clientSettings, clientOptions, connectionCallbacks, onConnectionFailedListener);
    }
}
