package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.os.Process;

/**
 * Ends the app's activities after an uncaught exception, through the activities that the
 * LastActivityManager tracks.
 */
public class ProcessFinisher {
	private final MyApplication application;
	private final LastActivityManager lastActivityManager;

	public ProcessFinisher(MyApplication application, LastActivityManager lastActivityManager) {
		this.application = application;
		this.lastActivityManager = lastActivityManager;
	}

	/** On the UI thread: finishes every tracked activity and forgets them. */
	public void finishAllActivities(Thread thread) {
		for (Activity activity : lastActivityManager.getLastActivities())
			activity.finish();
		lastActivityManager.clearLastActivities();
	}

	/** Off the UI thread: finishes the activity on top, the one that was in use. */
	public void finishLastActivity(Thread thread) {
		Activity activity = lastActivityManager.getLastActivity();
		if (activity != null) {
			lastActivityManager.removeActivity(activity);
			activity.finish();
		}
	}

	/** Ends the process. */
	public void endApplication() {
		Process.killProcess(Process.myPid());
		System.exit(10);
	}
}
