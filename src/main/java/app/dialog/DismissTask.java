package app.dialog;

import com.alsaro.util.MainThreadTask;

class DismissTask extends MainThreadTask
	{
	final WaitTask waitTask;

	DismissTask(WaitTask waitTask)
		{
		super();

		this.waitTask = waitTask;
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
