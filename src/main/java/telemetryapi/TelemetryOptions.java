package telemetryapi;

import android.os.Bundle;

/** Options of the telemetry API, handed to the service client as a Bundle; the app sets none. */
public class TelemetryOptions {
    public Bundle toBundle() {
        return new Bundle();
    }
}
