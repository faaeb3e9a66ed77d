package app.dialog;

import android.app.Activity;

import com.alsaro.util.BackgroundTask;

/**
 * Runs off the main thread. It waits showDelay, schedules the show, then waits dismissDelay more
 * before scheduling the dismiss; an interrupt only shortens a wait.
 */
class WaitTask implements Runnable
	{
	final WaitDialog dialog;
	final long showDelay, dismissDelay;

	WaitTask(WaitDialog dialog, Activity act, long showDelay, long dismissDelay)
		{
		this.dialog = dialog;
		this.showDelay = showDelay;
		this.dismissDelay = dismissDelay;
		// started once the fields are set, so the thread never sees them unset
		BackgroundTask.runInBackground(this);
		}

	/**
	 * @see BackgroundTask#run()
	 */
	@Override
	public void run()
		{
		try
			{
			Thread.sleep(showDelay);
			}
		catch (InterruptedException ex) { }

		new ShowTask(this);

		try
			{
			Thread.sleep(dismissDelay);
			}
		catch (InterruptedException ex) { }

		new DismissTask(this);
		}
	}
