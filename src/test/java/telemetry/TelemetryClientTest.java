/*
 * Sends one TelemetryData through TelemetryClient under Robolectric and checks that
 * ClientTelemetryService records a distinct object carrying the same version and invocations, with
 * the send already finished when the call returns.
 */
package telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.service.ClientTelemetryService;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import telemetryapi.TelemetryOptions;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelemetryClientTest {

    @Test
    public void sendTelemetryReachesTheTelemetryService() {
        TelemetryData data = new TelemetryData(7, Arrays.asList("open", "print"));
        // The received list is static and may already hold entries from other tests, so counts are
        // taken relative to its size now.
        int before = ClientTelemetryService.received.size();
        Task<Void> task = new TelemetryClient(RuntimeEnvironment.getApplication(), new TelemetryOptions())
                .sendTelemetry(data);

        // Checked without idling any looper, so the send must complete inside sendTelemetry.
        assertTrue(task.isComplete());
        assertEquals(before + 1, ClientTelemetryService.received.size());
        // it came through the service's binder as a parcel, not as the same object
        TelemetryData got = ClientTelemetryService.received.get(before);
        assertNotSame(data, got);
        assertEquals(7, got.version);
        assertEquals(Arrays.asList("open", "print"), got.invocations);
    }
}
