/*
 * Serves contacts, messages and address-book rows from one SQLite database through content URIs. A
 * static UriMatcher maps each URI to a code. query, getType, table and change switch on that code,
 * and the item codes turn the last path segment into a leading column=? filter built by where and
 * args. The database helper is static and is set from outside with setmOpenHelper, after
 * setDATABASE_NAME when a different file name is wanted. The static insert-or-update helpers go
 * through a ContentResolver rather than the helper: they query by a key column, then update or
 * insert.
 */
package com.obletra.chat;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.obletra.chat.core.ChatDatabase;
import com.obletra.chat.core.ChatMsg;
import com.obletra.chat.core.ContactInfo;
import com.obletra.chat.core.Contacts;

/**
 * 联系人、消息和通讯录的 ContentProvider。每个用户一个数据库，登录后才建立，
 * 所以 onCreate 不打开数据库。
 */
public class MemeProvider extends ContentProvider {
	// 为 true 时下一次查询使用 SELECT DISTINCT
	public static boolean distinct = false;
	/**
	 * Not final: setDATABASE_NAME replaces it, and DatabaseHelper's constructor reads it, so a new
	 * name only applies to helpers built afterwards.
	 */
	private static String DATABASE_NAME = "memechat.sqlite";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Shared by all provider methods and never set by onCreate. query, insert, update and delete
	 * dereference it, so it must be set with setmOpenHelper before the first such call.
	 */
	private static DatabaseHelper mOpenHelper;

	private static final String CONTACTS_TABLE = "contacts";
	private static final String MSGS_TABLE = "msgs";
	private static final String ADDRESSBOOK_TABLE = "addressbook";

