/*
 * Shows an about screen with the app name, version, build date, session id, promo text and links,
 * and hides developer tools behind repeated taps on the app icon. Each icon tap runs advanceHint,
 * which counts taps, turns on the icon's click sound, shows a sliding hint with the steps left
 * and, from the seventh tap on, opens a single-choice dialog. The dialog lists the options map in
 * insertion order; choosing an entry looks up its callback by label and runs it. Every registered
 * callback forwards to AppCore's developer tools, seven of them passing the host activity, or null
 * when it is not a BaseActivity2.
 */
package app.feedback;

import com.alsaro.faxreceive.R;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.dialog.DialogHelper;

import com.alsaro.AppCore;
import com.alsaro.AppLog;
import com.alsaro.BaseActivity2;
import com.alsaro.ViewHelper;
import com.alsaro.util.AppUtils;
import com.alsaro.util.BooleanCallback;

import java.util.Date;
import java.util.LinkedHashMap;


public class DeveloperOptionsFragment extends Fragment
{
	/**
	 * Options are registered at construction, so the map is filled before any view exists and
	 * stays filled across view recreation within the same instance.
	 */
	public DeveloperOptionsFragment() {
		registerOptions();
	}

	private void onShareClicked(View clicked) {
		AppCore.getInstance().onShareApp(getActivity());
	}

	/**
	 * The rate link opens the EULA, the feedback link opens the privacy URL and the support link
	 * shows licenses.
	 */
	private void onEulaClicked(View clicked) {
		AppCore.getInstance().openEula(getActivity());
	}

	private void onPrivacyClicked(View clicked) {
		AppCore.getInstance().openPrivacyUrl(getActivity());
	}

	private void onLicensesClicked(View clicked) {
		AppCore.getInstance().showLicenses(getActivity());
	}

	/**
	 * Counts icon taps for this fragment instance and is never reset, so after the seventh tap
	 * every further tap lands on the dialog case.
	 */
	private int tapCount = 0;
	private View iconView = null;
	private TextView developerHint = null;

	private void onIconHintClicked(View clicked) {
		advanceHint();
	}

	/**
	 * remaining is 7 minus the taps so far, floored at 0. Trace: taps 1 and 2 give 6 and 5 and do
	 * nothing; tap 3 gives 4 and turns on the click sound; taps 4 and 5 give 3 and 2 and show the
	 * steps-left hint; tap 6 gives 1 and shows the last-step hint; tap 7 and later give 0, hide
	 * the hint and open the dialog.
	 */
	private void advanceHint() {
		tapCount++;
		int remaining = Math.max(0, 7 - tapCount);
		switch (remaining) {
			case 4:
				setIconSoundEnabled(true);
				break;
			case 3:
			case 2:
				showDeveloperHint(getString(R.string.developerHintStepsLeft, remaining));
				break;
			case 1:
				showDeveloperHint(getString(R.string.developerHintLastStep));
				break;
			case 0:
				hideDeveloperHint();
				showOptionsDialog();
				break;
		}
	}

	private void hideDeveloperHint() {
		if (developerHint != null) {
			developerHint.setVisibility(View.INVISIBLE);
		}
	}

	private void showDeveloperHint(String message) {
		if (AppUtils.isNotEmpty(message) && developerHint != null) {

			// When the hint is already visible only its text changes, so the slide-in plays once
			// per appearance.
			if (developerHint.getVisibility() == View.VISIBLE) {
				developerHint.setText(message);
			} else {
				developerHint.setVisibility(View.VISIBLE);
				developerHint.setText(message);

				try {
					// Slides the hint up from one view height below into place; before layout its
					// height is 0 and no movement is seen.
					TranslateAnimation slideInAnimation = new TranslateAnimation(0, 0, developerHint.getHeight(), 0);
					slideInAnimation.setDuration(400);
					developerHint.startAnimation(slideInAnimation);
				} catch (Exception ex) {
					AppLog.errorFor(this, "unable to animate developerHint");
				}
			}
		}
	}

	private void setIconSoundEnabled(boolean enabled) {
		if (iconView != null) {
			iconView.setSoundEffectsEnabled(enabled);
		}
	}

