/*
 * Play services client for the telemetry service. It names the service descriptor and start action
 * to bind to, sends its options as a bundle with the service request, and declares its API
 * features and minimum APK version. It wraps the returned binder in the TelemetryServiceProxy that
 * TelemetryRequestCall uses.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

import features.TelemetryFeatures;
import telemetryapi.TelemetryOptions;

public final class TelemetryServiceClient extends GmsClient {

    /**
     * Used only by getGetServiceRequestExtraArgs, which builds a new Bundle from it on each call.
     */
    private final TelemetryOptions clientOptions;

    // extras sent along with the service request
    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return clientOptions.toBundle();
    }

    @Override
    protected final IInterface createServiceInterface(IBinder service) {
        TelemetryServiceProxy telemetryService;
        if (service == null) {
            telemetryService = null;
        } else {
            // Uses the same descriptor as getServiceDescriptor. A local binder that already is a
            // TelemetryServiceProxy is used directly, any other binder is wrapped in a new proxy,
            // and a null binder gives null.
            IInterface localInterface = service.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            telemetryService = localInterface instanceof TelemetryServiceProxy ? (TelemetryServiceProxy) localInterface : new TelemetryServiceProxy(service);
        }
        return telemetryService;
    }

    public TelemetryServiceClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryOptions clientOptions, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        this.clientOptions = clientOptions;
    }

    @Override
    public final Feature[] getApiFeatures() {
        return TelemetryFeatures.API_FEATURES;
    }

    // service interface descriptor
    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    // intent action that starts the service
    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean I() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }


}
