/*
 * Lets the user look up one user on the server by username, shows the match in a list, and opens
 * that contact's detail screen when the row is tapped. A search starts from the keyboard's search
 * or Enter action or from the search button. It sends a request through the bound MemeServer,
 * shows a non-cancelable progress dialog, and schedules a 30-second timer that posts to the
 * handler, which closes the dialog and shows a timeout error. ServerReceiver parses the JSON reply
 * (mt 25), cancels the timer, and then fills the list, shows a no-result notice or shows a busy
 * prompt. MsgHelperReceiver handles an "otherlogin" broadcast by clearing the stored credentials
 * and returning to the login screen. ServerReceiver lives from onCreate to onDestroy, while the
 * service binding and MsgHelperReceiver live from onStart to onStop.
 */
package com.obletra.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletra.chat.core.ChatDatabase;
import com.obletra.chat.core.Contacts;
import com.obletra.chat.core.ScreenManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AddContactActivity extends Activity {
	
	/**
	 * Used to read an existing local contact row by id and to write the found user back into the
	 * local contacts provider.
	 */
	private ContentResolver cr;
	public static final String PAR_KEY			= "com.meme.par";
	
	private EditText nameInsertText;
	private Button searchContactButton;
	private Button returnButton;
	
	/**
	 * Timeout timer for the current search. It is replaced on every new search and cancelled on a
	 * reply or in onStop, so at most one timeout is pending.
	 */
	private Timer outtime;
	/**
	 * Created once in onStart and reused. It is dismissed by the timeout handler, by each branch
	 * of the mt 25 reply, and in onDestroy.
	 */
	private ProgressDialog searchContactsDialog = null;
	
	private ServerReceiver serverReceiver;
	private MsgHelperReceiver msgreceiver;
	
	/**
	 * Set when the service binds and reset to null on disconnect. While it is null, searches send
	 * nothing.
	 */
	private MemeServer memeServer;
	
	/**
	 * Each search replaces this with an empty list so old results vanish at once. A successful
	 * reply replaces it again with a list holding only the found user.
	 */
	private ArrayList<Contacts>	mContacts;
	
	/**
	 * Username passed in under the "compose_contact_null" extra. When it is non-empty, it prefills
	 * the input and shows the search button.
	 */
	private String contactNameMark = "";
	private Pattern usernamePattern;
	private ListView list;
	private TextView notify;//顯示搜尋狀況
	private MyAdapter adapter = null;
	private String searchUser = "";
	
	private SharedPreferences prefs = null;     //SharePreference類別
    private SharedPreferences.Editor editor = null;               //SharePreference的Editor	
    
    /**
     * Runs on the main thread. The Timer thread posts message 1 here because dialogs must be
     * touched from the UI thread. Message 1 closes the progress dialog and shows the out-of-time
     * error.
     */
    private Handler handler=new Handler(){		//當handler接收到時間後，會依據設定在handleMessage內的動作做事	
   	 @Override
     public void handleMessage(Message msg) {
         switch(msg.what){            
            case 1:
            {
           	    // The dialog is never null here, because onStart creates it before any search can
           	    // schedule the timer.
           	    searchContactsDialog.dismiss();
           	    startErrorDialog(R.string.outoftime);//跳出錯誤訊號，因為超出時間的
            }
            default:
            	break;
         }
     }
   };
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//不顯示標題列
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_contact);
		
		// Pushed onto the ScreenManager stack so that the back key, the return button and the
		// other-login logout can pop it.
		ScreenManager.getScreenManager().pushActivity(this);
		
		// This is the same preferences file that holds the stored credentials. MsgHelperReceiver
		// later clears them through editor.
		prefs = getSharedPreferences("com.obletra.chat_preferences", android.content.Context.MODE_PRIVATE);//載入
		editor = prefs.edit();
		
		cr = getContentResolver();
		
		Intent intent = getIntent();
		Bundle mBundle = intent.getExtras();  
		if(mBundle != null) {  
			contactNameMark = mBundle.getString("compose_contact_null");//取得指定的username
		}
		
		// The pattern is tested with find(), so any matching substring passes unless the resource
		// regex anchors itself with ^ and $.
		String usernameValidation = getResources().getString(R.string.regex_username_validation);
		usernamePattern = Pattern.compile(usernameValidation);//設定指定的範圍
        
        if (serverReceiver == null ){
			serverReceiver = new ServerReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obletra.chat.msg");
			// Registered with the app's broadcast permission, so only senders holding it reach
			// this receiver. It stays registered until onDestroy.
			registerReceiver(serverReceiver,filter, "com.obletra.chat.permission.BROADCAST", null);
		}
        
        list = (ListView)findViewById(R.id.contactslist);
        notify = (TextView)findViewById(R.id.search);
        returnButton = (Button) findViewById(R.id.backbtn);
        searchContactButton = (Button) findViewById(R.id.search_contact_button);
        nameInsertText = (EditText) findViewById(R.id.input);
        nameInsertText.requestFocus();
        
        if (contactNameMark != null && !"".equals(contactNameMark)) {
        	//預先填入搜尋字串
        	nameInsertText.setText(contactNameMark);
        	//顯示搜尋按鈕
        	searchContactButton.setVisibility(View.VISIBLE);
        }
       
        //搜尋字串欲動作
        nameInsertText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME actions may deliver a null event, so the event is checked before its key
				// code is read.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String text = nameInsertText.getText().toString(); //取得搜尋字串
					Matcher usernameMatcher = usernamePattern.matcher(text);
					if (text == null) {
						startPromptDialog(R.string.search_input_prompt);
						return true;
					}
					// Any non-empty text clears the previous results before the username is
					// validated. An invalid name therefore leaves an empty list behind its prompt.
					if (!"".equals(text) && text.length() > 0) { //取得char長度，為1以上
						notify.setVisibility(View.GONE);
						mContacts = new ArrayList<Contacts>();
						adapter = new MyAdapter(AddContactActivity.this);
						adapter.setData(mContacts);
						list.setAdapter(adapter);
						//檢查使用者名稱的表達式
						if (usernameMatcher.find()) {
							// If the service is not bound yet, nothing is sent and the method
							// falls through to return false, so the editor's default action runs.
							if(memeServer != null){
								memeServer.sendSearchUser(text); //使用memeserver傳送搜尋使用者的封包
								//建立搜尋使用者對話框
								searchContactsDialog.show();
								// A timer from an earlier search is cancelled first so that its
								// timeout cannot fire during this search.
								if(outtime != null){
									try { 
										outtime.cancel();
									} catch (Exception e){		
									}
									outtime = null;
								}
								outtime = new Timer();
								//outtime設定30秒後自動送出handler.sendMessage，超時用的
								outtime.schedule(new TimerTask(){
							    	@Override
								    public void run() {
										Message msg = new Message();
										msg.what=1;		
									    handler.sendMessage(msg);
								    }
						        }, 30000);
								return true;
							}
						} else {
							startPromptDialog(R.string.illegal_username);
						}
					} else {
						startPromptDialog(R.string.search_input_prompt);
					}
				}
				return false;
			}
		});
        	
        nameInsertText.addTextChangedListener(new TextWatcher(){		 //搜尋更改字串做的動作

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				String contactUsername  = s.toString();
				if ("".equals(contactUsername )) {//如果搜尋字串為空
					searchContactButton.setVisibility(View.INVISIBLE);//searchContactButton不顯示
				} else {
					searchContactButton.setVisibility(View.VISIBLE);//searchContactButton出現
				}
			}
        });
        
        //搜索聯絡人
        searchContactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			    // This path skips the username pattern check. It shows the progress dialog even
			    // when the service is unbound, and then only the 30-second timeout closes the
			    // dialog.
			    searchUser = nameInsertText.getText().toString();
			    notify.setVisibility(View.GONE);
			    mContacts = new ArrayList<Contacts>();
				adapter = new MyAdapter(AddContactActivity.this);
				adapter.setData(mContacts);
				list.setAdapter(adapter);
			    if(memeServer != null)
			    	memeServer.sendSearchUser(searchUser);
			    searchContactsDialog.show();
			    if(outtime != null){
					try { 
						outtime.cancel();
					} catch (Exception e){		
					}
					outtime = null;
				}
				outtime = new Timer();
				//outtime設定30秒後自動送出handler.sendMessage，超時用的
				outtime.schedule(new TimerTask(){
			    	@Override
				    public void run() {
						Message msg = new Message();
						msg.what=1;		
					    handler.sendMessage(msg);
				    }
		        }, 30000); 
			}
		});
        
        //返回前一頁
        returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ScreenManager.getScreenManager().popActivity(AddContactActivity.this);
			}
		});
	}
	
	/**
	 * Holds the bound MemeServer instance between onServiceConnected and onServiceDisconnected.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		//service連線成功時
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			memeServer = ((MemeServer.LocalBinder)service).getService();//memeserver載入
		}
		
        //service連線中斷時
        @Override
		public void onServiceDisconnected(ComponentName name) {
			memeServer = null;//memeserver hold 取消
		}
	};
	
	@Override
	public void onStart() {
		// Binding here pairs with unbindService in onStop. BIND_AUTO_CREATE creates the service if
		// it is not running.
		bindService(new Intent(AddContactActivity.this, MemeServer.class), serviceConnection, BIND_AUTO_CREATE);//bind服務，管理背景執行的app
		//建立正在搜尋使用者對話框
		// kept when the screen comes back, so that the search's reply still dismisses it
		if (searchContactsDialog == null) {
			String contactsSearching = getResources().getString(R.string.contacts_searching);
			searchContactsDialog = new ProgressDialog(this);
			searchContactsDialog.setMessage(contactsSearching);
			searchContactsDialog.setCancelable(false);
		}
		
		// A fresh receiver is registered on every start and unregistered in onStop, so it is never
		// registered twice.
		msgreceiver = new MsgHelperReceiver();
	    IntentFilter	intentFilter = new IntentFilter(); 
	    intentFilter.addAction("com.obletra.chat.msghelper");
	    registerReceiver(msgreceiver,intentFilter, "com.obletra.chat.permission.BROADCAST", null);
		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		//取消搜尋逾時訊息
		if(outtime != null){
			try { 
				outtime.cancel();
			} catch (Exception e){		
			}
			outtime = null;
		}
		unbindService(serviceConnection);//解除service綁定
		unregisterReceiver(msgreceiver);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(serverReceiver);
		//關閉正在搜尋使用者對話框
		if (searchContactsDialog != null) {
			searchContactsDialog.dismiss();
		}
		notify.setVisibility(View.GONE);
		super.onDestroy();
	}
	
	/**
	 * 用來配置該Activity是否要觸發一個searchintent
	 * @return Bool true代表要正常的發動search UI，否則不發動
	 */
	@Override
	public boolean onSearchRequested() {
		// Starts the system search UI prefilled with the current input text, with no app data and
		// without selecting the text.
		String text = nameInsertText.getText().toString(); 
		if (text != null) {
			startSearch(text, false, null, false);
		} else {
			startSearch("", false, null, false);
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下「主選單」
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			//do nothing
		} 
		// 按下「返回鍵」
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Pops this screen from ScreenManager and still passes the key to the default
			// handling.
			ScreenManager.getScreenManager().popActivity(AddContactActivity.this);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//跳出提示訊息,promptStrId為字串資源
	private void startPromptDialog(int promptStrId){
		// Builds a message dialog whose single confirm button only closes it.
		AlertDialog.Builder promptDialog = new AlertDialog.Builder(this);
    	promptDialog.setMessage(promptStrId); //sets the message to display.
    	promptDialog.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() 
    	{
    	    @Override
    	    public void onClick(DialogInterface dialog, int whichButton)
    	    {
    	    	dialog.cancel();//關閉對話框
    	    }
    	});
    	promptDialog.show();//顯示對話框
	}
	
	/**
	 * Same as the resource-id version, for a message built at runtime.
	 */
	private void startPromptDialog(String promptStr){
		AlertDialog.Builder promptDialog = new AlertDialog.Builder(this);
    	promptDialog.setMessage(promptStr);
    	promptDialog.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() 
    	{
    	    @Override
    	    public void onClick(DialogInterface dialog, int whichButton)
    	    {
    	    	dialog.cancel();
    	    }
    	});    	
    	promptDialog.show();
	}
	
	private void startErrorDialog(int messageId){
		// Same as startPromptDialog, but with the error title added.
		AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
		errorDialog.setTitle(R.string.error);
		errorDialog.setMessage(messageId);
    	errorDialog.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() 
    	{
    	    @Override
    	    public void onClick(DialogInterface dialog, int whichButton)
    	    {
    	    	dialog.cancel();
    	    }
    	});    	
    	errorDialog.show();
	}
	
	//監聽message server回傳過來的封包
	private class ServerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {			
			String msg = intent.getStringExtra("msg");

			// Blank messages are ignored.
			if(msg.trim().length() != 0) {
				//必須為json格式，否則不接受
				if(msg.startsWith("{")){
					JSONObject jo = null;
					try {
						jo = new JSONObject(msg);
					} catch (JSONException e) {
						// On a parse failure jo stays null and the message is dropped.
						e.printStackTrace();
					}
					
					if(jo != null){
						int type;
						try {
							//取得「mt」值
							type = jo.getInt("mt");
							
							//根據不同「mt」值，動作不同的動作
							switch (type) {
								// Search reply: any reply cancels the timeout, including no-result
								// and busy replies, so the error dialog cannot follow them.
								case 25://搜尋使用者回應
									if(outtime != null){
										try { 
											outtime.cancel();
										} catch (Exception e){		
										}
										outtime = null;
									}
									
									//取得「d」值，1為無結果，0有結果
									int d = jo.getInt("d");

									//有結果
									if(d == 0){
										//關閉搜尋使用者對話框
										searchContactsDialog.dismiss();
										notify.setVisibility(View.GONE);
										//取得「um」json物件
										JSONObject user = jo.getJSONObject("um");
										if(user != null){
											//取得user相關資訊
											String user_id 			= user.getString("id");
											String user_display_name= user.getString("sn");
											String user_name 		= user.getString("un");
											String user_phone 		= user.getString("ph");
											String user_email 		= user.getString("em");
											
											String avatarmd5 = jo.optString("avatarmd5", "");
											// Looks up the local contact row whose id is the
											// returned user id, appended to the Contacts content
											// URI.
											Uri aContactsUri = ContentUris.withAppendedId(ChatDatabase.Contacts.CONTENT_URI, Long.parseLong(user_id));
											Cursor c = cr.query(aContactsUri, null, null, null, null);//撈該聯絡人的資料
											if (c.moveToNext()) {//有該聯絡人的資訊
												Contacts aContacts = Contacts.fetchOneContacts(c);//取該聯絡人資料
												avatarmd5.equals(aContacts.getAvatarBlob());
											}
											c.close();
											
											String user_status = "f";
											
											// The contact is built from the reply fields, the
											// avatarmd5 value and the fixed status "f".
											Contacts contacts = new Contacts(user_id, user_display_name, user_name, user_phone, user_email, user_status, 
													avatarmd5, true, true);
											
											//設置listview，顯示搜尋結果
											mContacts = new ArrayList<Contacts>();
											// The result list always holds exactly one contact,
											// because the reply carries a single "um" object.
											mContacts.add(contacts);//放入此搜尋後的聯絡人
											adapter = new MyAdapter(AddContactActivity.this);
											adapter.setData(mContacts);
											list.setAdapter(adapter);
											
											SharedPreferences sp = getSharedPreferences("com.obletra.chat_preferences",android.content.Context.MODE_PRIVATE);
											String userId=sp.getString("userid", "");
											// The found user is saved to the local contacts only
											// when its id differs from the signed-in "userid"
											// preference. Searching for yourself only displays the
											// result.
											if(!user_id.equals(userId)) 
											{
												MemeProvider.updateContactsFromContacts(cr, contacts);								
											}
											// The listener gets the same list the adapter shows,
											// so click positions map directly to contacts.
											list.setOnItemClickListener(new ContactOnItemClickListener(mContacts));
										}
									//無結果
									} else if(d == 1){
										//關閉搜尋使用者對話框
										searchContactsDialog.dismiss();
										// A reply with d == 1 keeps the emptied list and shows the
										// no-result text instead.
										notify.setText(R.string.search_no_result_prompt);
										notify.setVisibility(View.VISIBLE);
									//其他情況，代表server忙碌中
									} else {
										//關閉搜尋使用者對話框
										searchContactsDialog.dismiss();
										notify.setVisibility(View.GONE);
										// Any d other than 0 or 1 is treated as the server being
										// busy.
										startPromptDialog(R.string.server_busying);
									}
									break;
								case 0x22:
						        	//取得登入狀態
						        	jo.getInt("s");
									break;
								default:
									break;	
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					String illegal_information = getResources().getString(R.string.illegal_information);
					String message = illegal_information + msg;
					startPromptDialog(message);
				}				
			}
		}
	}
	
	/**
	 * Caches row views in the tag of each inflated row so that recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView headimg;
		public TextView name;
		public TextView username;
		public TextView time;
		public ImageView inimg;
	}
	
	//當搜尋成功後監聽搜尋到的聯絡人
	public class ContactOnItemClickListener implements AdapterView.OnItemClickListener {
		private ArrayList<Contacts> contactslist;
		
		public ContactOnItemClickListener(ArrayList<Contacts> contactslist) {
			this.contactslist = contactslist;
		}
         
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	//得到使用者按下第几行
        	Contacts contact = (Contacts)contactslist.get(position);
    		Intent intent = new Intent(AddContactActivity.this,ContactInfoActivity.class); 
    		Bundle mBundle = new Bundle();  
    		// Contacts is passed as a Parcelable under the key "contact".
    		mBundle.putParcelable("contact", contact);
    		intent.putExtras(mBundle);
    		startActivity(intent);
        }
    }

	//自行製作MyAdapter Class，BaseAdapter
	public class MyAdapter extends BaseAdapter {  
		private LayoutInflater mInflater;
		//被Adapter轉換的資料
		private ArrayList<Contacts> data;  
		
		/**
		 * setData must be called before the list uses the adapter, because getCount reads
		 * data.size().
		 */
		public  MyAdapter(Context context){  
			mInflater = LayoutInflater.from(context);
		}
		
		public ArrayList<Contacts> getData() {
			return data;
		}
		public void setData(ArrayList<Contacts> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Rows are identified by position only. Clicks go through ContactOnItemClickListener,
			// which indexes the list directly.
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		//覆寫此方法，回傳contacts_list_item.xml的畫面
		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			ViewHolder holder = null;                   
			// Inflates and configures a new row only when no recycled view is given. A recycled
			// row reuses the holder stored in its tag.
			if (convertView == null) {                   
				holder=new ViewHolder();                        
				//把整个contacts_list_item.xml框架，包含其下内容，转换成一个物件
				convertView = mInflater.inflate(R.layout.contacts_list_item, null);       
				
				holder.headimg = (ImageView)convertView.findViewById(R.id.headimage);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.username = (TextView)convertView.findViewById(R.id.username);
				
				//設置图片的缩放方式
				holder.headimg.setScaleType(ImageView.ScaleType.CENTER);  
				//設置背景
				holder.headimg.setBackgroundDrawable(getResources().getDrawable(R.drawable.wrap_header_init));
				//設置Drawable图片
				holder.headimg.setImageDrawable(getResources().getDrawable(R.drawable.header));
				
				convertView.setTag(holder);  //記住此物件體
			}else {                 
				holder = (ViewHolder)convertView.getTag();  //取出被記錄住的物件
			}
			// Text is set on every call because a recycled row may still show another contact.
			holder.name.setText(data.get(position).getDisplayName());
			holder.username.setText(data.get(position).getUserName());
			return convertView;
		}
		
		
	} 
	
	public class MsgHelperReceiver extends BroadcastReceiver{
		//觸發onReceive
		@Override
		public void onReceive(Context context, Intent intent) {
			//取得其他帳號登入訊息
			String msg = intent.getStringExtra("msg");
				
			// Blank messages are ignored, and only the exact text "otherlogin" triggers the logout
			// dialog.
			if(msg.trim().length() != 0){
				if(msg.equals("otherlogin")){
					AlertDialog.Builder promptDialog = new AlertDialog.Builder(AddContactActivity.this);
					promptDialog.setMessage(R.string.other_login);
					promptDialog.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int whichButton)
					    {
					    	//取消對話框
					        dialog.cancel();
					            
					        // Blanks username, email, password, realname and telephone.
					        // Alarmreceiver then sees no saved login and stops restarting
					        // MemeServer.
					        editor = prefs.edit();
					    	editor.putString("username", "");
					    	editor.putString("email", "");
					    	editor.putString("password", "");
					    	editor.putString("realname", "");
					    	editor.putString("telephone", "");
					    	editor.commit();
						        
					        // Pops every screen but FunctionActivity, then pops the top one, and
					        // opens LoginActivity with CLEAR_TOP.
					        if(ScreenManager.getStackSize() > 0){
							    ScreenManager.getScreenManager().popAllActivityExceptOne(FunctionActivity.class);
						    }
						    ScreenManager.getScreenManager().popActivity();
							Intent intent = new Intent(AddContactActivity.this, LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						    }
					});
					promptDialog.show();
				}
			}
		}
	}
}
