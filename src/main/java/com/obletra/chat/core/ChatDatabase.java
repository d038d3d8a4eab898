package com.obletra.chat.core;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds the provider authority, content URIs, MIME types and column names. Provider code and the
 * cursor readers share these, so a changed string must change on both sides. Not instantiable.
 */
public class ChatDatabase {
	/**
	 * The Twitter date format
	 *
	 */
	public static final String TWITTER_DATE_FORMAT =
            "EEE MMM dd HH:mm:ss Z yyyy";

	/**
	 * private constructor
	 */
	private ChatDatabase(){}

	/**
	 * Authority
	 */
	public static final String AUTHORITY =
		"com.obletra.chat";

	/**
	 * Table: contacts
	 *
	 */
	public final static class Contacts implements BaseColumns {
		/**
		 * The MIME type of {@link #CONTENT_URI}
		 *
		 */
		public static final String CONTENT_TYPE =
			"vnd.android.cursor.dir/vnd.com.obletra.contacts";
		/**
		 * The MIME type of a single item
		 *
		 */
		public static final String CONTENT_ITEM_TYPE =
			"vnd.android.cursor.item/vnd.com.obletra.contacts";
		/**
		 * The URI: content://com.obletra.chat/contacts
		 *
		 */
		public static final Uri CONTENT_URI =
			Uri.parse("content://" + AUTHORITY + "/contacts");
		/**
		 * The URI for search
		 */
		public static final Uri SEARCH_URI =
			Uri.parse("content://" + AUTHORITY + "/contacts/search");
		/**
		 * The URI for search suggestion
		 */
		public static final Uri SEARCH_AOTU_URI =
			Uri.parse("content://" + AUTHORITY + "/search_suggest_query");

		/** Columns definition */
		public static final String PARTNER_ID = "partner_id";
		/**
		 * Contacts.fetchOneContacts(Cursor) looks up each of these names with getColumnIndex. A
		 * name missing from the table gives index -1, and the read then fails.
		 */
		public static final String DISPLAY_NAME = "display_name";
		public static final String UDER_NAME = "user_name";
		public static final String PHONE = "phone";
		public static final String EMAIL = "email";
		public static final String SEX = "sex";
		public static final String AVATAR_IMAGE = "avatar_blob";
		/**
		 * Both flags are read back as strings and count as true only when equal to "1", so true
		 * must be stored as 1.
		 */
		public static final String IN_ROSTER = "in_roster";
		public static final String IS_STUB = "is_stub";

		/** The default sort order for this table */
		public static final String DEFAULT_SORT_ORDER =
			PARTNER_ID + " ASC";
	}

	/**
	 * Table: addressbook
	 *
	 */
	public final static class Addressbook implements BaseColumns {
		/**
		 * The MIME type of {@link #CONTENT_URI}
		 *
		 */
		public static final String CONTENT_TYPE =
			"vnd.android.cursor.dir/vnd.com.obletra.addressbook";
		/**
		 * The MIME type of a single item
		 *
		 */
		public static final String CONTENT_ITEM_TYPE =
			"vnd.android.cursor.item/vnd.com.obletra.addressbook";
		/**
		 * The URI: content://com.obletra.chat/addressbook
		 *
		 */
		public static final Uri CONTENT_URI =
			Uri.parse("content://" + AUTHORITY + "/addressbook");
		/**
		 * The URI for search
		 */
		public static final Uri SEARCH_URI =
			Uri.parse("content://" + AUTHORITY + "/addressbook/search");

		/** Columns definition */
		public static final String COMPANY = "company";
		/**
		 * The same column text as Contacts.EMAIL, but in the separate addressbook table.
		 */
		public static final String EMAIL = "email";
		public static final String PHONE_NAME = "phone_name";
		public static final String PHONE_NUM = "phone_num";

		/** The default sort order for this table */
		public static final String DEFAULT_SORT_ORDER =
			PHONE_NAME + " ASC";
	}

	/**
	 * Table: msgs
	 *
	 */
	public final static class Msg implements BaseColumns {
		/**
		 * The MIME type of {@link #CONTENT_URI}
		 *
		 */
		public static final String CONTENT_TYPE =
			"vnd.android.cursor.dir/vnd.com.obletra.msg";
		/**
		 * The MIME type of a single item
		 *
		 */
		public static final String CONTENT_ITEM_TYPE =
			"vnd.android.cursor.item/vnd.com.obletra.msg";
		/**
		 * The URI: content://com.obletra.chat/msgs
		 *
		 */
		public static final Uri CONTENT_URI =
			Uri.parse("content://" + AUTHORITY + "/msgs");
		/**
		 * The URI for search
		 */
		public static final Uri SEARCH_URI =
			Uri.parse("content://" + AUTHORITY + "/msgs/search");
		/**
		 * Extra paths under /msgs, built from AUTHORITY like every other URI here, so changing
		 * AUTHORITY moves them all.
		 */
		public static final Uri CONTACTS_URI =
			Uri.parse("content://" + AUTHORITY + "/msgs/contacts");
		public static final Uri CONTENT_NEW_URI =
			Uri.parse("content://" + AUTHORITY + "/msgs/singleMsg");
		/** Columns definition	 */
		public static final String PARTNER_ID = "partner_id";
		/**
		 * Column text differs from the constant names ("msgid", "sendtime"); ChatMsg.fetchOneMsg
		 * looks up these exact strings.
		 */
		public static final String MSG_ID = "msgid";
		public static final String PARTNER_DISPLAY_NAME = "partner_display_name";
		public static final String MESSAGE = "message";
		/**
		 * Read back as a string and true only when equal to "1".
		 */
		public static final String WASME = "was_me";
		public static final String READ_STATE = "read_state";
		/**
		 * Sending time; the default order below lists the newest message first.
		 */
		public static final String SEND_TIME = "sendtime";

		/** The default sort order for this table */
		public static final String DEFAULT_SORT_ORDER =
			SEND_TIME + " DESC";
	}
}
