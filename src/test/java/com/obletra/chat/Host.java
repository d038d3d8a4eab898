package com.obletra.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.obletra.chat.core.MsgHelper;
import com.obletra.chat.core.ScreenManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for what Android does and Robolectric does not: a fresh process, the manifest's
 * permissions granted at install, MemeServer created when an activity binds or starts it,
 * and startActivity/finish followed.
 */
public class Host {
	private static ServiceController<MemeServer> service;
	private static int startId;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// a new process: the app's statics as the class loader leaves them, permissions granted
	public static void start() throws Exception {
		while (ScreenManager.getStackSize() > 0) {
			ScreenManager.getScreenManager().popActivity();
		}
		MemeServer.closeSoket();
		MsgHelper.msghelper = null;
		MemeProvider.setmOpenHelper(null);
		MemeProvider.distinct = false;
		MemeServer.hasUser = MemeServer.needGetInfor = MemeServer.loginTemp = false;
		MemeServer.OnApp = MemeServer.OnHomeOrChat = false;
		PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(),
				PackageManager.GET_PERMISSIONS);
		shadowOf(app()).grantPermissions(info.requestedPermissions);
		service = null;
	}

	// the one MemeServer, created on the first bind or start
	public static MemeServer service() {
		if (service == null) {
			service = Robolectric.buildService(MemeServer.class).create();
			shadowOf(app()).setComponentNameAndServiceForBindService(
					new ComponentName(app(), MemeServer.class), service.get().onBind(new Intent()));
		}
		return service.get();
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return launch(new Intent(app(), cls));
	}

	// creates the activity; one that finishes in onCreate goes no further, as on Android
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		service();
		Class<T> cls;
		try {
			cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		org.robolectric.android.controller.ActivityController<T> c =
				Robolectric.buildActivity(cls, intent).create();
		if (c.get().isFinishing()) {
			c.destroy();
		} else {
			c.start().postCreate(null).resume().visible();
		}
		idle();
		return c.get();
	}

	// the activity the app started last, launched; null when it started none
	public static Activity next() {
		Intent last = null;
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;) {
			last = i;
		}
		return last == null || last.getComponent() == null ? null : launch(last);
	}

	// runs what the main looper holds and hands started services their start
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			service().onStartCommand(i, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
