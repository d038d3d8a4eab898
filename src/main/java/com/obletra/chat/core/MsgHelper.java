/*
 * Turns each JSON text pushed by the chat server into local effects: preference updates, message
 * and contact rows written through the content resolver, avatar downloads, follow-up requests sent
 * back through MemeServer, and user alerts. dealMsg is the single entry point. It parses the text,
 * switches on the integer "mt", and hands arrays or objects to the deal* helpers. Each array
 * helper loops over its elements and passes each one to the same-named single-object overload.
 * Paged replies keep requesting the next page while "eof" is 0, and the contact-id and
 * contact-list flows share the page field. One instance is shared through CreateMsgHelper, and its
 * editor, resolver and idlist are used both from the calling thread and from worker threads it
 * starts.
 */
package com.obletra.chat.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.widget.Toast;

import com.obletra.chat.FunctionActivity;
import com.obletra.chat.MemeProvider;
import com.obletra.chat.MemeServer;
import com.obletra.chat.R;
import com.obletra.chat.utils.CommonData;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the single instance; CreateMsgHelper fills it on the first call and returns it on every
 * later one.
 */
public class MsgHelper{
	public static MsgHelper msghelper;
	/**
	 * Connection used to send follow-up requests; it is also passed as the Context for the sound
	 * player and the vibrator service.
	 */
	private MemeServer memeserver;
	/**
	 * Page counter shared by contact-id paging (mt 21) and contact-list paging (mt 23). The login
	 * reply resets it to 0 before the first contact-id request, and either flow resets it when a
	 * reply's eof is not 0.
	 */
	private int page;
	private SharedPreferences prefs=null;
	/**
	 * One editor shared by every branch and worker thread. Puts made in one branch stay pending
	 * until some commit, which then writes all of them together.
	 */
	private SharedPreferences.Editor editor;
	private Context context;
	private ContentResolver resolver;
	/**
	 * Avatar size, 60 or 42, passed as a string to Utils.createFile for every avatar download.
	 */
	private int twidth;
	/**
	 * Ids collected from contact-id pages. Ids added for one page remain for the next reply unless
	 * a stored contact with the same id removes them.
	 */
	private ArrayList<String> idlist;


	/**
	 * Private, so instances come only from CreateMsgHelper. The storage path is set up before any
	 * avatar download. A header drawable 72 pixels wide makes twidth 60; one 48 pixels wide makes
	 * it 42.
	 */
	private MsgHelper(Context context,MemeServer memeserver) {
		this.context=context;
		this.memeserver=memeserver;
		resolver = context.getContentResolver();
		prefs = context.getSharedPreferences( 
		        "com.obletra.chat_preferences", Context.MODE_PRIVATE); 
		editor=prefs.edit();
		idlist=new ArrayList<String>();
		
		Utils.initStoragePath(context);
		//头像尺寸按 header 图片的宽度取 60 或 42
		Bitmap head = BitmapFactory.decodeResource(context.getResources(),R.drawable.header);
		twidth=head.getWidth();
		if(twidth>=60) twidth=60;
		else twidth=42;
	}
	
	/**
	 * Only the first call's context and server are kept; arguments to later calls are ignored.
	 */
	public static MsgHelper CreateMsgHelper(Context context,MemeServer memeserver){
		if(msghelper==null)
			msghelper=new MsgHelper(context,memeserver);
		return msghelper;
	}
	
