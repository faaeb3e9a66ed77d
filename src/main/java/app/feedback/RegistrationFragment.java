/*
 * Edits the user profile (name, phone, email, address and a notify checkbox) inside a host
 * BaseActivity2 and registers it with the server from the Done menu item. Each edit to name or
 * email revalidates the form, which decides whether Done is enabled; until the user has been
 * warned once about missing data, Done stays enabled and labels stay uncolored. Submitting first
 * stores the fields in AppCore, checks the stored name and email, then sends the settings. The
 * result either finishes the activity or, when the server flags the email, switches into the
 * warned state, which survives recreation through saved state.
 */
package app.feedback;

import com.alsaro.faxreceive.R;

import android.graphics.Color;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.dialog.WaitDialog;

import com.alsaro.AppCore;
import com.alsaro.AppLog;
import com.alsaro.BaseActivity2;
import com.alsaro.ViewHelper;
import com.alsaro.net.BaseNetwork;
import com.alsaro.net.Response;
import com.alsaro.util.AppUtils;

import java.util.Locale;


public class RegistrationFragment extends Fragment {
    /**
     * Read by onCreateOptionsMenu to enable Done; it starts true, so the first menu build allows
     * submitting.
     */
    private boolean submitEnabled = true;
    /**
     * Once true, validation can disable Done and colors invalid labels red; any missing-data
     * warning sets it, and it is kept across recreation.
     */
    private boolean warnedOfMissingInfo = false;

    private void validateForm() {
        try {
            BaseActivity2 ba = (BaseActivity2) getActivity();
            if (ba == null) return;
            // Trimmed, so a name made only of spaces counts as empty.
            String username = ba.getTextFromView(R.id.nameEdit).trim();
            String email = ba.getTextFromView(R.id.emailEdit).trim();
            boolean validName = AppUtils.isNotEmpty(username);
            boolean validEmail = AppUtils.isValidEmail(email);
            this.submitEnabled = validName && validEmail;
            // Hack: always make form enabled if we haven't warned the user of missing info yet
            if (!this.warnedOfMissingInfo) {
                this.submitEnabled = true;
            }
            // Makes the system rebuild the menu, so onCreateOptionsMenu picks up the new
            // submitEnabled value.
            this.getActivity().invalidateOptionsMenu();
            if (this.warnedOfMissingInfo) {
                ba.setTextColor(R.id.nameLabel, validName ? Color.BLACK : Color.RED);
                ba.setTextColor(R.id.emailLabel, validEmail ? Color.BLACK : Color.RED);
            }
        } catch (Exception e) {
            // The cast above throws a ClassCastException when the host is not a BaseActivity2; the
            // exception is logged rather than rethrown.
            AppLog.errorFor(this, "Registration fragment added to non-BaseActivity derived activity", e);
        }
    }

    private void onRegisterResult(WaitDialog wait, BaseActivity2 ba, Response res) {
        // Network callback that dismisses the wait dialog first, on every path.
        wait.dismiss();
        if (!res.success) {
            ba.showToast("Registration failed: " + res.message);
            AppLog.errorFor(this.getActivity(),
                    "Failed to register user information: " + res.message);
            return;
        }

        // A successful response can still carry an invalid_email value; a non-empty one keeps the
        // user on this screen, focused on email, with validation now showing errors.
        String invalidEmail = res.get("invalid_email");
        if (AppUtils.isNotEmpty(invalidEmail)) {
            ba.showToast("Please enter a valid email so we can provide support");
            ba.requestViewFocus(R.id.emailEdit);
            warnedOfMissingInfo = true;
            validateForm();
        } else {
            ba.showToast("Registration saved");
            ba.finish();
        }
    }

