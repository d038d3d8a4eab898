/*
 * Keeps one static stack of activities, used through a lazily created singleton. Screens are
 * pushed as they open. The pop methods finish an activity and remove it from the stack.
 */
package com.obletra.chat.core;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 管理打开的 Activity 栈：每个界面创建时压入，返回时弹出并结束。
 */
public class ScreenManager {
	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static ScreenManager instance;

	private ScreenManager() {}

	public static ScreenManager getScreenManager() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	public static int getStackSize() {
		return activityStack.size();
	}

	public void pushActivity(Activity activity) {
		activityStack.add(activity);
	}

	// 结束指定的 Activity 并从栈中移除
	public void popActivity(Activity activity) {
		if (activity != null) {
			activity.finish();
			// Stack.remove drops only the first occurrence, so an activity pushed twice stays
			// once.
			activityStack.remove(activity);
		}
	}

	// 结束栈顶的 Activity
	public void popActivity() {
		if (!activityStack.isEmpty()) {
			// lastElement is the activity pushed most recently.
			popActivity(activityStack.lastElement());
		}
	}

	// 结束除 cls 之外的所有 Activity
	public void popAllActivityExceptOne(Class<?> cls) {
		// Iterates over a copy because popActivity removes from activityStack during the loop. The
		// class test is exact, so subclasses of cls are finished too.
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (!activity.getClass().equals(cls)) {
				popActivity(activity);
			}
		}
	}
}
