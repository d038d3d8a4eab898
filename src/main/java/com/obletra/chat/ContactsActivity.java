/*
 * Shows the signed-in user's contact list. Rows are read from the ChatDatabase contacts provider,
 * two built-in entries with the ids CommonData.MEME_GIRL and CommonData.MEME_BOY are appended, and
 * the list is sorted by a key that GetChinessFirstSpell derives from each name's first character;
 * the user's own entry, built from shared preferences, is then put first. returnFirstCharList
 * builds charList in step with whatever list the adapter shows, and MyAdapter starts a new section
 * header wherever that key changes between neighbouring rows. Typing in the search box filters
 * through handler message 1, and an empty box restores the full list. A delete is sent through the
 * bound MemeServer and guarded by a 60-second Timer that posts message 3, while ServerReceiver
 * applies the server's reply; onStart registers the receivers and binds the service, and onStop
 * undoes both, so the two methods must stay paired.
 */
package com.obletra.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obletra.chat.core.ChatDatabase;
import com.obletra.chat.core.Contacts;
import com.obletra.chat.core.GetChinessFirstSpell;
import com.obletra.chat.core.ScreenManager;
import com.obletra.chat.core.Utils;
import com.obletra.chat.utils.CommonData;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends Activity {
	private ProgressBar progressbar;
	private ListView list; // 联系人列表
	/**
	 * mContacts is the full list shown when the search box is empty, with the self entry at index
	 * 0; searchContacts holds the filter result and is replaced on every handler message.
	 */
	private ArrayList<Contacts> mContacts, searchContacts;
	/**
	 * The list the long-click listener was bound to when a delete was confirmed, either mContacts
	 * or a search result, so the reply handler can remove the contact from the rows actually on
	 * screen.
	 */
	private ArrayList<Contacts> delContacts;
	private ContentResolver cr;
	private String username, realname;
	private String user_id;
	private TextView empty_view;
	private Timer outtime; // 定时器
	/**
	 * Display names come from string resources and ids from CommonData; init() sets them in
	 * onCreate before the first load reads them.
	 */
	private String meme_boy, meme_girl, meme_boy_id, meme_girl_id;
	private MyAdapter adapter = null;
	private Button addContacts;
	/**
	 * One key per row of the list last passed to returnFirstCharList, in the same order; MyAdapter
	 * indexes it by row position, so it must be rebuilt whenever the adapter's data changes.
	 */
	private ArrayList<String> charList = null;
	/**
	 * The signed-in user's id, parsed from the "userid" preference during a load; it marks the
	 * self row in returnFirstCharList and blocks deleting it.
	 */
	private int id;
	/**
	 * Contact whose deletion has been sent to the server and still waits for its reply.
	 */
	private Contacts contactDel;
	private ProgressDialog progressDialog;
	private HashMap<String, ArrayList<Contacts>> contactsMap = null;
	private Button returnButton;
	/**
	 * Stays null until onServiceConnected runs, and is reset to null on disconnect.
	 */
	private MemeServer memeServer;
	EditText searchContactsText;
	private MsgHelperReceiver msgreceiver;
	private ServerReceiver serverReceiver;
	private SharedPreferences sp;


	/**
	 * Runs on the thread that created the activity. Codes: 1 filters by the text in msg.obj, 2
	 * reloads the full list from the provider, and 3 reports that a delete got no reply in time.
	 */
	@SuppressWarnings("unchecked")
	private Handler handler = new Handler() {
		@SuppressWarnings("rawtypes")
		@Override
		public void handleMessage(Message msg) {
			searchContacts = new ArrayList<Contacts>();
			switch (msg.what) {
			case 1:
				String contactName = (String) msg.obj;
				// With nothing loaded yet, the filter leaves the current list on screen.
				if (mContacts == null || mContacts.isEmpty()) {
					break;
				}
				for (Contacts mContact : mContacts) {
					String displayName = mContact.getDisplayName();
					String username = mContact.getUserName();
					// A case-sensitive substring match on either name, so "an" matches "Zhang" but
					// not "ZHANG".
					if (displayName.contains(contactName)
							|| username.contains(contactName)) {
						searchContacts.add(mContact);
					}
				}
				// charList is rebuilt for the filtered list, and both listeners are rebound to
				// that same list, so header positions and click positions line up with the visible
				// rows.
				returnFirstCharList(searchContacts);
				adapter.setData(searchContacts);
				list.clearChoices();
				list.setAdapter(adapter);
				list.setOnItemClickListener(new ContactOnItemClickListener(
						searchContacts));
				list.setOnItemLongClickListener(new ContactOnItemLongClickListener(
						searchContacts));
				break;
			// Repeats the reload in UpList, but reads the built-in names fresh from resources
			// instead of from the fields set by init().
			case 2: // 更新LISTVIEW
				if (cr == null) {
					cr = getContentResolver();
				}

				// A failed query is only logged; mContacts then keeps its earlier value or stays
				// null and is replaced by an empty list below.
				try {
					Cursor contactCursor = cr.query(ChatDatabase.Contacts.CONTENT_URI, null,
							null, null, null);
					mContacts = Contacts.fetchAllContacts(contactCursor);
					contactCursor.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
				String mezai = getResources().getString(R.string.memezai);
				String memei = getResources().getString(R.string.mememei);
				Contacts m_girl = new Contacts(meme_girl_id, memei, memei, "",
						"", "f", "f", true, true);
				Contacts m_boy = new Contacts(meme_boy_id, mezai, mezai, "", "",
						"m", "f", true, true);

				if (mContacts == null) {
					mContacts = new ArrayList<Contacts>();
				}
				// Appending here means the list always holds at least these two entries before it
				// is sorted.
				mContacts.add(m_girl);
				mContacts.add(m_boy);
				if (mContacts != null) {
					if (mContacts.size() > 0) {

						empty_view.setVisibility(View.GONE);
						list.setVisibility(View.VISIBLE);

						// Each compare builds a Collator for Locale.CHINA and compares the
						// GetChineseSpell results for the first character of each display name, so
						// every display name must be non-empty. Collections.sort is stable, which
						// keeps rows with equal keys in their provider order.
						Collections.sort(mContacts,
								new Comparator<Contacts>() {
									public int compare(Contacts contact1,
											Contacts contact2) {
										Collator cmp = Collator
												.getInstance(Locale.CHINA);

										String name1 = GetChinessFirstSpell.GetChineseSpell((contact1
												.getDisplayName()).substring(0,
												1));
										String name2 = GetChinessFirstSpell.GetChineseSpell((contact2
												.getDisplayName()).substring(0,
												1));

										return cmp.compare(name1, name2);
									}

								});
						// The self entry is added only after sorting, at index 0, so it is always
						// the first row. "userid" must hold a number, because its empty default
						// would make parseInt throw.
						username = sp.getString("username", "");
						realname = sp.getString("realname", "");
						user_id = sp.getString("userid", "");
						// id must be set before returnFirstCharList runs, or the self row would
						// not be recognised.
						id = Integer.parseInt(user_id);

						String avatar = sp.getString("avatar", "");
						Contacts self = new Contacts(user_id, realname,
								username, "", "", "f", avatar, true, true);
						mContacts.add(0, self); // 登陆用户信息

						returnFirstCharList(mContacts);
						list.setVisibility(View.VISIBLE);
						// A new adapter is made on every reload, and its data and listeners all
						// use the same mContacts list.
						adapter = new MyAdapter(ContactsActivity.this);
						adapter.setData(mContacts);
						list.setAdapter(adapter);
						list.setOnItemClickListener(new ContactOnItemClickListener(
								mContacts));
						list.setOnItemLongClickListener(new ContactOnItemLongClickListener(
								mContacts));

					} else {
						empty_view.setVisibility(View.VISIBLE);
						list.setVisibility(View.GONE);

					}
				} else {
					empty_view.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);

				}
				progressbar.setVisibility(View.GONE);
				
				break;

			// Posted by the Timer 60 seconds after a delete request unless ServerReceiver cancels
			// it first when a reply arrives.
			case 3:
				progressDialog.dismiss();
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(
						ContactsActivity.this);
				errorDialog.setTitle(R.string.error);
				errorDialog.setMessage(R.string.outoftime);
				errorDialog.setNegativeButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				errorDialog.show();
				break;
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder localBinder) {
			memeServer = ((MemeServer.LocalBinder) localBinder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			memeServer = null;

		}
	};
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts);
		// Pushed onto the ScreenManager stack here; the return button and the back key pop it
		// again.
		ScreenManager.getScreenManager().pushActivity(this);
		init();
		cr = getContentResolver();
		progressbar = (ProgressBar) this.findViewById(R.id.ProgressBar);
		empty_view = (TextView) findViewById(R.id.empty_view);
		list = (ListView) findViewById(R.id.contacts_list);
		// The same preferences file that MsgHelperReceiver clears when the account logs in
		// elsewhere.
		sp = this.getSharedPreferences("com.obletra.chat_preferences",
				MODE_PRIVATE);
		// init button
		returnButton = (Button) findViewById(R.id.button_return);
		addContacts = (Button) findViewById(R.id.button_add_contact);
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ScreenManager.getScreenManager().popActivity(ContactsActivity.this);
			}
		});
		// Moves the first focus to this view, so the search box does not take focus when the
		// screen opens.
		TextView firstFocusView = (TextView) (findViewById(R.id.contacts_first_focus));
		firstFocusView.setFocusable(true);
		firstFocusView.setFocusableInTouchMode(true);
		firstFocusView.requestFocus();
		firstFocusView.requestFocusFromTouch();
		// AddContactActivity receives the current mContacts under "contactsInfo", which needs
		// Contacts to be Parcelable.
		addContacts.setOnClickListener(new View.OnClickListener() { // 添加新联系人
					public void onClick(View v) {
						Intent intent = new Intent(ContactsActivity.this,
								AddContactActivity.class);// 要进入的另一个activity
						Bundle mBundle = new Bundle();
						mBundle.putParcelableArrayList("contactsInfo", mContacts);
						intent.putExtras(mBundle);
						startActivity(intent);
					}
				});

		searchContactsText = (EditText) this.findViewById(R.id.search_contacts);
		searchContactsText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (s != null) {
					String contactName = s.toString();
					if (contactName != null && !"".equals(contactName)) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = contactName;
						handler.sendMessage(msg);
					} else {
						if (mContacts != null) {
							if (adapter == null) {
								adapter = new MyAdapter(ContactsActivity.this);
							}
							adapter.setData(mContacts);
							returnFirstCharList(mContacts);
							list.clearChoices();
							list.setAdapter(adapter);
							list.setOnItemClickListener(new ContactOnItemClickListener(
									mContacts));
							list.setOnItemLongClickListener(new ContactOnItemLongClickListener(
									mContacts));
						}

					}
				}

			}

		});
		searchContactsText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						// The text is read but not used, and returning false leaves the key to
						// default handling, because filtering already happens in the text watcher.
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							String contactName = searchContactsText.getText()
									.toString();
						}
						return false;
					}
				});

	}

	@Override
	public void onResume() {

		super.onResume();


	}

	@Override
	public void onStart() {
		
		// Registered only while null; onStop unregisters it and sets it back to null, so each
		// start adds exactly one registration. Only senders holding the named permission can reach
		// it.
		if (serverReceiver == null) {
			serverReceiver = new ServerReceiver();

			IntentFilter filter = new IntentFilter();

			filter.addAction("com.obletra.chat.msg");

			registerReceiver(serverReceiver, filter, "com.obletra.chat.permission.BROADCAST", null);
		}
		// A new receiver on every start, matched by the unconditional unregister in onStop.
		msgreceiver = new MsgHelperReceiver();
		IntentFilter msgHelperfilter = new IntentFilter();
		msgHelperfilter = new IntentFilter();
		msgHelperfilter.addAction("com.obletra.chat.msghelper");
		registerReceiver(msgreceiver, msgHelperfilter, "com.obletra.chat.permission.BROADCAST", null);
		Intent intent = new Intent(ContactsActivity.this, MemeServer.class);
		// Binding is asynchronous, so memeServer stays null until onServiceConnected runs.
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);

		// On the first start the load is posted to the handler, so it runs on the main thread
		// after onStart returns. On later starts the existing adapter is rebound to mContacts,
		// which matches the search box that onStop emptied.
		if (adapter == null) {
			progressbar.setVisibility(View.VISIBLE);
			handler.post(new UpList());
		} else if (mContacts != null) {
			adapter.setData(mContacts);
			returnFirstCharList(mContacts);
			list.clearChoices();
			list.setAdapter(adapter);
			list.setOnItemClickListener(new ContactOnItemClickListener(
					mContacts));
			list.setOnItemLongClickListener(new ContactOnItemLongClickListener(
					mContacts));
		}
		super.onStart();
	}

	/**
	 * Loads and shows the full list, like handler case 2. It runs through handler.post on the main
	 * thread, which it needs because it touches views.
	 */
	private class UpList implements Runnable {
		@SuppressWarnings("unused")
		@Override
		public void run() {
			if (cr == null) {
				cr = getContentResolver();
			}
			try {
				Cursor contactCursor = cr.query(ChatDatabase.Contacts.CONTENT_URI, null,
						null, null, null);
				mContacts = Contacts.fetchAllContacts(contactCursor);
				contactCursor.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
			Contacts m_girl = new Contacts(meme_girl_id, meme_girl, meme_girl,
					"", "", "f", "f", true, true);
			Contacts m_boy = new Contacts(meme_boy_id, meme_boy, meme_boy, "",
					"", "m", "f", true, true);
			if (mContacts == null) {
				mContacts = new ArrayList<Contacts>();
			}
			mContacts.add(m_girl);
			mContacts.add(m_boy);
			if (mContacts != null) {
				if (mContacts.size() > 0) {

					empty_view.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);

					Collections.sort(mContacts, new Comparator<Contacts>() {
						public int compare(Contacts contact1, Contacts contact2) {
							Collator cmp = Collator
									.getInstance(Locale.CHINA);

							String name1 = GetChinessFirstSpell
									.GetChineseSpell((contact1.getDisplayName())
											.substring(0, 1));
							String name2 = GetChinessFirstSpell
									.GetChineseSpell((contact2.getDisplayName())
											.substring(0, 1));

							return cmp.compare(name1, name2);
						}

					});
					username = sp.getString("username", "");
					realname = sp.getString("realname", "");
					user_id = sp.getString("userid", "");
					// Set before returnFirstCharList below, which compares every partner id with
					// it to find the self row.
					id = Integer.parseInt(user_id);

					String avatar = sp.getString("avatar", "");

					Contacts self = new Contacts(user_id, realname, username,
							"", "", "f", avatar, true, true);
					mContacts.add(0, self);
					returnFirstCharList(mContacts);
					list.setVisibility(View.VISIBLE);
					adapter = new MyAdapter(ContactsActivity.this);
					adapter.setData(mContacts);
					list.setAdapter(adapter);
					list.setOnItemClickListener(new ContactOnItemClickListener(
							mContacts));
					list.setOnItemLongClickListener(new ContactOnItemLongClickListener(
							mContacts));

				} else {
					empty_view.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);

				}
			} else {
				empty_view.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);

			}
			progressbar.setVisibility(View.GONE);

		}

	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onPause() {
		super.onPause();
		
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

	}

	/**
	 * Keys each contact by the person_self string when its partner id equals id, and otherwise by
	 * the upper-cased GetChineseSpell result for its first character. Every partner id must parse
	 * as an int. For example, with a self row and then keys A, A, B, charList becomes [self label,
	 * A, A, B], and MyAdapter draws headers at rows 0, 1 and 3.
	 */
	private void returnFirstCharList(ArrayList<Contacts> contacts) { // User首字母List获取
		charList = new ArrayList<String>();
		contactsMap = new HashMap<String, ArrayList<Contacts>>();
		// A null list leaves both charList and contactsMap empty.
		if (contacts == null) {
			return;
		}
		for (Contacts contact : contacts) {

			String u_id = contact.getPartnerId();
			int pid = Integer.parseInt(u_id);
			String nameStr = contact.getDisplayName();
			if (id == pid) {
				String converStr = getResources().getString(R.string.person_self);
				ArrayList<Contacts> list = new ArrayList<Contacts>();
				list.add(contact);
				charList.add(converStr);
				contactsMap.put(converStr, list);
			} else {
				String convertStr = GetChinessFirstSpell
						.GetChineseSpell(nameStr.substring(0, 1));

				convertStr = convertStr.toUpperCase();
				charList.add(convertStr);
				ArrayList<Contacts> list;
				// The existing group list is extended in place, so removing the key and putting it
				// back leaves the same mapping.
				if (contactsMap.containsKey(convertStr)) {
					list = contactsMap.get(convertStr);
					list.add(contact);
					contactsMap.remove(convertStr);
					contactsMap.put(convertStr, list);
				} else {
					list = new ArrayList<Contacts>();
					list.add(contact);
					contactsMap.put(convertStr, list);
				}
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contacts, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.add_contact_menu:
			Intent intent = new Intent(this, AddContactActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putParcelableArrayList("contactsInfo", mContacts);
			intent.putExtras(mBundle);
			startActivity(intent);
			break;
		case R.id.back_menu:
			// Routed through onKeyDown with a null event, so the menu item pops this screen the
			// same way the back key does.
			this.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
			break;
		default:
			result = false;
		}
		return result;
	}

	/**
	 * The back key pops this activity from the ScreenManager stack before the default handling
	 * runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			 ScreenManager.getScreenManager().popActivity(ContactsActivity.this);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		if (serverReceiver != null) {
			unregisterReceiver(serverReceiver);
		}
		serverReceiver = null;
		// bound in onStart, whether or not it has connected yet
		unbindService(serviceConnection);
		if (searchContactsText != null) {

			// Setting the text fires afterTextChanged with an empty string, which puts the full
			// list back on screen.
			searchContactsText.setText("");
		}
		// Cancelled so the timeout message cannot be posted after the screen has stopped.
		if (outtime != null) {
			try {
				outtime.cancel();
			} catch (Exception e) {
			}
			outtime = null;
		}

		// Always registered in onStart, so it can be unregistered here without a check.
		unregisterReceiver(msgreceiver);
		super.onStop();
	}

	/**
	 * Must run before the first load, because UpList builds the built-in entries from these
	 * fields.
	 */
	private void init() {
		meme_girl_id = String.valueOf(CommonData.MEME_GIRL);
		meme_boy_id = String.valueOf(CommonData.MEME_BOY);
		meme_boy = getResources().getString(R.string.memezai);
		meme_girl = getResources().getString(R.string.mememei);

	}

	/**
	 * Holds the same list the adapter shows, so a row position indexes it directly; it opens
	 * ContactInfoActivity with the contact under "contact".
	 */
	public class ContactOnItemClickListener implements AdapterView.OnItemClickListener {
		private ArrayList<Contacts> contactslist;

		public ContactOnItemClickListener(ArrayList<Contacts> contactslist) {
			this.contactslist = contactslist;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Contacts contact = contactslist.get(position);
			Intent intent = new Intent(ContactsActivity.this,
					ContactInfoActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putParcelable("contact", contact);
			intent.putExtras(mBundle);
			startActivity(intent);
		}
	}

	/**
	 * Built-in entries and the self row return false, so the long press is not consumed and no
	 * menu appears. Any other contact gets a one-item menu and then a confirmation dialog.
	 */
	public class ContactOnItemLongClickListener implements
			AdapterView.OnItemLongClickListener {
		private ArrayList<Contacts> contacts;

		public ContactOnItemLongClickListener(ArrayList<Contacts> mContacts) {

			this.contacts = mContacts;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			Contacts c = contacts.get(position);
			String partnerId = c.getPartnerId();
			int pid = Integer.parseInt(partnerId);
			if (CommonData.MEME_GIRL == pid || CommonData.MEME_BOY == pid || ContactsActivity.this.id == pid) {
				return false;

			}
			final String contactDisplayname = contacts.get(position)
					.getDisplayName();
			final String deleteContactPrompt = getResources().getString(
					R.string.delete_contact_prompt);
			final String[] items = { deleteContactPrompt };

			new AlertDialog.Builder(ContactsActivity.this)
					.setTitle(contactDisplayname)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:
								String deleteContactPromptStart = getResources()
										.getString(
												R.string.delete_contact_prompt_start);
								String deleteContactPromptEnd = getResources()
										.getString(
												R.string.delete_contact_prompt_end);

								// The prompt is the start text, a space, the contact's display
								// name, a space and the end text.
								String dialogMessage = deleteContactPromptStart
										+ " " + contactDisplayname + " "
										+ deleteContactPromptEnd;

								new AlertDialog.Builder(ContactsActivity.this)
										.setTitle(R.string.delete_contact_prompt)
										.setMessage(dialogMessage)
										.setPositiveButton(
												R.string.confirm,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

														// The contact and its list are captured only when
														// the user confirms, so ServerReceiver knows which
														// row to remove when the reply comes.
														contactDel = contacts
																.get(position);
														delContacts = contacts;
														// Needs the service to be connected, and sends the
														// partner id as an int.
														memeServer
																.sendDelPartner(Integer
																		.parseInt(contactDel
																				.getPartnerId()));

														progressDialog = new ProgressDialog(
																ContactsActivity.this);
														progressDialog
																.setProgressStyle(ProgressDialog.STYLE_SPINNER);
														progressDialog.setIcon(R.drawable.icon);
														String wait = getBaseContext()
																.getResources()
																.getString(
																		R.string.del_doing);
														progressDialog
																.setMessage(wait);
														progressDialog
																.setCancelable(false);
														progressDialog.show();
														// Any earlier timer is cancelled first, so only one
														// timeout is pending at a time.
														if (outtime != null) {
															try {
																outtime.cancel();
															} catch (Exception e) {
															}
															outtime = null;
														}
														// The TimerTask runs on the Timer's own thread after
														// 60000 ms (60 seconds), so it posts message 3
														// instead of touching views itself.
														outtime = new Timer();
														outtime.schedule(
																new TimerTask() {
																	public void run() {
																		Message msg = new Message();
																		msg.what = 3;
																		handler.sendMessage(msg);
																	}
																}, 60000);

													}
												})
										.setNegativeButton(
												R.string.cancel,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.cancel();
													}
												}).show();

								break;

							}
						}
					}).show();
			return true;// 返回true表示长按事件已处理
		}

	}


	/**
	 * getItem returns null and getItemId returns 0, so the listeners read contacts from their own
	 * lists, not from the adapter.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Contacts> data;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public ArrayList<Contacts> getData() {
			return data;
		}

		public void setData(ArrayList<Contacts> data) {
			this.data = data;
		}

		@Override
		public int getCount() {

			// setData must be called before the list asks for a count.
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Contacts c = data.get(position);
			int pid = Integer.parseInt(c.getPartnerId());
			String username = c.getUserName();
			String realname = c.getDisplayName();

			// A row gets the header layout when it is first or when its key differs from the row
			// above. Because charList is indexed by the same position, it must have been built
			// from this adapter's data. convertView is never reused; a view is inflated for every
			// call.
			if (position == 0
					|| !(charList.get(position).equals(charList
							.get(position - 1)))) {
				ViewHolder1 holder1 = new ViewHolder1();
				convertView = mInflater.inflate(R.layout.contacts_list_item_a,
						null);
				holder1.headimg = (ImageView) convertView
						.findViewById(R.id.headimage);
				// The avatar is read from storagePath + "/" + pid + ".png"; a null result falls
				// back to the default header drawable.
				Bitmap bm = Utils.getBitMapFromSDcard(Utils.storagePath + "/"
						+ pid +".png");

				// Built-in ids always use bundled drawables and ignore any stored file.
				if (CommonData.MEME_GIRL == pid) {
					holder1.headimg.setScaleType(ImageView.ScaleType.CENTER);
					holder1.headimg.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.wrap_header_init));
					holder1.headimg.setImageDrawable(getResources().getDrawable(
							R.drawable.meme_secretary_girl));
				} else if (CommonData.MEME_BOY == pid) {

					holder1.headimg.setScaleType(ImageView.ScaleType.CENTER);
					holder1.headimg.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.wrap_header_init));
					holder1.headimg.setImageDrawable(getResources().getDrawable(
							R.drawable.meme_secretary_boy));
				} else {
					if (bm == null) {
						holder1.headimg.setScaleType(ImageView.ScaleType.CENTER);
						holder1.headimg.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.wrap_header_init));
						holder1.headimg.setImageDrawable(getResources().getDrawable(
								R.drawable.header));
					} else {
						holder1.headimg.setScaleType(ImageView.ScaleType.CENTER);
						holder1.headimg.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.wrap_header_init));
						holder1.headimg.setImageBitmap(bm);
					}
				}
				holder1.name = (TextView) convertView.findViewById(R.id.name);
				holder1.username = (TextView) convertView
						.findViewById(R.id.username);
				holder1.aText = (TextView) convertView.findViewById(R.id.atext);
				holder1.name.setText(realname);
				holder1.username.setText(username);
				// The header text is the row's key, for example the person_self label on row 0.
				String birth_char = charList.get(position);
				holder1.aText.setText(birth_char);

			} else {

				// A row inside a section uses the plain layout, which has no header text.
				ViewHolder holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.contacts_list_item,
						null);
				holder.headimg = (ImageView) convertView
						.findViewById(R.id.headimage);
				Bitmap bm = Utils.getBitMapFromSDcard(Utils.storagePath + "/"
						+ pid + ".png");

				if (CommonData.MEME_GIRL == pid) {
					holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
					holder.headimg.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.wrap_header_init));
					holder.headimg.setImageDrawable(getResources().getDrawable(
							R.drawable.meme_secretary_girl));
				} else if (CommonData.MEME_BOY == pid) {
					holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
					holder.headimg.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.wrap_header_init));
					holder.headimg.setImageDrawable(getResources().getDrawable(
							R.drawable.meme_secretary_boy));

				} else {
					if (bm == null) {
						holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
						holder.headimg.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.wrap_header_init));
						holder.headimg.setImageDrawable(getResources().getDrawable(
								R.drawable.header));
					} else {
						holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
						holder.headimg.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.wrap_header_init));
						holder.headimg.setImageBitmap(bm);
					}

				}

				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.username = (TextView) convertView
						.findViewById(R.id.username);
				holder.name.setText(realname);
				holder.username.setText(username);
			}
			return convertView;
		}

	}

	public final class ViewHolder {
		public ImageView headimg;
		public TextView name;
		public TextView username;

	}

	/**
	 * Same as ViewHolder plus aText, the section header label used by the header layout.
	 */
	public final class ViewHolder1 {
		public ImageView headimg;
		public TextView name;
		public TextView username;
		public TextView aText;

	}

	/**
	 * Reacts only to "otherlogin". Confirming the dialog clears the stored username, email,
	 * password, realname and telephone, unwinds the screen stack and opens LoginActivity.
	 */
	public class MsgHelperReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("msg");
			// Blank messages are ignored.
			if (msg.trim().length() == 0) {
				return;
			}
			if (msg.equals("otherlogin")) {

				AlertDialog.Builder promptDialog = new AlertDialog.Builder(
						ContactsActivity.this);
				promptDialog.setMessage(R.string.other_login);
				promptDialog.setNegativeButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								prefs = getSharedPreferences(
										"com.obletra.chat_preferences",
										MODE_PRIVATE);
								editor = prefs.edit();// 获取编辑器
								editor.putString("username", "");
								editor.putString("email", "");
								editor.putString("password", "");
								editor.putString("realname", "");
								editor.putString("telephone", "");
								editor.commit();

								// If the stack is not empty, it is first reduced to
								// FunctionActivity, and then one more screen is popped before the
								// login screen starts.
								int s = ScreenManager.getStackSize();
								// 如果栈中还有界面则回退到FunctionActivity界面
								if (s > 0) {
									ScreenManager
											.getScreenManager()
											.popAllActivityExceptOne(
													FunctionActivity.class);

								}
								ScreenManager.getScreenManager().popActivity();
								Intent intent = new Intent(ContactsActivity.this,
										LoginActivity.class);
								startActivity(intent);
							}
						});
				promptDialog.show();
			}
		}

	}
	
	/**
	 * Handles JSON server messages, of which only mt 38, the reply to a delete request, is acted
	 * on. A d of 0 removes the contact; any other d shows an error.
	 */
	private class ServerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("msg");
			if (msg.trim().length() == 0) {// 过滤掉空消息
				return;
			}
			if (msg.startsWith("{")) {

				JSONObject jo = null;
				try {
					// A parse failure is only logged; jo stays null and the message is dropped.
					jo = new JSONObject(msg);
				} catch (JSONException e) {
					e.printStackTrace();

				}
				try {
					if (jo != null && jo.getInt("mt") == 38) {
						// Any reply cancels the timeout, so message 3 is not posted afterwards.
						if (outtime != null) {
							try {
								outtime.cancel();
							} catch (Exception e) {
							}
							outtime = null;
						}
						int d = jo.getInt("d");
						if (d == 0) {
							// When no delete was started from this screen, contactDel is null and
							// only the progress dialog is closed.
							if (contactDel != null) {

								Toast.makeText(ContactsActivity.this,
										R.string.del_success,
										Toast.LENGTH_LONG).show();
								// First deletes the stored messages for the partner, at
								// CONTENT_NEW_URI plus its id, then deletes the contact row at the
								// contacts URI plus the same id.
								Uri aMsgUri = Uri
										.withAppendedPath(
												ChatDatabase.Msg.CONTENT_NEW_URI,
												contactDel.getPartnerId());
								cr.delete(aMsgUri, null, null);
								Uri aContactsUri = Uri
										.withAppendedPath(
												ChatDatabase.Contacts.CONTENT_URI,
												contactDel.getPartnerId());
								cr.delete(aContactsUri, null, null);
								// The contact is removed from both lists; when delContacts is
								// mContacts, the second remove finds nothing.
								mContacts.remove(contactDel);
								delContacts.remove(contactDel);

								if (adapter == null) {
									adapter = new MyAdapter(ContactsActivity.this);
								}
								// The listeners are not replaced, but they already hold this same
								// list object, so row positions still match after the removal.
								adapter.setData(delContacts);
								returnFirstCharList(delContacts);
								list.clearChoices();
								list.setAdapter(adapter);

							}
							progressDialog.dismiss();

						} else {
							progressDialog.dismiss();
							AlertDialog.Builder errorDialog = new AlertDialog.Builder(
									ContactsActivity.this);
							errorDialog.setTitle(R.string.error);
							errorDialog.setMessage(R.string.del_failed);
							errorDialog.setNegativeButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									});
							errorDialog.show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
			
				// Text that does not start with "{" is shown in a toast after the
				// illegal_information string.
				String illegal_information=getResources().getString(R.string.illegal_information);
			
				Toast.makeText(ContactsActivity.this, illegal_information+msg,
						Toast.LENGTH_LONG).show();
			}

		}

	}

}