	/**
	 * Match codes returned by sUriMatcher; every switch below depends on them being distinct.
	 */
	private static final int CONTACTS = 1;
	private static final int CONTACT_ID = 2;
	private static final int MSGS = 3;
	private static final int MSG_ID = 4;
	private static final int MSGS_CONTACTS = 5;
	private static final int MSG_NEW = 6;
	private static final int ADDRESSBOOK = 7;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(ChatDatabase.AUTHORITY, "contacts", CONTACTS);
		sUriMatcher.addURI(ChatDatabase.AUTHORITY, "contacts/#", CONTACT_ID);
		sUriMatcher.addURI(ChatDatabase.AUTHORITY, "msgs", MSGS);
		// 先加固定路径，"msgs/*" 才不会匹配到它们
		sUriMatcher.addURI(ChatDatabase.AUTHORITY, "msgs/contacts/#", MSGS_CONTACTS);
		sUriMatcher.addURI(ChatDatabase.AUTHORITY, "msgs/singleMsg/#", MSG_NEW);
		// MSG_ID takes any single segment after msgs and filters on the text msgid column, not on
		// _id.
		sUriMatcher.addURI(ChatDatabase.AUTHORITY, "msgs/*", MSG_ID);
		sUriMatcher.addURI(ChatDatabase.AUTHORITY, "addressbook", ADDRESSBOOK);
	}

	public static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// partner_id is UNIQUE, so a second contacts row for the same partner fails to insert,
			// and insert then returns null.
			db.execSQL("CREATE TABLE " + CONTACTS_TABLE + " ("
					+ ChatDatabase.Contacts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ ChatDatabase.Contacts.PARTNER_ID + " INTEGER UNIQUE,"
					+ ChatDatabase.Contacts.DISPLAY_NAME + " TEXT,"
					+ ChatDatabase.Contacts.UDER_NAME + " TEXT,"
					+ ChatDatabase.Contacts.PHONE + " TEXT,"
					+ ChatDatabase.Contacts.EMAIL + " TEXT,"
					+ ChatDatabase.Contacts.SEX + " TEXT,"
					+ ChatDatabase.Contacts.AVATAR_IMAGE + " TEXT,"
					+ ChatDatabase.Contacts.IN_ROSTER + " INTEGER,"
					+ ChatDatabase.Contacts.IS_STUB + " INTEGER);");
			// msgid carries no UNIQUE constraint, so one row per message id depends on callers
			// going through addMsgFromChatMsg.
			db.execSQL("CREATE TABLE " + MSGS_TABLE + " ("
					+ ChatDatabase.Msg._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ ChatDatabase.Msg.MSG_ID + " TEXT,"
					+ ChatDatabase.Msg.PARTNER_ID + " INTEGER,"
					+ ChatDatabase.Msg.PARTNER_DISPLAY_NAME + " TEXT,"
					+ ChatDatabase.Msg.MESSAGE + " TEXT,"
					+ ChatDatabase.Msg.WASME + " INTEGER,"
					+ ChatDatabase.Msg.READ_STATE + " INTEGER,"
					+ ChatDatabase.Msg.SEND_TIME + " INTEGER);");
			// phone_num is UNIQUE, so the address book holds at most one row per number.
			db.execSQL("CREATE TABLE " + ADDRESSBOOK_TABLE + " ("
					+ ChatDatabase.Addressbook._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ ChatDatabase.Addressbook.PHONE_NAME + " TEXT,"
					+ ChatDatabase.Addressbook.PHONE_NUM + " TEXT UNIQUE,"
					+ ChatDatabase.Addressbook.EMAIL + " TEXT,"
					+ ChatDatabase.Addressbook.COMPANY + " TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public static DatabaseHelper getmOpenHelper() {
		return mOpenHelper;
	}

	/**
	 * Must run before the provider is used; a helper built after setDATABASE_NAME opens the file
	 * under the new name.
	 */
	public static void setmOpenHelper(DatabaseHelper helper) {
		mOpenHelper = helper;
	}

	public static void setDATABASE_NAME(String name) {
		DATABASE_NAME = name;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	// 在调用者的条件前加上 column=?，参数也放在最前
	private static String where(String column, String selection) {
		// The parentheses keep an OR in the caller's selection inside the filter:
		// where("partner_id", "a=? OR b=?") gives partner_id=? AND (a=? OR b=?).
		return selection == null ? column + "=?" : column + "=? AND (" + selection + ")";
	}

	/**
	 * Puts the id first to match the leading ? added by where. A null selectionArgs yields just
	 * {first}; args("7", {"0"}) gives {"7", "0"}.
	 */
	private static String[] args(String first, String[] selectionArgs) {
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] ret = new String[n + 1];
		ret[0] = first;
		for (int i = 0; i < n; i++) {
			ret[i + 1] = selectionArgs[i];
		}
		return ret;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String limit = null;
		// Computed for every URI but used only by the item codes, where it is the trailing number
		// or msgid.
		String id = uri.getLastPathSegment();
		switch (sUriMatcher.match(uri)) {
		case CONTACTS:
			qb.setTables(CONTACTS_TABLE);
			break;
		case CONTACT_ID:
			qb.setTables(CONTACTS_TABLE);
			// Filters on partner_id, not on the row _id, so contacts/42 returns the contact whose
			// partner_id is 42.
			selection = where(ChatDatabase.Contacts.PARTNER_ID, selection);
			selectionArgs = args(id, selectionArgs);
			break;
		case MSGS:
			qb.setTables(MSGS_TABLE);
			// Only the MSGS case reads the static flag, and query never resets it, so it stays in
			// effect until a caller changes it.
			qb.setDistinct(distinct);
			break;
		case MSG_ID:
			qb.setTables(MSGS_TABLE);
			selection = where(ChatDatabase.Msg.MSG_ID, selection);
			selectionArgs = args(id, selectionArgs);
			break;
		case MSGS_CONTACTS:
			qb.setTables(MSGS_TABLE);
			selection = where(ChatDatabase.Msg.PARTNER_ID, selection);
			selectionArgs = args(id, selectionArgs);
			break;
		case MSG_NEW:
			qb.setTables(MSGS_TABLE);
			selection = where(ChatDatabase.Msg.PARTNER_ID, selection);
			selectionArgs = args(id, selectionArgs);
			// The caller's sortOrder is replaced: newest send_time first, with higher _id breaking
			// ties. With limit 1, only the latest message with that partner comes back.
			sortOrder = ChatDatabase.Msg.SEND_TIME + " DESC, " + ChatDatabase.Msg._ID + " DESC";
			limit = "1";
			break;
		case ADDRESSBOOK:
			qb.setTables(ADDRESSBOOK_TABLE);
			break;
		default:
			// Unknown URIs throw before any database is opened.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// groupBy and having are null; limit is non-null only for MSG_NEW.
		return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
	}

	@Override
	public String getType(Uri uri) {
		// List URIs get collection types. MSG_ID and MSG_NEW get item types, because each yields
		// at most one message row per query.
		switch (sUriMatcher.match(uri)) {
		case CONTACTS:
			return ChatDatabase.Contacts.CONTENT_TYPE;
		case CONTACT_ID:
			return ChatDatabase.Contacts.CONTENT_ITEM_TYPE;
		case MSGS:
		case MSGS_CONTACTS:
			return ChatDatabase.Msg.CONTENT_TYPE;
		case MSG_ID:
		case MSG_NEW:
			return ChatDatabase.Msg.CONTENT_ITEM_TYPE;
		case ADDRESSBOOK:
			return ChatDatabase.Addressbook.CONTENT_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Maps every known code, list or item, to its table, which lets insert, update and delete
	 * accept item URIs too. An unknown URI throws IllegalArgumentException.
	 */
	private static String table(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case CONTACTS:
		case CONTACT_ID:
			return CONTACTS_TABLE;
		case ADDRESSBOOK:
			return ADDRESSBOOK_TABLE;
		case MSGS:
		case MSG_ID:
		case MSGS_CONTACTS:
		case MSG_NEW:
			return MSGS_TABLE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The URI only picks the table; any id in it is ignored. SQLiteDatabase.insert returns -1
		// on failure, such as a UNIQUE conflict.
		long rowId = mOpenHelper.getWritableDatabase().insert(table(uri), null, values);
		// On success the new row id is appended to the request URI, so inserting into .../contacts
		// as row 5 returns .../contacts/5.
		return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// update and delete share one path; a null values argument is what selects delete.
		return change(uri, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return change(uri, null, selection, selectionArgs);
	}

	// 更新，values 为 null 时删除；/msgs/singleMsg/<partner_id> 删除时删掉与该联系人的全部消息
	private int change(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// List codes fall through with the caller's selection untouched, so a null selection there
		// updates or deletes every row in the table.
		switch (sUriMatcher.match(uri)) {
		case CONTACT_ID:
		case MSGS_CONTACTS:
		case MSG_NEW:
			// These three codes filter on the column named by Msg.PARTNER_ID. Unlike query, no
			// limit applies here, so MSG_NEW affects every matching row.
			selection = where(ChatDatabase.Msg.PARTNER_ID, selection);
			selectionArgs = args(uri.getLastPathSegment(), selectionArgs);
			break;
		case MSG_ID:
			selection = where(ChatDatabase.Msg.MSG_ID, selection);
			selectionArgs = args(uri.getLastPathSegment(), selectionArgs);
			break;
		}
		// An unmatched URI passes this switch, but table(uri) below throws after the writable
		// database has been opened.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Returns the number of rows that SQLite deleted or updated.
		return values == null ? db.delete(table(uri), selection, selectionArgs)
				: db.update(table(uri), values, selection, selectionArgs);
	}

	// 插入或更新（按 key=value 查找）
	private static void insertOrUpdate(ContentResolver resolver, Uri uri, String key,
			String value, ContentValues values) {
		// A row is found if any row matches key=value. update then rewrites every matching row;
		// otherwise exactly one row is inserted.
		Cursor c = resolver.query(uri, null, key + "=?", new String[] { value }, null);
		boolean exists = c.moveToNext();
		c.close();
		if (exists) {
			resolver.update(uri, values, key + "=?", new String[] { value });
		} else {
			resolver.insert(uri, values);
		}
	}

	// 按 msgid 插入或更新一条消息
	public static void addMsgFromChatMsg(ContentResolver resolver, ChatMsg cm) {
		ContentValues values = new ContentValues();
		// msgid is both stored and used as the lookup key, so saving the same message again
		// updates its row, for example its read state, rather than adding a row.
		values.put(ChatDatabase.Msg.MSG_ID, cm.getMsg_id());
		values.put(ChatDatabase.Msg.PARTNER_ID, cm.getPartner_id());
		values.put(ChatDatabase.Msg.PARTNER_DISPLAY_NAME, cm.getPartner_display_name());
		values.put(ChatDatabase.Msg.MESSAGE, cm.getMessage());
		// Booleans are stored as 1 or 0 in INTEGER columns; the same applies to in_roster and
		// is_stub below.
		values.put(ChatDatabase.Msg.WASME, cm.isWas_me() ? 1 : 0);
		values.put(ChatDatabase.Msg.READ_STATE, cm.getRead_state());
		values.put(ChatDatabase.Msg.SEND_TIME, cm.getSendtime());
		insertOrUpdate(resolver, ChatDatabase.Msg.CONTENT_URI, ChatDatabase.Msg.MSG_ID,
				cm.getMsg_id(), values);
	}

	// 按 partner_id 插入或更新一个联系人
	public static void updateContactsFromContacts(ContentResolver resolver, Contacts contact) {
		ContentValues values = new ContentValues();
		values.put(ChatDatabase.Contacts.PARTNER_ID, contact.getPartnerId());
		values.put(ChatDatabase.Contacts.DISPLAY_NAME, contact.getDisplayName());
		values.put(ChatDatabase.Contacts.UDER_NAME, contact.getUserName());
		values.put(ChatDatabase.Contacts.PHONE, contact.getPhone());
		values.put(ChatDatabase.Contacts.EMAIL, contact.getEmail());
		values.put(ChatDatabase.Contacts.SEX, contact.getSex());
		values.put(ChatDatabase.Contacts.AVATAR_IMAGE, contact.getAvatarBlob());
		values.put(ChatDatabase.Contacts.IN_ROSTER, contact.inRoster() ? 1 : 0);
		values.put(ChatDatabase.Contacts.IS_STUB, contact.isStub() ? 1 : 0);
		// Keyed on partner_id, the UNIQUE column, so each partner keeps a single contacts row.
		insertOrUpdate(resolver, ChatDatabase.Contacts.CONTENT_URI, ChatDatabase.Contacts.PARTNER_ID,
				contact.getPartnerId(), values);
	}

	// 按号码插入或更新一条通讯录
	public static void updateAddressFromContactInfo(ContentResolver resolver, ContactInfo info) {
		ContentValues values = new ContentValues();
		values.put(ChatDatabase.Addressbook.PHONE_NAME, info.name);
		values.put(ChatDatabase.Addressbook.PHONE_NUM, info.phone);
		values.put(ChatDatabase.Addressbook.EMAIL, info.email);
		values.put(ChatDatabase.Addressbook.COMPANY, info.company);
		// Keyed on the phone number, the UNIQUE column of addressbook.
		insertOrUpdate(resolver, ChatDatabase.Addressbook.CONTENT_URI, ChatDatabase.Addressbook.PHONE_NUM,
				info.phone, values);
	}
}
