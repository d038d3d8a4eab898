/*
 * Checks ScreenManager's activity stack. Four activities are pushed, then each kind of pop must
 * finish exactly the activities it removes and leave a stack size that matches.
 */
package com.obletra.chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obletra.chat.FunctionActivity;
import com.obletra.chat.Host;
import com.obletra.chat.RegistFirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenManagerTest {
	@Test
	public void popsFinishAndDropActivities() throws Exception {
		Host.start();
		ScreenManager sm = ScreenManager.getScreenManager();
		// buildActivity(...).get() creates activities without running their lifecycle, so only the
		// stack's calls finish them.
		Activity home = Robolectric.buildActivity(FunctionActivity.class).get();
		Activity a = Robolectric.buildActivity(RegistFirstActivity.class).get();
		Activity b = Robolectric.buildActivity(RegistFirstActivity.class).get();
		Activity top = Robolectric.buildActivity(RegistFirstActivity.class).get();
		for (Activity x : new Activity[] { home, a, b, top }) {
			sm.pushActivity(x);
		}
		// With no argument, popActivity removes the last pushed entry, top, and leaves 3.
		sm.popActivity();
		assertTrue(top.isFinishing());
		assertEquals(3, ScreenManager.getStackSize());
		// Removing a from the middle leaves home and b on the stack.
		sm.popActivity(a);
		assertTrue(a.isFinishing());
		assertFalse(b.isFinishing());
		// Every entry but the FunctionActivity one is finished, so b goes, home stays and the size
		// becomes 1.
		sm.popAllActivityExceptOne(FunctionActivity.class);
		assertTrue(b.isFinishing());
		assertFalse(home.isFinishing());
		assertEquals(1, ScreenManager.getStackSize());
	}
}
