/*
 * Progress dialog whose visibility is reference-counted. show and dismiss move to the main thread;
 * the first show displays the dialog and the count reaching zero finishes it once. The constructor
 * adds two counts, at once when showAfter is 0 or through ShowTask after the delay; WaitTask's
 * timed dismiss removes one and the owner's dismiss the other. If the owner dismisses before a
 * delayed show, the count falls to -1, the dialog finishes, and the late shows are ignored, so
 * quick work never shows it.
 */
package app.dialog;

import com.alsaro.faxreceive.R;

import android.app.Activity;
import android.app.ProgressDialog;

import com.alsaro.AppCore;
import com.alsaro.AppLog;
import com.alsaro.BaseActivity2;
import com.alsaro.util.BooleanCallback;
import com.alsaro.util.MainThreadTask;


public class WaitDialog extends ProgressDialog
	{
	BaseActivity2 host = null;
	private BooleanCallback onDone = null;

	/**
	 * Changed only on the main thread, by show and dismiss.
	 */
	private int showCount = 0;

	/**
	 * showing: super.show was called; dismissed: finishInternal has run, after which show and
	 * dismiss do nothing.
	 */
	private boolean showing = false, dismissed = false;

	public WaitDialog(Activity act, String content)
		{
		this(act, content, 200, 300, null);
		}

	/**
	 * @param success passed on to the completion callback
	 */
	private void finishInternal(boolean success)
		{
		// finish only once
		if (dismissed)
			return;
		dismissed = true;

		// only call super (to actually dismiss) if we have called super with
		// show at least once
		if (showing)
			{
			try
				{
				super.dismiss();
				}
			catch (Exception ex)
				{
				AppLog.errorFor(this, "Failed to dismiss wait dialog", ex);
				}
			}

		// The host forgets the dialog, and the reference is dropped.
		if (host != null)
			{
			host.removeDialogSafely(this);
			host = null;
			}

		// Gets true from a normal dismiss and false from abort.
		if (onDone != null)
			onDone.onResult(success);
		}

	public void abort()
		{
		finishInternal(false);
		}

	@Override
	public void dismiss()
		{
		if (dismissed)
			return;

		// Off the main thread the call reposts itself and returns.
		if (!AppCore.isMainThread())
			new MainThreadTask() {
				/**
				 * @see MainThreadTask#run()
				 */
				@Override
				public void run()
					{
					WaitDialog.this.dismiss();
					}
			};
		else if (--showCount <= 0)
			{
			// Two shows make the count 2; the timed dismiss leaves 1, and the owner's dismiss
			// reaches 0 and finishes.
			finishInternal(true);
			}
		}

	@Override
	public void show()
		{
		if (dismissed)
			return;

		if (!AppCore.isMainThread())
			new MainThreadTask() {
				/**
				 * @see MainThreadTask#run()
				 */
				@Override
				public void run()
					{
					WaitDialog.this.show();
					}
			};
		else if (++showCount == 1)
			{
			showing = true;

			try
				{
				super.show();
				}
			catch (Exception ex)
				{
				AppLog.errorFor(this, "Failed to show wait dialog", ex);
				}
			}
		}

	public WaitDialog(Activity act, String content, long dismissAfter, BooleanCallback onDone)
		{
		this(act, content, 0, dismissAfter, onDone);
		}

	public WaitDialog(Activity act, String content, long showAfter, long dismissAfter, BooleanCallback onDone)
		{
		super(act, R.style.progressDialogTheme);

		setCanceledOnTouchOutside(false);
		setMessage(content);

		this.onDone = onDone;

		if (act instanceof BaseActivity2)
			{
			host = (BaseActivity2) act;
			host.addDialogSafely(this);
			}

		// counted twice: one is undone by the timed dismiss, the other by the owner's dismiss
		if (showAfter <= 0)
			{
			show();
			show();
			}

		// Starts the background wait that drives the delayed show and the timed dismiss.
		new WaitTask(this, act, showAfter, dismissAfter);
		}
	}
