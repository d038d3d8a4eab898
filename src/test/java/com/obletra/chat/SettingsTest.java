/*
 * Runs the settings, avatar and forgot-password flows through the app's screens, against the
 * server Peer connects to. setUp registers two accounts by protocol through Peer. Each test logs
 * in with AccountTest.logIn, reaches the screen it needs and calls preference listeners directly.
 * It then checks preferences, dialogs, started intents or notifications. What the server holds is
 * read back through info, which asks as the second user, and avatars are checked by the pixel
 * colors of real bitmaps.
 */
package com.obletra.chat;

import static com.obletra.chat.AccountTest.click;
import static com.obletra.chat.AccountTest.dialog;
import static com.obletra.chat.AccountTest.prefs;
import static com.obletra.chat.AccountTest.text;
import static com.obletra.chat.AccountTest.type;
import static com.obletra.chat.ChatTest.choose;
import static com.obletra.chat.ChatTest.confirm;
import static com.obletra.chat.ChatTest.list;
import static com.obletra.chat.ChatTest.row;
import static com.obletra.chat.ChatTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletra.chat.core.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Settings, avatars and the forgot-password link. Real bitmaps: uploads differ by their pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	/**
	 * The user id the server assigned at registration; info, the avatar file name and the mt 6
	 * recipient all use it.
	 */
	private int alice;
	/**
	 * The screen logIn returns, kept so tests can click its buttons again or go back from it.
	 */
	private Activity home;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// The account is created through the server protocol, not through the app's registration
		// screens.
		Peer a = Peer.register("Alice", "13912345678", "alice", "abc123", "alice@mail.example");
		alice = a.id;
		a.close();
		// The second account lets info ask about the first one as another user would.
		Peer.register("Eve", "", "eve", "abc123", "eve@mail.example").close();
	}

	/**
	 * Logs in through the app, then taps the settings button. The next started activity is cast,
	 * so if another screen opens, the cast fails with ClassCastException.
	 */
	private PreferenceActivity settings() throws Exception {
		home = AccountTest.logIn("alice", "abc123");
		click(home, R.id.settings_button);
		return (PreferenceActivity) Host.next();
	}

	private static void press(PreferenceActivity s, String key) {
		Preference p = s.findPreference(key);
		// A real click toggles a checkbox preference before its listener runs. The listener is
		// called directly here, so the toggle is done by hand first.
		if (p instanceof CheckBoxPreference) {
			((CheckBoxPreference) p).setChecked(!((CheckBoxPreference) p).isChecked());
		}
		// A preference with no click listener fails here with a NullPointerException.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		Host.idle();
	}

	// what the preference's edit dialog hands over when the user presses OK
	private static void enter(PreferenceActivity s, String key, String value) {
		Preference p = s.findPreference(key);
		// Calls the change listener as the edit dialog would. Its boolean result, which would
		// decide whether the preference stores the value, is ignored here.
		p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
		Host.idle();
	}

	// what the server tells another user about uid
	private static String info(int uid) throws Exception {
		// A separate login, so the answer shows what the server holds rather than what the app
		// cached.
		Peer p = Peer.login("eve", "abc123");
		// mt 32 asks for a user's details by uid, and the reply is mt 33. It is returned as JSON
		// text for contains checks.
		p.send("{\"mt\":32,\"uid\":" + uid + "}");
		String ret = p.expect(33).toString();
		p.close();
		return ret;
	}

	private static void changePassword(String old, String now, String again) {
		// Takes the dialog opened most recently, so press on meme.change.password must come before
		// every call.
		Dialog d = ShadowDialog.getLatestDialog();
		type(d, R.id.setting_pre_pwd, old);
		type(d, R.id.setting_new_pwd, now);
		type(d, R.id.setting_new_pwd_repeat, again);
		// Commit is clicked for real, so the dialog's own checks run on the three typed values.
		d.findViewById(R.id.setting_change_pwd_commit).performClick();
		Host.idle();
	}

	private static void type(Dialog d, int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	@Test
	public void accountDetailsAndTheirChanges() throws Exception {
		PreferenceActivity s = settings();
		// The username, email and telephone appear as preference titles, and the real name as a
		// summary.
		assertEquals("alice", s.findPreference("meme.username").getTitle().toString());
		assertEquals("alice@mail.example", s.findPreference("meme.email").getTitle().toString());
		assertEquals("Alice", s.findPreference("meme.name").getSummary().toString());
		assertEquals("13912345678", s.findPreference("meme.telephone").getTitle().toString());

		// A Chinese name checks that UTF-8 text survives both into preferences and, through info
		// below, on the server.
		enter(s, "meme.name", "王五");
		Host.until(() -> "王五".equals(prefs().getString("realname", "")));
		// 12345 is refused with the new_telephone_illegal dialog, while the international form
		// below is accepted.
		enter(s, "meme.telephone", "12345");
		assertEquals(text(R.string.new_telephone_illegal), dialog());
		enter(s, "meme.telephone", "+8613612345678");
		Host.until(() -> "+8613612345678".equals(prefs().getString("telephone", "")));
		String server = info(alice);
		// The server copy must hold both changes at once, as another user sees them.
		assertTrue(server, server.contains("王五") && server.contains("+8613612345678"));

		press(s, "meme.change.password");
		// The repeated password differs from the new one, so the commit must show
		// new_password_different.
		changePassword("abc123", "new456", "new789");
		assertEquals(text(R.string.new_password_different), dialog());
		press(s, "meme.change.password");
		// With the wrong old password, the error dialog is waited for with until rather than
		// asserted at once.
		changePassword("wrong1", "new456", "new456");
		Host.until(() -> text(R.string.previous_password_error).equals(dialog()));
		press(s, "meme.change.password");
		changePassword("abc123", "new456", "new456");
		Host.until(() -> "new456".equals(prefs().getString("password", "")));
		// the next login uses it
		AccountTest.serverRestarts();
		// Alice counts as online on the server only after a login has been accepted, here with the
		// changed password new456.
		AccountTest.alarmsUntil(() -> Host.stub.online("alice"));
	}

	@Test
	public void soundAndVibrateAreStoredAndObeyed() throws Exception {
		PreferenceActivity s = settings();
		// One press each leaves sound off and vibrate on, as the two stored values below confirm.
		press(s, "meme.sound");
		press(s, "meme.vibrate");
		assertEquals(false, prefs().getBoolean("sound", true));
		assertEquals(true, prefs().getBoolean("vibrate", false));
		Host.back(s);
		Host.back(home);
		Peer bob = Peer.register("Bob", "", "bob", "abc123", "bob@mail.example");
		// mt 6 sends a chat message to Alice's id; sm carries the message id and its text.
		bob.send("{\"mt\":6,\"to\":" + alice + ",\"sm\":{\"id\":\"b1\",\"ct\":\"hi\"}}");
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Host.until(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// Masking with both flags isolates them. Vibrate alone gives 2 and passes. DEFAULT_ALL
		// would give 3, and sound alone 1, and both fail.
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & (Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND));
	}

	@Test
	public void inviteHelpAndFeedbackStartTheirIntents() throws Exception {
		PreferenceActivity s = settings();
		press(s, "meme.tell.sms");
		// getNextStartedActivity removes the intent it returns, so each press is checked against
		// its own intent, in order.
		Intent sms = shadowOf(Host.app()).getNextStartedActivity();
		assertTrue(sms.getStringExtra("sms_body").contains("alice"));
		press(s, "meme.help");
		assertEquals(text(R.string.help_page), shadowOf(Host.app()).getNextStartedActivity().getDataString());
		press(s, "meme.feedback");
		Intent mail = shadowOf(Host.app()).getNextStartedActivity();
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("alice"));

		// a phone with no app for them
		shadowOf(Host.app()).checkActivities(true);
		press(s, "meme.tell.email");
		assertEquals(text(R.string.email_send_failed), dialog());
		press(s, "meme.tell.sms");
		assertEquals(text(R.string.sms_send_failed), dialog());
	}

	@Test
	public void resetClearsTheAccountAndExits() throws Exception {
		PreferenceActivity s = settings();
		press(s, "meme.reset.app");
		SecurityManager before = System.getSecurityManager();
		// The reset ends in System.exit. A SecurityManager whose checkExit throws turns that into
		// an exception carrying the status, so the test JVM keeps running. The empty
		// checkPermission leaves every other action allowed.
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			confirm();
			// Reached only if confirm returned without trying to exit.
			throw new AssertionError("no exit");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			// The previous manager is restored even when an assertion fails, so later tests run
			// without this one.
			System.setSecurityManager(before);
		}
		// The x default tells a key set to an empty string from a removed key: both values must be
		// stored as empty strings.
		assertEquals("", prefs().getString("password", "x"));
		assertEquals("", prefs().getString("username", "x"));
	}

	/**
	 * Writes a 100×80 PNG filled with one color into the cache dir. The color in the file name
	 * keeps the pictures of different colors apart.
	 */
	private static File picture(int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(Host.app().getCacheDir(), "picked" + color + ".png");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	@Test
	public void ownAvatarFromGalleryOrCamera() throws Exception {
		home = AccountTest.logIn("alice", "abc123");
		click(home, R.id.contacts_button);
		Activity contacts = Host.next();
		ListView l = list(contacts, R.id.contacts_list);
		// Waits until the adapter exists and has loaded three rows; tapping row 0 opens the screen
		// with the charge_hearder button.
		Host.until(() -> l.getAdapter() != null && l.getAdapter().getCount() == 3);
		tap(l, 0);
		Activity me = Host.next();
		click(me, R.id.charge_hearder);
		// Entry 0 of the choice must start an ACTION_GET_CONTENT request for a result, as the
		// gallery pick does.
		choose(0);
		Intent pick = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The gallery's answer is a file Uri to a picture of color 0xff3366cc. The app then starts
		// its preview screen for a result.
		Host.result(me, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(0xff3366cc))));
		Intent preview = shadowOf(me).getNextStartedActivityForResult().intent;
		Activity local = Host.next();
		ImageView shown = (ImageView) local.findViewById(R.id.local_image);
		// Pixel (10, 10) of the preview must still have the picked color.
		assertEquals(0xff3366cc, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(10, 10));
		click(local, R.id.save_hearder);
		// Forwards the preview's result code and intent back to the screen that asked for them.
		Host.result(me, preview, shadowOf(local).getResultCode(), shadowOf(local).getResultIntent());
		Host.until(() -> !"".equals(prefs().getString("avatar", "")));
		String first = prefs().getString("avatar", "");
		assertTrue(info(alice).contains(first));
		// The avatar stored under Alice's id must keep the picked color at the same pixel.
		assertEquals(0xff3366cc, Utils.createFile("" + alice, "84").getPixel(10, 10));

		click(me, R.id.charge_hearder);
		choose(1);
		Intent camera = shadowOf(me).getNextStartedActivityForResult().intent;
		// The camera returns a small bitmap in the data extra. A different color means a different
		// upload, so the stored avatar value must change from first.
		Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xffcc3333);
		Host.result(me, camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		Host.until(() -> !first.equals(prefs().getString("avatar", first)));
		click(me, R.id.button_return);
		click(contacts, R.id.button_return);
		click(home, R.id.settings_button);
		assertTrue(Host.next() instanceof PreferenceActivity);
	}

	@Test
	public void othersAvatarsAreFetchedAndShown() throws Exception {
		Peer bob = Peer.register("Bob", "", "bob", "abc123", "bob@mail.example");
		bob.send("{\"mt\":24,\"m\":\"alice\"}");
		bob.expect(25);
		// Uploads Bob's picture straight to the avatar service with his id and password. A
		// non-null result is taken as success.
		String md5 = Utils.postImgs("http://avatar-upload.example/index.php?c=avatarapi&a=up", "" + bob.id,
				"png", picture(0xff33cc66).getPath(), "abc123");
		assertNotNull(md5);
		home = AccountTest.logIn("alice", "abc123");
		// After Alice logs in, the app must store Bob's avatar under storagePath, named by his id.
		Host.until(() -> new File(Utils.storagePath, bob.id + ".png").exists());
		click(home, R.id.contacts_button);
		Activity contacts = Host.next();
		ListView l = list(contacts, R.id.contacts_list);
		// Four rows now, one more than ownAvatarFromGalleryOrCamera waits for, because Bob is a
		// friend.
		Host.until(() -> l.getAdapter() != null && l.getAdapter().getCount() == 4);
		// Row 1 is taken to be Bob's; its head image must show his uploaded color.
		ImageView head = (ImageView) row(l, 1).findViewById(R.id.headimage);
		assertEquals(0xff33cc66, ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(10, 10));
	}

	@Test
	public void forgotPasswordOpensItsPage() throws Exception {
		Activity login = AccountTest.loginScreen();
		TextView link = (TextView) login.findViewById(R.id.forget_password);
		((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].onClick(link);
		assertEquals(text(R.string.get_pwd_page), shadowOf(Host.app()).getNextStartedActivity().getDataString());
	}
}
