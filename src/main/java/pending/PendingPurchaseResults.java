package pending;

import com.alsaro.billing.PurchaseResult;
import com.alsaro.util.AppUtils;

import app.prefs.SettingHolder;
import app.prefs.SettingStore;

/**
 * The purchase-result channel of a billing service: the last PurchaseResult posted, kept in its
 * setting as JSON. Every post notifies the listeners, also when it repeats the last result, as a
 * waiting screen may need a second COMPLETED once the purchase is recorded.
 */
public class PendingPurchaseResults extends SettingHolder {

    private PurchaseResult result = null;
    private boolean loaded = false;

    public PendingPurchaseResults(SettingStore store) {
        super(store);
    }

    /**
     * The last result posted, or null when none was.
     */
    public PurchaseResult get() {
        if (!loaded) {
            String json = store.getString();
            result = AppUtils.isEmpty(json) ? null : AppUtils.createGson().fromJson(json, PurchaseResult.class);
            loaded = true;
        }
        return result;
    }

    public void postSuccess() {
        post(PurchaseResult.Companion.getDefault());
    }

    public void postFailure(PurchaseResult.ResultCode resultCode, String description) {
        post(new PurchaseResult(resultCode, description));
    }

    private void post(PurchaseResult result) {
        this.result = result;
        loaded = true;
        store.setString(AppUtils.createGson().toJson(result));
        notifyChanged();
    }
}
