/*
 * Holds one chat message row from the msgs table, built from a Cursor by column name or restored
 * from a Parcel, and ordered newest first when sorted. fetchAllMsgs walks a cursor and calls
 * fetchOneMsg once per row. writeToParcel and readFromParcel must keep the same field order,
 * because the Parcel is read back by position.
 */
package com.obletra.chat.core;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ChatMsg implements Comparable<Object>, Parcelable {
	private String _id;
	private String partner_id;
	private String msg_id;
	private String partner_display_name;
	private String message;
	private boolean was_me;
	private int read_state;
	private long sendtime;

	public ChatMsg(){}

	public ChatMsg(String _id, String msg_id, String partner_id,
			String partner_display_name, String message, boolean was_me,
			int read_state, long sendtime) {
		super();
		this._id = _id;
		this.msg_id = msg_id;
		this.partner_id = partner_id;
		this.partner_display_name = partner_display_name;
		this.message = message;
		this.was_me = was_me;
		this.read_state = read_state;
		this.sendtime = sendtime;
	}

	/**
	 * Reads the cursor's current row, so the caller must already have moved the cursor onto a row.
	 * Each column is looked up by its name in ChatDatabase.Msg, so the query projection has to
	 * include all eight columns.
	 */
	public static ChatMsg fetchOneMsg(Cursor c) {
		ChatMsg chatMsg = new ChatMsg();
		chatMsg.set_id(c.getString(c.getColumnIndex(ChatDatabase.Msg._ID)));
		chatMsg.setPartner_id(
			c.getString(c.getColumnIndex(ChatDatabase.Msg.PARTNER_ID)));
		chatMsg.setMsg_id(
			c.getString(c.getColumnIndex(ChatDatabase.Msg.MSG_ID)));
		chatMsg.setMessage(
			c.getString(c.getColumnIndex(ChatDatabase.Msg.MESSAGE)));
		chatMsg.setPartner_display_name(
			c.getString(
				c.getColumnIndex(ChatDatabase.Msg.PARTNER_DISPLAY_NAME)));
		// was_me is stored as text and becomes true only for the exact string "1"; a stored 0 or
		// "true" gives false, and a null value throws NullPointerException.
		chatMsg.setWas_me(
			c.getString(c.getColumnIndex(ChatDatabase.Msg.WASME)).equals("1"));
		chatMsg.setRead_state(
			c.getInt(c.getColumnIndex(ChatDatabase.Msg.READ_STATE)));
		chatMsg.setSendtime(
			c.getLong(c.getColumnIndex(ChatDatabase.Msg.SEND_TIME)));
		return chatMsg;
	}
	
	/**
	 * Consumes rows from the cursor's current position forward with moveToNext. A freshly queried
	 * cursor yields every row; one that was already moved yields only the rows after it. The
	 * cursor is left at its end and is not closed.
	 */
	public static ArrayList<ChatMsg> fetchAllMsgs(Cursor c) {
		ArrayList<ChatMsg> ret = new ArrayList<ChatMsg>();
		while (c.moveToNext()) {
			ret.add(fetchOneMsg(c));
		}
		return ret;
	}
	
	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(String msgId) {
		this.msg_id = msgId;
	}

	public String getPartner_id() {
		return partner_id;
	}

	public void setPartner_id(String partnerId) {
		this.partner_id = partnerId;
	}

	public String getPartner_display_name() {
		return partner_display_name;
	}

	public void setPartner_display_name(String partnerDisplayName) {
		this.partner_display_name = partnerDisplayName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isWas_me() {
		return was_me;
	}

	public void setWas_me(boolean wasMe) {
		this.was_me = wasMe;
	}

	public int getRead_state() {
		return read_state;
	}

	public void setRead_state(int readState) {
		this.read_state = readState;
	}

	public long getSendtime() {
		return sendtime;
	}

	public void setSendtime(long sendtime) {
		this.sendtime = sendtime;
	}

	/**
	 * A later sendtime sorts first, as in the table's default order. The same partner_id compares
	 * equal; on equal times the display names decide, then the partner_ids. Anything other
	 * than a ChatMsg throws ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		long anSendtime = ((ChatMsg)another).getSendtime();
		String anPartner_id = ((ChatMsg)another).getPartner_id();
		int ret = 0;
		if (partner_id.equals(anPartner_id)) {
			ret = 0;
		} else if (sendtime > anSendtime) {
			ret = -1;
		} else if (sendtime < anSendtime) {
			ret = 1;
		} else {
			ret = partner_display_name
				.compareTo(((ChatMsg)another).getPartner_display_name());
			if (ret == 0) ret = partner_id.compareTo(anPartner_id);
		}
		return ret;
	}

	@Override
	public String toString() {
		return "ChatMsg [" +
				"message=" + message + ", " +
				"partner_display_name=" + partner_display_name + ", " +
				"partner_id=" + partner_id + ", " +
				"read_state=" + read_state + ", " +
				"sendtime=" + sendtime + ", " +
				"was_me=" + was_me + "]";
	}

	public static final Parcelable.Creator<ChatMsg> CREATOR =
		new Parcelable.Creator<ChatMsg>()
	{
		@Override
		public ChatMsg createFromParcel(Parcel in) {
			return new ChatMsg(in);
		}

		@Override
		public ChatMsg[] newArray(int size) {
			return new ChatMsg[size];
		}
	};

	private ChatMsg(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// _id is not written, so a ChatMsg recreated through CREATOR has a null _id. The other
		// seven fields go out in this order, which readFromParcel mirrors exactly.
		out.writeString(msg_id);
		out.writeString(partner_id);
		out.writeString(partner_display_name);
		out.writeString(message);
		// The flag travels as a one-element boolean array, so readFromParcel must size its array
		// to exactly one to read it back.
		boolean[] b = {was_me};
		out.writeBooleanArray(b);
		out.writeInt(read_state);
		out.writeLong(sendtime);
	}

	/**
	 * Public so an existing instance can be refilled; it overwrites every field except _id.
	 */
	public void readFromParcel(Parcel in) {
		msg_id = in.readString();
		partner_id = in.readString();
		partner_display_name = in.readString();
		message = in.readString();
		boolean[] b = new boolean[1];
		in.readBooleanArray(b);
		was_me = b[0];
		read_state = in.readInt();
		sendtime = in.readLong();
	}
}
