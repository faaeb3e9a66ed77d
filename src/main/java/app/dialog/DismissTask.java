package app.dialog;

import com.alsaro.util.MainThreadTask;

class DismissTask implements Runnable
	{
	final WaitTask waitTask;

	DismissTask(WaitTask waitTask)
		{
		this.waitTask = waitTask;
		// posted once the field is set, so the main thread never sees it unset
		MainThreadTask.runOnMainThread(this);
		}

	/**
	 * @see MainThreadTask#run()
	 */
	@Override
	public void run()
		{
		// Undoes one of the two counted shows; the owner's dismiss() undoes the other.
		waitTask.dialog.dismiss();
		}
	}
