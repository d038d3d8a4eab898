/*
 * Tests MemeProvider directly through the ContentResolver, without a login or a server. setUp
 * selects a per-user database file and installs a DatabaseHelper, as login would. Each test writes
 * through the provider's static helpers and reads back through URIs. Messages are upserted by
 * msgid and read per partner, newest-only or distinct; contacts are upserted by partner id and
 * address book rows by phone.
 */
package com.obletra.chat;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.obletra.chat.core.ChatDatabase;
import com.obletra.chat.core.ChatMsg;
import com.obletra.chat.core.ContactInfo;
import com.obletra.chat.core.Contacts;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemeProviderTest {
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		// Host.start clears the open helper, so the new one must be installed after it.
		Host.start();
		// as the login does: one database per user
		MemeProvider.setDATABASE_NAME("memechat.sqlite7");
		MemeProvider.setmOpenHelper(new MemeProvider.DatabaseHelper(Host.app()));
		resolver = Host.app().getContentResolver();
	}

	/**
	 * Sorting by sendtime ascending makes lists come back in time order, whatever order the rows
	 * were inserted in.
	 */
	private ArrayList<ChatMsg> msgs(Uri uri) {
		Cursor c = resolver.query(uri, null, null, null, "sendtime ASC");
		ArrayList<ChatMsg> ret = ChatMsg.fetchAllMsgs(c);
		c.close();
		return ret;
	}

	/**
	 * Partner name is "P" plus the partner id; the true argument is read back by isWas_me.
	 */
	private static ChatMsg msg(String msgid, String partner, long time, int state) {
		return new ChatMsg("", msgid, partner, "P" + partner, "text " + msgid, true, state, time);
	}

	@Test
	public void messagesAreInsertedOrUpdatedByMsgid() {
		MemeProvider.addMsgFromChatMsg(resolver, msg("81", "8", 100, 0));
		// Same msgid 81 again with state 3: the row is updated in place, so one row remains with
		// read_state 3.
		MemeProvider.addMsgFromChatMsg(resolver, msg("81", "8", 100, 3));
		ArrayList<ChatMsg> all = msgs(ChatDatabase.Msg.CONTENT_URI);
		assertEquals(1, all.size());
		assertEquals(3, all.get(0).getRead_state());
		assertEquals(true, all.get(0).isWas_me());
		assertEquals(1, msgs(Uri.withAppendedPath(ChatDatabase.Msg.CONTENT_URI, "81")).size());
	}

	@Test
	public void perPartnerNewestDistinctAndDeleteAll() {
		MemeProvider.addMsgFromChatMsg(resolver, msg("81", "8", 100, 2));
		MemeProvider.addMsgFromChatMsg(resolver, msg("83", "8", 300, 2));
		// Inserted at times 100, 300 and 200, yet the per-partner query returns [81, 82, 83].
		MemeProvider.addMsgFromChatMsg(resolver, msg("82", "8", 200, 2));
		MemeProvider.addMsgFromChatMsg(resolver, msg("91", "9", 150, 2));

		ArrayList<ChatMsg> eight = msgs(ContentUris.withAppendedId(ChatDatabase.Msg.CONTACTS_URI, 8));
		assertEquals("[81, 82, 83]", ids(eight));
		Uri newest = ContentUris.withAppendedId(ChatDatabase.Msg.CONTENT_NEW_URI, 8);
		// The new-message URI for partner 8 yields only the latest row, 83 at time 300.
		assertEquals("[83]", ids(msgs(newest)));

		// distinct is a static flag, so it is reset right after the query; partners 8 and 9 give 2
		// rows.
		MemeProvider.distinct = true;
		Cursor c = resolver.query(ChatDatabase.Msg.CONTENT_URI, new String[] { "partner_id" }, null, null, null);
		MemeProvider.distinct = false;
		assertEquals(2, c.getCount());
		c.close();

		// Deleting through the newest URI removes all three of partner 8's rows and leaves only
		// 91.
		assertEquals(3, resolver.delete(newest, null, null));
		assertEquals("[91]", ids(msgs(ChatDatabase.Msg.CONTENT_URI)));
	}

	private static String ids(ArrayList<ChatMsg> list) {
		ArrayList<String> ret = new ArrayList<String>();
		for (ChatMsg m : list) {
			ret.add(m.getMsg_id());
		}
		return ret.toString();
	}

	@Test
	public void contactsByPartnerIdAndAddressbookByPhone() {
		MemeProvider.updateContactsFromContacts(resolver,
				new Contacts("8", "Bob", "bob", "13900000000", "b@m.example", "f", "", false, false));
		// Same partner id 8, so the row is replaced: one row, named Bobby, in the roster.
		MemeProvider.updateContactsFromContacts(resolver,
				new Contacts("8", "Bobby", "bob", "13900000000", "b@m.example", "f", "md5", true, true));
		Cursor c = resolver.query(Uri.withAppendedPath(ChatDatabase.Contacts.CONTENT_URI, "8"), null, null, null, null);
		ArrayList<Contacts> contacts = Contacts.fetchAllContacts(c);
		c.close();
		assertEquals(1, contacts.size());
		assertEquals("Bobby", contacts.get(0).getDisplayName());
		assertEquals(true, contacts.get(0).inRoster());
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(ChatDatabase.Contacts.CONTENT_URI, 8), null, null));

		ContactInfo info = new ContactInfo();
		info.name = "张三";
		info.phone = "13912345678";
		MemeProvider.updateAddressFromContactInfo(resolver, info);
		info.name = "张三丰";
		// Same phone with a new name updates the one address book row rather than adding a second.
		MemeProvider.updateAddressFromContactInfo(resolver, info);
		c = resolver.query(ChatDatabase.Addressbook.CONTENT_URI, null, null, null, null);
		ArrayList<ContactInfo> book = ContactInfo.fetchAllContactInfo(c);
		c.close();
		assertEquals(1, book.size());
		assertEquals("张三丰", book.get(0).name);
	}
}