	/**
	 * Dispatches one server message. Text that does not start with "{" only raises a toast. Text
	 * that fails to parse, or lacks an integer "mt" so type stays 0, falls through the switch and
	 * is ignored. Each case catches its own JSONException, so a missing key ends that case early
	 * without affecting the others.
	 */
	public void dealMsg(String msg){
		if(msg.startsWith("{")){//正确的字符串是这样开始的，才是合法的信息
	        JSONObject jo = null;  
	        try {  
	            jo = new JSONObject(msg);  
	        } catch (JSONException e) {  
	            e.printStackTrace();  
	        }  
	        if(jo!=null){
	        	int type=0;
	        	try {
					type=jo.getInt("mt");//得到服务器返回的数据类型
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        	switch(type){
			    // Types 1, 17, 19 and 27 only read "d" and discard it; nothing is stored or sent.
			    case 1:
		        	try {
						jo.getInt("d");
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	break;
	        	case 33: //我的个人信息返回，或其他联系人的信息返回
		        	try {
			        	final String id=jo.getString("i");
						// The reply is the user's own profile when "i" matches the stored userid;
						// otherwise it describes another contact.
						if(!id.equals("0")){//服务端不是返回id为0时候，才是合法的
							String userid=prefs.getString("userid", "");
							if(id.equals(userid)){//如果是自己的信息返回
								String realname=jo.getString("n");//string 真实姓名
								editor.putString("realname", realname);
								
								String phone=jo.getString("o");//string 手机号
								editor.putString("telephone", phone);
								
								String username=jo.getString("u");//string 账户
								editor.putString("username", username);
								
								String email=jo.getString("e");//string 邮件
								editor.putString("email", email);
								
								final String avatarmd5=jo.optString("avatarmd5","");	//取不到标签则返回""
								String oldmd5=prefs.getString("avatar", "");
								// The stored avatar md5 is replaced only after Utils.createFile
								// returns a bitmap, so a failed download keeps the old md5 and the
								// next reply tries again. The download runs on its own thread and
								// commits the shared editor from there.
								if(!oldmd5.equals(avatarmd5)){//更新头像
									if(memeserver!=null){
										new Thread() {
											public void run() {												
												Bitmap createFile = Utils.createFile(id,""+twidth);
												if(createFile!=null){
													editor.putString("avatar", avatarmd5);
													editor.commit();
												}
											}
										}.start();
									}
								}
			    				// Commits the profile fields put above without waiting for the
			    				// avatar thread.
			    				editor.commit();
							}else{//其他联系人的信息返回
								final String avatarmd5=jo.optString("avatarmd5","");	//取不到标签则返回""
								// A non-numeric id throws NumberFormatException, which is not a
								// JSONException and so propagates out of dealMsg.
								final Uri aContactsUri = ContentUris.withAppendedId(ChatDatabase.Contacts.CONTENT_URI, Long.parseLong(id));//取得此好友的uri
								Cursor c = resolver.query(aContactsUri, null, null, null, null);
								if (c.moveToNext()) {
									// A known contact gets a fresh avatar download only when its
									// stored avatarBlob differs from the reply's md5. The row's
									// md5 is written by the upsert below, not by this thread.
									if(!avatarmd5.equals(Contacts.fetchOneContacts(c).avatarBlob)){//头像有变化，重新下载
										new Thread() {
											public void run() {
												Utils.createFile(id,""+twidth);
											}
										}.start();
									}
								}else{
									// For an unknown contact the download runs first. Afterwards
									// the thread re-reads the row by id and, if it exists by then,
									// writes the md5 into its avatarBlob.
									new Thread() {
										public void run() {
											Bitmap createFile = Utils.createFile(id,""+twidth);
											if(createFile!=null){
												Cursor c = resolver.query(aContactsUri, null, null, null, null);
												if (c.moveToNext()) {
													Contacts contact=Contacts.fetchOneContacts(c);
													contact.avatarBlob=avatarmd5;
													MemeProvider.updateContactsFromContacts(resolver, contact);
												}
												c.close();
											}
										}
									}.start();
								}
								c.close();
								// Upserts the contact with the reply's fields and md5, passing "f"
								// and two false flags; the contact-list path passes true for both
								// flags.
								Contacts contact = new Contacts(id,jo.getString("n"),jo.getString("u"),jo.getString("o"),jo.getString("e"),"f",avatarmd5,false,false);
								MemeProvider.updateContactsFromContacts(resolver, contact);
								//更新聊天记录中显示的联系人名称
								ContentValues values = new ContentValues();
								values.put("partner_display_name", contact.getDisplayName());
								// Matches on partner_id, so every stored message of this contact
								// gets the new display name, not only new messages.
								resolver.update(ChatDatabase.Msg.CONTENT_URI, values, "partner_id=?", new String[]{contact.partnerId});
							}
						}
		        	} catch (JSONException e) {
						e.printStackTrace();
					} 
		        	break;
	        	case 3: //登陆成功返回
		        	try {
			        	// Cleared first, so the logging-in flag drops even when "d" is missing or
			        	// reports a failure.
			        	memeserver.isLogining=false;
		        		int d=jo.getInt("d");
						if(d==0){
							MemeServer.loginTemp=true;

							final String id=jo.getString("i");
							editor.putString("userid", id);// string id
							
							// The database file name carries the user id, so id "57" gives
							// memechat.sqlite57 and each account keeps its own data. An existing
							// helper is left in place.
							if(MemeProvider.getmOpenHelper()==null){//应用启动的时候要建数据库
								MemeProvider.setDATABASE_NAME("memechat.sqlite"+id);
								MemeProvider.setmOpenHelper(new MemeProvider.DatabaseHelper(context));
							}
							
							String username=jo.getString("u");//string 账户
			    			editor.putString("username", username);// string 账户
			    			
			    			String email=jo.getString("e");	//string 邮件
			    			editor.putString("email", email);// string 邮件
			    			
			    			String phone=jo.getString("o");//string 手机号
			    			editor.putString("telephone", phone);// string 手机号
			    			
			    			String uc = jo.getString("friendmd5");// string 好友列表md5
			    			String oldmd5=prefs.getString("uc","");
			    			// A different friend-list md5 restarts contact-id paging from page 0.
			    			// The new md5 is stored whether or not a request was sent.
			    			if(!oldmd5.equals(uc)){//更新好友
			    				
			    				if(memeserver!=null){
				    				page=0;
				    				memeserver.sendContactsId(page);
				    			}
			    			}			    			
			    			editor.putString("uc", uc);// string 好友列表md5

							final String avatarmd5=jo.optString("avatarmd5","");	//取不到标签则返回""
							String oldmd5a=prefs.getString("avatar", "");
							// Same rule as the profile reply: the avatar md5 is saved only after a
							// successful download on a worker thread.
							if(!oldmd5a.equals(avatarmd5)){//更新头像
								if(memeserver!=null){
									new Thread() {
										public void run() {												
											Bitmap createFile = Utils.createFile(id,""+twidth);
											if(createFile!=null){
												editor.putString("avatar", avatarmd5);
												editor.commit();
											}
										}
									}.start();
								}
							}
			    			
			    			long st=jo.getLong("st");	//long 当前时间	
			    			// Stores server seconds minus local seconds. For example, st 1000100
			    			// with a local clock of 1000000000 ms gives 100.
			    			st=st-System.currentTimeMillis()/1000;//取得服务端与本机的时间差
			    			editor.putLong("st", st);// long 时间差
			    			editor.commit();
			    			
			    			MemeServer.needGetInfor=true;
			    			
			    			// Only messages with read_state 0 are resent. Any exception in the
			    			// query or resend is caught here, so the login data already committed
			    			// stays in place.
			    			try { // 登陆成功,重发信息
			    				Cursor c = resolver.query(ChatDatabase.Msg.CONTENT_URI, null,  
			    				       "read_state=?", new String[] { "0" }, null);//查数据库取得未发送的信息，重新发送
			    				ArrayList<ChatMsg> list = ChatMsg.fetchAllMsgs(c);//取得未发送信息，
			    				c.close();
			    				memeserver.sendNoSendMsg(list);//将未发送信息重新发送给服务器
			    			} catch (Exception e) {
			    				e.printStackTrace();
			    			}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        		break;
	        	case 7: //消息发送返回(送达信息接收)
		        	try {
			        	String sms_id=jo.getString("id");
			    		int d=jo.getInt("d");
			    		//信息是否发送成功，0消息成功发送
			        	int read_state=0;
			        	if(d==0){
			        		read_state=1;//信息已发送成功
			        	}
			        	// The row is found by appending the server id to the message URI; when no
			        	// row matches, nothing is written.
			        	Uri aMsgUri = Uri.withAppendedPath(ChatDatabase.Msg.CONTENT_URI, sms_id);// 构建 msg 的 uri
		    		    Cursor c = resolver.query(aMsgUri, null, null, null, null);  
		    		    if (c.moveToNext()) {  
		    		    	ChatMsg cm = ChatMsg.fetchOneMsg(c);  
		    		    	cm.setRead_state(read_state);
		    		    	// Writes the whole message row back through the provider with the new
		    		    	// state.
		    		    	MemeProvider.addMsgFromChatMsg(resolver, cm);
		    		    }
		    		    c.close();
		        	} catch (JSONException e) {
		        		e.printStackTrace();
		        	}
		        	break;
	        	case 8: //消息接收
		        	try {
			        	int id=jo.getInt("from");//发送者id
			        	String displayname="";
			        	// A sender of 0 with "s" equal to 1 or 2 is mapped to a fixed CommonData
			        	// id and a resource name. With any other "s", the partner stays "0" with
			        	// no name.
			        	if(id==0){//等于0，是系统信息
			        		int n=jo.getInt("s");//系统信息类型 0一般信息，1咪咪仔，2咪妹妹
			        		if(n!=0){
			        			if(n==1){
			        				id=CommonData.MEME_BOY;//咪仔的id
			        				displayname=context.getResources().getString(R.string.memezai);
			        			}else if(n==2){
			        				id=CommonData.MEME_GIRL;//咪妹的id
			        				displayname=context.getResources().getString(R.string.mememei);
			        			}
			        		}			        		
			        	}
			        	String partnerId=id+"";
			    		String time=jo.getString("t");// 发送时间戳
			    		Long ltime=Long.parseLong(time);
			    		
			    		JSONObject sms=jo.getJSONObject("sm");// 发送的信息
			    		Long lpartnerid=Long.parseLong(partnerId);
			    		// getJSONObject throws instead of returning null, so a missing "sm" ends
			    		// the case through the catch.
			    		if(sms!=null){
			    			String sms_id=sms.getString("id");// 信息的id
			        		String sms_content=sms.getString("ct");// 信息的内容

			    			Uri aContactsUri = ContentUris.withAppendedId(ChatDatabase.Contacts.CONTENT_URI, lpartnerid);//取得此好友的uri
	    		    	    Cursor c = resolver.query(aContactsUri, null, null, null, null);  
	    		    	    if (c.moveToNext()) {  
	    		    	    	Contacts contact=Contacts.fetchOneContacts(c);  
		    		    	    // Known sender: the message is stored with the contact's display
		    		    	    // name, flag false and state 2. It is keyed locally by the current
		    		    	    // time in milliseconds, and then the receipt is sent.
		    		    	    ChatMsg cm = new ChatMsg(System.currentTimeMillis()+"",sms_id, partnerId,contact.getDisplayName(),sms_content, false, 2, ltime);  
		    					MemeProvider.addMsgFromChatMsg(resolver, cm);
		    					memeserver.sendReceipt(Integer.parseInt(partnerId), sms_id, 2);//给服务器发送消息已接收
	    		    	    }else{//联系人不在数据库中
	    		    	    	// Unknown sender: contact info is requested and the receipt sent
	    		    	    	// only when a server is present. The message is stored either way,
	    		    	    	// named by the system name or else by the id itself, e.g. "4031".
	    		    	    	if(memeserver!=null){
					    			memeserver.sendGetUserInfor(Integer.parseInt(partnerId));					    			
		    						memeserver.sendReceipt(Integer.parseInt(partnerId), sms_id, 2);//给服务器发送消息已接收
	    		    	    	}
			    		    	if(displayname.equals("")){
			    		    		displayname=partnerId;
			    		    	}
	    		    	    	ChatMsg cm = new ChatMsg(System.currentTimeMillis()+"",sms_id, partnerId,displayname,sms_content, false, 2, ltime);  
	    					    MemeProvider.addMsgFromChatMsg(resolver, cm);
	    		    	    }
	    		    	    c.close();
	    		    	    
	    		    	    //在此处播放声音或提示
	    		    	    if(!MemeServer.OnApp){
	    		    	    	// Outside the app a status-bar notification is posted; inside it,
	    		    	    	// the handler plays the sound or vibration instead.
	    		    	    	showNotification(sms_content);
				    		}else{
				    			Message mscr = new Message();
								mscr.what =1;// 标识信息源
				    		    handler.sendMessage(mscr);// 发送消息
				    		}
			    		}
			    		
		        		
		        	} catch (JSONException e) {
		        		e.printStackTrace();
		        	}
		        	break;
	        	case 11: //离线消息
		        	try {
			        	// While eof is 0, the next offline page is requested with the stored
			        	// userid before this page is stored. An empty userid requests nothing.
			        	int eof=jo.getInt("eof");
						if(eof==0){//有多页信息，要移步到下一页
							if(memeserver!=null) {
								String id=prefs.getString("userid", "");
								if(!"".equals(id)){
									memeserver.sendGetOffLineInfor(Integer.parseInt(id));
								}
							}
					    }
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						// Read in its own try, so a missing eof still lets the messages be stored.
						JSONArray ja = jo.getJSONArray("ms");
						dealOfflineMsg(ja);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	break;  
	        	case 13://离线信息送达信息
		        	try {
			        	// Same paging rule as offline messages, but for offline receipts.
			        	int eof=jo.getInt("eof");
			        	if(eof==0){//有多页信息，要移步到下一页
							if(memeserver!=null) {
								String id=prefs.getString("userid", "");
								if(!"".equals(id)){
									memeserver.sendGetOffLineReceipt(Integer.parseInt(id));
								}
							}
					    }
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	try {
						JSONArray ja = jo.getJSONArray("rp");
						dealOfflineReceipt(ja);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	break;
	        	case 15://上传通讯录返回
		        	try {
						// Upload continues only when more than 10 contacts exist and adcot has not
						// reached the list size. Otherwise adcot minus 10 is saved (adcot 25
						// stores "15") along with the "contactsup" marker.
						int y=jo.getInt("y");
						if(y==0){
							if(memeserver!=null&&memeserver.newContacts!=null){
								if(memeserver.newContacts.size()>10&&memeserver.adcot<memeserver.newContacts.size()){
									memeserver.sendAddressBook(memeserver.newContacts);//未上传完，继续上传通讯录
								}else{
									editor.putString("contactsupcot", ""+(memeserver.adcot-10));
									editor.putString("contactsup", "contactsup");
									editor.commit();		
								}
							}
						}
			    	
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	break;
	        	case 17:
		        	try {
			        	jo.getInt("d");
		        	} catch (JSONException e) {
		        		e.printStackTrace();
		        	}
		        	break;
	        	case 19:
		        	try {
			        	jo.getInt("d");
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	break;
	        	case 21://获取通信录好友id列表返回
		        	try {
		        		// The next page is requested before this page's ids are handled.
		        		int eof=jo.getInt("eof");
						if(eof==0){//有多页信息，要移步到下一页
							if(memeserver!=null){
								page++;
								memeserver.sendContactsId(page);
							}
			        	}else{
			        		page=0;
			        	}
						JSONArray ja = jo.getJSONArray("idlist");
						// Ids are stored as strings so they can be compared with
						// Contacts.getPartnerId.
						for(int i=0;i<ja.length();i++){
							int id = ja.getInt(i);
				        	idlist.add(id+"");//将id转为string类型
			        	}
						Cursor c = resolver.query(ChatDatabase.Contacts.CONTENT_URI, null,  
				    			 null, null, null);//查出数据库中的联系人
				    		        ArrayList<Contacts> contents=Contacts.fetchAllContacts(c);
				    	        c.close();
				    		        // ArrayList.remove(Object) drops only the first equal entry,
				    		        // so an id added twice still remains once.
				    		        for(int i=0;i<contents.size();i++){
				    		        	if(idlist.contains(contents.get(i).getPartnerId())){//去掉数据库中已有的id
				    		        		idlist.remove(contents.get(i).getPartnerId());
				    		        	}
				    		        }
				    	        // Sends one user-info request per id still in the list.
				    	        if(idlist.size()>0&&memeserver!=null){
				    	        	for(int i=0;i<idlist.size();i++){
				    	        		memeserver.sendGetUserInfor(Integer.parseInt(idlist.get(i)));//去取用户信息
				    	        	}
				    	        }
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	break;
	        	case 23://取得好友列表通知
		        	try {
			        	int eof=jo.getInt("eof");
						if(eof==0){//有多页信息，要移步到下一页
							if(memeserver!=null) {
								page++;
								memeserver.sendGetContacts(page);
							}
				    	}else{
			        		page=0;
			        	}
						// The array overload stores contacts on a separate thread, so this case
						// returns before they are written.
						JSONArray ja = jo.getJSONArray("um");
						dealGetContancts(ja);//处理联系人信息
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    	
		        	break;
	        	case 27:
		        	try {
			        	jo.getInt("d");
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	break;
	        	case 29://阅读操作返回
		        	try {
						// Each read receipt sets read_state 3 on messages whose msgid matches.
						JSONArray ja = jo.getJSONArray("rd");
						dealReadReceipt(ja);
			    	
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	break;
	        	case 34://系统信息提示
		        	// Handled inline by the same method that processes each element of offline
		        	// system messages (type 44).
		        	dealSystemMsg(jo);
		        	break;
	        	case 36://消息回执
	        		// Copies the receipt's d straight into read_state.
	        		dealReceipt(jo);
       			   	break;
	        	case 38://更新好友列表返回
		        	try {
			        	int d=jo.getInt("d");
			        	// Stores the new friend-list md5 only when d is 0.
			        	if(d==0){
			        		String uc = jo.getString("friendmd5");// string	
			        		editor.putString("uc", uc);// string 好友列表md5
			        		editor.commit();
			        	}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	break;
	        	case 40://消息漫游返回
		        	try {
		        		JSONArray ja = jo.getJSONArray("ms");
		        		// All messages are written before the "flushmsg" broadcast, so receivers
		        		// see the full batch. A missing "ms" skips the broadcast as well.
		        		dealOldMsg(ja);
		        		broadcastMsg("flushmsg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	break;
	        	case 44://离线的系统消息
		        	try {
			        	// Same paging rule as offline messages, requesting the next page of
			        	// offline system messages.
			        	int eof=jo.getInt("eof");
						if(eof==0){//有多页信息，要移步到下一页
							if(memeserver!=null) {
								String id=prefs.getString("userid", "");
								if(!"".equals(id)){
									memeserver.sendGetOfflineSystemMsg(Integer.parseInt(id));
								}
							}
					    }
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						JSONArray ja = jo.getJSONArray("ms");
						dealSystemMsgs(ja);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	break;
	        	case 46://Rc4密钥服务器端和客户端交换数据，会传过来rc4密钥，这个是登陆接口
		        	try {
			        	// The key bytes from "k" are stored on every reply, but the send cipher is
			        	// initialised only while hasInit is still false.
			        	String sendkey=jo.getString("k");
						
						MemeServer.sendkey=MemeServer.string2byte(sendkey);
						if(!memeserver.hasInit){
			        		memeserver.hasInit=true;
			        		MemeServer.sendRc4.InitKey(MemeServer.sendkey);//初始化发送
			        	}
						// A pending registration sends the prepared registerMe message once.
						// Otherwise login runs only when both a username and a password are
						// stored.
						if(memeserver.isRegister){//注册
							memeserver.isRegister=false;
				    		memeserver.sendMessage(memeserver.registerMe);
				    	}else{//登陆
				    		String name=prefs.getString("username", "");
				    		String pwd=prefs.getString("password", "");
				    		if(!"".equals(name)&&!"".equals(pwd)){
				    			memeserver.sendLoginOn(name, pwd);
				    		}
				    	}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	break;
	        	case 88://抢登
		        	//关闭当前连接，15秒后重新登陆
		        	MemeServer.closeSoket();
		        	// The socket is closed immediately, and a one-off Timer retries the login
		        	// after 15000 ms.
		        	Timer mTimer=new Timer();
		        	mTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							if(memeserver!=null&&prefs!=null){
								String name=prefs.getString("username", "");
								String pwd=prefs.getString("password", "");
								String email=prefs.getString("email", "");
								// Retries only when name, password and email are all stored. A
								// password cleared by the forced-logout system message therefore
								// stops the retry.
								if(!"".equals(pwd)&&!"".equals(name)&&!"".equals(email))
									memeserver.sendLogin(name, pwd,false);
							}
							// Cancelling ends the Timer's thread after this single run.
							mTimer.cancel(); // its one task done, its thread ends
						}
		        	},15000);
		        	break;
	        	}
	        }
		}else{
			// The toast shows the rejected text after the fixed prefix.
			Toast.makeText(context, "信息不合法"+msg, Toast.LENGTH_LONG).show();
		}		
	}
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs MsgHelper. Live messages send what 1 here to play sound and vibration on that
	 * thread.
	 */
	private Handler handler = new Handler(){
	    public void handleMessage(Message msg){ 
		    switch (msg.what) {//判断发送的消息
		    case 1:
		    	notificationSound();
		        break;
		    }
	    } 
	}; 
	
	private void notificationSound(){
		// Sound and vibration each follow their own preference, and both are off when unset.
		boolean bSound = prefs.getBoolean("sound", false);
		if(bSound){
			// MemeServer serves as the Context, and each call creates a new player for the raw
			// meme sound.
			MediaPlayer player=MediaPlayer.create(memeserver,R.raw.meme);
			// one player a message: released once its sound has played
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			try {
				player.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		boolean bVibrate = prefs.getBoolean("vibrate", false);
		if(bVibrate){
			Vibrator vibrator = (Vibrator) memeserver.getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern is off/on durations in milliseconds (wait 0, vibrate 100, pause 200,
			// vibrate 300), and -1 plays it once.
			long[] pattern={0,100,200,300};
			vibrator.vibrate(pattern,-1);
		}
	}
	
	/**
	 * Posts a status-bar alert whose text is the new-message string followed by the message
	 * content; tapping it opens FunctionActivity. It is notified with id 0 every time, so a new
	 * alert replaces the previous one.
	 */
	private void showNotification(String msg){
		int icon = R.drawable.icon;     // icon from resources 
		String notifiyStr=context.getString(R.string.notifiy);
	    CharSequence tickerText = notifiyStr;             // ticker-text
	    long when = System.currentTimeMillis();         // notification time 
	    Context appcontext = context; // application Context 
	    String contentStr=context.getString(R.string.newmsg);
	    CharSequence contentTitle = contentStr;// message title
	    CharSequence contentText = contentStr+msg;    // message text

        //创建一个 Notification 通知，并设置 icon ，时间 和 ticker
	    Notification notification = new Notification(icon, tickerText, when);
        //获取系统的通知管理器
	    NotificationManager barmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        //点击通知信息时打开指定的目标页面 即 new Intent()
	    Intent it = new Intent(context, FunctionActivity.class);
	    //将信息打包成一个 PendingIntent
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, it,PendingIntent.FLAG_ONE_SHOT);
	    // Auto-cancel removes the alert when tapped, and the pending intent is one-shot.
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    // Sound and vibration follow the same preferences as notificationSound, applied here as
	    // notification defaults.
	    boolean bSound = prefs.getBoolean("sound", false);
		if(bSound){
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		boolean bVibrate = prefs.getBoolean("vibrate", false);
		if(bVibrate){
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
	    
	    //设置通知信息和点击时打开的Intent
	    notification.setLatestEventInfo(appcontext, contentTitle, contentText,contentIntent);
	    
	    //加载通知到通知栏
	    barmanager.notify(0, notification);		
	}
	
	/**
	 * Each element is handled on its own; an element that is not an object is skipped and the rest
	 * continue.
	 */
	public void dealSystemMsgs(JSONArray ja){
		for(int i=0;i<ja.length();i++){
			try {
				JSONObject jo=ja.getJSONObject(i);
				dealSystemMsg(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Branches on "s": 0 stores the requesting user as a contact and adds a notice message, 1
	 * refreshes the friend-list md5 and fetches an unknown friend, 2 shows a busy toast, and 3
	 * logs out. Any other value does nothing.
	 */
	public void dealSystemMsg(JSONObject jo){
		try {
			int st=jo.getInt("s");// 系统信息状态（0 加好友请求 1好友列表有变化、2服务器忙、3其他人登陆)
			if(st==0){
				String time=jo.getString("t");// 发送时间戳
	    		Long ltime=Long.parseLong(time);
	    		
	    		JSONObject jooo=jo.getJSONObject("obj");//取得obj
		    	
				JSONObject joo=jooo.getJSONObject("um");
				if(joo!=null){
					String id=joo.getString("id");
		    		String sn=joo.getString("sn");//string 真实姓名
			    	String un=joo.getString("un");//string 账户
			    	String ph=joo.getString("ph");//string 手机号
			    	String em=joo.getString("em");//string 邮件
			    	// Stored with "f" in both the sixth and seventh fields and two false flags.
			    	String pi="f";
			    	String ia="f";
			    	Contacts contacts = new Contacts(id,sn,un,ph,em,pi,ia,false,false);
		    		MemeProvider.updateContactsFromContacts(resolver, contacts);
		    		//在聊天列表中加入提示信息
		    		String sms_id=id+System.currentTimeMillis()+""+new Random().nextInt(2);
		    		String some=sn+":"+un+context.getString(R.string.someone_know_you);
		    		// Random.nextInt(2) gives 0 or 1, so id "12" at time 5000 yields "1250000" or
		    		// "1250001". The notice is stored with state 3 and the server time from "t".
		    		ChatMsg cm = new ChatMsg(System.currentTimeMillis()+"",sms_id, id,sn,some, false,3,ltime);
					MemeProvider.addMsgFromChatMsg(resolver, cm);
				}				
			}else if(st==2){//服务器忙
				Toast.makeText(context, R.string.server_busying, Toast.LENGTH_LONG).show();
			}else if(st==3){//其它人登陆
				//被强制下线，通知界面重新登陆
				MemeServer.loginTemp=false;
				// The login flag and saved password are cleared before closing, so neither the
				// key-exchange login nor the delayed retry logs in again; the UI learns of it from
				// the "otherlogin" broadcast.
				editor.putString("password", "");//不再用保存的密码自动登陆
				editor.commit();
				MemeServer.closeSoket();//关闭连接
				broadcastMsg("otherlogin");
			}else if(st==1){//好友列表有变化
				/*更新好友列表md5，不在数据库中的好友去取资料*/
				JSONObject joooo=jo.getJSONObject("obj");//取得obj
				String uc = joooo.getString("friendmd5");// string	
    			editor.putString("uc", uc);// string 好友列表md5
    			editor.commit();
				  {
					  // Only uid is checked; its info is requested when no contact row with that
					  // id exists.
					  int uid=joooo.getInt("uid");
					  Uri aContactsUri = ContentUris.withAppendedId(ChatDatabase.Contacts.CONTENT_URI, uid);//取得此好友的uri
	    		      Cursor c = resolver.query(aContactsUri, null, null, null, null);  
	    		      if (!c.moveToNext()) {  
	    		          //联系人不在数据库中
	    		    	  if(memeserver!=null)
	    		    		  memeserver.sendGetUserInfor(uid);
	    		      }
	    		      c.close();
				  }				  
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//更新或添加联系人，使用线程
	public void dealGetContancts(final JSONArray ja){
		// Runs the whole array on one new thread, so the avatar downloads in the single-object
		// overload do not block the caller.
		new Thread() {
			public void run() {
				for(int i=0;i<ja.length();i++){
					try {
						JSONObject jo=ja.getJSONObject(i);
						dealGetContancts(jo);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	//更新或添加联系人
	public void dealGetContancts(JSONObject jo){
		// Downloads the avatar synchronously when the contact is new or its stored md5 differs,
		// then upserts the contact with both flags true. Called directly rather than through the
		// array overload, it blocks the caller for the download.
		try {
			String id=jo.getString("id");//string 好友id
			String sn=jo.getString("sn");//string 真实姓名
			String un=jo.getString("un");//string 账户
			String ph=jo.getString("ph");//string 手机号
			String em=jo.getString("em");//string 邮件
			String pi="f";
			
			final String avatarmd5=jo.optString("avatarmd5","");	//取不到标签则返回""
			Uri aContactsUri = ContentUris.withAppendedId(ChatDatabase.Contacts.CONTENT_URI, Long.parseLong(id));//取得此好友的uri
    		Cursor c = resolver.query(aContactsUri, null, null, null, null);
    		if (c.moveToNext()) {  
    			Contacts oldcontact=Contacts.fetchOneContacts(c);
    			if(!avatarmd5.equals(oldcontact.avatarBlob)){
    				Utils.createFile(id,""+twidth);
				}
    		}else{
    			Utils.createFile(id,""+twidth);
    		}
    		c.close();			

			Contacts contacts = new Contacts(id,sn,un,ph,em,pi,avatarmd5,true,true);
	    	MemeProvider.updateContactsFromContacts(resolver, contacts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each element is stored independently; a bad element is skipped.
	 */
	public void dealOfflineMsg(JSONArray ja){
		for(int i=0;i<ja.length();i++){
			try {
				JSONObject jo=ja.getJSONObject(i);
				dealOfflineMsg(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each roamed message is stored independently; a bad element is skipped.
	 */
	public void dealOldMsg(JSONArray ja){
		for(int i=0;i<ja.length();i++){
			try {
				JSONObject jo=ja.getJSONObject(i);
				dealOldMsg(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each element gets its own update; a bad element is skipped.
	 */
	public void dealUnReadReceipt(JSONArray ja){
		for(int i=0;i<ja.length();i++){
			try {
				JSONObject jo=ja.getJSONObject(i);
				dealUnReadReceipt(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sets read_state 2 on every message whose msgid equals the receipt's id; when none match,
	 * nothing changes.
	 */
	public void dealUnReadReceipt(JSONObject jo){
		try {
			String sms_id=jo.getString("id");

			ContentValues values = new ContentValues();
			values.put("read_state", 2);
        	resolver.update(ChatDatabase.Msg.CONTENT_URI, values, "msgid=?", new String[]{sms_id});

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Each element gets its own update; a bad element is skipped.
	 */
	public void dealReadReceipt(JSONArray ja){
		for(int i=0;i<ja.length();i++){
			try {
				JSONObject jo=ja.getJSONObject(i);
				dealReadReceipt(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sets read_state 3 on every message whose msgid equals the receipt's id.
	 */
	public void dealReadReceipt(JSONObject jo){
		try {
			String sms_id=jo.getString("id");
			
			ContentValues values = new ContentValues();
			values.put("read_state", 3);
        	resolver.update(ChatDatabase.Msg.CONTENT_URI, values, "msgid=?", new String[]{sms_id});

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Each offline receipt is applied independently; a bad element is skipped.
	 */
	public void dealOfflineReceipt(JSONArray ja){
		for(int i=0;i<ja.length();i++){
			try {
				JSONObject jo=ja.getJSONObject(i);
				dealOfflineReceipt(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores a roamed message from either direction. When the sender is the stored user, the
	 * partner is "to" and the flag is true; otherwise the partner is the sender and the flag is
	 * false. With userid "7", from 7 to 9 stores partner "9" flagged true, while from 9 stores
	 * partner "9" flagged false. Rows get state 3.
	 */
	public void dealOldMsg(JSONObject jo){
		try {
        	String displayname="";
        	String time=jo.getString("t");// 发送时间戳
    		Long ltime=Long.parseLong(time);
        	int fid=jo.getInt("from");//发送者id,为0是系统消息
        	if(fid==0){//等于0，是系统信息
        		int n=jo.getInt("s");//系统信息类型 0一般信息，1咪咪仔，2咪妹妹
        		if(n!=0){
        			if(n==1){
        				fid=CommonData.MEME_BOY;//咪仔的id
        				displayname=context.getResources().getString(R.string.memezai);
        			}else if(n==2){
        				fid=CommonData.MEME_GIRL;//咪妹的id
        				displayname=context.getResources().getString(R.string.mememei);
        			}
        		}
        	}
        	String pid=fid+"";
        	String tId=jo.getString("to");//接收者id
        	JSONObject sms=jo.getJSONObject("sm");// 发送的信息 
        	boolean wasMe=true;
        	String partnerId="";
        	String id=prefs.getString("userid", "");
        	if(id.equals(pid)){
        		partnerId=tId;
        		wasMe=true;
        	}else{
        		partnerId=pid;
        		wasMe=false;
        	}
    		Long lpartnerid=Long.parseLong(partnerId);
    		if(sms!=null){
    			String sms_id=sms.getString("id");// 信息的id
        		String sms_content=sms.getString("ct");// 信息的内容
        		
    			Uri aContactsUri = ContentUris.withAppendedId(ChatDatabase.Contacts.CONTENT_URI, lpartnerid);//取得此好友的uri
	    	    Cursor c = resolver.query(aContactsUri, null, null, null, null);  
	    	    if (c.moveToNext()) { 
	    	    	Contacts contact=Contacts.fetchOneContacts(c);  
	    	    	ChatMsg cm = new ChatMsg(System.currentTimeMillis()+"",sms_id, partnerId,contact.getDisplayName(),sms_content, wasMe, 3, ltime);
		    		MemeProvider.addMsgFromChatMsg(resolver, cm);
	    	    }else{
	    	    	if(displayname.equals("")){
	    		    	displayname=partnerId;
	    		    }
	    	    	ChatMsg cm = new ChatMsg(System.currentTimeMillis()+"",sms_id, partnerId,displayname,sms_content, wasMe, 3, ltime);
				    MemeProvider.addMsgFromChatMsg(resolver, cm);      
	    	    }
	    	    c.close();
    		}    		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sent with a permission, so only receivers holding that permission get it; the text goes in
	 * the "msg" extra.
	 */
	private void broadcastMsg(String msg){
		// 广播意图
		Intent intent = new Intent("com.obletra.chat.msghelper"); // 创建 Intent 对象
		intent.putExtra("msg", msg);// 加入消息内容
		context.sendBroadcast(intent, "com.obletra.chat.permission.BROADCAST");
	}
	
	/**
	 * Same sender mapping and storage as a live type 8 message, but with no receipt, no contact
	 * request and no alert.
	 */
	public void dealOfflineMsg(JSONObject jo){
		try {
        	String displayname="";
        	String time=jo.getString("t");// 发送时间戳
    		Long ltime=Long.parseLong(time);
        	int id=jo.getInt("from");//发送者id
        	if(id==0){//等于0，是系统信息
        		int n=jo.getInt("s");//系统信息类型 0一般信息，1咪咪仔，2咪妹妹
        		if(n!=0){
        			if(n==1){
        				id=CommonData.MEME_BOY;//咪仔的id
        				displayname=context.getResources().getString(R.string.memezai);
        			}else if(n==2){
        				id=CommonData.MEME_GIRL;//咪妹的id
        				displayname=context.getResources().getString(R.string.mememei);
        			}
        		}
        	}
        	String partnerId=id+"";
        	JSONObject sms=jo.getJSONObject("sm");// 发送的信息 
    		Long lpartnerid=Long.parseLong(partnerId);
    		if(sms!=null){
    			String sms_id=sms.getString("id");// 信息的id
        		String sms_content=sms.getString("ct");// 信息的内容
        		
    			Uri aContactsUri = ContentUris.withAppendedId(ChatDatabase.Contacts.CONTENT_URI, lpartnerid);//取得此好友的uri
	    	    Cursor c = resolver.query(aContactsUri, null, null, null, null);  
	    	    if (c.moveToNext()) { 
	    	    	Contacts contact=Contacts.fetchOneContacts(c);  
	    	    	ChatMsg cm = new ChatMsg(System.currentTimeMillis()+"",sms_id, partnerId,contact.getDisplayName(),sms_content, false, 2, ltime);  
		    		MemeProvider.addMsgFromChatMsg(resolver, cm);
	    	    }else{
	    	    	if(displayname.equals("")){
	    	    		displayname=partnerId;
	    	    	}
	    	    	ChatMsg cm = new ChatMsg(System.currentTimeMillis()+"",sms_id, partnerId, displayname,sms_content, false, 2, ltime);  
				    MemeProvider.addMsgFromChatMsg(resolver, cm);      
	    	    }
	    	    c.close();
    		}    		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The receipt code is stored as read_state unchanged; dealOfflineReceipt applies the same
	 * update to receipts from offline pages.
	 */
	public void dealReceipt(JSONObject jo){		
		try {
			String sms_id=jo.getString("id");//信息接收返回id
			int sms_read_state=jo.getInt("d");//回执状态

			ContentValues values = new ContentValues();  
            values.put("read_state", sms_read_state);  
        	resolver.update(ChatDatabase.Msg.CONTENT_URI, values, "msgid=?", new String[]{sms_id});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void dealOfflineReceipt(JSONObject jo){	
		try {
			String sms_id=jo.getString("id");//信息接收返回id
			int sms_read_state=jo.getInt("d");//回执状态

			ContentValues values = new ContentValues();  
            values.put("read_state", sms_read_state);  
        	resolver.update(ChatDatabase.Msg.CONTENT_URI, values, "msgid=?", new String[]{sms_id});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
