/*
 * Shows a searchable contact list and opens a chat room for the tapped contact. On each start,
 * UpList is posted to the handler; it reads every contact from the chat database into mContacts,
 * puts two built-in entries in front and binds the list. Each text edit sends message 1 with the
 * typed text to the same handler, which rebuilds searchContacts and rebinds the list; clearing the
 * text rebinds the full mContacts. When nothing matches, the empty view offers either to add the
 * typed name as a contact or, for text over 20 characters, to clear the box. A receiver registered
 * in onStart and unregistered in onStop handles the "otherlogin" broadcast by clearing saved login
 * data and going to the login screen.
 */
package com.obletra.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obletra.chat.core.ChatDatabase;
import com.obletra.chat.core.Contacts;
import com.obletra.chat.core.ScreenManager;
import com.obletra.chat.core.Utils;
import com.obletra.chat.utils.CommonData;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComposeActivity extends Activity {
	/**
	 * Built on the thread that creates the activity, so filter messages and the posted UpList run
	 * on that thread's message loop, where touching views is allowed.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			// A new result list is made for every message, so a list held by an earlier click
			// listener is never changed afterwards.
			searchContacts = new ArrayList<Contacts>();
			
			switch (msg.what) {
			case 1:
				String contactName = (String)msg.obj;
				System.out.println("contactName : " + contactName);
				// mContacts stays null until UpList has run; in that case the else branch binds an
				// empty adapter.
				if (null != mContacts && !mContacts.isEmpty()) {
					for (Contacts contact : mContacts) {
						String name = contact.getDisplayName();
						String username = contact.getUserName();
						// The match is a case-sensitive substring test on either field; typing
						// "an" matches a display name "Dan" but not "ANNA".
						if (name.contains(contactName) || username.contains(contactName)) { // 搜索列表中如果包含则添加
							searchContacts.add(contact);
						}
					}
					
					adapter = new MyAdapter(ComposeActivity.this, searchContacts);
					list.setAdapter(adapter);
					
					if (!searchContacts.isEmpty()) { // 搜索到匹配结果,listview正常显示
						empty_view.setVisibility(View.GONE);
						list.setVisibility(View.VISIBLE);
						// The listener gets the filtered list, so a tapped position indexes
						// searchContacts; passing mContacts here would open the wrong contact.
						list.setOnItemClickListener(new ContactOnItemClickListener(searchContacts));
					} else { // 没有搜索到匹配结果
						// 需要判断字符串是否符合正则表达式
						String username_validation = getResources().getString(R.string.regex_username_validation);
						// find() accepts a match anywhere in the text unless the resource pattern
						// is anchored.
						Pattern username_pattern = Pattern.compile(username_validation);  
						Matcher username_matcher = username_pattern.matcher(contactName); 
						
						if (username_matcher.find()) {
							
							String prompt = getResources().getString(R.string.add_contact_prompt_start);
							String prompt2 = getResources().getString(R.string.add_contact_prompt_end);
							
							empty_view.setVisibility(View.VISIBLE);
							empty_view.setBackgroundResource(R.drawable.info_bar);
							// Reads contactNameMark, which afterTextChanged sets to the latest
							// text. The click listener below reads the field again at click time,
							// so it passes whatever was typed last.
							String info = prompt + " " + contactNameMark + " " + prompt2;
							empty_view.setText(info);
							empty_view.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(ComposeActivity.this, AddContactActivity.class);
									Bundle mBundle = new Bundle();
									mBundle.putString("compose_contact_null", contactNameMark);
									intent.putExtras(mBundle);
									startActivity(intent);
								}
							});
							list.setVisibility(View.GONE);
						} else if (contactName.length() > 20) { // 检查长度是否符合
							empty_view.setVisibility(View.VISIBLE);
							empty_view.setText(R.string.username_too_long);
							empty_view.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Clearing the box fires afterTextChanged with empty text,
									// which brings back the full list.
									search.setText("");
								}
							});
							list.setVisibility(View.GONE);
						}
					}
				} else {
					adapter = new MyAdapter(ComposeActivity.this, searchContacts);
					list.setAdapter(adapter);
				}
				break;
			default:
				break;
			}
		}
	};
	
	// 常量定义
	public static final String PAR_KEY = "com.meme.par";
	private MyAdapter adapter;
	private ContentResolver cr;
	/**
	 * Full list from the database with the two built-in contacts at positions 0 and 1; rebuilt by
	 * each UpList run.
	 */
	private ArrayList<Contacts> mContacts;
	private ArrayList<Contacts> searchContacts;
	private EditText search;
	private ListView list;
	private TextView empty_view;
	private Button cancelButton;
	LinearLayout linearlayout;
	private String meme_girl;
	private String meme_boy;
	private String meme_girl_id;
	private String meme_boy_id;
	private MsgHelperReceiver msgreceiver;
	/**
	 * Latest text in the search box, read by the add-contact prompt.
	 */
	private String contactNameMark = "";
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.compose_layout);
		ScreenManager.getScreenManager().pushActivity(this);
		
		// Sets the built-in ids and names that UpList needs; UpList only runs later, from onStart.
		init();
		
		search = (EditText) findViewById(R.id.input);
		search.requestFocus();
		
		empty_view = (TextView) findViewById(R.id.empty_view);
		cancelButton = (Button) findViewById(R.id.backbtn);
		linearlayout = (LinearLayout) findViewById(R.id.seach);
		list = (ListView) findViewById(R.id.contactslist);
		
		cr = getContentResolver();
		
		search.addTextChangedListener(new TextWatcher() {					
			@Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
				
		    }
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    @Override
		    public void afterTextChanged(Editable s) {
		    	String contactName = s.toString();
		    	contactNameMark = contactName;
		    	if (null != contactName && !"".equals(contactName)) {
		    		Message msg = new Message();
					msg.what = 1;
					msg.obj = contactName;
					// sendMessage only queues the text, so the filtering runs after this callback
					// returns, on a later pass of the handler's loop.
					handler.sendMessage(msg);
		    	} else {
		    		empty_view.setVisibility(View.GONE);
		    		list.setVisibility(View.VISIBLE);
		    		adapter = new MyAdapter(ComposeActivity.this, mContacts);
		    		list.setAdapter(adapter);
		    		// Puts back the listener for the full list, because the filter may have left
		    		// one bound to an older result list.
		    		list.setOnItemClickListener(new ContactOnItemClickListener(mContacts));
		    	}
		    }
		});
			
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
		  @Override
		  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			  if ((EditorInfo.IME_ACTION_SEARCH == actionId || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				  search.getText().toString();	
			  }
			  // Returning false leaves the editor action to the default handling.
			  return false;
		  }
	    });
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 退出该activity
				ScreenManager.getScreenManager().popActivity(ComposeActivity.this);
			}
		});
		
		// onSearchRequested hides the search bar layout; these two listeners show it again however
		// the system search dialog closes.
		SearchManager mSearchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		
		mSearchManager.setOnDismissListener(new SearchManager.OnDismissListener() {
			@Override
			public void onDismiss() {
				linearlayout.setVisibility(View.VISIBLE);
			}
		});
		mSearchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
			@Override
			public void onCancel() {
				linearlayout.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_MENU:
	        break;
	    case KeyEvent.KEYCODE_BACK:
	    	// The key event is still passed to super after the pop.
	    	ScreenManager.getScreenManager().popActivity(ComposeActivity.this);
	        break;
	    default:
	        break;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onStart() {
		// Posted instead of run directly, so the contact query happens after onStart returns; it
		// runs on every start and so picks up contacts added elsewhere.
		handler.post(new UpList());
		msgreceiver = new MsgHelperReceiver();
	    IntentFilter filter = new IntentFilter();
        filter.addAction("com.obletra.chat.msghelper");
        // With this permission argument, only broadcasts from senders holding that permission are
        // delivered.
        registerReceiver(msgreceiver, filter, "com.obletra.chat.permission.BROADCAST", null);
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// Resetting the text fires afterTextChanged, so the screen shows the unfiltered list when
		// it comes back.
		search.setText("");
		// Pairs with the registration in onStart; a new receiver is made on each start.
		unregisterReceiver(msgreceiver);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested() {
		linearlayout.setVisibility(View.GONE);
		// The trimmed box text fills in the system search dialog; returning true reports that the
		// search request was handled.
		String text = search.getText().toString().trim();
		if (null != text) {
			startSearch(text, false, null, false);	
		} else {
			startSearch("", false, null, false);	
		}
		return true;
	}
	
	private class UpList implements Runnable{

		@Override
		public void run() {
		    // A null projection returns all columns; the cursor is closed once fetchAllContacts
		    // has read it.
		    Cursor cu = cr.query(ChatDatabase.Contacts.CONTENT_URI, null, null, null, null);
		    mContacts = Contacts.fetchAllContacts(cu);
		    cu.close();
		    
		    Contacts m_girl = new Contacts(meme_girl_id, meme_girl, meme_girl, "", "", "f", "f", true, true);
		    Contacts m_boy = new Contacts(meme_boy_id, meme_boy, meme_boy, "", "", "m", "f", true, true);
		    
		    // Fixed insert positions keep the two built-in contacts at the top, so database
		    // contacts start at index 2.
		    mContacts.add(0, m_girl);
		    mContacts.add(1, m_boy);

		    if (mContacts.size() > 0) {
		    	empty_view.setVisibility(View.GONE);
		    	list.setVisibility(View.VISIBLE);
		    	adapter = new MyAdapter(ComposeActivity.this, mContacts);
		        list.setAdapter(adapter);
		        list.setTextFilterEnabled(true);
		    	list.setOnItemClickListener(new ContactOnItemClickListener(mContacts));		    	
		    } else {
		    	empty_view.setVisibility(View.VISIBLE);
		    	list.setVisibility(View.GONE);	    	
		    }
		}    
	}

	/**
	 * Keeps the list it was built with, so a click position always indexes the list that was shown
	 * when the listener was set.
	 */
	public class ContactOnItemClickListener implements AdapterView.OnItemClickListener{
		private ArrayList<Contacts> contactslist;
		
		public ContactOnItemClickListener(ArrayList<Contacts> contactslist) {
			this.contactslist = contactslist;
		}   
		

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(ComposeActivity.this,MyChatRoom.class);
			Contacts c = contactslist.get(position);
			// With a null entry, the chat room starts with no contact extra.
			if (null != c) {
				Bundle mBundle = new Bundle();
				mBundle.putParcelable(PAR_KEY, c);
				intent.putExtras(mBundle);
			}

			startActivity(intent);
		}
	}
	
	private void init () {
		meme_girl_id = String.valueOf(CommonData.MEME_GIRL);
		meme_boy_id = String.valueOf(CommonData.MEME_BOY);
		meme_boy = getResources().getString(R.string.memezai);
		meme_girl = getResources().getString(R.string.mememei);
	}
	
	/**
	 * Holds a row's child views in the row's tag so a recycled row skips findViewById.
	 */
	public final class ViewHolder{
		public ImageView headimg;
		public ImageView inimg;
		public TextView name;
		public TextView message;
	}
	
	/**
	 * Wraps the given list without copying it; getItem and getItemId return null and 0, so clicks
	 * reach contacts only through ContactOnItemClickListener's list.
	 */
	public class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private ArrayList<Contacts> contactsAdapter;
		
		public MyAdapter(Context context, ArrayList<Contacts> contacts){
			this.mInflater = LayoutInflater.from(context);
			this.contactsAdapter = contacts;
		}
		
		@Override
		public int getCount() {
			return contactsAdapter.size();
		}

		@Override
		public Object getItem(int arg0) {			
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.compose_list_item, null); 
				holder.headimg = (ImageView) convertView.findViewById(R.id.headimage);
				holder.inimg = (ImageView) convertView.findViewById(R.id.inimage);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.message = (TextView) convertView.findViewById(R.id.message);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder) convertView.getTag();
			}	
			
			Contacts c = contactsAdapter.get(position);
			// The partner id must be numeric, or parseInt throws. It names the avatar file: id
			// "42" gives storagePath + "/42.png".
			int pid = Integer.parseInt(c.getPartnerId());
			Bitmap bm = Utils.getBitMapFromSDcard(Utils.storagePath + "/" + pid + ".png");		
			
			// The two built-in ids get bundled pictures, other contacts get their stored bitmap,
			// and the default header is shown when no file was loaded.
			if (CommonData.MEME_GIRL == pid) {
				holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
				holder.headimg.setBackgroundDrawable(getResources().getDrawable(R.drawable.wrap_header_init));
				holder.headimg.setImageDrawable(getResources().getDrawable(R.drawable.meme_secretary_girl));    	
			} else if (CommonData.MEME_BOY == pid) {
				holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
				holder.headimg.setBackgroundDrawable(getResources().getDrawable(R.drawable.wrap_header_init));
				holder.headimg.setImageDrawable(getResources().getDrawable(R.drawable.meme_secretary_boy));    	
			} else if (null == bm) {
				holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
				holder.headimg.setBackgroundDrawable(getResources().getDrawable(R.drawable.wrap_header_init));
				holder.headimg.setImageDrawable(getResources().getDrawable(R.drawable.header));    	
			} else {
				holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
				holder.headimg.setBackgroundDrawable(getResources().getDrawable(R.drawable.wrap_header_init));
				holder.headimg.setImageBitmap(bm);
			}
			holder.inimg.setBackgroundResource(R.drawable.arrow_black);
			holder.name.setText(contactsAdapter.get(position).getDisplayName());
			// The second line of each row shows the user name under the display name.
			holder.message.setText(contactsAdapter.get(position).getUserName());
			return convertView;
		}
	}
	
