package app.dialog;

import com.alsaro.util.MainThreadTask;

class ShowTask implements Runnable
	{
	final WaitTask waitTask;

	ShowTask(WaitTask waitTask)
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
		// With a zero delay the WaitDialog constructor already counted both shows, so this step
		// must not add them again.
		if (waitTask.showDelay > 0)
			{
			// counted twice: one is undone by the timed dismiss, the other by the owner's dismiss
			waitTask.dialog.show();
			waitTask.dialog.show();
			}
		}
	}
