/*
 * Tracks the app's activities through the Application lifecycle callbacks. Each created activity
 * is pushed onto a WeakStack and also kept in a weak reference, and each destroyed one is removed.
 * Every lifecycle event is appended to the static ActivityLog, a short text history that folds
 * consecutive events for the same activity into one entry. Removal and clearing happen under the
 * stack's monitor and notify it, which lets waitForAllActivitiesDestroy block until the stack is
 * empty or its timeout runs out.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class LastActivityManager {
	/**
	 * Shared by all instances; it holds at most 26 entries, because the oldest entry is dropped
	 * only when the size is already above 25.
	 */
	public static LinkedList<String> ActivityLog = new LinkedList<String>();
	
	public LastActivityManager(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            	activityStack.add(activity);
            	lastActivityCreated = new WeakReference<Activity>(activity);
            	AppendLog(activity.getLocalClassName()," created");
            }

            @Override
            public void onActivityStarted(Activity activity) {
            	AppendLog(activity.getLocalClassName()," started");
            }

            @Override
            public void onActivityResumed(Activity activity) {
            	AppendLog(activity.getLocalClassName()," resumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
            	AppendLog(activity.getLocalClassName()," paused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
            	AppendLog(activity.getLocalClassName()," stopped");
            	synchronized (this) {
            		this.notify();
            	}
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            	AppendLog(activity.getLocalClassName()," destroyed");
            	// Locks and notifies the same object that waitForAllActivitiesDestroy waits on, so
            	// a waiter rechecks emptiness after each destroy.
            	synchronized (activityStack) {
            		activityStack.remove(activity);
            		activityStack.notify();
            	}
            }
        });
    }
	
	public void AppendLog(String name, String action) {
		if (name == null) return;
		// A new name starts a new entry, while a repeat of the previous name extends the last
		// entry, so created then started for one activity becomes a single entry ending in ":
		// created, started".
		if (!name.equals(LastName)) {
			if (ActivityLog.size() >25) ActivityLog.removeFirst();
			ActivityLog.add("\n"+name+":"+action);
		} else {
			if (ActivityLog.size()>0)
				ActivityLog.set(ActivityLog.size()-1, ActivityLog.getLast()+","+action);
		}
		
		LastName = name;
	};

    private final WeakStack<Activity> activityStack = new WeakStack<Activity>();
    private WeakReference<Activity> lastActivityCreated = new WeakReference<Activity>(null);
    private String LastName = "";

    public Activity getLastActivity() {
        return activityStack.peek();
    }

    public Activity getCurrentActivity() {
        return lastActivityCreated.get();
    }

    public List<Activity> getLastActivities() {
        return new ArrayList<Activity>(activityStack);
    }

    public boolean removeActivity(Activity activity) {
        boolean removed = false;
        synchronized (activityStack) {
            if (activityStack.contains(activity)) {
                activityStack.remove(activity);
                removed = true;
                if (activityStack.size() > 0) {
                    // The reference is repointed only while something is left, so emptying the
                    // stack keeps the previous weak reference.
                    lastActivityCreated = new WeakReference<Activity>(activityStack.peek());
                }
                activityStack.notifyAll();
            }
        }
        return removed;
    }

    public void clearLastActivities() {
        synchronized (activityStack) {
            activityStack.clear();
            activityStack.notifyAll();
        }
    }

    public void waitForAllActivitiesDestroy(int timeout) {
        synchronized (activityStack) {
            long start = System.currentTimeMillis();
            long time = start;
            // The remaining wait is start + timeout - time, so with a timeout of 1000 and a wake
            // at 300 ms the next wait is 700 ms; a timeout of 0 or less never enters the loop, and
            // an interrupt just loops back to recheck.
            while (!activityStack.isEmpty() && start + timeout > time) {
                try {
                    activityStack.wait(start - time + timeout);
                } catch (InterruptedException ex) {
                }

                time = System.currentTimeMillis();
            }
        }
    }
}
