/*
 * Carries one TelemetryData to the telemetry service: accept runs with the connected
 * TelemetryServiceClient, sends the data through its service proxy and completes the task.
 */
package telemetry;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryRequestCall implements RemoteCall {

    public final TelemetryData telemetryData;

    @Override
    public final void accept(Object api, Object taskCompletionSource) {
        BaseGmsClient service = (TelemetryServiceClient) api;
        TaskCompletionSource task = (TaskCompletionSource) taskCompletionSource;
        TelemetryServiceProxy tService = (TelemetryServiceProxy) service.getService();
        tService.logTelemetry(telemetryData);
        // A null result matches the Task<Void> that sendTelemetry returns.
        task.setResult(null);
    }

    public TelemetryRequestCall(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }


}
