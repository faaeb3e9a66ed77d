/*
 * Builds and shows app dialogs in code: a vertical stack of text rows followed by tappable item
 * rows inside a scroll view, plus a stock single-choice list dialog and toasts. The alert, confirm
 * and message entry points turn their string arguments into TextItem and DialogItem arrays and
 * pass them to showItemsDialog and showCustomDialog, mapping each button slot to a fixed
 * ChoiceListener index (0, 1 or 2) and a cancel to -1. Dialog creation and showing run through
 * activity.runOnUiThread. Each shown dialog is registered with BaseActivity2 and removed again
 * when it is dismissed or cancelled. Toasts are posted to the main thread and appear only while
 * the app is in the foreground.
 */
package app.dialog;

import com.alsaro.faxreceive.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsaro.AppContext;
import com.alsaro.AppCore;
import com.alsaro.AppLog;
import com.alsaro.BaseActivity2;
import com.alsaro.util.AppUtils;
import com.alsaro.util.ArrayUtils;
import com.alsaro.util.CancellableRegistry;
import com.alsaro.util.MainThreadTask;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import java.util.ArrayList;


public class DialogHelper
	{
	public interface Callback
		{

		}

	/**
	 * Receives the index picked in a dialog; across the helpers below, 0, 1 and 2 are button slots
	 * and -1 means the dialog was cancelled.
	 */
	public interface ChoiceListener
		{
		void onChoice(int index);
		}

	/**
	 * Text row that lets the TextView turn plain e-mail addresses, map addresses, phone numbers
	 * and web URLs into tappable links; linkItem creates it.
	 */
	private static class AutoLinkTextItem extends TextItem
		{
		public AutoLinkTextItem(String text, int textSize, Typeface typeface, int gravity)
			{
			super(text, textSize, typeface, gravity);
			}

		/**
		 * @see DialogHelper.TextItem#isAutoLinked()
		 */
		@Override
		boolean isAutoLinked()
			{
			return true;
			}
		}

	/**
	 * Item row drawn in bold; showCustomDialog checks bold before destructive, so bold wins.
	 */
	public static class BoldDialogItem extends DialogItem
		{
		public BoldDialogItem(String label, Runnable action)
			{
			super(label, action);
			}

		/**
		 * @see DialogItem#isBold()
		 */
		@Override
		boolean isBold()
			{
			return true;
			}
		}

	/**
	 * One tappable row: its label, and the action run when it is tapped, just before the dialog
	 * closes.
	 */
	public static class DialogItem
		{
		final String label;
		final Runnable action;

		public DialogItem(String label, Runnable action)
			{
			this.label = label;
			this.action = action;
			}

		/**
		 * A subclass returning true gets dark red text, unless isBold also returns true.
		 */
		boolean isDestructive()
			{
			return false;
			}

		boolean isBold()
			{
			return false;
			}
		}

	/**
	 * Typefaces used by plainItem, linkItem and titleItem.
	 */
	public static class FontHolder
		{
		public static final Typeface
		boldFont = Typeface.DEFAULT_BOLD,
		normalFont = Typeface.DEFAULT;
		}

	/**
	 * One non-tappable text row with its size in scaled pixels, typeface and gravity; subclasses
	 * choose how links are handled.
	 */
	public static class TextItem
		{
		final String text;
		final int textSize;
		final Typeface typeface;
		final int gravity;

		public TextItem(String text, int textSize, Typeface typeface, int gravity)
			{
			this.text = text;
			this.textSize = textSize;
			this.typeface = typeface;
			this.gravity = gravity;
			}

		/**
		 * Builds a fresh TextView on each call: HTML when isLinked is true, otherwise auto-linking
		 * when isAutoLinked is true, otherwise the text as given.
		 */
		public TextView createView(Activity activity)
			{
			TextView tv = new TextView(activity);

			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

			tv.setTypeface(typeface);
			tv.setGravity(gravity);

			if (isLinked())
				{
				// The text is parsed as HTML and the link movement method is set, so anchor tags
				// in the text can be tapped.
				tv.setText(HtmlCompat.fromHtml(text, 0));
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				}
			else
				{
				if (isAutoLinked())
					{
					// The mask is set before setText so links are found when the text is applied.
					tv.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES |
						Linkify.PHONE_NUMBERS | Linkify.WEB_URLS);
					}
				tv.setText(text);
				}

			return tv;
			}

		boolean isLinked()
			{
			return false;
			}

		boolean isAutoLinked()
			{
			return false;
			}
		}

	/**
	 * Ignores which (the button) and reports sel[0], the last row stored by storeChoice, posted
	 * through the activity's UI thread.
	 */
	private static void onChoiceConfirmed(Activity activity, ChoiceListener listener, int[] sel, DialogInterface dlg, int which)
		{
		notifyOnUiThread(activity, listener, sel[0]);
		}

	/**
	 * The item's action runs first; cancelAll then runs the dismiss task that showCustomDialog
	 * registered, which closes the dialog and fires onDismiss.
	 */
	private static void onItemClick(DialogItem item, CancellableRegistry dismissers, View v)
		{
		item.action.run();
		dismissers.cancelAll();
		}

	// highlights the pressed item
	private static boolean onItemTouch(Activity activity, View v, MotionEvent event)
		{
		// Switches to the pressed background on down and back on up or cancel; returning false
		// leaves the event to the click listener.
		switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				v.setBackground(ResourcesCompat.getDrawable
					(activity.getResources(), R.drawable.item_background_pressed, null));
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				v.setBackground(ResourcesCompat.getDrawable
					(activity.getResources(), R.drawable.item_background, null));
				break;
			}
		return false;
		}

	public static void showAlert(Activity activity, String title, String message, String choice0, String choice1, ChoiceListener listener)
		{
		showAlertFull(activity, title, message, choice0, choice1, "", listener, null);
		}

	/**
	 * Empty or null strings drop their row, but each button keeps its slot index: with choice0
	 * empty and choice1 "OK", tapping OK still reports 1. choice0 is bold and reports 0, choice2
	 * reports 2, and a cancel reports -1.
	 */
	public static void showAlertFull(Activity activity, String title, String message, String choice0, String choice1, String choice2, ChoiceListener listener, @SuppressWarnings("unused") Callback callback)
		{
		if ((activity == null) || activity.isFinishing())
			return;

		// A null listener is replaced by a no-op, so the button lambdas can call it without a
		// check.
		if (listener == null)
			listener = DialogHelper::ignoreChoice;
		// Copied into a final local because the lambdas below capture it.
		ChoiceListener target = listener;

		ArrayList<TextItem>	texts = new ArrayList<>();
		if (AppUtils.isNotEmpty(title))
			texts.add(titleItem(title));
		if (AppUtils.isNotEmpty(message))
			texts.add(plainItem(message));

		ArrayList<DialogItem> items = new ArrayList<>();
		if (AppUtils.isNotEmpty(choice0))
			items.add(new BoldDialogItem(choice0, () -> notifyDefault(target)));
		if (AppUtils.isNotEmpty(choice1))
			items.add(new DialogItem(choice1, () -> notifyPositive(target)));
		if (AppUtils.isNotEmpty(choice2))
			items.add(new DialogItem(choice2, () -> notifyNeutral(target)));

		showItemsDialog(activity, texts.toArray(new TextItem[0]), items.toArray(new DialogItem[0]), () -> notifyNegative(target));
		}

	public static void showAlertWithNeutral(Activity activity, String title, String message, String choice0, String choice1, String choice2, ChoiceListener listener)
		{
		showAlertFull(activity, title, message, choice0, choice1, choice2, listener, null);
		}

	/**
	 * Both buttons are bold and report 0 and 1, and a cancel reports -1. Title and message are
	 * always added. The listener is called directly, so it must be non-null.
	 */
	public static void showChoiceConfirm(Activity activity, String title, String message, String choice0, String choice1, ChoiceListener listener)
		{
		showItemsDialog(activity,
			ArrayUtils.arrayOf(new TextItem[] { titleItem(title), plainItem(message) }),
			ArrayUtils.arrayOf(new BoldDialogItem[] { new BoldDialogItem(choice0, () -> notifyOk(listener)), new BoldDialogItem(choice1, () -> notifyAlt(listener)) }),
			() -> notifyDismissAlt(listener));
		}

	/**
	 * One bold button reporting 0; a cancel reports -1; the listener must be non-null.
	 */
	public static void showConfirm(Activity activity, String title, String message, String choice, ChoiceListener listener)
		{
		showItemsDialog(activity,
			ArrayUtils.arrayOf(new TextItem[] { titleItem(title), plainItem(message) }),
			ArrayUtils.arrayOf(new BoldDialogItem[] { new BoldDialogItem(choice, () -> notifyAccept(listener)) }),
			() -> notifyDismiss(listener));
		}

	/**
	 * Stacks textItems, then viewItems, then dialogItems in one scrolling column. onCancel runs
	 * only when the dialog is cancelled, onDismiss after both a cancel and an item tap, and post
	 * right after a successful show. The layout is built on the calling thread; only create and
	 * show go through runOnUiThread.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public static void showCustomDialog(Activity activity, TextItem[] textItems, View[] viewItems, DialogItem[] dialogItems, Runnable onCancel, Runnable post, Runnable onDismiss)
		{
		if ((activity == null) || activity.isFinishing())
			return;

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity, AppCore.getInstance().getThemeId());

		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		// Paddings in this method are raw pixels, not dp; only the item minimum height is
		// converted from dp.
		ll.setPadding(0, 40, 0, 0);

		for (TextItem item : textItems)
			{
			TextView tv = item.createView(activity);

			tv.setPadding(60, 0, 60, 40);
			ll.addView(tv);
			}

		for (View view : viewItems)
			{
			// Caller views get the same side and bottom padding as text rows, replacing whatever
			// padding they had.
			view.setPadding(60, 0, 60, 40);
			ll.addView(view);
			}

		// Shared between the item click listeners and the UI-thread block below. The block
		// registers the dismiss task before showing, so every tap finds it registered.
		CancellableRegistry removalTasks = new CancellableRegistry();

		for (DialogItem item : dialogItems)
			{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView tv = new TextView(activity);
			tv.setLayoutParams(lp);

			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			tv.setText(item.label);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(0xFF007BFF);
			tv.setMinHeight(AppUtils.dpToPx(activity, 60));

			tv.setBackground(ResourcesCompat.getDrawable
				(activity.getResources(), R.drawable.item_background, null));

			// Bold is checked first, so an item that is both bold and destructive stays blue and
			// bold.
			if (item.isBold())
				tv.setTypeface(Typeface.DEFAULT_BOLD);
			else if (item.isDestructive())
				tv.setTextColor(0xFF990000);
			else
				tv.setTypeface(Typeface.DEFAULT);

			tv.setOnTouchListener((v, event) -> onItemTouch(activity, v, event));

			// Each row captures its own item and the shared registry.
			tv.setOnClickListener((v) -> onItemClick(item, removalTasks, v));

			tv.setPadding(60, 0, 60, 0);
			ll.addView(tv);
			}

		ScrollView sv = new ScrollView(activity);
		sv.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
		sv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		sv.addView(ll);

		// The ScrollView is the dialog's only view, so long text or many items scroll instead of
		// overflowing.
		dialog.setView(sv);

		activity.runOnUiThread(new Runnable()
			{
			@Override
			public void run()
				{
				AlertDialog dlg = dialog.create();

				// Registered before show, so the first tap on any item can already close the
				// dialog.
				removalTasks.register(() -> dismissAndNotify(dlg, activity, onDismiss));

				// Touching outside does not close the dialog; the back key still cancels it and
				// reaches onDialogCancelled.
				dlg.setCanceledOnTouchOutside(false);
				dlg.setOnCancelListener((d) -> onDialogCancelled(onCancel, activity, onDismiss, d));

				// If show throws, the error is logged, post is not run, and the dialog is not
				// added to the activity's list.
				try
					{
					dlg.show();

					if (post != null)
						post.run();
					}
				catch (Exception ex)
					{
					String info = "[no content]";
					// The loop overwrites info on each pass, so the log names the last text item's
					// text, shortened to 30 characters; with no text items it keeps the
					// placeholder.
					for (TextItem item : textItems)
						info = AppUtils.ellipsize(item.text, 30, "...");
					AppLog.errorFor(this, "Failed to show dialog: " + info, ex);
					return;
					}

				// Tracks the shown dialog on the activity; the two handlers below remove it again.
				BaseActivity2.addDialogToActivity(activity, dlg);
				}

			// Reached through cancelAll after an item tap; dismiss does not fire the cancel
			// listener, so onCancel is skipped on this path.
			private void dismissAndNotify(AlertDialog dlg, Activity activity, Runnable onDismiss)
				{
				dlg.dismiss();
				BaseActivity2.removeDialogFromActivity(activity, dlg);
				if (onDismiss != null)
					onDismiss.run();
				}

			// Back-key path: onCancel runs first, then the dialog is removed from the activity,
			// then onDismiss runs.
			private void onDialogCancelled(Runnable onCancel, Activity activity, Runnable onDismiss, DialogInterface d)
				{
				if (onCancel != null)
					onCancel.run();
				BaseActivity2.removeDialogFromActivity(activity, d);
				if (onDismiss != null)
					onDismiss.run();
				}
			});
		}

	/**
	 * Passes no extra views, no post step and no dismiss callback.
	 */
	public static void showItemsDialog(Activity activity, TextItem[] textItems, DialogItem[] dialogItems, Runnable onCancel)
		{
		showCustomDialog(activity, textItems, new View[] { }, dialogItems, onCancel, null, null);
		}

	/**
	 * Long toast that is also written to the log.
	 */
	public static void showLongToast(String msg)
		{
		showToastInternal(msg, Toast.LENGTH_LONG, true);
		}

	public static void showMessage(Activity activity, String title, String button, String message)
		{
		showMessageFull(activity, title, button, message, false, (c) -> ignoreSimpleChoice(c));
		}

	/**
	 * The button is bold and reports 0; a cancel reports -1. An empty title or message drops that
	 * row. With link set, the message is auto-linked rather than parsed as HTML. callback must be
	 * non-null.
	 */
	public static void showMessageFull(Activity activity, String title, String button, String message, boolean link, ChoiceListener callback)
		{
		ArrayList<TextItem> titles = new ArrayList<>();
		if (AppUtils.isNotEmpty(title))
			titles.add(titleItem(title));
		if (AppUtils.isNotEmpty(message))
			titles.add((link) ? linkItem(message) : plainItem(message));

		showItemsDialog
			(activity, titles.toArray(new TextItem[0]),
			 ArrayUtils.arrayOf
				 (new BoldDialogItem[] { new BoldDialogItem(button, () -> notifyMessageButton(callback)) }), () -> notifyCancelAlt(callback));
		}

	public static void showMessageOrLink(Activity activity, String title, String button, String message, boolean allowLinks)
		{
		showMessageFull(activity, title, button, message, allowLinks, (c) -> ignoreMessageChoice(c));
		}

	public static void showMessageWithCallback(Activity activity, String title, String button, String message, ChoiceListener callback)
		{
		showMessageFull(activity, title, button, message, false, callback);
		}

	/**
	 * 20 sp, regular weight, start-aligned and vertically centred.
	 */
	public static TextItem plainItem(String text)
		{
		return new TextItem(text, 20, FontHolder.normalFont, Gravity.START | Gravity.CENTER_VERTICAL);
		}

	public static TextItem linkItem(String text)
		{
		return new AutoLinkTextItem(text, 20, FontHolder.normalFont, Gravity.START | Gravity.CENTER_VERTICAL);
		}

	/**
	 * Each notify helper below calls its listener with a fixed index: notifyDefault, notifyAccept,
	 * notifyOk and notifyMessageButton pass 0; notifyAlt and notifyPositive pass 1; notifyNeutral
	 * passes 2; the cancel, dismiss and negative helpers pass -1.
	 */
	private static void notifyDefault(ChoiceListener target)
		{
		target.onChoice(0);
		}

	private static void notifyAlt(ChoiceListener target)
		{
		target.onChoice(1);
		}

	private static void notifyAccept(ChoiceListener target)
		{
		target.onChoice(0);
		}

	private static void notifyCancelAlt(ChoiceListener target)
		{
		target.onChoice(-1);
		}

	private static void notifyDismissAlt(ChoiceListener target)
		{
		target.onChoice(-1);
		}

	private static void notifyPositive(ChoiceListener target)
		{
		target.onChoice(1);
		}

	private static void notifyDismiss(ChoiceListener target)
		{
		target.onChoice(-1);
		}

	private static void notifyOk(ChoiceListener target)
		{
		target.onChoice(0);
		}

	private static void notifyNeutral(ChoiceListener target)
		{
		target.onChoice(2);
		}

	private static void notifyNegative(ChoiceListener target)
		{
		target.onChoice(-1);
		}

	/**
	 * Unlike the helpers above, accepts a null listener and then does nothing, so showSingleChoice
	 * may be given none.
	 */
	private static void notifyChoice(ChoiceListener target, int choiceNum)
		{
		if (target != null)
			target.onChoice(choiceNum);
		}

	/**
	 * Posts the report to the UI thread rather than calling it inline.
	 */
	private static void notifyOnUiThread(Activity activity, ChoiceListener target, int choiceNum)
		{
		activity.runOnUiThread(() -> notifyChoice(target, choiceNum));
		}

	/**
	 * No-op listener that showAlertFull uses when given null.
	 */
	private static void ignoreChoice(@SuppressWarnings("unused") int choice)
		{
		// empty
		}

	private static void ignoreMessageChoice(@SuppressWarnings("unused") int choice)
		{
		// empty
		}

	private static void ignoreSimpleChoice(@SuppressWarnings("unused") int choice)
		{
		// empty
		}

	/**
	 * 24 sp, bold and centred; the helpers place it above the message row.
	 */
	public static TextItem titleItem(String title)
		{
		return new TextItem(title, 24, FontHolder.boldFont, Gravity.CENTER);
		}

	private static void notifyMessageButton(ChoiceListener target)
		{
		target.onChoice(0);
		}

	/**
	 * Reports the selected index to the listener when confirmed, or -1 when cancelled.
	 */
	public static void showSingleChoice(Activity activity, String title, String confirmBtn, CharSequence[] choices, int defaultSelection, ChoiceListener target)
		{
		if ((activity == null) || activity.isFinishing())
			return;

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity, AppCore.getInstance().getThemeId());

		dialog.setTitle(title);
		// Single-element array, so the click lambdas can share and update the selection.
		int[] selection = new int[] { defaultSelection };
		// Each radio tap only records the row; nothing is reported until the positive button. With
		// defaultSelection 2, tapping row 0 and then confirming reports 0; confirming without a
		// tap reports 2.
		dialog.setSingleChoiceItems(choices, selection[0], (dlg, which) -> storeChoice(selection, dlg, which));
		dialog.setPositiveButton(confirmBtn, (dlg, choice) -> onChoiceConfirmed(activity, target, selection, dlg, choice));
		activity.runOnUiThread(new Runnable()
			{
			@Override
			public void run()
				{
				AlertDialog dlg = dialog.create();

				// Only the back key cancels this dialog.
				dlg.setCanceledOnTouchOutside(false);
				dlg.setOnCancelListener((dlgi) -> onCancelled(activity, target, dlgi));

				try
					{
					dlg.show();
					}
				catch (Exception ex)
					{
					// Names the dialog in the log by its title, or by the shortened button text
					// when the title is empty.
					String info = (AppUtils.isEmpty(title)) ? AppUtils.ellipsize(confirmBtn, 30, "...") : title;
					AppLog.errorFor(this, "Failed to show dialog: " + info, ex);
					return;
					}

				BaseActivity2.addDialogToActivity(activity, dlg);
				}

			// A cancel reports -1 through the UI thread and removes the dialog from the activity's
			// list.
			private void onCancelled(Activity activity, ChoiceListener target, DialogInterface dlg)
				{
				notifyOnUiThread(activity, target, -1);

				BaseActivity2.removeDialogFromActivity(activity, dlg);
				}
			});
		}

	/**
	 * The toast is posted to the main thread, but the log line is written at once on the caller's
	 * thread, whether or not the toast later appears.
	 */
	private static void showToastInternal(String msg, int duration, boolean showLog)
		{
		MainThreadTask.runOnMainThread(() -> showToastNow(msg, duration));

		if (showLog)
			AppLog.info("toast", msg);
		}

	private static void showToastNow(String msg, int duration)
		{
		// Checked when the posted task runs; while the app is in the background the message is
		// dropped. Uses the application context, so no activity is needed.
		if (AppContext.getInstance().isInForeground())
			Toast.makeText(AppContext.getInstance(), msg, duration).show();
		}

	/**
	 * Same as the other toast helpers, but never logs.
	 */
	public static void showToastFlag(String msg, boolean longFlag)
		{
		showToastInternal(msg, ((longFlag) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT), false);
		}

	public static void showShortToast(String msg)
		{
		showToastInternal(msg, Toast.LENGTH_SHORT, true);
		}

	/**
	 * sel is the array shared with the positive-button handler.
	 */
	private static void storeChoice(int[] sel, @SuppressWarnings("unused") DialogInterface dlg, int choice)
		{
		sel[0] = choice;
		}
	}
