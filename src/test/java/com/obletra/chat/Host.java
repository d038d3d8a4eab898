package com.obletra.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.obletra.chat.core.MsgHelper;
import com.obletra.chat.core.ScreenManager;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.ChatStub;

/**
 * Stand-in for what Android does and Robolectric does not: a fresh process, the manifest's
 * permissions granted at install, MemeServer created when an activity binds or starts it,
 * startActivity/finish followed, MediaPlayer given media info, the phone's contacts and the
 * repeating alarm fired. start() also starts the stub servers (stubs/ChatStub) afresh.
 */
public class Host {
	private static ServiceController<MemeServer> service;
	private static int startId;
	public static ChatStub stub;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// a new process: the app's statics as the class loader leaves them, permissions granted
	public static void start() throws Exception {
		while (ScreenManager.getStackSize() > 0) {
			ScreenManager.getScreenManager().popActivity();
		}
		// the old process's network thread ends before anything of the new one starts
		// the stub of the test before, maybe of another Robolectric sandbox (another class loader)
		Closeable before = (Closeable) System.getProperties().get(ChatStub.class.getName());
		if (before != null) {
			before.close();
		}
		MemeServer.closeSoket();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(MemeServer.class.getName())) {
				t.join(3000);
				if (t.isAlive()) {
					stop(t); // still spinning: it dies with its process, as on Android
				}
			}
		}
		MsgHelper.msghelper = null;
		MemeProvider.setmOpenHelper(null);
		MemeProvider.distinct = false;
		MemeServer.hasUser = MemeServer.needGetInfor = MemeServer.loginTemp = false;
		MemeServer.OnApp = MemeServer.OnHomeOrChat = false;
		PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(),
				PackageManager.GET_PERMISSIONS);
		shadowOf(app()).grantPermissions(info.requestedPermissions);
		service = null;
		StartsShadow.starts.clear();
		PhoneContacts.people.clear();
		// what the device's media framework knows of a sound: its length
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		stub = new ChatStub();
		stub.start(8900, 80);
		System.getProperties().put(ChatStub.class.getName(), stub);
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

	@SuppressWarnings({ "deprecation", "removal" })
	private static void stop(Thread t) throws InterruptedException {
		t.stop();
		t.join(3000);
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

	// hands started services their start, then runs what the main looper holds
	public static void idle() {
		do {
			serveStarts();
			shadowOf(Looper.getMainLooper()).idle();
		} while (!StartsShadow.starts.isEmpty());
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
