/*
 * Keeps the app's addressbook table in step with the phone's contacts. A content observer or
 * updataContacts posts message 1 to myhandler, which starts a worker thread. That thread loads the
 * stored addressbook, rereads the device contacts into addContacts and picks out the phones not
 * yet stored. Device contacts come from the contacts provider, or, when its query returns null,
 * from the older people provider and two SIM URIs. Only numbers that pass GetNumber and
 * IsUserNumber are kept, each phone once. Every contact is written back through MemeProvider, and
 * the new ones go to MemeServer.sendAddressBook.
 */
package com.obletra.chat.core;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.obletra.chat.MemeProvider;
import com.obletra.chat.MemeServer;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class ContactList {

	private MemeServer memeserver;
	private Handler handler;
	/**
	 * Contacts loaded from the addressbook table plus those found new in the current sync; the
	 * list is replaced at the start of each sync.
	 */
	private ArrayList<ContactInfo> moblieContacts
		= new ArrayList<ContactInfo>();
	/**
	 * Device contacts from the latest read, one entry per phone; getContactsPhoneAndEmail clears
	 * it before each read.
	 */
	private ArrayList<ContactInfo> addContacts
		= new ArrayList<ContactInfo>();

	public Uri previousPeopleUri = Uri.parse("content://contacts/people");

	public Uri previousPhonesUri = Uri
			.parse("content://contacts/phones");
	public Uri previousContactMethodsUri = Uri
			.parse("content://contacts/contact_methods");
	public Uri previousEmailUri = Uri
			.parse("content://contacts/contact_methods/email");
	public Uri phonesUri = Uri
			.parse("content://com.android.contacts/data/phones/");
	public Uri emailsUri = Uri
			.parse("content://com.android.contacts/data/emails");
	public Uri addressUri = Uri
			.parse("content://com.android.contacts/data/postals");

	public Uri contactsUri = Uri.parse("content://com.android.contacts/contacts");
	Cursor c = null;
	private ContentResolver contentResolver;

	public ContactList(MemeServer memeserver, Handler handler) {
		this.memeserver = memeserver;
		this.handler = handler;
		this.contentResolver = memeserver.getContentResolver();
		observerContact();
	}

	/**
	 * Both observers are also notified for descendant URIs and post to the handler given at
	 * construction. A single edit may fire both, and each onChange starts a sync.
	 */
	public void observerContact() {
		memeserver.getContentResolver()
			.registerContentObserver(
				contactsUri, true, new MemeContentObserver(handler));
		memeserver.getContentResolver()
			.registerContentObserver(
				previousPeopleUri, true, new MemeContentObserver(handler));
	}

	public void getContactsPhoneAndEmail() {
		addContacts.clear();
		Cursor cur = memeserver.getContentResolver().query(contactsUri, null,
				null, null, null);

		// A null cursor means the current provider is unavailable. The older provider and both SIM
		// address books are tried instead, and entries from all three share one dedupe by phone.
		if (cur != null) {
			getLastestData(cur);
		} else {
			getPreviousData();
			GetSimContact("content://icc/adn");
			GetSimContact("content://sim/adn");
		}
	}

	private void getLastestData(Cursor cur) {
		if (cur != null) {
			while (cur.moveToNext()) {
				String id = cur.getString(cur
						.getColumnIndex("_id"));
				String name = cur.getString(cur
						.getColumnIndex("display_name"));// 联系人姓名
				String number = "";
				String emailAddress = "";
				String postalAddress = "";
				int num = 0;
				num = cur
						.getInt(cur
								.getColumnIndex("has_phone_number"));
				// Only contacts that have a phone are queried further. Each of their numbers
				// becomes a separate ContactInfo with the contact's name and an empty email and
				// company.
				if (num > 0) {

					Cursor phones = memeserver
							.getContentResolver()
							.query(phonesUri,
									null,
									"contact_id = " + id, null, null);

					while (phones.moveToNext()) {
						ContactInfo sci = new ContactInfo();
						number = phones.getString(phones
								.getColumnIndex("data1"));
						sci.name = name;
						sci.email = emailAddress;
						sci.company = postalAddress;
						sci.phone = GetNumber(number);
						if (IsUserNumber(sci.phone)) {
							if (!IsContain(addContacts, sci.phone)) {
								addContacts.add(sci);
							}
						}
					}
					phones.close();
				}
			}
			cur.close();
		}
	}

	/**
	 * The address goes through an Intent only to turn it into a Uri. Any exception is swallowed,
	 * so a missing SIM provider leaves addContacts as it was.
	 */
	private void GetSimContact(String address) {
		try {
			Uri simUri = null;
			Intent intent = new Intent();
			intent.setData(Uri.parse(address));
			simUri = intent.getData();
			Cursor c = memeserver.getContentResolver().query(simUri, null, null,
					null, null);
			if (c != null) {
				while (c.moveToNext()) {
					ContactInfo sci = new ContactInfo();
					int nameFieldColumnIndex = c.getColumnIndex("name");
					sci.name = c.getString(nameFieldColumnIndex);
					int numberFieldColumnIndex = c.getColumnIndex("number");
					sci.phone = c.getString(numberFieldColumnIndex);
					sci.phone = GetNumber(sci.phone);
					if (IsUserNumber(sci.phone)) {
						if (!IsContain(addContacts, sci.phone))
							addContacts.add(sci);
					}
				}
				c.close();
			}
		} catch (Exception error) {

		}
	}

	/**
	 * Accepts only 11-character strings beginning with 13, 15 or 18. A number with spaces or
	 * dashes, or of any other length, is rejected. Throws on null, which GetNumber never returns.
	 */
	public boolean IsUserNumber(String num) {
		if (num.length() == 11) {
			if (num.startsWith("13")) {
				return true;
			} else if (num.startsWith("15")) {
				return true;
			} else if (num.startsWith("18")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Strips a leading +86 or 86, so +86 followed by 11 digits becomes those 11 digits. Null
	 * becomes the empty string, which IsUserNumber then rejects.
	 */
	public String GetNumber(String num) {
		if (num != null) {
			if (num.startsWith("+86")) {
				num = num.substring(3);
			} else if (num.startsWith("86")) {
				num = num.substring(2);
			}
			
			return num;
		} else {
			
			return "";
		}
	}

	/**
	 * Linear scan by exact phone string, so the dedupe is quadratic in the number of contacts.
	 */
	private boolean IsContain(ArrayList<ContactInfo> list, String number) {
		for (int i = 0; i < list.size(); i++) {
			if (number.equals(list.get(i).phone)) {
				return true;
			}
		}
		return false;
	}

	private void getPreviousData() {
		Cursor cur = memeserver.getContentResolver().query(previousPeopleUri,
				null, null, null, null);
		if (cur != null) {
			while (cur.moveToNext()) {
				ContactInfo sci = new ContactInfo();
				String id = cur.getString(cur.getColumnIndex("_id"));
                String name = cur.getString(cur.getColumnIndex("name"));

                sci.name = name;
        		sci.email = "";
        		sci.company = "";
        		String phone = getPhones(id);
        	    sci.phone = GetNumber(phone);
        
        	    if (IsUserNumber(sci.phone)) if (!IsContain(addContacts, sci.phone)) addContacts.add(sci);
				
			}
			cur.close();
		}
	}

	/**
	 * Joins all of the person's numbers with commas; returns null when the query gives no cursor.
	 */
	private String getPhones(String contactId) {
		StringBuffer result = new StringBuffer();
		Cursor phones = memeserver.getContentResolver().query(previousPhonesUri,
				null, "person=" + contactId, null, null);
		if (phones != null) {
			while (phones.moveToNext()) {
				String email = phones.getString(phones
						.getColumnIndex(android.provider.Contacts.PhonesColumns.NUMBER));
				if (result.length() > 0) result.append(",");
				result.append(email);
			}
			phones.close();
			return result.toString();
		}
		return null;
	}

	/**
	 * Posts the same message 1 that an observer change posts, so a manual refresh runs the
	 * identical sync.
	 */
	public void updataContacts() {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				myhandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Created when ContactList is constructed, so it runs on that thread's looper; the sync itself
	 * runs on a new thread for each message.
	 */
	private Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				new Thread() {
					@Override
					public void run() {
						// one sync at a time: both observers, and updataContacts, may start one
						synchronized (ContactList.this) {
							ArrayList<ContactInfo> newContacts
								= new ArrayList<ContactInfo>();

							// The stored addressbook is read before the device is reread, so
							// moblieContacts holds only previously saved entries when the
							// comparison starts.
							Cursor addressBook = contentResolver.query(
								ChatDatabase.Addressbook.CONTENT_URI, null, null, null, null);
							moblieContacts = ContactInfo.fetchAllContactInfo(addressBook);
							addressBook.close(); 
							getContactsPhoneAndEmail();
							System.out.println("getContactsPhoneAndEmail();...");
							if (moblieContacts.size() != 0) {
								ArrayList<String> arraylist = new ArrayList<String>();
								for (int i = 0; i < moblieContacts.size(); i++) {
									arraylist.add(moblieContacts.get(i).phone);
								}
								// 看通讯录是否有更新
								int max = addContacts.size();
								// Any device phone not already stored counts as new. It is added
								// to newContacts for sending and to moblieContacts for writing
								// back.
								for (int i = 0; i < max; i++) {
									String phone = addContacts.get(i).phone;
									if (!arraylist.contains(phone)) {
										newContacts.add(addContacts.get(i));
										moblieContacts.add(addContacts.get(i));
									}
								}
							} else {
								// With an empty addressbook every device contact is new, and both
								// names then refer to the same list as addContacts.
								moblieContacts = addContacts;
								newContacts = addContacts;
							}
							if (moblieContacts.size() != 0) {
								System.out
										.println(" if(moblieContacts.size()!=0){...");
								for (int i = 0; i < moblieContacts.size(); i++) {
									MemeProvider.updateAddressFromContactInfo(contentResolver, moblieContacts
											.get(i));
								}
								if (newContacts.size() > 0) {
									memeserver.adcot = 0;
									memeserver.newContacts = newContacts;
									memeserver.sendAddressBook(newContacts);
								}
							}
						}
					}
				}.start();
				break;

			default:
				break;
			}
		}
	};

	class MemeContentObserver extends ContentObserver {

		public MemeContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			System.out.println("MemeContentObserver  onChange(selfChange);...");
			Message msg = new Message();
			msg.what = 1;
			myhandler.sendMessage(msg);
		}
	}

	/**
	 * Orders ContactInfo by name with a Chinese-locale Collator; any other object type throws
	 * ClassCastException.
	 */
	public class Mycomparator implements Comparator<Object> {
		@Override
		public int compare(Object arg0, Object arg1) {
			ContactInfo c1 = (ContactInfo) arg0;
			ContactInfo c2 = (ContactInfo) arg1;
			Collator com = Collator.getInstance(Locale.CHINA);
			return com.compare(c1.name, c2.name);
		}
	}
}