	/**
	 * Keyed by the label shown in the dialog. LinkedHashMap keeps registration order for the list,
	 * and a repeated label replaces the earlier callback while keeping its position.
	 */
	private final LinkedHashMap<String, BooleanCallback> options = new LinkedHashMap<>();
	private long lastActivateTime = 0L;

	private void registerOptions() {
		addOption("Show whats new screen", enabled -> showWhatsNew(enabled));
		addOption("Clear terms acceptance", enabled -> clearTermsAcceptance(enabled));
		addOption("Clear Google login", enabled -> clearGoogleLogin(enabled));
		addOption("Reset message prompt", enabled -> resetMessagePrompt(enabled));
		addOption("Reset onboarding prompts", enabled -> resetOnboardingPrompts(enabled));
		addOption("Review: clear timeout", enabled -> clearReviewTimeout(enabled));
		addOption("Review: display prompt", enabled -> displayReviewPrompt(enabled));
		addOption("Run network tests", enabled -> runNetworkTests(enabled));
		addOption("Create Local Notification", enabled -> createLocalNotification(enabled));
		addOption("Simulate upgrade", enabled -> simulateUpgrade(enabled));
		addOption("Simulate reinstall", enabled -> simulateReinstall(enabled));
		addOption("Simulate clean install", enabled -> simulateCleanInstall(enabled));
	}

	private void showOptionsDialog() {
		// Ignore repeated activations within one second
		long now = new Date().getTime();
		// Math.abs also covers a clock set backwards. Example: with the last activation at 10000
		// ms, a call at 10600 ms is ignored and one at 11000 ms opens the dialog.
		if (Math.abs(now - lastActivateTime) < 1000) return;
		lastActivateTime = now;

		// The label array is captured by the dialog callback so the chosen index maps back to the
		// same key it was shown with.
		String[] optionNames = options.keySet().toArray(new String[]{});
		// The first option starts selected, and the chosen index is handed to onOptionSelected.
		DialogHelper.showSingleChoice(getActivity(), "Developer Options", "Activate", optionNames, 0, selectedOption -> {
			onOptionSelected(optionNames, selectedOption);
		});
	}

	/**
	 * API 24 and later take an explicit parsing mode; legacy mode matches the behavior of the
	 * older single-argument call.
	 */
	public static Spanned fromHtmlCompat(String source) {
		if (Build.VERSION.SDK_INT >= 24) {
			return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(source);
		}
	}

	/**
	 * Returns null when the fragment is detached or hosted by another activity type, and the
	 * developer tools receive that null as is.
	 */
	private BaseActivity2 getDeveloperHost() {
		FragmentActivity activity = getActivity();
		return activity instanceof BaseActivity2 ? (BaseActivity2) activity : null;
	}

	private static void resetOnboardingPrompts(boolean enabled) {
		AppCore.getInstance().devTools.resetOnboarding();
	}

	private void clearReviewTimeout(boolean enabled) {
		AppCore.getInstance().devTools.clearReviewTimeout(getDeveloperHost());
	}

	private void displayReviewPrompt(boolean enabled) {
		AppCore.getInstance().devTools.showReviewPrompt(getDeveloperHost());
	}

	private static void runNetworkTests(boolean enabled) {
		AppCore.getInstance().devTools.runNetworkTests();
	}

	private static void createLocalNotification(boolean enabled) {
		AppCore.getInstance().devTools.sendTestNotification();
	}

	private void simulateUpgrade(boolean enabled) {
		AppCore.getInstance().devTools.skipOnboarding(getDeveloperHost());
	}

	private void simulateReinstall(boolean enabled) {
		AppCore.getInstance().devTools.clearAndPrompt(getDeveloperHost());
	}

	private void simulateCleanInstall(boolean enabled) {
		AppCore.getInstance().devTools.signOutThenClear(getDeveloperHost());
	}

	private void showWhatsNew(boolean enabled) {
		AppCore.getInstance().devTools.showWhatsNew(getDeveloperHost());
	}

