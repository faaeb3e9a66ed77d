package app.analytics;

import android.os.Bundle;

/**
 * Listener interface for receiving analytics events.
 * <p/>
 * A single listener may receive every kind of analytics event, as this interface does
 * not take an Event parameter, but only the name and parameters.
 */
public interface AnalyticsEventListener
{
    /**
     * Called once per event; the name and the parameter bundle are all a listener receives, so one
     * listener can handle every event kind.
     */
    void onEvent(String eventName, Bundle params);
}