public class MsgHelperReceiver extends BroadcastReceiver{		
		@Override
		public void onReceive(Context context, Intent intent) {
			String text = intent.getStringExtra("msg");
			// Blank messages are ignored, and "otherlogin" is the only text acted on.
			if (text.trim().length() != 0) {
				if (text.equals("otherlogin")) {
					AlertDialog.Builder promptDialog = new AlertDialog.Builder(ComposeActivity.this);
					promptDialog.setMessage(R.string.other_login);
					promptDialog.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							// 清除本地缓存的用户登录信息
							prefs = getSharedPreferences("com.obletra.chat_preferences",Context.MODE_PRIVATE);
							editor = prefs.edit();
							editor.putString("username", "");
							editor.putString("email", "");
							editor.putString("password", "");
							editor.putString("realname", "");
							editor.putString("telephone", "");
							editor.commit();
							// 关闭所有Activity，跳转至登录界面
							if (ScreenManager.getStackSize() > 0) {
								// Leaves only FunctionActivity on the ScreenManager stack; the
								// next call pops that one too, and the login screen is started
								// last.
								ScreenManager.getScreenManager().popAllActivityExceptOne(FunctionActivity.class);
							}
							// 最后一个Activity为FunctionActivity类
							ScreenManager.getScreenManager().popActivity();
							// 跳转至登录界面
							Intent intent = new Intent(ComposeActivity.this,LoginActivity.class);
		    	           	startActivity(intent);
						}
					});
					promptDialog.show();
				}
			}
		}		
	}
}
