/*
 * Drives the app's contact features under Robolectric against the stub servers that Host.start
 * brings up, with alice and bob from ChatTest.aliceAndBob already registered. Each test logs alice
 * in through the login screen, then acts as a user on the home, contacts, info and add screens, or
 * as another Peer sending raw JSON. It checks results in three places: the local contacts table,
 * read through contact(id); what the peers or the stub received; and the rows the screens show.
 * Host.until polls while the socket thread works and fails after 15 s.
 */
package com.obletra.chat;

import static com.obletra.chat.AccountTest.click;
import static com.obletra.chat.AccountTest.dialog;
import static com.obletra.chat.AccountTest.text;
import static com.obletra.chat.AccountTest.type;
import static com.obletra.chat.ChatTest.choose;
import static com.obletra.chat.ChatTest.confirm;
import static com.obletra.chat.ChatTest.list;
import static com.obletra.chat.ChatTest.longTap;
import static com.obletra.chat.ChatTest.msgs;
import static com.obletra.chat.ChatTest.rowText;
import static com.obletra.chat.ChatTest.rows;
import static com.obletra.chat.ChatTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obletra.chat.core.ChatDatabase;
import com.obletra.chat.core.ContactInfo;
import com.obletra.chat.core.Contacts;
import com.obletra.chat.core.MD5;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Friend sync, the contacts screen, adding and deleting contacts, the address book upload. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * Held as a Peer so tests can send and expect messages as bob; for alice only the id is kept.
	 */
	private Peer bob;
	private int alice;

	// alice logs in later, from the login screen
	@Before
	public void setUp() throws Exception {
		Host.start();
		Peer[] ab = ChatTest.aliceAndBob();
		alice = ab[0].id;
		bob = ab[1];
	}

	/**
	 * Waits for the home list to reach one row; the live-friend test then expects a second row
	 * once carol appears.
	 */
	private static Activity logIn() throws Exception {
		Activity home = AccountTest.logIn("alice", "abc123");
		Host.until(() -> rows(home) == 1);
		return home;
	}

	/**
	 * Queries the contacts URI with the id appended and returns the first row, or null when there
	 * is none, so tests can poll for a contact appearing or being deleted.
	 */
	static Contacts contact(int id) {
		Cursor c = Host.app().getContentResolver().query(
				Uri.withAppendedPath(ChatDatabase.Contacts.CONTENT_URI, "" + id), null, null, null, null);
		ArrayList<Contacts> ret = Contacts.fetchAllContacts(c);
		c.close();
		return ret.isEmpty() ? null : ret.get(0);
	}

	/**
	 * Opens the contacts screen from home and waits until its adapter exists and holds exactly
	 * count rows.
	 */
	private static Activity contactsScreen(Activity home, int count) throws Exception {
		click(home, R.id.contacts_button);
		Activity contacts = Host.next();
		ListView l = list(contacts, R.id.contacts_list);
		Host.until(() -> l.getAdapter() != null && l.getAdapter().getCount() == count);
		return contacts;
	}

	@Test
	public void friendsAreSyncedAndANewOneShowsLive() throws Exception {
		Activity home = logIn();
		// The contact row can exist before its username is filled in, so both are polled together.
		Host.until(() -> contact(bob.id) != null && "bob".equals(contact(bob.id).getUserName()));
		assertTrue(Host.stub.received.contains(alice + ":22"));
		Peer carol = Peer.register("Carol", "", "carol", "abc123", "carol@mail.example");
		// Carol sends a type-24 message naming alice; the app must store carol as a contact, add a
		// home row and start carol's messages with the someone_know_you text.
		carol.send("{\"mt\":24,\"m\":\"alice\"}");
		Host.until(() -> contact(carol.id) != null && rows(home) == 2);
		assertTrue(msgs("partner_id=?", "" + carol.id).get(0).getMessage()
				.endsWith(text(R.string.someone_know_you)));
	}

	@Test
	public void contactsScreenGroupsSearchesAndOpensAContact() throws Exception {
		// Four rows: row 0 is alice's own entry and row 1 carries the "B" letter beside Bob.
		Activity contacts = contactsScreen(logIn(), 4);
		ListView l = list(contacts, R.id.contacts_list);
		assertEquals(text(R.string.person_self), rowText(l, 0, R.id.atext));
		assertEquals("Alice", rowText(l, 0, R.id.name));
		assertEquals("B", rowText(l, 1, R.id.atext));
		assertEquals("Bob", rowText(l, 1, R.id.name));
		type(contacts, R.id.search_contacts, "bo");
		// Runs the looper so the search filter is applied before the count is read.
		Host.idle();
		assertEquals(1, l.getAdapter().getCount());
		tap(l, 0);
		Activity info = Host.next();
		assertEquals("Bob", ((TextView) info.findViewById(R.id.display_name)).getText().toString());
		click(info, R.id.start_conversation);
		MyChatRoom room = (MyChatRoom) Host.next();
		assertEquals("Bob", ((TextView) room.findViewById(R.id.textView_top_bar_1)).getText().toString());
	}

	@Test
	public void deleteAContactHereAndOnTheServer() throws Exception {
		Activity home = logIn();
		// one the server does not know as a friend
		MemeProvider.updateContactsFromContacts(Host.app().getContentResolver(),
				new Contacts("4242", "Dave", "dave", "", "", "f", "", true, true));
		// contactsScreen waits for five rows both times, because Dave was inserted straight into
		// the provider and adds a row.
		click(contactsScreen(home, 5), R.id.button_return); // closed, then opened again
		Activity contacts = contactsScreen(home, 5);
		ListView l = list(contacts, R.id.contacts_list);
		assertEquals("Dave", rowText(l, 2, R.id.name));
		// Dave is in the local table only, so deleting him ends in the del_failed dialog.
		longTap(l, 2);
		choose(0);
		confirm();
		Host.until(() -> text(R.string.del_failed).equals(dialog()));

		longTap(l, 1);
		choose(0);
		confirm();
		// Deleting bob removes both his contact row and his messages.
		Host.until(() -> contact(bob.id) == null && msgs("partner_id=?", "" + bob.id).isEmpty());
		// Bob asks with type 20 and expects a type-21 reply; an empty idlist shows the server
		// dropped the friendship too.
		bob.send("{\"mt\":20,\"p\":0}");
		assertEquals(0, bob.expect(21).getJSONArray("idlist").length());
	}

	@Test
	public void addAContactByUsername() throws Exception {
		Peer carol = Peer.register("Carol", "", "carol", "abc123", "carol@mail.example");
		Activity contacts = contactsScreen(logIn(), 4);
		click(contacts, R.id.button_add_contact);
		Activity add = Host.next();
		// The search action on the keyboard is fired directly; "#?" must be rejected before any
		// lookup.
		type(add, R.id.input, "#?");
		((EditText) add.findViewById(R.id.input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(text(R.string.illegal_username), dialog());
		type(add, R.id.input, "nobody");
		click(add, R.id.search_contact_button);
		TextView notify = (TextView) add.findViewById(R.id.search);
		Host.until(() -> text(R.string.search_no_result_prompt).equals(notify.getText().toString()));
		type(add, R.id.input, "carol");
		((EditText) add.findViewById(R.id.input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView found = list(add, R.id.contactslist);
		Host.until(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1
				&& contact(carol.id) != null);
		// Carol receives a type-34 message whose obj.um.id is alice's id.
		assertEquals(alice, carol.expect(34).getJSONObject("obj").getJSONObject("um").getInt("id"));
	}

	@Test
	public void addressBookUploadFindsRegisteredFriends() throws Exception {
		Peer carol = Peer.register("Carol", "13800000000", "carol", "abc123", "carol@mail.example");
		ArrayList<String> book = new ArrayList<String>();
		// Builds names 友1 to 友10 with numbers 13700000001 to 13700000009, and 13700000000 for i =
		// 10 because i % 10 is 0.
		for (int i = 1; i <= 10; i++) {
			book.add("友" + i);
			book.add("1370000000" + (i % 10));
		}
		book.add("卡萝");
		// Carol's registered number, written here with the +86 prefix.
		book.add("+8613800000000");
		book.add("座机");
		book.add("01012345678");
		// Registers the phone's contacts provider before login, so the upload sees all 12 entries.
		Host.phoneContacts(book.toArray(new String[0]));
		Activity home = logIn();
		Host.until(() -> contact(carol.id) != null);
		Cursor c = Host.app().getContentResolver().query(ChatDatabase.Addressbook.CONTENT_URI, null, null, null, null);
		ArrayList<ContactInfo> stored = ContactInfo.fetchAllContactInfo(c);
		c.close();
		// Twelve phone entries go in and eleven are stored in the address book.
		assertEquals(11, stored.size());
		// Counts the stub entries equal to alice's id followed by ":14"; exactly two are expected.
		long uploads = Host.stub.received.stream().filter(r -> r.equals(alice + ":14")).count();
		assertEquals(2, uploads);
		assertEquals("1", AccountTest.prefs().getString("contactsupcot", ""));
		// Five rows now: carol was added to the four from before.
		contactsScreen(home, 5);
	}
}
