package com.obletra.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.obletra.chat.core.MsgHelper;
import com.obletra.chat.core.ScreenManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.ChatStub;

/**
 * Stand-in for what Android does and Robolectric does not: a fresh process, the manifest's
 * permissions granted at install, MemeServer created when an activity binds or starts it,
 * the activity stack kept through startActivity and finish, the gallery's pictures decoded,
 * MediaPlayer given media info, the phone's contacts and the repeating alarm fired, and the app
 * stopped by what any of its threads throws.
 * start() also starts the stub servers (stubs/ChatStub) afresh.
 */
public class Host {
	private static ServiceController<MemeServer> service;
	// the task's activities, the one on top last
	private static final List<ActivityController<?>> stack = new ArrayList<ActivityController<?>>();
	private static int startId;
	public static ChatStub stub;
	// what a thread of the app threw and nothing caught: on a phone the app stops there
	private static volatile Throwable crash;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// a new process: the app's statics as the class loader leaves them, permissions granted
	public static void start() throws Exception {
		restart();
		// the stub of the test before, maybe of another Robolectric sandbox (another class loader),
		// stopped once that test's app has ended
		Closeable before = (Closeable) System.getProperties().get(ChatStub.class.getName());
		if (before != null) {
			before.close();
		}
		PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(),
				PackageManager.GET_PERMISSIONS);
		shadowOf(app()).grantPermissions(info.requestedPermissions);
		// unbindService leaves the connection as it is, as on Android
		shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
		PhoneContacts.people.clear();
		// what the device's media framework knows of a sound: its length
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		stub = new ChatStub();
		stub.start(8900, 80);
		System.getProperties().put(ChatStub.class.getName(), stub);
	}

	// the app's process ends, and the next launch starts a new one: activities, service,
	// receivers, network thread and timers gone, the statics as the class loader leaves them
	public static void restart() throws Exception {
		stack.clear();
		while (ScreenManager.getStackSize() > 0) {
			ScreenManager.getScreenManager().popActivity();
		}
		shadowOf(app()).clearRegisteredReceivers();
		// the old process's threads die with it, before anything of the new one starts: the app's
		// own (none left to connect again), its timers (java.util.Timer), then its connection
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t != Thread.currentThread() && (ofTheApp(t) || t.getName().startsWith("Timer-"))) {
				stop(t);
			}
		}
		MemeServer.closeSoket();
		MsgHelper.msghelper = null;
		MemeProvider.setmOpenHelper(null);
		MemeProvider.distinct = false;
		MemeServer.hasUser = MemeServer.needGetInfor = MemeServer.loginTemp = false;
		MemeServer.OnApp = MemeServer.OnHomeOrChat = false;
		service = null;
		StartsShadow.starts.clear();
		crash = null;
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			if (!(e instanceof ThreadDeath) && crash == null) {
				crash = e;
			}
		});
	}

	/** The phone's contacts (content://com.android.contacts): a name and a number each. */
	public static class PhoneContacts extends ContentProvider {
		static final List<String[]> people = new CopyOnWriteArrayList<String[]>();

		public boolean onCreate() {
			return true;
		}

		// contacts/ lists the people; data/phones/ the number of "contact_id = <id>"
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.getPath().startsWith("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
				for (int i = 0; i < people.size(); i++) {
					c.addRow(new Object[] { i, people.get(i)[0], 1 });
				}
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "data1" });
			c.addRow(new Object[] { people.get(Integer.parseInt(selection.replaceAll("\\D", "")))[1] });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// puts people into the phone's contacts: name, number, name, number, ...
	public static void phoneContacts(String... nameAndNumber) {
		for (int i = 0; i < nameAndNumber.length; i += 2) {
			PhoneContacts.people.add(new String[] { nameAndNumber[i], nameAndNumber[i + 1] });
		}
		Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
	}

	// a thread running the app's code (its run() or Runnable is the app's), the other party's aside
	private static boolean ofTheApp(Thread t) {
		StackTraceElement[] stack = t.getStackTrace();
		for (int i = stack.length - 1; i >= 0; i--) {
			String cls = stack[i].getClassName();
			if (!cls.startsWith("java.")) {
				return cls.startsWith("com.obletra.chat.") && !cls.startsWith(Peer.class.getName());
			}
		}
		return false;
	}

	// the app's code catches Error here and there, ThreadDeath among them: stopped until it ends
	@SuppressWarnings({ "deprecation", "removal" })
	private static void stop(Thread t) throws InterruptedException {
		for (int i = 0; t.isAlive() && i < 30; i++) {
			t.stop();
			t.join(100);
		}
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

	// starts the activity on top of the task, as startActivity does: the one on top is paused,
	// the new one created, started and resumed, then the old one stopped; one that finishes in
	// onCreate goes no further and the one on top resumes
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		service();
		Class<T> cls;
		try {
			cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		ActivityController<?> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (top != null) {
			top.pause();
		}
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
		if (c.get().isFinishing()) {
			c.destroy();
			if (top != null) {
				top.resume();
			}
		} else {
			c.start().postCreate(null).resume().visible();
			stack.add(c);
			if (top != null) {
				top.stop();
			}
		}
		idle();
		return c.get();
	}

	// what follows finish(): a finished activity below the top is destroyed; the top one is
	// paused, the one below it restarted and resumed, then the finished one stopped and destroyed
	private static boolean finishes() {
		ActivityController<?> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		boolean any = false;
		for (ActivityController<?> c : new ArrayList<ActivityController<?>>(stack)) {
			if (c.get().isFinishing()) {
				any = stack.remove(c);
				if (c != top) {
					c.destroy();
				}
			}
		}
		if (top != null && top.get().isFinishing()) {
			top.pause();
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).restart().resume();
			}
			top.stop().destroy();
		}
		return any;
	}

	// the activity the app started last, launched; null when it started none
	public static Activity next() {
		Intent last = shadowOf(app()).getNextStartedActivity();
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// older starts: passed over
		}
		return last == null || last.getComponent() == null ? null : launch(last);
	}

	// the phone's back key, pressed and released on the activity on top
	public static void back(Activity top) {
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	// what another app (gallery, camera) or a finished activity of this one hands back for request
	public static void result(Activity caller, Intent request, int code, Intent data) {
		shadowOf(caller).receiveResult(request, code, data);
		idle();
	}

	// idles until the condition holds, while the socket thread works; 15 s at most
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		for (idle(); !condition.call(); idle()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(1);
		}
	}

	// what AlarmManager does when the repeating alarm is due
	public static void fireAlarm() throws Exception {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).peekNextScheduledAlarm().operation.send();
		idle();
	}

	private static void serveStarts() {
		while (!StartsShadow.starts.isEmpty()) {
			service().onStartCommand(StartsShadow.starts.remove(0), 0, ++startId);
		}
	}

	// hands started services their start, runs what the main looper holds, follows finish()
	public static void idle() {
		if (crash != null) {
			throw new AssertionError("the app stopped", crash);
		}
		do {
			serveStarts();
			shadowOf(Looper.getMainLooper()).idle();
		} while (finishes() || !StartsShadow.starts.isEmpty());
	}

	/** The gallery's picture, decoded from the chosen file as Android does. */
	@Implements(MediaStore.Images.Media.class)
	public static class GalleryShadow {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
			InputStream in = cr.openInputStream(url);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		}
	}

	/** Keeps the startService calls apart: Robolectric lists binds among the started services. */
	@Implements(className = "android.app.ContextImpl")
	public static class StartsShadow extends ShadowContextImpl {
		static final List<Intent> starts = new CopyOnWriteArrayList<Intent>();

		@Implementation
		protected ComponentName startService(Intent service) {
			starts.add(service);
			return service.getComponent();
		}
	}
}
