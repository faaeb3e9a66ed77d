/*
 * Static helpers that find views under a root by id and change their text, color, visibility,
 * enabled or checked state, image, adapter and listeners. Most helpers that take a root view and
 * id look the view up with findViewOrThrow and log any exception through AppLog against the root
 * view, so they never throw. The helpers that take the view itself mostly throw a plain Exception
 * for a null view and then cast to the widget type they need, so a wrong type surfaces as a
 * ClassCastException. Several setters compare the current state first and skip the call when
 * nothing would change.
 */
package com.alsaro;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alsaro.util.AppUtils;
import com.alsaro.util.Cancellable;
import com.alsaro.view.SmallImageView;
import com.alsaro.view.ViewNotFoundException;

@SuppressWarnings({"UnusedDeclaration"})
public class ViewHelper {
	//region methods for setting ListAdapter (ListView/GridView)

	/**
	 * Set the adapter of a view that is a ListView
	 */
	public static void setListAdapter(View view, ListAdapter adapter) throws Exception {
		setListAdapterWithListener(view, adapter, null);
	}

	/**
	 * Set the adapter and item click listener of a view that is a ListView
	 * @param listener can be null
	 */
	public static void setListAdapterWithListener(View view, ListAdapter adapter, AdapterView.OnItemClickListener listener) throws Exception {
		// A null view throws. A null adapter or listener leaves the existing one in place, and a
		// view that is not a ListView fails the cast.
		if (view == null) {
			throw new Exception("View not found");
		}
		ListView listview = (ListView) view;
		if (adapter != null) {
			listview.setAdapter(adapter);
		}
		if (listener != null) {
			listview.setOnItemClickListener(listener);
		}
	}

	//endregion

	//region methods for finding and operating on a view area view

	public static void setLongClickListener(View findView, View.OnLongClickListener listener) throws Exception {
		if (findView == null) {
			throw new Exception("View not found");
		}
		findView.setOnLongClickListener(listener);
	}

	//endregion

	//region methods for finding and operating on a TextView

	public static void setViewText(View rootView, int viewId, CharSequence text) {
		// A failed lookup, a null view or a non-TextView is caught and logged, so the caller never
		// sees an exception.
		try {
			View findView = ViewHelper.findViewOrThrow(rootView, viewId);
			setText(findView, text);
		} catch (Exception e) {
			AppLog.errorFor(rootView, "Exception in setText", e);
		}
	}

	public static void setViewTextIfChanged(View rootView, int viewId, String text) {
		try {
			View findView = ViewHelper.findViewOrThrow(rootView, viewId);
			setTextIfChanged(findView, text);
		} catch (Exception e) {
			AppLog.errorFor(rootView, "Exception in setText", e);
		}
	}