    private void submitRegistration() {
        try {
            BaseActivity2 ba = (BaseActivity2) getActivity();
            if (ba == null) return;

            // Values are saved before checking, so validation reads the stored preferences rather
            // than the raw fields, and input from an incomplete form is kept.
            AppCore.getInstance().updateUserProfile(
                    ba.getTextFromView(R.id.nameEdit),
                    ba.getTextFromView(R.id.phoneEdit),
                    ba.getTextFromView(R.id.emailEdit),
                    ba.getTextFromView(R.id.addressEdit),
                    ba.getCheckboxValue(R.id.enableNotifyBox));

            String userName = AppCore.getInstance().usernamePref.getValue();
            String userEmail = AppCore.getInstance().useremailPref.getValue();
            // Name is checked before email and the first failure returns, so the user is prompted
            // about one field at a time.
            if (!AppUtils.isNotEmpty(userName)) {
                ba.showToast("Please enter your name");
                ba.requestViewFocus(R.id.nameEdit);
                warnedOfMissingInfo = true;
                validateForm();
                return;
            }
            if (!AppUtils.isValidEmail(userEmail)) {
                ba.showToast("Please enter your email so we can provide support");
                ba.requestViewFocus(R.id.emailEdit);
                warnedOfMissingInfo = true;
                validateForm();
                return;
            }
            AppLog.infoFor(ba, "sending registration");
            WaitDialog dialog = new WaitDialog(ba, "registering...");
            // The wait dialog is handed to the callback, which dismisses it when the response
            // arrives.
            BaseNetwork.updateSettings(res -> onRegisterResult(dialog, ba, res));
        } catch (Exception e) {
            AppLog.errorFor(this, "Registration fragment added to non-BaseActivity derived activity", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Done item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.menuDoneButton) {
            submitRegistration();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            BaseActivity2 ba = (BaseActivity2) getActivity();
            if (ba == null) return;
            // Saves the edited fields into the profile on each state save so they are not lost,
            // then keeps the warned flag for onCreateView.
            AppCore.getInstance().updateUserProfile(
                    ba.getTextFromView(R.id.nameEdit),
                    ba.getTextFromView(R.id.phoneEdit),
                    ba.getTextFromView(R.id.emailEdit),
                    ba.getTextFromView(R.id.addressEdit),
                    ba.getCheckboxValue(R.id.enableNotifyBox));
            outState.putBoolean("warnedofmissinginfo", warnedOfMissingInfo);
        } catch (Exception e) {
            AppLog.errorFor(this, "Registration fragment added to non-BaseActivity derived activity", e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            BaseActivity2 ba = (BaseActivity2) getActivity();
            if (ba == null) return;
            // Starts with the soft keyboard hidden, then validates once so the menu reflects the
            // prefilled values.
            ba.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            validateForm();
        } catch (Exception e) {
            AppLog.errorFor(this, "Registration fragment added to non-BaseActivity derived activity", e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.registration_menu, menu);
        MenuItem item = menu.findItem(R.id.menuDoneButton);
        if (item != null) {
            // submitEnabled holds the result of the latest validateForm run, which requests this
            // rebuild through invalidateOptionsMenu.
            item.setEnabled(this.submitEnabled);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vgroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration, vgroup, false);

        ViewHelper.enableHideKeyboardOnTouchById(view, R.id.registrationScroll);
        setHasOptionsMenu(true);
        String phone = AppCore.getInstance().userphonePref.getValueOr("");
        // Formats the stored phone with US conventions regardless of the device locale.
        String phoneFormatted = PhoneNumberUtils.formatNumber(phone, Locale.US.getCountry());
        ViewHelper.setViewTextIfChanged(view, R.id.phoneEdit, phoneFormatted);
        ViewHelper.setViewTextIfChanged(view, R.id.addressEdit, AppCore.getInstance().useraddressPref.getValueOr(""));
        ViewHelper.setCheckedById(view, R.id.enableNotifyBox, AppCore.getInstance().usernotifyPref.getValueOr(true));
        // Name and email fall back to the Google account values when no preference is stored, and
        // each edit reruns validateForm.
        ViewHelper.setTextWithChangeListener(
                view,
                R.id.nameEdit,
                AppCore.getInstance().usernamePref.getValueOr(AppCore.getInstance().getGoogleName()),
                () -> RegistrationFragment.this.validateForm());
        ViewHelper.setTextWithChangeListener(
                view,
                R.id.emailEdit,
                AppCore.getInstance().useremailPref.getValueOr(AppCore.getInstance().getGoogleEmail()),
                () -> RegistrationFragment.this.validateForm());
        Bundle bundle = getArguments();
        // Arguments are optional; without them, title and description are read from missing keys,
        // which Bundle.getString returns as null.
        if (bundle == null) {
            bundle = new Bundle();
        }
        ViewHelper.setViewTextIfChanged(view, R.id.regTitle, bundle.getString("regtitle"));
        ViewHelper.setViewTextIfChanged(view, R.id.regDescription, bundle.getString("regdesc"));

        // The warned flag is restored here, before onActivityCreated runs validateForm, so error
        // coloring comes back after recreation.
        if (savedInstanceState != null) {
            warnedOfMissingInfo = savedInstanceState.getBoolean("warnedofmissinginfo");
        }

        return view;
    }
}
