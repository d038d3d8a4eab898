/*
 * Holds one partner row from the contacts table, filled from a JSON object, from a Cursor row or
 * from a Parcel. fetchAllContacts walks a cursor and calls the Cursor overload once per row.
 * writeToParcel and readFromParcel must keep one field order, because the Parcel is read back by
 * position.
 */
package com.obletra.chat.core;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Contacts implements Parcelable {
	protected String partnerId;
	protected String displayName;
	protected String userName;
	protected String phone;
	protected String email;
	protected String sex;
	protected String avatarBlob;
	protected boolean inRoster;
	protected boolean isStub;
	
	public Contacts() {}

	public Contacts(String partnerId, String displayName, String userName,
			String phone, String email, String sex, String avatarBlob,
			boolean inRoster, boolean isStub) {
		this.partnerId = partnerId;
		this.displayName = displayName;
		this.userName = userName;
		this.phone = phone;
		this.email = email;
		this.sex = sex;
		this.avatarBlob = avatarBlob;
		this.inRoster = inRoster;
		this.isStub = isStub;
	}

	/**
	 * Both JSON overloads build the object the same way, from the object's own keys. Every key
	 * must be present, or getString and getBoolean throw JSONException.
	 */
	public static Contacts fetchOneContacts(String partnerId, JSONObject jo) 
			throws JSONException {
		// partner_id is parsed as a long and written back as a string, so "007" becomes "7"; a
		// non-numeric value throws NumberFormatException.
		Long lContactsId = Long.parseLong(jo.getString("partner_id"));
		Contacts contacts = new Contacts(
			lContactsId.toString(),
			jo.getString("display_name"),
			jo.getString("user_name"),
			jo.getString("phone"),
			jo.getString("email"),
			jo.getString("sex"),
			jo.getString("avatar_blob"),
			jo.getBoolean("in_roster"),
			jo.getBoolean("is_stub")
		);
		return contacts;		
	}

	public static Contacts fetchOneContacts(JSONObject jo) 
			throws JSONException {
		Long lContactsId = Long.parseLong(jo.getString("partner_id"));
		Contacts contacts = new Contacts(
			lContactsId.toString(),
			jo.getString("display_name"),
			jo.getString("user_name"),
			jo.getString("phone"),
			jo.getString("email"),
			jo.getString("sex"),
			jo.getString("avatar_blob"),
			jo.getBoolean("in_roster"),
			jo.getBoolean("is_stub")
		);
		return contacts;		
	}

	/**
	 * Reads the current row by the column names in ChatDatabase.Contacts, so the query projection
	 * must include every one of them.
	 */
	public static Contacts fetchOneContacts(Cursor c) {
		Contacts contact = new Contacts();
		contact.partnerId = 
			c.getString(c.getColumnIndex(ChatDatabase.Contacts.PARTNER_ID));
		contact.displayName = 
			c.getString(c.getColumnIndex(ChatDatabase.Contacts.DISPLAY_NAME));
		contact.userName = 
			c.getString(c.getColumnIndex(ChatDatabase.Contacts.UDER_NAME));
		contact.phone = 
			c.getString(c.getColumnIndex(ChatDatabase.Contacts.PHONE));
		contact.email = 
			c.getString(c.getColumnIndex(ChatDatabase.Contacts.EMAIL));
		contact.sex = 
			c.getString(c.getColumnIndex(ChatDatabase.Contacts.SEX));
		contact.avatarBlob = 
			c.getString(c.getColumnIndex(ChatDatabase.Contacts.AVATAR_IMAGE));
		// The flags are stored as text and are true only for "1"; a null value throws
		// NullPointerException.
		contact.inRoster = 
			c.getString(c.getColumnIndex(ChatDatabase.Contacts.IN_ROSTER))
			.equals("1");
		contact.isStub = 
			c.getString(c.getColumnIndex(ChatDatabase.Contacts.IS_STUB))
			.equals("1");
		return contact;
	}
	
	/**
	 * Starts from the cursor's current position and stops at its end without closing the cursor.
	 */
	public static ArrayList<Contacts> fetchAllContacts(Cursor c) {
		ArrayList<Contacts> ret = new ArrayList<Contacts>();
		while (c.moveToNext()) {
			ret.add(fetchOneContacts(c));
		}
		return ret;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getUserName() {
		return userName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getSex() {
		return sex;
	}

	public String getAvatarBlob() {
		return avatarBlob;
	}

	public boolean inRoster() {
		return inRoster;
	}

	public boolean isStub() {
		return isStub;
	}

	@Override
	public String toString() {
		// Leaves out partnerId and avatarBlob; a null field prints as null.
		return String.format("@%s: %s: %s: %s: %s", 
			displayName, userName, phone, email, sex);
	}

	public static final Parcelable.Creator<Contacts> CREATOR =
		new Parcelable.Creator<Contacts>()
	{
		@Override
		public Contacts createFromParcel(Parcel in) {
			return new Contacts(in);
		}

		@Override
		public Contacts[] newArray(int size) {
			return new Contacts[size];
		}
	};

	private Contacts(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(partnerId);
		out.writeString(displayName);
		out.writeString(userName);
		out.writeString(phone);
		out.writeString(email);
		out.writeString(sex);
		out.writeString(avatarBlob);
		// Both flags share one two-element boolean array, which readFromParcel reads into an array
		// of length two in the same order.
		boolean[] bool = {inRoster, isStub};
		out.writeBooleanArray(bool);
	}

	/**
	 * Public so an existing instance can be refilled; it overwrites all nine fields.
	 */
	public void readFromParcel(Parcel in) {
		partnerId = in.readString();
		displayName = in.readString();
		userName = in.readString();
		phone = in.readString();
		email = in.readString();
		sex = in.readString();
		avatarBlob = in.readString();
		boolean[] bool = new boolean[2];
		in.readBooleanArray(bool);
		inRoster = bool[0];
		isStub = bool[1];
	}
}
