package telemetryapi;

import com.google.android.gms.common.internal.TelemetryData;

import tasks.PendingTask;

/** Sends client telemetry to the Play services telemetry service. */
public interface TelemetryLogger {
    PendingTask<Void> sendTelemetry(TelemetryData telemetryData);
}