	// The text is set before the watcher is attached, so this initial set does not reach the
	// listener; every later edit calls listener.cancel(). Each call adds one more watcher, so
	// calling it twice on one view makes each edit run both listeners.
	public static void setTextWithChangeListener(View rootView, int viewId, String text, final Cancellable listener) {
		try {
			View findView = ViewHelper.findViewOrThrow(rootView, viewId);
			TextView textView = (TextView)findView;
			textView.setText(text);

			textView.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					listener.cancel();
				}

				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override public void afterTextChanged(Editable s) {}
			});
		} catch (Exception e) {
			AppLog.errorFor(rootView, "Exception in setText", e);
		}
	}

	// Compares with getCurrentTextColor, so an equal color skips setTextColor.
	public static void setTextColorIfChanged(View findView, int color) throws Exception {
		if (findView == null) {
			throw new Exception("View not found");
		}

		TextView textView = (TextView)findView;
		if (textView.getCurrentTextColor() != color) {
			textView.setTextColor(color);
		}
	}

	// Does the same lookup and compare-before-set as setViewTextIfChanged; only the logged message
	// differs.
	public static void setTextForViewId(View rootView, int viewId, String text) {
		try {
			View findView = ViewHelper.findViewOrThrow(rootView, viewId);
			setTextIfChanged(findView, text);
		} catch (Exception e) {
			AppLog.errorFor(rootView, "Exception in setTextForView", e);
		}
	}

	public static void setText(View findView, CharSequence text) throws Exception {
		if (findView == null) {
			throw new Exception("View not found");
		}

		TextView textView = (TextView)findView;
		textView.setText(text);
	}

	// Compares the new text with the displayed text, as a String, through AppUtils.equalsNullable.
	// setText is called only when the two differ.
	public static void setTextIfChanged(View findView, String text) throws Exception {
		if (findView == null) {
			throw new Exception("View not found");
		}

		TextView textView = (TextView)findView;
		if (!AppUtils.equalsNullable(text, textView.getText().toString())) {
			textView.setText(text);
		}
	}

	//endregion

	//region methods for finding and operating on a view area view

	public static void setViewVisibleById(View rootView, int viewId, boolean visible) {
		try {
			View findView = ViewHelper.findViewOrThrow(rootView, viewId);
			setViewVisible(findView, visible);
		} catch (Exception e) {
			AppLog.errorFor(rootView, "Exception in setViewVisible", e);
		}
	}

	// Hiding uses GONE, not INVISIBLE, so the view also gives up its layout space, and an
	// INVISIBLE view asked to hide becomes GONE. setVisibility is skipped when the view is already
	// in the target state.
	public static void setViewVisible(View findView, boolean visible) throws Exception {
		if (findView == null) {
			throw new Exception("View not found");
		}

		int findVisibility = findView.getVisibility();
		if (visible) {
			if (findVisibility != View.VISIBLE) {
				findView.setVisibility(View.VISIBLE);
			}
		} else {
			if (findVisibility != View.GONE) {
				findView.setVisibility(View.GONE);
			}
		}
	}

	// Making the view clickable and focusable in touch mode lets a tap give it focus, and the
	// focus listener then hides the soft keyboard. This replaces any focus-change listener the
	// view already had.
	public static void enableHideKeyboardOnTouch(View findView) {
		findView.setClickable(true);
		findView.setFocusableInTouchMode(true);
		findView.setOnFocusChangeListener((view, isFocused) -> onFocusLostHideKeyboard(view, isFocused));
	}

	// Only ViewNotFoundException is caught here, and it is logged through errorOnce with the view
	// id.
	public static void enableHideKeyboardOnTouchById(View rootView, int viewId) {
		try {
			View findView = ViewHelper.findViewOrThrow(rootView, viewId);
			enableHideKeyboardOnTouch(findView);
		} catch (ViewNotFoundException ex) {
			AppLog.errorOnce(ViewHelper.class, "failed setupHideKeyboardOnTouch, viewid = " + viewId, ex);
		}
	}

	// A view that is not Checkable fails the cast.
	public static boolean isViewChecked(View findView) throws Exception {
		if (findView == null) {
			throw new Exception("View not found");
		}
		Checkable checkView = (Checkable) findView;
		return checkView.isChecked();
	}

	// Tries the app's resources, then the system resources, and finally returns a placeholder text
	// that contains the id. It therefore never throws for an unknown id, which suits its use in
	// error log messages.
	public static String getResourceName2(int resourceId) {
		try {
			return AppContext.getInstance().getResources().getResourceName(resourceId);
		} catch (Exception ex) {
			try {
				return Resources.getSystem().getResourceName(resourceId);
			} catch (Exception ex2) {
				return "(invalid id " + resourceId + ")";
			}
		}
	}

	// Whitespace-only text comes back as an empty string.
	public static String getTextTrimmed(View findView) throws Exception {
		if (findView == null) {
			throw new Exception("View not found");
		}
		TextView textView = (TextView)findView;
		return textView.getText().toString().trim();
	}

	//endregion

	//region view lookup methods

	public static TextView findTextView(View rootView, int viewId) throws ViewNotFoundException {
		return findViewOfType(rootView, viewId, TextView.class);
	}

	public static View findViewOrThrow(View rootView, int viewId) throws ViewNotFoundException {
		return findViewOfType(rootView, viewId, View.class);
	}

	// A missing view or a null class throws ViewNotFoundException with no view attached. A view
	// whose runtime class is not assignable to the requested type throws it with the found view
	// attached. Asking for View.class accepts any view, which is how findViewOrThrow works.
	public static <T extends View> T findViewOfType(View rootView, int viewId, Class<T> clazz) throws ViewNotFoundException {
		View genericView = rootView.findViewById(viewId);
		if (genericView == null || clazz == null) {
			throw new ViewNotFoundException(viewId, null, clazz);
		}

		if (!clazz.isAssignableFrom(genericView.getClass())) {
			throw new ViewNotFoundException(viewId, genericView, clazz);
		}

		return clazz.cast(genericView);
	}

	//endregion

	//region private methods

	private static void notifyCheckedChanged(Cancellable listener, CompoundButton buttonView, boolean isChecked) {
		// Only the listener is used; the button and checked state are ignored, so any toggle
		// simply calls cancel().
		if (listener != null) {
			listener.cancel();
		}
	}

	// Acts when the view gains focus. A missing input method service is ignored.
	private static void onFocusLostHideKeyboard(View view, boolean isFocused) {
		if (isFocused) {
			InputMethodManager imm = (InputMethodManager) AppContext.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm == null) {
				return;
			}

			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	//endregion

	//region methods for finding and operating on EditText and other views

	public static void selectAllText(View findView) throws Exception {
		// The text must be Spannable, as an EditText's text is, or the cast throws. The whole text
		// is then selected.
		if (findView == null) {
			throw new Exception("View not found");
		}

		TextView textView = (TextView)findView;
		Selection.selectAll((Spannable)textView.getText());
	}

	// resid is passed through to setBackgroundResource as given.
	public static void setBackgroundResource(View findView, int resid) throws Exception {
		if (findView == null) {
			throw new Exception("View not found");
		}

		findView.setBackgroundResource(resid);
	}

	//endregion

	//region methods for finding and operating on a view area View

	public static void setButtonClickListenerById(View rootView, int viewId, View.OnClickListener listener) {
		// Errors are logged against the root view and never thrown.
		try {
			View findView = ViewHelper.findViewOrThrow(rootView, viewId);
			setOnClickListener(findView, listener);
		} catch (Exception e) {
			AppLog.errorFor(rootView, "Exception in setButton", e);
		}
	}

	public static void setOnClickListener(View findView, View.OnClickListener listener) throws Exception {
		if (findView == null) {
			throw new Exception("View not found");
		}

		findView.setOnClickListener(listener);
	}

	//endregion

	//region methods for finding and operating on a Button

	public static void setButtonEnabledById(View rootView, int viewId, boolean enabled) {
		try {
			View findView = ViewHelper.findViewOrThrow(rootView, viewId);
			setButtonEnabled(findView, enabled);
		} catch (Exception e) {
			AppLog.errorFor(rootView, "Exception in setButtonState", e);
		}
	}

	// Clickable is forced to true whether the view is enabled or disabled; only the enabled flag
	// follows the argument.
	public static void setButtonEnabled(View findView, boolean enabled) throws Exception {
		if (findView == null) {
			throw new Exception("View not found");
		}

		findView.setEnabled(enabled);
		findView.setClickable(true);
	}

	//endregion

	//region methods for finding and operating on a Checkbox

	public static void setCheckedById(View rootView, int viewId, boolean checked) {
		try {
			View findView = ViewHelper.findViewOrThrow(rootView, viewId);
			setChecked2(findView, checked);
		} catch (Exception e) {
			AppLog.errorFor(rootView, "Exception in setCheckbox", e);
		}
	}

	// Reads the boolean setting named by key from AppCore, falling back to dflt, and applies it to
	// the view as a Checkable.
	public static void setCheckedFromSetting(View findView, String key, boolean dflt) throws Exception {
		if (findView == null) {
			throw new Exception("View not found");
		}
		boolean setting = AppCore.getInstance().getBooleanOrDefault(key, dflt);
		Checkable checkView = (Checkable) findView;
		checkView.setChecked(setting);
	}

	public static void setChecked2(View findView, boolean checked) throws Exception {
		if (findView == null) {
			throw new Exception("View not found");
		}
		Checkable checkView = (Checkable) findView;
		checkView.setChecked(checked);
	}

	// A null view or one that is not a CompoundButton throws here. Each change goes through
	// notifyCheckedChanged, which calls listener.cancel(), and this replaces any earlier
	// checked-change listener.
	public static void setCheckedChangeListener(View findView, final Cancellable listener) {
		CompoundButton cbGroup = (CompoundButton)findView;
		cbGroup.setOnCheckedChangeListener((buttonView, isChecked) -> notifyCheckedChanged(listener, buttonView, isChecked));
	}

	//endregion

	//region methods for click listeners and ExpandableListView

	public static void setClickListenerById(View rootView, int viewId, View.OnClickListener listener) {
		try {
			View findView = ViewHelper.findViewOrThrow(rootView, viewId);
			setClickListener(findView, listener);
		} catch (Exception e) {
			AppLog.errorFor(rootView, "Exception in setClickListener", e);
		}
	}

	// Same effect as setOnClickListener; passing null is allowed and is handed straight to the
	// view.
	public static void setClickListener(View findView, View.OnClickListener listener) throws Exception {
		if (findView == null) {
			throw new Exception("View not found");
		}

		findView.setOnClickListener(listener);
	}

	// A view that is not an ExpandableListView fails the cast.
	public static void setExpandableListAdapter(View findView, ExpandableListAdapter adapter) throws Exception {
		if (findView == null) {
			throw new Exception("View not found");
		}

		ExpandableListView listView = (ExpandableListView)findView;
		listView.setAdapter(adapter);
	}

	//endregion

	//region methods for finding and operating on an ImageView or SmallImageView

	public static void setImage2(View findView, int imageResId) throws Exception {
		// A SmallImageView gets its own setImage call; any other view is cast to ImageView.
		if (findView == null) {
			throw new Exception("View not found");
		}

		if (findView instanceof SmallImageView) {
			SmallImageView imageView = (SmallImageView)findView;
			imageView.setImage(imageResId);
		} else {
			ImageView imageView = (ImageView)findView;
			imageView.setImageResource(imageResId);
		}
	}

	// The log message names the image resource through getResourceName2, which cannot throw inside
	// this catch block.
	public static void setImageById(View rootView, int viewId, int imageResId) {
		try {
			View findView = ViewHelper.findViewOrThrow(rootView, viewId);
			setImage2(findView, imageResId);
		} catch (Exception e) {
			AppLog.errorFor(rootView, "Exception in setImage for " + getResourceName2(imageResId), e);
		}
	}

	// Any failure, from lookup, cast or a null view, is logged instead of thrown.
	public static void setListAdapterForViewId(View rootView, int viewId, ListAdapter adapter, AdapterView.OnItemClickListener listener) {
		try {
			View findView = ViewHelper.findViewOrThrow(rootView, viewId);
			ViewHelper.setListAdapterWithListener(findView, adapter, listener);
		} catch (Exception e) {
			AppLog.errorFor(rootView, "Exception in setListAdapter", e);
		}
	}

	//endregion
}
