package telemetry;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.TelemetryData;

public final class TelemetryRequestCall implements RemoteCall {

    public final TelemetryData telemetryData;

    @Override
    public final void accept(Object api, Object taskCompletionSource) {
        TelemetryData telemetryData = this.telemetryData;
        com.google.android.gms.common.internal.BaseGmsClient service = (TelemetryServiceClient) api;
        com.google.android.gms.tasks.TaskCompletionSource task = (com.google.android.gms.tasks.TaskCompletionSource) taskCompletionSource;
        int versionToInstall = TelemetryClient.apiVersion;
        TelemetryServiceProxy tService = (TelemetryServiceProxy) service.D();
        tService.logTelemetry(telemetryData);
        task.c(null);
    }

    public TelemetryRequestCall(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }


}
