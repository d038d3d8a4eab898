/*
 * Checks that each activity starts under Robolectric. open launches an activity with the extras
 * its callers pass, fails if the activity finishes at once or lacks a view it should show, and
 * returns it for further checks. The screens behind the login first get a saved account from
 * saveAccount, which writes the preference keys a login leaves.
 */
package com.obletra.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import com.obletra.chat.core.ChatMsg;
import com.obletra.chat.core.Contacts;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	// a saved account, as a login leaves it
	static void saveAccount() {
		// Mode 0 is MODE_PRIVATE. commit writes synchronously, so the activity opened next already
		// reads these values.
		Host.app().getSharedPreferences("com.obletra.chat_preferences", 0).edit()
				.putString("userid", "7").putString("username", "alice")
				.putString("password", "abc123").putString("email", "alice@mail.example").commit();
	}

	private static <T extends Activity> T open(Class<T> cls, Intent extras, int viewId) {
		Intent intent = new Intent(Host.app(), cls);
		if (extras != null) {
			// putExtras copies every extra of the given Intent; that Intent serves only as a
			// bundle of extras.
			intent.putExtras(extras);
		}
		T activity = Host.launch(intent);
		// The simple class name labels each assertion, so a failure names the broken screen.
		assertFalse(cls.getSimpleName(), activity.isFinishing());
		assertNotNull(cls.getSimpleName(), activity.findViewById(viewId));
		return activity;
	}

	@Test
	public void launcherShowsLoginWhenNoAccountIsSaved() {
		// With no saved account, the launcher activity finishes right away. The test then takes
		// the login screen from Host.next as the activity started after it.
		assertTrue(Host.launch(FunctionActivity.class).isFinishing());
		Activity login = Host.next();
		assertTrue(login instanceof LoginActivity);
		assertEquals("V 1.0", ((TextView) login.findViewById(R.id.versionName)).getText().toString());
	}

	@Test
	public void accountScreensOpen() {
		open(LoginActivity.class, null, R.id.username_or_email_field);
		open(RegistFirstActivity.class, null, R.id.telephone_field);
		open(RegistSecondActivity.class, null, R.id.email_field);
	}

	@Test
	public void mainScreensOpenWithASavedAccount() {
		saveAccount();
		open(FunctionActivity.class, null, R.id.coversations_list);
		open(ComposeActivity.class, null, R.id.contactslist);
		open(ContactsActivity.class, null, R.id.contacts_list);
		// The compose_contact_null extra carries the text that must appear prefilled in the input
		// field, checked below as bob.
		Intent add = new Intent().putExtra("compose_contact_null", "bob");
		TextView input = (TextView) open(AddContactActivity.class, add, R.id.input).findViewById(R.id.input);
		assertEquals("bob", input.getText().toString());
		PreferenceActivity setting = open(Setting.class, null, android.R.id.list);
		assertNotNull(setting.findPreference("meme.sound"));
	}

	@Test
	public void conversationScreensOpenWithTheirCallersExtras() throws Exception {
		saveAccount();
		open(FunctionActivity.class, null, R.id.coversations_list);
		// The arguments are positional; the fourth, Bob, is the name MyChatRoom must show in its
		// top bar, as the assertion below checks.
		ChatMsg msg = new ChatMsg("1", "81", "8", "Bob", "hi", false, 2, 1000);
		TextView title = (TextView) open(MyChatRoom.class, new Intent().putExtra("partner", msg),
				R.id.lv).findViewById(R.id.textView_top_bar_1);
		assertEquals("Bob", title.getText().toString());
		ArrayList<ChatMsg> list = new ArrayList<ChatMsg>();
		list.add(msg);
		// EditorActivity gets its conversations as a parcelable list under conversationInfo; a
		// single entry is enough to open it.
		Intent conversations = new Intent().putParcelableArrayListExtra("conversationInfo", list);
		open(EditorActivity.class, conversations, R.id.conversation_search_results);
		// Contacts goes in whole as an extra, so it must be Parcelable or Serializable for
		// putExtra to accept it.
		Contacts bob = new Contacts("8", "Bob", "bob", "", "", "f", "", true, true);
		open(ContactInfoActivity.class, new Intent().putExtra("contact", bob), R.id.start_conversation);

		// Writes a real 20×20 PNG into the cache dir, so the file Uri under the bitmap extra
		// points at an image that can be decoded.
		File png = new File(Host.app().getCacheDir(), "pick.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Intent picked = new Intent().putExtra("bitmap", Uri.fromFile(png)).putExtra("userid", "7");
		open(LocalImageActivity.class, picked, R.id.save_hearder);
	}
}
