/*
 * Pins down RequestMultiplePermissions, a contract that uses the AndroidX activity-result action
 * and extra strings. createIntent puts the requested names in the PERMISSIONS extra.
 * getSynchronousResult answers without a launch only when the input is empty or every permission
 * is already granted. parseResult pairs each name with its grant result. Grants are made through
 * the Robolectric application shadow.
 */
package b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionsContractTest {
    private static final String[] PERMS = {Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS};
    private final Application app = RuntimeEnvironment.getApplication();
    private final RequestMultiplePermissions contract = new RequestMultiplePermissions();

    @Test
    public void createIntentAsksForEveryPermission() {
        Intent intent = contract.createIntent(app, PERMS);
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", intent.getAction());
        assertArrayEquals(PERMS, intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"));
    }

    @Test
    public void synchronousAnswerOnlyForEmptyInputOrAllGranted() {
        // An empty request gets an immediate empty map rather than null.
        assertTrue(contract.getSynchronousResult(app, new String[0]).getValue().isEmpty());
        shadowOf(app).grantPermissions(PERMS[0]);
        // One of two granted is not enough: null means the request has to be launched.
        assertNull(contract.getSynchronousResult(app, PERMS));
        shadowOf(app).grantPermissions(PERMS[1]);
        Map<String, Boolean> granted = new HashMap<>();
        granted.put(PERMS[0], true);
        granted.put(PERMS[1], true);
        // Once both are granted, the immediate answer maps each one to true.
        assertEquals(granted, contract.getSynchronousResult(app, PERMS).getValue());
    }

    @Test
    public void parseResultMapsEachPermissionToItsGrant() {
        Intent result = new Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", PERMS)
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
                        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Map<String, Boolean> expected = new HashMap<>();
        expected.put(PERMS[0], true);
        expected.put(PERMS[1], false);
        assertEquals(expected, contract.parseResult(Activity.RESULT_OK, result));
        // A cancelled result gives an empty map, even though the intent holds both extras.
        assertTrue(contract.parseResult(Activity.RESULT_CANCELED, result).isEmpty());
    }
}
