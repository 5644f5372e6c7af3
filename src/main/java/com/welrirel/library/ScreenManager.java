/*
 * Keeps one shared stack of opened activities behind synchronized methods, so all of them can be
 * finished at once.
 */
package com.welrirel.library;

import android.app.Activity;

import java.util.Stack;

/**
 * 记录打开的 Activity，退出程序时全部关闭
 */
public class ScreenManager {

	private static ScreenManager instance;

	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static synchronized ScreenManager getScreenManager() {
		if (instance == null)
			instance = new ScreenManager();
		return instance;
	}

	public synchronized void pushActivity(Activity activity) {
		// Removing first keeps each activity in the stack once, moved to the top when pushed
		// again.
		activityStack.remove(activity);
		activityStack.push(activity);
	}

	public synchronized void popAllActivity() {
		// Pops from newest to oldest, skipping activities already finishing.
		while (!activityStack.isEmpty()) {
			Activity activity = activityStack.pop();
			if (activity != null && !activity.isFinishing())
				activity.finish();
		}
	}
}
