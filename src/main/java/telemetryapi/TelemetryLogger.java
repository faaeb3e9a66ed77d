package telemetryapi;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;

/** Sends client telemetry to the Play services telemetry service. */
public interface TelemetryLogger {
    Task<Void> sendTelemetry(TelemetryData telemetryData);
}
