/*
 * Holds one address-book entry as four public strings. Entries are filled from addressbook cursor
 * rows by fetchAllContactInfo or from a Parcel by CREATOR, and written out by writeToParcel.
 */
package com.obletra.chat.core;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 手机通讯录中的一个号码，对应 addressbook 表的一行。
 */
public class ContactInfo implements Parcelable {
	public String name;
	public String phone;
	public String email;
	public String company;

	public ContactInfo() {}

	public String getPhone() {
		return phone;
	}

	/**
	 * Reads from the cursor's current position to its end and leaves the cursor open for the
	 * caller to close. A missing column gives index -1, and getString then fails.
	 */
	public static ArrayList<ContactInfo> fetchAllContactInfo(Cursor c) {
		ArrayList<ContactInfo> ret = new ArrayList<ContactInfo>();
		while (c.moveToNext()) {
			ContactInfo info = new ContactInfo();
			info.name = c.getString(c.getColumnIndex(ChatDatabase.Addressbook.PHONE_NAME));
			info.phone = c.getString(c.getColumnIndex(ChatDatabase.Addressbook.PHONE_NUM));
			info.email = c.getString(c.getColumnIndex(ChatDatabase.Addressbook.EMAIL));
			info.company = c.getString(c.getColumnIndex(ChatDatabase.Addressbook.COMPANY));
			ret.add(info);
		}
		return ret;
	}

	public static final Parcelable.Creator<ContactInfo> CREATOR =
		new Parcelable.Creator<ContactInfo>()
	{
		@Override
		public ContactInfo createFromParcel(Parcel in) {
			ContactInfo info = new ContactInfo();
			// Reads fields in the order writeToParcel writes them: name, phone, email, company.
			// Changing one order without the other shifts every value.
			info.name = in.readString();
			info.phone = in.readString();
			info.email = in.readString();
			info.company = in.readString();
			return info;
		}

		@Override
		public ContactInfo[] newArray(int size) {
			return new ContactInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(phone);
		out.writeString(email);
		out.writeString(company);
	}
}
