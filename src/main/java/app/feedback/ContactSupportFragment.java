/*
 * Collects a support request (name, email, phone, company, opt-in and a free-text comment), saves
 * the contact details to the user profile and the settings service, then hands a prefilled message
 * to an email app. The fields are filled from stored preferences in onCreateView, and each edit
 * runs validateFields, which computes submitEnabled and calls invalidateOptionsMenu so
 * onCreateOptionsMenu can enable or disable the submit item. The missingInfo flag is shared state:
 * it stays false until a submit attempt finds a gap, and only after that does validation gate the
 * submit item and color the labels. Submitting runs submitRequest, then the asynchronous settings
 * update, onSaveResult, sendSupportEmail, and finally onActivityResult, which closes the host
 * activity.
 */
package app.feedback;

import com.alsaro.faxreceive.R;

import android.content.Intent;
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
import com.alsaro.util.DebugReport;

import java.util.Locale;


public class ContactSupportFragment extends Fragment
{
	/**
	 * Read by onCreateOptionsMenu each time the menu is rebuilt; it starts true so the submit item
	 * is usable before any check has run.
	 */
	private boolean submitEnabled = true;
	/**
	 * Set to true after a submit attempt fails a field check, and kept across recreation under the
	 * "wantedOfMissingInfo" key.
	 */
	private boolean missingInfo = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.contact_support_fragment, container, false);

		ViewHelper.enableHideKeyboardOnTouchById(root, R.id.contactSupportRoot);

		setHasOptionsMenu(true);

		// The stored phone number is formatted using US numbering rules before it is shown.
		ViewHelper.setViewTextIfChanged(root, R.id.phoneField, PhoneNumberUtils.formatNumber(AppCore.getInstance().userphonePref.getValueOr(""), Locale.US.getCountry()));
		ViewHelper.setViewTextIfChanged(root, R.id.companyField, AppCore.getInstance().useraddressPref.getValueOr(""));
		ViewHelper.setCheckedById(root, R.id.optInCheckbox, AppCore.getInstance().usernotifyPref.getValueOr(true));
		// Name and email fall back to the signed-in Google account values when no preference is
		// stored; the comment always starts empty and is never restored from preferences.
		ViewHelper.setTextWithChangeListener(root, R.id.nameField, AppCore.getInstance().usernamePref.getValueOr(AppCore.getInstance().getGoogleName()), () -> validateFields());
		ViewHelper.setTextWithChangeListener(root, R.id.emailField, AppCore.getInstance().useremailPref.getValueOr(AppCore.getInstance().getGoogleEmail()), () -> validateFields());
		ViewHelper.setTextWithChangeListener(root, R.id.commentField, "", () -> validateFields());

		// Restores the flag so a recreated screen keeps highlighting invalid fields; the
		// highlighting itself happens when onActivityCreated calls validateFields.
		if (savedInstanceState != null) missingInfo = savedInstanceState.getBoolean("wantedOfMissingInfo");

		return root;
	}

	/**
	 * Trims the three required fields before checking them. The host must be a BaseActivity2,
	 * otherwise the cast throws and the error is only logged.
	 */
	private void validateFields() {
		try {

			BaseActivity2 activity = (BaseActivity2) getActivity();
			if (activity == null) return;

			String name = activity.getTextFromView(R.id.nameField).trim();
			String email = activity.getTextFromView(R.id.emailField).trim();
			String comment = activity.getTextFromView(R.id.commentField).trim();

			boolean validName = AppUtils.isNotEmpty(name);
			boolean validEmail = AppUtils.isValidEmail(email);
			boolean validComment = AppUtils.isNotEmpty(comment);
			submitEnabled = validName && validEmail && validComment;

			// Before any failed submit the item stays enabled whatever the fields hold, so a first
			// tap always reaches submitRequest and its toasts. Example: with an empty comment and
			// missingInfo false, submitEnabled becomes false on the line above and then true here.
			if (!missingInfo) {
				submitEnabled = true;
			}

			// Forces the options menu to be recreated so onCreateOptionsMenu applies the new
			// submitEnabled value.
			activity.invalidateOptionsMenu();

			// Labels turn red only once missingInfo is set, and each turns black again as soon as
			// its field becomes valid.
			if (missingInfo) {
				activity.setTextColor(R.id.nameLabel, validName ? Color.BLACK : Color.RED);
				activity.setTextColor(R.id.emailLabel, validEmail ? Color.BLACK : Color.RED);
				activity.setTextColor(R.id.commentLabel, validComment ? Color.BLACK : Color.RED);

				activity.setViewBackground(
						R.id.commentField,
						validComment ? android.R.color.background_light : R.drawable.invalid_field_background);
			}
		} catch (Exception ex) {
			AppLog.errorFor(this, "ContactSupport fragment added to non-BaseActivity derived activity", ex);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the visible contact fields to the profile on every state save, so edits survive
		// even if no request is sent; the comment text is not part of the profile.
		try {
			BaseActivity2 activity = (BaseActivity2) getActivity();
			if (activity == null) return;

			AppCore.getInstance().updateUserProfile(
					activity.getTextFromView(R.id.nameField),
					activity.getTextFromView(R.id.phoneField),
					activity.getTextFromView(R.id.emailField),
					activity.getTextFromView(R.id.companyField),
					activity.getCheckboxValue(R.id.optInCheckbox));

			outState.putBoolean("wantedOfMissingInfo", missingInfo);
		} catch (Exception ex) {
			AppLog.errorFor(this, "ContactSupport fragment added to non-BaseActivity derived activity", ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			BaseActivity2 activity = (BaseActivity2) getActivity();
			if (activity == null) return;

			// Puts focus on the comment field while keeping the soft keyboard hidden until the
			// user taps a field.
			activity.requestViewFocus(R.id.commentField);
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			// A first validation after the views exist makes the menu state and any restored
			// highlighting match the prefilled values.
			validateFields();
		} catch (Exception ex) {
			AppLog.errorFor(this, "Registration fragment added to non-BaseActivity derived activity", ex);
		}
	}

	/**
	 * Needs fragment arguments; without them it returns without opening an email app. An empty or
	 * absent "supportemailaddr" argument falls back to a built-in address. The subject joins a
	 * support tag, the app name, the development version and the short session id.
	 */
	private void sendSupportEmail(String body) {
		try {
			BaseActivity2 activity = (BaseActivity2) getActivity();
			if (activity == null) return;

			Bundle arguments = getArguments();
			if (arguments == null) return;

			String supportEmailAddress = arguments.getString("supportemailaddr");
			String to = AppUtils.isEmpty(supportEmailAddress) ? "support@vendor.example" : supportEmailAddress;
			String subject = String.format("%s%s a%s %s", "[SUPPORT] ",
					AppCore.getInstance().getAppDisplayName(), AppCore.getInstance().getVersionNameDev(), AppCore.getInstance().getShortSessionId());

			Intent emailIntent = DebugReport.createEmailIntent(activity, to, subject, body);
			// Request code 1 is the value onActivityResult matches before closing the screen.
			startActivityForResult(emailIntent, 1);

			AppLog.infoFor(activity, "support email created");
		} catch (Exception ex) {
			AppLog.errorFor(this, "ContactSupport fragment added to non-BaseActivity derived activity", ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The activity finishes whatever resultCode comes back; the code is only logged.
		if (requestCode == 1) {
			try {
				BaseActivity2 activity = (BaseActivity2) getActivity();
				if (activity == null) return;

				AppLog.infoFor(activity, "support email might have been sent: " + resultCode);
				activity.finish();
			} catch (Exception ex) {
				AppLog.errorFor(this, "ContactSupport fragment added to non-BaseActivity derived activity", ex);
			}
		}
	}

	/**
	 * Callback for the settings update. A failed save still sends the email so the request is not
	 * lost; only a successful response with a non-empty "invalid_email" value stops the flow and
	 * sends the user back to the email field.
	 */
	private void onSaveResult(WaitDialog progressDialog, String requestBody, BaseActivity2 activity, Response saveResult) {
		progressDialog.dismiss();
		if (!saveResult.success) {
			AppLog.errorFor(getActivity(), "Failed to save user information: " + saveResult.message);
			sendSupportEmail(requestBody);
		} else {
			if (AppUtils.isNotEmpty(saveResult.get("invalid_email"))) {
				activity.showToast("Please enter a valid email so we can respond");
				activity.requestViewFocus(R.id.emailField);
				missingInfo = true;
				validateFields();
			} else {
				sendSupportEmail(requestBody);
			}
		}
	}

	private void submitRequest() {
		try {
			BaseActivity2 activity = (BaseActivity2) getActivity();
			if (activity == null) return;

			// The profile is saved first because the name and email checked below are read back
			// from the stored preferences, not from the views.
			AppCore.getInstance().updateUserProfile(
					activity.getTextFromView(R.id.nameField),
					activity.getTextFromView(R.id.phoneField),
					activity.getTextFromView(R.id.emailField),
					activity.getTextFromView(R.id.companyField),
					activity.getCheckboxValue(R.id.optInCheckbox));

			String name = AppCore.getInstance().usernamePref.getValue();
			String email = AppCore.getInstance().useremailPref.getValue();
			String comment = activity.getTextFromView(R.id.commentField).trim();

			// Checks run in the order comment, name, email and stop at the first failure, so only
			// one toast appears; each failure sets missingInfo so validateFields starts gating
			// submit and coloring labels.
			if (!AppUtils.isNotEmpty(comment)) {
				activity.showToast("Please describe your problem or enter a comment");
				activity.requestViewFocus(R.id.commentField);
				missingInfo = true;
				validateFields();
				return;
			}
			else if (!AppUtils.isNotEmpty(name)) {
				activity.showToast("Please enter your name");
				activity.requestViewFocus(R.id.nameField);
				missingInfo = true;
				validateFields();
				return;
			}
			else if (!AppUtils.isValidEmail(email)) {
				activity.showToast("Please enter your email so we can respond");
				activity.requestViewFocus(R.id.emailField);
				missingInfo = true;
				validateFields();
				return;
			}

			// Build the message, save the user settings, then hand off to the email client
			String requestBody = AppCore.getInstance().getAppDisplayName() + " support request:\n\n" + comment + "\n\n\n\n" +
					"======================\n" + DebugReport.buildBasicReport(activity) + "======================\n\n";

			// The wait dialog stays up until onSaveResult dismisses it when the settings update
			// reports back.
			WaitDialog progressDialog = new WaitDialog(activity, "saving");
			BaseNetwork.updateSettings(saveResult -> onSaveResult(progressDialog, requestBody, activity, saveResult));
		} catch (Exception ex) {
			AppLog.errorFor(this, "ContactSupport fragment added to non-BaseActivity derived activity", ex);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_support_menu, menu);

		// submitEnabled is applied each time the menu is inflated, which invalidateOptionsMenu
		// triggers.
		MenuItem submitItem = menu.findItem(R.id.submitAction);
		if (submitItem != null) submitItem.setEnabled(submitEnabled);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.submitAction) {
			submitRequest();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
