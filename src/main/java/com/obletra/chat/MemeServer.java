/*
 * Runs as an Android service that keeps one static socket connection to a chat server and sends
 * JSON requests over it, each tagged with a numeric "mt" field. Every request goes through
 * sendMessage, which writes at once when the connection is live. Otherwise it queues the text and
 * starts a background thread that connects, calls sendLogin (which sends only the key exchange
 * built by sendKey) and then calls SendAndReceive on the connection. Three broadcast receivers
 * feed the service: one for outgoing text, one that passes incoming text to MsgHelper, and one for
 * connectivity changes that repeats the stored-account login. Static flags such as hasUser,
 * loginTemp and OnApp are shared with other classes and decide whether a live connection is kept
 * or torn down.
 */
package com.obletra.chat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.obletra.chat.core.ChatMsg;
import com.obletra.chat.core.ContactInfo;
import com.obletra.chat.core.MD5;
import com.obletra.chat.core.MsgHelper;
import com.obletra.chat.core.SoketChannelConnectionImpl;
import com.obletra.chat.core.Utils;
import com.obletra.chat.utils.CommonData;
import com.obletra.chat.utils.RC4R;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class MemeServer extends Service {
	public static boolean needGetInfor=false;
	public static boolean hasUser=false;
	private ConnectionChangeReceiver cr;
	private sendReceiver sr;
	private getReceiver gr;
	/**
	 * Static, so every instance and other classes see the key bytes last set by sendKey; sendkey
	 * comes from the fixed key string, receivekey is rebuilt on each sendKey call.
	 */
	public static byte[] sendkey, receivekey;
	/**
	 * Rebuilt together with the key bytes in sendKey, so both objects always match the most recent
	 * key exchange.
	 */
	public static RC4R sendRc4, receiveRc4;
	public boolean hasInit, isLogining, isRegister;
	/**
	 * True only while a doTask thread runs; startTask checks it so a second connect thread is not
	 * started while one is active.
	 */
	private boolean netruning = false;
	private String url = "socket://server.example:8900";
	/**
	 * Static and shared with checkSoket and closeSoket; null means no connection exists, and most
	 * paths clean and null it before reconnecting.
	 */
	private static SoketChannelConnectionImpl soketClient;
	/**
	 * Messages that could not be written because the connection was down; sendMessage flushes them
	 * in order on the next successful write.
	 */
	private ArrayList<String> waitSendMsg = new ArrayList<String>();
	public String registerMe;
	private SharedPreferences prefs = null;
	/**
	 * Per-instance, so the repeating alarm in onStart is set once for each created service object.
	 */
	private boolean isFirst = true;
	private String key = "RC4_KEY_PLACEHOLDER";
	public static boolean OnApp=false;
	public static boolean OnHomeOrChat=false;
	public static boolean loginTemp=false;
	private Context context;
	public ArrayList<ContactInfo> newContacts;
	/**
	 * Index of the next contact sendAddressBook will upload when the list has ten or more entries.
	 */
	public int adcot=0;
	/**
	 * Returned by onBind so a client in the same process can call getService and use this object
	 * directly.
	 */
	private final IBinder mBinder = new LocalBinder();
	private static final String NET_TYPE_WIFI = "WIFI";
	MsgHelper msghelper;

	public class LocalBinder extends Binder {
		MemeServer getService() {
			return MemeServer.this;
		}
	}

	/**
	 * The receiver set-up below also appears in onRebind and onStart; the null checks make
	 * registration happen once, whichever of the three runs first.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		if (sr == null) {
			sr = new sendReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obletra.chat.send");
			// Only senders holding this permission can deliver to the send and msg receivers; the
			// connectivity receiver below is registered without one.
			registerReceiver(sr, filter, "com.obletra.chat.permission.BROADCAST", null);
		}
		if (gr == null) {
			gr = new getReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obletra.chat.msg");
			registerReceiver(gr, filter, "com.obletra.chat.permission.BROADCAST", null);
		}
		if (cr == null) {
			cr = new ConnectionChangeReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			registerReceiver(cr, filter);
		}
		return mBinder;
	}
	
	@Override
	public void onRebind(Intent intent) {
		if (sr == null) {
			sr = new sendReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obletra.chat.send");
			registerReceiver(sr, filter, "com.obletra.chat.permission.BROADCAST", null);
		}
		if (gr == null) {
			gr = new getReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obletra.chat.msg");
			registerReceiver(gr, filter, "com.obletra.chat.permission.BROADCAST", null);
		}
		if (cr == null) {
			cr = new ConnectionChangeReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			registerReceiver(cr, filter);
		}
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getBaseContext();
		msghelper=MsgHelper.CreateMsgHelper(context,this);
		prefs = getSharedPreferences("com.obletra.chat_preferences", MODE_PRIVATE);
	}

	/**
	 * Each start reconnects if an account is known, makes sure the receivers exist, and re-runs
	 * the stored-account login.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// hasUser is still the value from an earlier start or connectivity change here; it is
		// recomputed from preferences further down.
		if (hasUser) {
			if (soketClient == null
					|| !soketClient.checkConnect()) {
				startTask();
			}
		}
		
		if (sr == null) {
			sr = new sendReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obletra.chat.send");
			registerReceiver(sr, filter, "com.obletra.chat.permission.BROADCAST", null);
		}
		if (gr == null) {
			gr = new getReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obletra.chat.msg");
			registerReceiver(gr, filter, "com.obletra.chat.permission.BROADCAST", null);
		}
		if (cr == null) {
			cr = new ConnectionChangeReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			registerReceiver(cr, filter);
		}
		if (prefs != null) {
			String name = prefs.getString("username", "");
			String pwd = prefs.getString("password", "");
			String email = prefs.getString("email", "");
			// An account counts as present only when username, password and email are all
			// non-empty.
			if (!"".equals(pwd) && !"".equals(name) && !"".equals(email)) {
				hasUser = true;
				// With loginTemp set a live connection is kept and the login is skipped; without
				// it any existing connection is discarded first, so each start forces a fresh key
				// exchange.
				if(loginTemp){
					if(soketClient==null||!soketClient.checkConnect()){
						if(soketClient!=null){
							soketClient.clean();
							soketClient=null;
						}
						// sendLogin goes through sendMessage, which queues the key message and
						// calls startTask when no connection is up.
						sendLogin(name, pwd,false);
					}
				}else{
					if(soketClient!=null){
						soketClient.clean();
						soketClient=null;
					}
					sendLogin(name, pwd,false);
				}
			} else
				hasUser = false;
		}
		if (isFirst) {
			isFirst = false;
			
			Intent ii = new Intent(this, Alarmreceiver.class);
			ii.setAction("MemeServercheck");
			PendingIntent sender = PendingIntent.getBroadcast(this, 0, ii, 0);
			// 得到AlarmManager实例
			long firstime = SystemClock.elapsedRealtime();
			AlarmManager am;
			am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Repeats every 500 * 1000 ms, that is 500 seconds, with the first broadcast at once;
			// the wakeup type fires it even while the device sleeps.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 500 * 1000, sender);
		}
	}
	
	@Override
	public void onDestroy() {
		if (sr != null)
			unregisterReceiver(sr);
		if (gr != null)
			unregisterReceiver(gr);
		if(cr!=null)
			unregisterReceiver(cr);
		// Reset so the next start or connectivity change does not treat a stale connection as
		// logged in.
		loginTemp=false;
		if (soketClient != null){
			// On a normal close the static reference is left as it is; it is nulled only when
			// close throws.
			try {
				soketClient.close();
			} catch (Exception e) {
				soketClient=null;
			}
		}
		super.onDestroy();
	}
	
	public static boolean checkSoket(){
		if(soketClient!=null&&soketClient.checkConnect())
			return true;
		else
			return false;
	}
	
	/**
	 * Unlike cleanNet, loginTemp is cleared only when a connection existed.
	 */
	public static void closeSoket(){
		if (soketClient != null) {
			soketClient.clean();
			soketClient=null;
			loginTemp=false;
		}
	}

	private class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetInfo != null) {
				if (!OnApp&&prefs != null) {
					String name = prefs.getString("username", "");
					String pwd = prefs.getString("password", "");
					String email = prefs.getString("email", "");
					if (!"".equals(pwd) && !"".equals(name) && !"".equals(email)) {
						hasUser=true;
						if(loginTemp){
							if(soketClient==null||!soketClient.checkConnect()){
								if(soketClient!=null){
									soketClient.clean();
									soketClient=null;
								}
								sendLogin(name, pwd,false);
							}
						}else{
							if(soketClient!=null){
								soketClient.clean();
								soketClient=null;
							}
							sendLogin(name, pwd,false);
						}
					}else
						hasUser=false;
				}
				if(!OnApp&&soketClient!=null){
					// The boolean result is ignored; the call is made only for whatever the
					// connection does while checking itself.
					soketClient.checkConnect();
				}
			}
		}
	}
	
	// 主线程和网络线程都会发送，等待队列须同步
	public synchronized void sendMessage(String message) {
		if (soketClient != null
				&& soketClient.checkConnect() == true) {
			soketClient.SendMessage(message);
			if(waitSendMsg.size()>0){
				clearSame("{\"mt\":45,\"k\"");
				for(int i=0;i<waitSendMsg.size();i++)
					soketClient.SendMessage(waitSendMsg.get(i));
				waitSendMsg.clear();
			}
			} else {
			clearSame(message);
			waitSendMsg.add(message);
			startTask();
		}
	}

	// Drops the first queued message that starts like msg (first 9 chars).
	private boolean clearSame(String msg){
		for(int i=0;i<waitSendMsg.size();i++){
			if(waitSendMsg.get(i).startsWith(msg.substring(0,9))){
				waitSendMsg.remove(i);
				return true;
			}
		}
		return false;
	}
	
    /**
     * Masking with 0x0f makes negative bytes work: -1 gives high 15 and low 15, so "ff"; 0x3C
     * gives "3c".
     */
    public static String byte2string(byte b)
    {
        int high = ((b >> 4) & 0x0f);
        int low = (b & 0x0f);
        String convert = "0123456789abcdef";
        String result = "";
        result += convert.charAt(high);
        result += convert.charAt(low);
        return result;
    }

    /**
     * Each byte becomes two lowercase hex digits, so a 16-byte array yields a 32-character string.
     */
    public static String byte2string(byte[] b)
    {
    	String result = "";
        for (int i = 0; i < b.length; i++) {
        	result+=byte2string(b[i]);
        }
        return result;
    }
    
    /**
     * Accepts both letter cases; any other character counts as 0 instead of raising an error.
     */
    private static int hexval(char ch) {
        if ('0' <= ch && ch <= '9') return ch - '0';
        if ('a' <= ch && ch <= 'f') return ch - 'a' + 10;
        if ('A' <= ch && ch <= 'F') return ch - 'A' + 10;
        return 0;
    }

	/**
	 * Reverses byte2string: "3cff" gives {0x3c, (byte)0xff}. With an odd length the last character
	 * is ignored, because len is halved by integer division.
	 */
	public static byte[] string2byte(String data){
        int len = data.length();
        len = len / 2;
        byte[] buf = new byte[len];
        for (int i = 0; i < len; i++) {
            int nyb1 = hexval(data.charAt(i * 2));
            int nyb2 = hexval(data.charAt(i * 2 + 1));
            buf[i] = (byte)(nyb1*16+nyb2);
        }
        return buf;
	}
	
    
	/**
	 * Clears hasInit and isLogining, replaces both key byte arrays and their RC4R objects, then
	 * sends an mt 45 message. That message carries the receive key as hex, fixed values for v and
	 * ex, and an info object with the device id, model, an empty t, the OS name and the release
	 * version. JSONException is only printed, so nothing is sent when it happens.
	 */
	public void sendKey(){
		try {
			hasInit=false;
			receivekey=Utils.buildKey();
			sendkey=key.getBytes();
			sendRc4=new RC4R(sendkey);
			receiveRc4=new RC4R(receivekey);
			String bcd=byte2string(receivekey);
			TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);  
			String imei = telephonyManager.getDeviceId();
			String sysVersion = android.os.Build.VERSION.RELEASE;
			String mobileModel= android.os.Build.MODEL;
			String regster = new JSONStringer().object().key("mt")
			.value(45L).key("k").value(bcd)
			.key("v").value(10000).key("ex").value(true).key("info").object().key("h").value(imei)
			.key("c").value(mobileModel).key("t").value("")
			.key("o").value("android").key("v").value(sysVersion).endObject()
			.endObject().toString();
			isLogining=false;
			sendMessage(regster);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * isLogining blocks repeat credential messages until sendKey clears it; with loginTemp set the
	 * login is also skipped while the connection is live.
	 */
	public void sendLoginOn(String username, String pwd) {
		try {
			if(!isLogining)
				if(loginTemp){
					if(!checkSoket()){
						String login = new JSONStringer().object().key("mt")
						.value(2L).key("u").value(username).key("p")
						.value(pwd).endObject().toString();
						isLogining = true;
						sendMessage(login);
					}
				}else{
					String login = new JSONStringer().object().key("mt")
					.value(2L).key("u").value(username).key("p")
					.value(pwd).endObject().toString();
					isLogining = true;
					sendMessage(login);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * username and pwd are not used here; every path that acts sends only the key exchange through
	 * sendKey. relogin forces it, while without relogin a live connection under loginTemp makes
	 * the call do nothing.
	 */
	public void sendLogin(String username, String pwd,boolean relogin) {
		if(relogin){//重连login
            sendKey();
		}else{
			if(loginTemp){
				if(!checkSoket()){
					sendKey();
				}
			}else{
				sendKey();
			}
		}
	}

	/**
	 * The mt 0 registration message is only built and kept in registerMe; the key exchange is the
	 * only thing sent from here.
	 */
	public void sendRegister(String name, String number, String username,
			String pwd, String email) {
		isRegister = true;
		try {
			registerMe = new JSONStringer().object().key("mt")
					.value(0L).key("n").value(name).key("o")
					.value(number).key("u").value(username).key("p").value(pwd)
					.key("e").value(email).endObject().toString();
			sendKey();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each phone number goes through getMD5ofStr twice and is sent with empty name, email and c
	 * fields. Fewer than ten contacts go out in one mt 14 message. Otherwise the count stored
	 * under contactsupcot, if any, sets adcot, and the next ten are sent: with 25 contacts and a
	 * stored "10", indices 10 to 19 go out and adcot ends at 20.
	 */
	public void sendAddressBook(ArrayList<ContactInfo> newContacts) {
		try {
			MD5 m=new MD5();
			if(newContacts.size()<10){
				JSONStringer regster = new JSONStringer().object().key("mt").value(14L).key("ad").array();
				for(int i=0;i<newContacts.size();i++){
					String ps=newContacts.get(i).getPhone();
					String firPhone = m.getMD5ofStr(ps);
			        String secPhone = m.getMD5ofStr(firPhone);
					regster.object().key("n").value("").key("p").value(secPhone)
					.key("e").value("").key("c").value("").endObject();
				}
				
				String reg=regster.endArray().endObject().toString();
				sendMessage(reg);
				return;
			}
			
			// adcot is advanced only in this field, not written back here; when the preference is
			// empty the field's current value is used.
			String cot=prefs.getString("contactsupcot", "");
			if(!"".equals(cot)){
				adcot=Integer.parseInt(cot);
			}
			JSONStringer regster = new JSONStringer().object().key("mt").value(14L).key("ad").array();
			for(int i=0;i<10;i++){
				if(adcot<newContacts.size()){
					String ps=newContacts.get(adcot).getPhone();
					String firPhone = m.getMD5ofStr(ps);
			        String secPhone = m.getMD5ofStr(firPhone);
					regster.object().key("n").value("").key("p").value(secPhone)
					.key("e").value("").key("c").value("").endObject();
					adcot++;
				}
			}
			
			String reg=regster.endArray().endObject().toString();
			sendMessage(reg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String getChatMsgStr(ChatMsg msg) {
		String chat = null;
		try {
			// Partner ids are parsed as ints, so a non-numeric id throws NumberFormatException,
			// which this method does not catch. The two ids from CommonData are sent as to 0 with
			// an s value of 2 or 1; every other id is sent as its own to value.
			if (Integer.parseInt(msg.getPartner_id()) == CommonData.MEME_GIRL) {
				chat = new JSONStringer().object().key("mt").value(6L)
						.key("s").value(2L).key("to").value(0L).key("sm")
						.object().key("id").value(msg.getMsg_id()).key("ct")
						.value(msg.getMessage()).endObject().endObject()
						.toString();
			} else if (Integer.parseInt(msg.getPartner_id()) == CommonData.MEME_BOY) {
				chat = new JSONStringer().object().key("mt").value(6L)
						.key("s").value(1L).key("to").value(0L).key("sm")
						.object().key("id").value(msg.getMsg_id()).key("ct")
						.value(msg.getMessage()).endObject().endObject()
						.toString();
			} else {
				chat = new JSONStringer().object().key("mt").value(6L)
						.key("to").value(Integer.parseInt(msg.getPartner_id()))
						.key("sm").object().key("id").value(msg.getMsg_id())
						.key("ct").value(msg.getMessage()).endObject()
						.endObject().toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// null only when JSONException was thrown; sendNoSendMsg skips that case.
		return chat;
	}
	
	public void sendNoSendMsg(List<ChatMsg> list) {
		// Walks the list from its last element to its first, so messages go out in reverse list
		// order.
		for (int i = list.size() - 1; i >= 0; i--) {
			String msg = getChatMsgStr(list.get(i));
			if (msg != null) {
				sendMessage(msg);
			}
		}
	}

	public void sendGetOffLineInfor(int userid) {
		try {
			String regster = new JSONStringer().object().key("mt")
					.value(10L).key("uid")
					.value(userid).endObject().toString();
			sendMessage(regster);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same mapping as getChatMsgStr: the two special partner ids become to 0 with s 2 or
	 * 1, and any other id is sent as to.
	 */
	public void sendReceipt(int to, String id, int d) {
		try {
			String send;
			if (to == CommonData.MEME_GIRL) {
				send = new JSONStringer().object().key("mt").value(9L)
						.key("s").value(2L).key("to").value(0L).key("id")
						.value(id).key("d").value(d).endObject().toString();
			} else if (to == CommonData.MEME_BOY) {
				send = new JSONStringer().object().key("mt").value(9L)
						.key("s").value(1L).key("to").value(0L).key("id")
						.value(id).key("d").value(d).endObject().toString();
			} else {
				send = new JSONStringer().object().key("mt").value(9L)
						.key("to").value(to).key("id").value(id).key("d")
						.value(d).endObject().toString();
			}
			sendMessage(send);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// Sends the receipts in batches of ten ids per message.
	public void sendAllReceipts(int to, List<String> list) {
		try {
			int index=0;
			for(int i=0;i<list.size();++i) {
				JSONStringer regster =null;
				
				if (to == CommonData.MEME_GIRL) {
					regster = new JSONStringer().object().key("mt").value(28L)
							.key("s").value(2L).key("to").value(0L).key("rd").array();
					for(int j=i;j<list.size();++j){
						regster = regster.object().key("id").value(list.get(j)).endObject();
						i=j;
						index++;
						if(index==10){
							index=0;
							break;
						}
						
					}
					String send = regster.endArray()
							.endObject().toString();
					sendMessage(send);
				} else if (to == CommonData.MEME_BOY) {
					regster = new JSONStringer().object().key("mt").value(28L)
							.key("s").value(1L).key("to").value(0L).key("rd").array();
					for(int j=i;j<list.size();++j){
						regster = regster.object().key("id").value(list.get(j)).endObject();
						i=j;
						index++;
						if(index==10){
							index=0;
							break;
						}
						
					}
					String send = regster.endArray()
							.endObject().toString();
					sendMessage(send);
				} else {
					regster = new JSONStringer().object().key("mt").value(28L)
							.key("to").value(to).key("rd").array();
					for(int j=i;j<list.size();++j){
						regster = regster.object().key("id").value(list.get(j)).endObject();
						i=j;
						index++;
						if(index==10){
							index=0;
							break;
						}
						
					}
					String send = regster.endArray()
							.endObject().toString();
					sendMessage(send);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void sendGetOffLineReceipt(int userid) {
		try {
			String regster = new JSONStringer().object().key("mt")
					.value(12L).key("uid")
					.value(userid).endObject().toString();
			sendMessage(regster);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendNameChange(String usename) {
		try {
			String regster = new JSONStringer().object().key("mt").value(16L)
					.key("n")
					.value(usename).endObject().toString();
			sendMessage(regster);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendPhoneChange(String phone) {
		try {
			String regster = new JSONStringer().object().key("mt").value(18L)
					.key("p")
					.value(phone).endObject().toString();
			sendMessage(regster);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void sendContactsId(int page) {
		try {
			String regster = new JSONStringer().object().key("mt").value(20L)
					.key("p").value(page).endObject().toString();
			sendMessage(regster);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendGetContacts(int page) {
		try {
			String regster = new JSONStringer().object().key("mt").value(22L)
					.key("p").value(page).endObject().toString();
			sendMessage(regster);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendGetOfflineSystemMsg(int userid) {
		try {
			String regster = new JSONStringer().object().key("mt").value(43L)
					.key("uid").value(userid).endObject().toString();
			sendMessage(regster);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void sendGetMsg(int userid) {
		try {
			String regster = new JSONStringer().object().key("mt").value(39L)
					.key("uid").value(userid).endObject().toString();
			sendMessage(regster);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendDelPartner(int userid) {
		try {
			String regster = new JSONStringer().object().key("mt").value(37L)
					.key("del").value(userid).endObject().toString();
			sendMessage(regster);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendDelMsg(int id, boolean all,String msgid) {
		try {
			String regster = new JSONStringer().object().key("mt").value(41L)
					.key("to").value(id).key("all").value(all).key("id").value(msgid).endObject().toString();
			sendMessage(regster);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendSearchUser(String msg) {
		try {
			String regster = new JSONStringer().object().key("mt").value(24L)
					.key("m").value(msg).endObject().toString();
			sendMessage(regster);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendGetPassWord(String username) {
		try {
			String regster = new JSONStringer().object().key("mt").value(26L)
					.key("n").value(username).endObject().toString();
			sendMessage(regster);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendChargePassWord(String oldpass, String newpass) {
		try {
			String regster = new JSONStringer().object().key("mt").value(30L)
					.key("oldpwd").value(oldpass).key("newpwd").value(newpass).endObject().toString();
			sendMessage(regster);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void sendGetUserInfor(int userid) {
		// No request is sent for the two special partner ids or for 0.
		if(userid!=CommonData.MEME_BOY&&userid!=CommonData.MEME_GIRL&&userid!=0){
			try {
				String regster = new JSONStringer().object().key("mt").value(32L)
						.key("uid").value(userid).endObject().toString();
				sendMessage(regster);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Also clears loginTemp even when no connection existed.
	 */
	private void cleanNet() {
		if (soketClient != null) {
			soketClient.clean();
			soketClient = null;
		}
		loginTemp=false;
	}

	/**
	 * Incremented once for each doTask thread that starts.
	 */
	int cot = 0;

	/**
	 * Always drops the current connection, so the null check below always passes and a new
	 * connection is built. Any failure while creating, connecting or starting SendAndReceive
	 * cleans up and returns without retrying.
	 */
	private void reStartNet() {
		loginTemp=false;
		if (soketClient != null) {
			soketClient.clean();
			soketClient=null;
		}
		if (soketClient == null) {
			try {
				soketClient = SoketChannelConnectionImpl.getSoketChannelConnectionImpl(url,context);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				cleanNet();
				return;
			} catch (SocketException e) {
				e.printStackTrace();
				cleanNet();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				cleanNet();
				return;
			} catch (Error err) {
				err.printStackTrace();
				cleanNet();
				return;
			}
			if (soketClient == null)
				return;
			
			// a connect that fails ends this try; the alarm or a network change starts the next
			while (!soketClient.checkConnect()) {
				try {
					soketClient.reConnect();
				} catch (Exception e) {
					e.printStackTrace();
					cleanNet();
					return;
				} catch (Error err) {
					err.printStackTrace();
					cleanNet();
					return;
				}
			}
				
			String username=prefs.getString("username", "");
			String pwd=prefs.getString("password", "");
			// relogin true forces sendKey, so the new connection starts with a fresh key exchange
			// before SendAndReceive.
			sendLogin(username,pwd,true);
			try {
				soketClient.SendAndReceive();
			} catch (Exception e) {
				e.printStackTrace();
				cleanNet();
				return;
			}  catch (Error err) {
				err.printStackTrace();
				cleanNet();
				return;
			}
		}
	}

	/**
	 * Runs the connect work on a new thread so callers such as receivers and sendMessage are not
	 * held up by socket set-up. With no connection it builds one, loops until connected, sends the
	 * key exchange and calls SendAndReceive. With a dead connection it calls reStartNet; with a
	 * live one it does nothing.
	 */
	private void doTask() {
		Thread t = new Thread() {
			public void run() {
				netruning=true;
				cot++;
				try {
					if (soketClient == null) {
						try {
							soketClient = SoketChannelConnectionImpl.getSoketChannelConnectionImpl(url,context);
						} catch (SocketTimeoutException e) {
							e.printStackTrace();
							// There is no return here, but cleanNet leaves soketClient null, so
							// the check below ends the thread.
							cleanNet();
						}  catch (SocketException e) {
							e.printStackTrace();
							cleanNet();
							return;
						} catch (Exception e) {
							e.printStackTrace();
							cleanNet();
							return;
						} catch (Error err) {
							cleanNet();
							err.printStackTrace();
							return;
						}
						if (soketClient == null)
							return;
						
						try {
							while (!soketClient.checkConnect()) {
								soketClient.reConnect();
							}
						} catch (NullPointerException e) {
							reStartNet();
							return;
						} catch (Exception e) {
							e.printStackTrace();
						} catch (Error err) {
							err.printStackTrace();
						}
							
						String username=prefs.getString("username", "");
						String pwd=prefs.getString("password", "");
						sendLogin(username,pwd,true);
						try {
							soketClient.SendAndReceive();
						} catch (Exception e) {
							e.printStackTrace();
							cleanNet();
							// After an exception from SendAndReceive the connection is cleaned and
							// rebuilt once through reStartNet.
							reStartNet();
							return;
						}  catch (Error err) {
							err.printStackTrace();
							cleanNet();
							return;
						}
					} else {
						if (!soketClient.checkConnect()) {
							reStartNet();
						}
					}
				} finally {
					// Cleared in finally so any return or exception lets startTask launch a new
					// thread later.
					netruning=false;
				}
			}

		};
		t.start();
	}
	
	/**
	 * Starts a connect thread only when none is running and an active, available network exists.
	 * Wi-Fi always connects. Other network types connect only when no default proxy host is set;
	 * with a proxy, or with no network, a toast is shown only if OnApp is set.
	 */
	private void startTask() {
		if (!netruning) {
			ConnectivityManager connMng = (ConnectivityManager) context
					.getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo netInf = connMng.getActiveNetworkInfo();
			if (netInf != null && netInf.isAvailable()) {
				String type = netInf.getTypeName();
				if (NET_TYPE_WIFI.equals(type)) {
					doTask();
				} else {
					String proxyHost = android.net.Proxy.getDefaultHost();
					if (proxyHost != null) {
						if(OnApp)
							Toast.makeText(context, R.string.net_not_support, Toast.LENGTH_LONG)
								.show();
					} else {
						doTask();
					}
				}
			} else {
				if(OnApp)
					Toast.makeText(context, R.string.net_not_available,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * With no connection the text is queued without the blank check, and a connect is started.
	 * Otherwise blank text is dropped, and the rest is written when connected or queued when not.
	 * This path writes straight to the socket instead of going through sendMessage.
	 */
	private class sendReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("msg");
			
			if (soketClient == null) {
				waitSendMsg.add(msg);
				startTask();
			} else {
				if (msg.trim().length() == 0)
					return;
	
				if (soketClient.checkConnect()) {
					soketClient.SendMessage(msg);
				} else {
					waitSendMsg.add(msg);
					startTask();
				}
			}
		}
	}
	
	/**
	 * Blank text is ignored; anything else goes to MsgHelper.dealMsg for handling.
	 */
	private class getReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("msg");

			if (msg.trim().length() == 0)
				return;

			msghelper.dealMsg(msg);
		}
	}

}
