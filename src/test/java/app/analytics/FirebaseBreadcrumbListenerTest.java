/*
 * Checks that FirebaseBreadcrumbListener ignores events that arrive before a sink is registered.
 * After registration, each event becomes one breadcrumb string: a prefix, then JSON holding the
 * event name and its bundle parameters.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseBreadcrumbListenerTest {

    @Test
    public void eventBecomesABreadcrumbForTheRegisteredSink() {
        List<String> crumbs = new ArrayList<>();
        FirebaseBreadcrumbListener listener = new FirebaseBreadcrumbListener();
        // Sent before register, so this event must not appear in crumbs.
        listener.onEvent("dropped", new Bundle());
        listener.register(crumbs::add);
        Bundle params = new Bundle();
        params.putInt("pages", 3);
        listener.onEvent("open_fax", params);
        assertEquals(List.of("$A$:{\"name\":\"open_fax\",\"parameters\":{\"pages\":3}}"), crumbs);
    }
}
