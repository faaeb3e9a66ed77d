package features;

import com.google.android.gms.common.Feature;

/** Features that the telemetry calls need from the service and that its API offers. */
public final class TelemetryFeatures {
    private static final Feature CLIENT_TELEMETRY = new Feature("CLIENT_TELEMETRY", 1);
    public static final Feature[] REQUEST_FEATURES = {CLIENT_TELEMETRY};
    public static final Feature[] API_FEATURES = {CLIENT_TELEMETRY};
}
