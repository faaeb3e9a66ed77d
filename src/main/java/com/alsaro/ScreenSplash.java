/*
 * Splash screen that adds a loading progress action, removes it from a background task after a
 * short pause, and binds its progress text to the core's progress tracker, which calls proceed
 * when done. proceed opens the start screen once and then finishes with a fade.
 */
package com.alsaro;

import android.os.Bundle;

import com.alsaro.faxreceive.R;
import com.alsaro.util.AppUtils;
import com.alsaro.util.BackgroundTask;

public class ScreenSplash extends DrawerActivity
{
	/**
	 * Guards proceed so that the tracker callback, a failed bind and the back button together open
	 * the start screen only once.
	 */
	private boolean navigated = false;

	private void proceed()
	{
		if(navigated)
		{
			return;
		}

		navigated = true;

		setTextForView(R.id.splash_progress_text, "ready");
		openStartScreen();

		finish();
		this.overridePendingTransition(R.anim.splash_fadein, R.anim.splash_fadeout);
	}


	private void startLoading()
	{
		AppCore.addProgressAction("loading");
		new BackgroundTask(this)
		{
			@Override
			public void run()
			{
				AppUtils.sleepSafely(350);

				AppCore.removeProgressAction("loading");
			}
		};
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		proceed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_splash);
		startupTasks();

		setTextForView(R.id.splash_version_text, AppConfig.get().getVersionNameDev());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		AppCore.getInstance().progressTracker.clearOutputScreen(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		startLoading();

		// If the tracker cannot bind, the screen proceeds at once instead of waiting.
		boolean bindResult = AppCore.getInstance().progressTracker.setOutputScreen(this, R.id.splash_progress_text, this::proceed);
		if( !bindResult )
		{
			AppLog.errorFor( this, "missing pending status on resume");
			proceed();
		}
	}
}
