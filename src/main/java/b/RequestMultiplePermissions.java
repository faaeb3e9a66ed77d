/*
 * Activity-result contract that asks for several runtime permissions and returns a map from
 * permission name to whether it was granted. getSynchronousResult answers without launching
 * anything when the input is empty or every permission is already held. Otherwise the intent from
 * createRequestIntent is launched, and parseResult reads the grant results out of the intent that
 * comes back.
 */
package b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RequestMultiplePermissions extends ActivityResultContract<String[], Map<String, Boolean>> {

    @Override
    public Intent createIntent(Context context, String[] permissions) {
        return createRequestIntent(permissions);
    }

    @Override
    public ActivityResultContract.SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context context,
                                                                          String[] input) {
        // Null or empty input gives an empty map and no request.
        if (input == null || input.length == 0) {
            return new ActivityResultContract.SynchronousResult<>(Collections.emptyMap());
        }
        boolean allGranted = true;
        Map<String, Boolean> result = new ArrayMap<>();
        for (String permission : input) {
            boolean granted = ContextCompat
                    .checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            result.put(permission, granted);
            if (!granted) {
                allGranted = false;
            }
        }
        // Returning null tells the result framework to launch createIntent's intent; the partial
        // map is discarded.
        return allGranted ? new ActivityResultContract.SynchronousResult<>(result) : null;
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // A result that is not OK, or that has no data, gives an empty map rather than denials.
        if (resultCode != Activity.RESULT_OK) {
            return Collections.emptyMap();
        }
        if (intent == null) {
            return Collections.emptyMap();
        }
        // This key must match the one createRequestIntent() writes the requested permissions under.
        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");

        if (grantResults == null || permissions == null) {
            return Collections.emptyMap();
        }

        Map<String, Boolean> result = new HashMap<>();
        // Pairs names and results by index: permissions [A, B] with results [GRANTED, DENIED] map
        // to A true and B false.
        for (int i = 0, size = permissions.length; i < size; i++) {
            result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        return result;
    }

    /**
     * parseResult reads the requested names back under this same extra key.
     */
    static Intent createRequestIntent(String[] input) {
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
    }
}
