/*
 * Drives the app's screens under Robolectric together with the Host and Peer test helpers. Each
 * test starts Host, creates accounts through Peer or the registration screens, and checks dialogs,
 * shared preferences and the entries in Host.stub.received. ChatTest reuses the static helpers:
 * logIn and register walk the screens, while serverRestarts and alarmsUntil exercise reconnecting.
 * Waits go through Host.until or alarmsUntil with a condition.
 */
package com.obletra.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Register, log in, start with a saved account, forced logout, keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	static SharedPreferences prefs() {
		// Opens the file name and mode 0 (MODE_PRIVATE) that PreferenceManager uses for a
		// package's default preferences; the tests read userid, username and password from it.
		return Host.app().getSharedPreferences("com.obletra.chat_preferences", 0);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		// Each click is followed by Host.idle before the caller asserts anything.
		a.findViewById(id).performClick();
		Host.idle();
	}

	static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog is showing, so a dismissed dialog never matches an expected
		// message. The message is turned into a String for assertEquals.
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static String text(int id) {
		return Host.app().getString(id);
	}

	// the login screen, reached from the launcher as a user without an account reaches it
	static Activity loginScreen() {
		// Launching FunctionActivity without a logged-in account must start LoginActivity next.
		Host.launch(FunctionActivity.class);
		Activity login = Host.next();
		assertTrue(login instanceof LoginActivity);
		return login;
	}

	static Activity logIn(String user, String password) throws Exception {
		Activity login = loginScreen();
		type(login, R.id.username_or_email_field, user);
		type(login, R.id.password_field, password);
		click(login, R.id.login);
		// Login counts as done once the userid preference is non-empty; the activity started after
		// that is returned.
		Host.until(() -> !prefs().getString("userid", "").equals(""));
		return Host.next();
	}

	// a new user, having pressed 登录 with empty fields first, registers in two steps from the
	// login screen and reaches the conversation list
	static void register() throws Exception {
		Activity login = loginScreen();
		// Pressing login with both fields empty must show the username prompt, which is then
		// dismissed with its negative button.
		click(login, R.id.login);
		assertEquals(text(R.string.username_value_prompt), dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		click(login, R.id.regist_user);
		Activity first = Host.next();
		type(first, R.id.telephone_field, "12345");
		// Five digits are refused; the number with a country code is then accepted.
		click(first, R.id.next_button);
		assertEquals(text(R.string.illegal_telephone), dialog());
		type(first, R.id.realname_field, "王小明");
		type(first, R.id.telephone_field, "+8613912345678");
		click(first, R.id.next_button);

		Activity second = Host.next();
		type(second, R.id.username_field, "xiaoming");
		type(second, R.id.password_field, "12");
		type(second, R.id.email_field, "xm@mail.example");
		// '12' is refused as a password and 'abc123' is then accepted.
		click(second, R.id.comlpete_button);
		assertEquals(text(R.string.illegal_password), dialog());
		type(second, R.id.password_field, "abc123");
		click(second, R.id.comlpete_button);
		Host.until(() -> !prefs().getString("userid", "").equals(""));
		assertEquals("xiaoming", prefs().getString("username", ""));
		assertTrue(Host.next() instanceof FunctionActivity);
		// the login screen below sent no login of its own: the new account stays as it registered
		String id = prefs().getString("userid", "");
		Host.until(() -> Host.stub.received.contains(id + ":22"));
		assertTrue(!Host.stub.received.contains(id + ":2") && Host.stub.online("xiaoming"));
		// The password is stored exactly as typed.
		assertEquals("abc123", prefs().getString("password", ""));
	}

	@Test
	public void takenUsernameIsRefused() throws Exception {
		// bob already exists, so registering his username again must end in the
		// regist_username_exist dialog. The email differs, so only the username can clash.
		Peer.register("Bob", "", "bob", "abc123", "bob@mail.example").close();
		Activity second = Host.launch(RegistSecondActivity.class);
		type(second, R.id.username_field, "bob");
		type(second, R.id.password_field, "abc123");
		type(second, R.id.email_field, "other@mail.example");
		click(second, R.id.comlpete_button);
		Host.until(() -> text(R.string.regist_username_exist).equals(dialog()));
	}

	@Test
	public void logInWithEmailFetchesWhatCameWhileOffline() throws Exception {
		Peer alice = Peer.register("Alice", "", "alice", "abc123", "alice@mail.example");
		alice.close();
		Peer bob = Peer.register("Bob", "", "bob", "abc123", "bob@mail.example");
		// bob writes to alice while she is offline, before she logs in with her email.
		bob.send("{\"mt\":6,\"to\":" + alice.id + ",\"sm\":{\"id\":\"b1\",\"ct\":\"你好\"}}");
		bob.expect(7);

		Activity home = logIn("alice@mail.example", "abc123");
		assertTrue(home instanceof FunctionActivity);
		// Each entry must appear for alice's id after login, checked one after another.
		for (String mt : new String[] { ":10", ":12", ":43", ":22" }) {
			Host.until(() -> Host.stub.received.contains(alice.id + mt));
		}
		android.widget.ListView list = (android.widget.ListView) home.findViewById(R.id.coversations_list);
		// One conversation row: the message bob sent while alice was offline.
		Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
	}

	@Test
	public void refusedLogins() throws Exception {
		Peer.register("Alice", "", "alice", "abc123", "alice@mail.example").close();
		Activity login = loginScreen();
		type(login, R.id.username_or_email_field, "alice");
		click(login, R.id.login);
		assertEquals(text(R.string.password_value_prompt), dialog());
		Thread.sleep(1100); // the login button ignores a second press within a second
		type(login, R.id.password_field, "wrong1");
		click(login, R.id.login);
		// A wrong password shows login_failed_two. It is closed once with the negative button and
		// once with back, and the screen must accept another try after each.
		Host.until(() -> text(R.string.login_failed_two).equals(dialog()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Thread.sleep(1100);
		click(login, R.id.login);
		Host.until(() -> text(R.string.login_failed_two).equals(dialog()));
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed(); // closed with the back key this time
		Host.idle();
		Thread.sleep(1100);
		type(login, R.id.username_or_email_field, "nobody");
		type(login, R.id.password_field, "abc123");
		click(login, R.id.login);
		// An unknown username gives the other failure text, login_failed_one.
		Host.until(() -> text(R.string.login_failed_one).equals(dialog()));
	}

	// the account that registering saved, kept through the keep-alive's reconnect, logs in by
	// itself when the app starts again
	static void savedAccountLogsIn() throws Exception {
		register();
		serverRestarts();
		// The reconnect must finish, with the user online and loginTemp set, before Host.restart.
		alarmsUntil(() -> Host.stub.online("xiaoming") && MemeServer.loginTemp);
		Host.restart();
		// FunctionActivity is not finishing, so it did not hand off to the login screen.
		assertTrue(!Host.launch(FunctionActivity.class).isFinishing());
		Host.until(() -> Host.stub.online("xiaoming") && MemeServer.loginTemp);
	}

	@Test
	public void registerReconnectAndStartAgainWithoutTheLoginScreen() throws Exception {
		savedAccountLogsIn();
		// No activity was started at all, so the login screen never opened.
		assertEquals(null, shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void secondLoginElsewhereLogsOut() throws Exception {
		savedAccountLogsIn();
		Peer.login("xiaoming", "abc123");
		// A second login of the same account through Peer must raise other_login. Dismissing it
		// clears the stored password and starts LoginActivity.
		Host.until(() -> text(R.string.other_login).equals(dialog()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertEquals("", prefs().getString("password", ""));
		assertTrue(Host.next() instanceof LoginActivity);
	}

	// the server goes down and comes back; the app has noticed the lost connection
	static void serverRestarts() throws Exception {
		Host.stub.stop();
		// Waits until MemeServer reports the socket gone before starting again, so the reconnect
		// path is the one exercised.
		Host.until(() -> !MemeServer.checkSoket());
		Host.stub.start(8900, 80);
	}

	// the repeating alarm fires until the condition holds, each time given a few seconds to log in
	static void alarmsUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 5; i++) {
			Host.fireAlarm();
			// Each alarm gets a 3000 ms window checked about every 5 ms, so five alarms bound the
			// wait at roughly 15 seconds.
			for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;) {
				Host.idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(5);
			}
		}
		throw new AssertionError("not after 5 alarms");
	}
}
