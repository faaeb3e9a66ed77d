/*
 * Application base class that stores itself as a process-wide instance in onCreate, then applies
 * the PRNG fixes, registers the foreground tracker for activity lifecycle callbacks and has the
 * app core register its signal listeners. Subclasses supply the core through createCore.
 */
package com.alsaro;

import android.app.ActivityManager;
import android.app.Application;

import com.alsaro.util.PRNGFixes;

/**
 * Base application instance
 * <p>
 * The instance can be obtained via {@link #getInstance()}.
 */
public abstract class AppContext extends Application
{
	/**
	 * Set only in onCreate, so getInstance returns null until the application has been created.
	 */
	private static AppContext instance;

	public boolean isInForeground()
	{
		ActivityManager.RunningAppProcessInfo myProcess =
				new ActivityManager.RunningAppProcessInfo();
		// Fills the passed object with this process's current state, including its importance.
		ActivityManager.getMyMemoryState( myProcess );
		int foreground = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		int visible = ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
		int importance = myProcess.importance;
		// Both foreground and visible importance count, so a visible but unfocused screen still
		// reports true.
		return (importance == foreground
				|| importance == visible
		);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AppContext.instance = this;
		PRNGFixes.apply();
		registerActivityLifecycleCallbacks( ForegroundTracker.getInstance() );
		AppCore.getInstance().registerSignalListeners();
	}

	public static AppContext getInstance()
	{
		return instance;
	}

	/** Creates the app core of this application */
	public abstract AppCore createCore();
}