	private static void clearTermsAcceptance(boolean enabled) {
		AppCore.getInstance().devTools.resetTermsAcceptance();
	}

	private void clearGoogleLogin(boolean enabled) {
		AppCore.getInstance().devTools.clearGoogleLogin(getDeveloperHost());
	}

	private static void resetMessagePrompt(boolean enabled) {
		AppCore.getInstance().devTools.checkMessageUpdates();
	}

	/**
	 * Out-of-range indexes, such as a negative one, are ignored; every option is invoked with
	 * true, so the enabled argument never varies.
	 */
	private void onOptionSelected(String[] optionKeys, int optionIndex) {
		if (optionIndex >= 0 && optionIndex < optionKeys.length) {
			BooleanCallback optionCallback = options.get(optionKeys[optionIndex]);
			if (optionCallback != null) optionCallback.onResult(true);
		}
	}

	private void onVersionClicked(View clicked) {
		BaseActivity2 activity = getDeveloperHost();
		if (activity != null) {
			activity.openWhatsNew();
		}
	}

	/**
	 * Public so callers can add entries; an existing label is overwritten.
	 */
	public void addOption(String key, BooleanCallback callback) {
		options.put(key, callback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.developer_options_fragment, container, false);

		// A missing icon or hint view is only logged; the field then stays null and the hint
		// methods skip it.
		try { iconView = ViewHelper.findViewOrThrow(root, R.id.appIcon); } catch (Exception ex) {
			AppLog.errorFor(this, ex.getMessage());
		}

		try { developerHint = ViewHelper.findTextView(root, R.id.developerHint); } catch (Exception ex) {
			AppLog.errorFor(this, ex.getMessage());
		}


		// Set the fixed app info texts
		ViewHelper.setViewTextIfChanged(root, R.id.baseUrlText, AppCore.getInstance().getAppDisplayName());
		ViewHelper.setViewTextIfChanged(root, R.id.versionText, AppCore.getInstance().getVersionWithBuild());
		ViewHelper.setViewTextIfChanged(root, R.id.buildDateText, AppCore.getBuildDateString());
		ViewHelper.setViewTextIfChanged(root, R.id.sessionIdText, AppCore.getInstance().getShortSessionId());

		// Apply the app-specific values passed in the arguments
		Bundle arguments = getArguments();
		if (arguments != null) {
			// getInt yields 0 when "appicon" is absent.
			ViewHelper.setImageById(root, R.id.appIcon, arguments.getInt("appicon"));
			// An absent link key uses a default web link text; a non-empty "promotexthtml" below
			// replaces the plain promo text with parsed HTML.
			ViewHelper.setViewTextIfChanged(root, R.id.webLinkText, arguments.getString("appweblink", "https://www.vendor.example"));
			ViewHelper.setViewTextIfChanged(root, R.id.promoText, arguments.getString("promotext"));
			String promoTextHtml = arguments.getString("promotexthtml");
			if (AppUtils.isNotEmpty(promoTextHtml)) {
				ViewHelper.setViewText(root, R.id.promoText, fromHtmlCompat(promoTextHtml));
			}
		}
		ViewHelper.setViewTextIfChanged(root, R.id.yearMessageText, AppCore.getInstance().getYearMessage());

		// Set up click handlers
		ViewHelper.setClickListenerById(root, R.id.versionText, clicked -> onVersionClicked(clicked));
		ViewHelper.setClickListenerById(root, R.id.promoText, clicked -> onShareClicked(clicked));
		ViewHelper.setClickListenerById(root, R.id.rateLink, clicked -> onEulaClicked(clicked));
		ViewHelper.setClickListenerById(root, R.id.feedbackLink, clicked -> onPrivacyClicked(clicked));
		ViewHelper.setClickListenerById(root, R.id.supportLink, clicked -> onLicensesClicked(clicked));

		// Init secret hint stuff
		hideDeveloperHint();
		setIconSoundEnabled(false);

		// Registered after the shared click handlers; icon taps feed advanceHint.
		if (iconView != null) {
			iconView.setOnClickListener(clicked -> {
				onIconHintClicked(clicked);
			});
		}

		return root;
	}
}
