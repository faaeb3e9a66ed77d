package app.analytics;

import android.os.Bundle;

import com.alsaro.AppLog;

import breadcrumbs.BreadcrumbRegistrar;
import breadcrumbs.BreadcrumbSink;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

/**
 * A listener for Firebase Analytics events that records each event as a breadcrumb. It uses the
 * {@link BreadcrumbSink} registered through {@link #register(BreadcrumbSink)} to report the event
 * as a JSON string with the event name and its parameters.
 */
public class FirebaseBreadcrumbListener
    implements AnalyticsEventListener, BreadcrumbRegistrar
{
    /**
     * Null until register is called; events that arrive before then are dropped without a
     * breadcrumb.
     */
    private BreadcrumbSink breadcrumbSink;

    /**
     * Builds {"name": name, "parameters": {...}} with one JSON entry per bundle key; params must
     * not be null, since its key set is read directly.
     */
    private static String serializeEvent(String name, Bundle params)
        throws JSONException
    {
        JSONObject jsonEvent = new JSONObject();
        JSONObject jsonParams = new JSONObject();

        Set<String> keys = params.keySet();
        for (String key : keys) {
            Object value = params.get(key);
            jsonParams.put(key, value);
        }

        jsonEvent.put("name", name);
        jsonEvent.put("parameters", jsonParams);

        return jsonEvent.toString();
    }

    @Override
    public void register(BreadcrumbSink sink)
    {
        breadcrumbSink = sink;
        AppLog.infoFor(this, "Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override
    public void onEvent(String eventName, Bundle parameters)
    {
        // The field is read once, so the null check and the record call use the same sink even if
        // register runs in between.
        BreadcrumbSink sink = breadcrumbSink;
        if (sink != null) {
            try {
                String serializedData = serializeEvent(eventName, parameters);
                sink.record("$A$:" + serializedData);
            } catch (JSONException e) {
                AppLog.errorFor(this, "Unable to serialize Firebase Analytics event to breadcrumb.");
            }
        }
    }
}
