/*
 * Shows the signed-in user's conversation list, one row per chat partner with the latest message,
 * its time and its delivery state, and handles the login, reconnect and server push traffic that
 * arrives while this screen exists. onCreate checks the stored credentials and sends the user to
 * LoginActivity if they are missing. Otherwise it starts the service, wires the buttons and search
 * box, and calls getChatMsgs, which fills partnerIDs and msgHMap on a worker thread. Server
 * broadcasts reach dealMessage on a new thread each; it edits those two collections and posts
 * GUI_FLUSH, and flush rebuilds the sorted msgTSet from msgHMap and rebinds MyAdapter.
 * myMessageHandler drives the progress bar and list refresh, while handler runs filtering, the
 * login retry with its 60-second timeout, and the login error dialogs.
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.obletra.chat.core.ChatDatabase;
import com.obletra.chat.core.ChatMsg;
import com.obletra.chat.core.ContactInfo;
import com.obletra.chat.core.ContactList;
import com.obletra.chat.core.Contacts;
import com.obletra.chat.core.ScreenManager;
import com.obletra.chat.core.Utils;
import com.obletra.chat.utils.CommonData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Before pushing itself, onCreate asks ScreenManager to pop the other tracked activities, keeping
 * this class.
 */
public class FunctionActivity extends Activity {
	private ProgressBar progressBarHorizontal;
	/**
	 * Holds either the full sorted list or the search results, whichever was last passed to
	 * setData.
	 */
	private MyAdapter adapter;
	private EditText contactUsernameText;
	private Button composeButton;
	private Button contactsButton;
	private Button settingsButton;
	private Button editorButton;
	private ListView conversationList;
	private TextView empty_textView;
	/**
	 * Set only in onServiceConnected, so it is null until the binding made in onStart connects and
	 * again after onServiceDisconnected.
	 */
	private MemeServer memeServer;
	/**
	 * Suffix strings from resources that timeLongToString places after the month number and the
	 * day number.
	 */
	private String monthPrompt;
	private String dayPrompt;
	/**
	 * Partner ids as strings, one per conversation row; changed through the partnerIDs_ helpers
	 * under lock_partnerIDs, by getChatMsgs and by incoming messages.
	 */
	private HashSet<String> partnerIDs;
	/**
	 * Latest message per partner id, keyed like partnerIDs; flush copies its values into msgTSet,
	 * so a row exists only if its entry is here.
	 */
	private HashMap<String, ChatMsg> msgHMap;
	private TextView function_title;
	/**
	 * Sorted snapshot of msgHMap rebuilt by flush; the order and the merging of equal entries
	 * follow ChatMsg's compareTo.
	 */
	private TreeSet<ChatMsg> msgTSet;
	/**
	 * Filter results; handler replaces this with a new list on every message it handles, whatever
	 * the message kind.
	 */
	private ArrayList<ChatMsg> searchContacts;
	/**
	 * Login timeout timer; the retry path cancels any earlier one before scheduling, and a login
	 * result cancels it so that no what=3 is posted.
	 */
	private Timer outtime;
	private ProgressDialog progressDialog;

	private ServerReceiver serverReceiver;
	private MsgHelperReceiver msgreceiver;
	/**
	 * Incoming messages whose sender is not in the local contacts table, held until an mt 33
	 * message supplies their display name.
	 */
	private ArrayList<ChatMsg> waitShow;

	/**
	 * Set once the offline requests have been sent from onCreate, so they go out at most once per
	 * instance.
	 */
	private boolean checkOfflineInfro;
	/**
	 * List position of the last long-pressed row, read later by the dialog callbacks that run
	 * after the long press returns.
	 */
	private int alertPosition = -1;
	/**
	 * Indexes of the long-press dialog items; they must match the order of the items array built
	 * in onItemLongClick.
	 */
	private final int OPEN_CONVERSATION = 0;
	private final int DELETE_CONVERSATION = 1;
	private SharedPreferences prefs = null;
	private android.content.SharedPreferences.Editor editor;
	/**
	 * Separate monitors for partnerIDs, msgHMap and whole reloads; no collection helper takes
	 * another collection's lock.
	 */
	private final Object lock_partnerIDs = new Object();
	private final Object lock_msgHMap = new Object();
	private final Object lock_query = new Object();
	ContentResolver resolver;
	private MemeProvider.DatabaseHelper dbHelper;

	public final static String PAR_KEY = "com.meme.par";
	protected static final int GUI_STOP_NOTIFIER = 0x108;// 停止刷新通知
	protected static final int GUI_THREADING_NOTIFIER = 0x109;// 线程刷新通知
	protected static final int GUI_FLUSH = 0x110;

	/**
	 * Non-null while a login error dialog from startErrorDialog is showing; it is used to keep
	 * that to one dialog at a time.
	 */
	AlertDialog.Builder errorDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_function);

		progressBarHorizontal = (ProgressBar) findViewById(R.id.ProgressBar);

		// Static flags on the service; onDestroy clears OnHomeOrChat and the Back key clears
		// OnApp.
		MemeServer.OnHomeOrChat = true;
		MemeServer.OnApp = true;

		if (ScreenManager.getStackSize() > 0) {
			ScreenManager.getScreenManager()
					.popAllActivityExceptOne(getClass());
		}
		ScreenManager.getScreenManager().pushActivity(this);
		// Registered once here and unregistered only in onDestroy, so server messages are still
		// handled while the activity is stopped, unlike msgreceiver.
		if (serverReceiver == null) {
			serverReceiver = new ServerReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obletra.chat.msg");
			// Only senders holding this permission can deliver to the receiver.
			registerReceiver(serverReceiver, filter, "com.obletra.chat.permission.BROADCAST", null);
		}
		prefs = this.getSharedPreferences("com.obletra.chat_preferences",
				Context.MODE_PRIVATE);
		resolver = getContentResolver();
		if (prefs != null) {
			String username = prefs.getString("username", "");
			String pwd = prefs.getString("password", "");
			String email = prefs.getString("email", "");

			// An empty password, or an empty username together with an empty email, sends the user
			// to login; the rest of setup is skipped, so the views, collections and adapter stay
			// null.
			if ("".equals(pwd)) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				ScreenManager.getScreenManager().popActivity(this);
			} else if (("".equals(username) && "".equals(email))) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				ScreenManager.getScreenManager().popActivity(this);
			} else {
				// Sets Utils.storagePath, which getView uses to find avatar files named after
				// partner ids.
				Utils.initStoragePath(getApplicationContext());
				function_title = (TextView) findViewById(R.id.function_title);

				// 更新进度条
				Message m=new Message();
				// The handler runs this later on the main looper, so the bar and the loading title
				// appear after onCreate returns.
				m.what=GUI_THREADING_NOTIFIER;
				myMessageHandler.sendMessage(m);
				
				// One database per account, for example userid "42" gives memechat.sqlite42; a
				// helper that already exists is kept, and dbHelper is set only here, so onDestroy
				// closes only a helper this instance created.
				if (MemeProvider.getmOpenHelper() == null) {
					String user_id = prefs.getString("userid", "");
					String dbName = "memechat.sqlite" + user_id;
					MemeProvider.setDATABASE_NAME(dbName);
					dbHelper = new MemeProvider.DatabaseHelper(this);
					MemeProvider.setmOpenHelper(dbHelper);
				}
				// startService keeps MemeServer running on its own, apart from the binding made in
				// onStart.
				if (memeServer == null) {
					Intent i = new Intent(FunctionActivity.this,
							MemeServer.class);
					startService(i);
				} else {
					if (!checkOfflineInfro) {
						checkOfflineInfro = true;

						if (prefs != null) {
							String userid = prefs.getString("userid", "");
							if (!"".equals(userid)) {
								// Integer.parseInt throws NumberFormatException if the stored
								// userid is not numeric.
								memeServer
										.sendGetOffLineInfor(Integer
												.parseInt(userid));
								memeServer
										.sendGetOffLineReceipt(Integer
												.parseInt(userid));
								memeServer
										.sendGetOfflineSystemMsg(Integer
												.parseInt(userid));
							}
						}
					}
				}

				editorButton = (Button) findViewById(R.id.editor_button);
				composeButton = (Button) findViewById(R.id.compose_button);
				contactsButton = (Button) findViewById(R.id.contacts_button);
				settingsButton = (Button) findViewById(R.id.settings_button);
				conversationList = (ListView) findViewById(R.id.coversations_list);
				contactUsernameText = (EditText) findViewById(R.id.contact_username);
				empty_textView = (TextView) FunctionActivity.this
						.findViewById(R.id.empty_view);

				monthPrompt = FunctionActivity.this.getResources().getString(
						R.string.month_prompt);
				dayPrompt = FunctionActivity.this.getResources().getString(
						R.string.day_prompt);

				// Created before getChatMsgs starts its thread, because that thread and every
				// handler use them.
				partnerIDs = new HashSet<String>();
				msgHMap = new HashMap<String, ChatMsg>();
				msgTSet = new TreeSet<ChatMsg>();
				adapter = new MyAdapter(this);

				// Returns at once; the worker thread posts GUI_STOP_NOTIFIER when both queries
				// finish, and that message does the first flush.
				getChatMsgs();

				// Giving focus to this text view keeps the search field from being focused when
				// the screen opens.
				TextView textView_focus = (TextView) findViewById(R.id.textView_focus);
				textView_focus.setFocusable(true);
				textView_focus.requestFocus();
				textView_focus.setFocusableInTouchMode(true);
				textView_focus.requestFocusFromTouch();

				composeButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(FunctionActivity.this,
								ComposeActivity.class);
						FunctionActivity.this.startActivity(intent);
					}
				});

				contactsButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(FunctionActivity.this,
								ContactsActivity.class);
						FunctionActivity.this.startActivity(intent);
					}
				});

				settingsButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(FunctionActivity.this,
								Setting.class);
						FunctionActivity.this.startActivity(intent);
					}
				});

				contactUsernameText.addTextChangedListener(new TextWatcher() {

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					// Blank text restores the full sorted list, or leaves the list alone if
					// msgTSet is empty; any other text goes to handler as what=1 for a substring
					// filter on display names.
					public void afterTextChanged(Editable s) {
						String contactName = s.toString();
						if (contactName == null
								|| contactName.trim().equals("")) {
							if (msgTSet.size() > 0) {
								adapter.setData(msgTSet);
								conversationList.clearChoices();
								conversationList.setAdapter(adapter);
							}
						} else {
							Message msg = new Message();
							msg.what = 1;
							msg.obj = contactName;
							handler.sendMessage(msg);
						}
					}
				});

				contactUsernameText
						.setOnEditorActionListener(new OnEditorActionListener() {

							// On the search action or Enter, the raw text goes to sendSearchUser
							// when the service is bound; returning false lets the default editor
							// action run as well.
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								if (actionId == EditorInfo.IME_ACTION_SEARCH
										|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
									String inputString = contactUsernameText
											.getText().toString();
									if (inputString != null
											&& memeServer != null) {
										memeServer.sendSearchUser(inputString);
									}
								}
								return false;
							}
						});
				editorButton.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(FunctionActivity.this,
								EditorActivity.class);
						Bundle mBundle = new Bundle();
						// Passes a copy of msgTSet in sorted order, so the editor gets every
						// conversation, not the filtered rows.
						mBundle.putParcelableArrayList("conversationInfo",
								new ArrayList<ChatMsg>(msgTSet));
						intent.putExtras(mBundle);
						FunctionActivity.this.startActivity(intent);
					}
				});

				conversationList
						.setOnItemClickListener(new ContactOnItemClickListener());

				conversationList
						.setOnItemLongClickListener(new OnItemLongClickListener() {
							// Offers Open or Delete for the pressed row through a two-item dialog.
							public boolean onItemLongClick(
									AdapterView<?> parent, View view,
									int position, long row) {

								String openConver = FunctionActivity.this
										.getResources().getString(
												R.string.open_conversation_prompt);
								String delConver = FunctionActivity.this
										.getResources().getString(
												R.string.delete_conversation_prompt);
								// This position indexes adapter.getData(), which is the filtered
								// list while a search is active, not msgTSet.
								alertPosition = position;
								String[] items = new String[] { openConver,
										delConver };

								new AlertDialog.Builder(FunctionActivity.this)
										.setTitle(R.string.choose)
										.setItems(items,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int item) {
														switch (item) {
														case OPEN_CONVERSATION: // open
																				// conversation
															ChatMsg chatMsg = (ChatMsg) adapter
																	.getData()
																	.get(alertPosition);
															Intent intent = new Intent(
																	FunctionActivity.this,
																	MyChatRoom.class);
															intent.putExtra(
																	"partner",
																	chatMsg);
															FunctionActivity.this
																	.startActivity(intent);
															break;

														case DELETE_CONVERSATION: // delete
																					// conversation
															String delConverPromptStart = FunctionActivity.this
																	.getResources()
																	.getString(
																			R.string.delete_conversation_prompt_start);
															String delConverPromptEnd = FunctionActivity.this
																	.getResources()
																	.getString(
																			R.string.delete_conversation_prompt_end);
															// The partner id comes from the adapter's current
															// rows; the display name is then looked up in
															// msgHMap by that id.
															final String partner_id = ((ChatMsg) adapter
																	.getData()
																	.get(alertPosition))
																	.getPartner_id();
															String contactName = msgHMap
																	.get(partner_id)
																	.getPartner_display_name();
															String delConverPrompt = delConverPromptStart
																	+ " "
																	+ contactName
																	+ " "
																	+ delConverPromptEnd;

															new AlertDialog.Builder(
																	FunctionActivity.this)
																	.setTitle(
																			R.string.delete_confirm)
																	.setMessage(
																			delConverPrompt)
																	.setPositiveButton(
																			R.string.confirm,
																			new DialogInterface.OnClickListener() {
																				public void onClick(
																						DialogInterface dialoginterface,
																						int i) {

																					// The database delete runs on a worker thread, while
																					// the in-memory entries are removed and the list
																					// redrawn at once on the UI thread.
																					new Thread() {
																						public void run() {
																							resolver.delete(
																									ChatDatabase.Msg.CONTENT_URI,
																									"partner_id=?",
																									new String[] { partner_id });
																						}
																					}
																							.start();

																					partnerIDs_remove(partner_id);
																					msgHMap_remove(partner_id);
																					flush();
																					// Removing the last conversation brings back the
																					// empty-list text.
																					if (partnerIDs
																							.size() < 1) {
																						empty_textView
																								.setVisibility(View.VISIBLE);
																					}
																				}
																			})
																	.setNegativeButton(
																			R.string.cancel,
																			new DialogInterface.OnClickListener() {
																				public void onClick(
																						DialogInterface dialog,
																						int id) {
																					dialog.cancel();
																				}
																			})
																	.show();
															break;

														default:
															break;
														}
													}
												}).show();
								// Returning true consumes the long press, so the item click
								// listener does not also open the chat.
								return true;
							}
						});
			}
		} else {
			// With no preferences object the activity goes to login and posts GUI_STOP_NOTIFIER.
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			ScreenManager.getScreenManager().popActivity(this);
			// 停止更新进度
			Message mm=new Message();
			mm.what=GUI_STOP_NOTIFIER;
			myMessageHandler.sendMessage(mm);
		}

	}

	/**
	 * Built with the default constructor while the activity is being created, so it is tied to the
	 * main looper and runs every message on the UI thread, including those posted from worker
	 * threads.
	 */
	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GUI_STOP_NOTIFIER:
				// Draws the loaded conversations first, then replaces the loading title and hides
				// the bar.
				flush();
				function_title.setText(R.string.conversation_prompt); // 更新进度标题
				progressBarHorizontal.setVisibility(View.INVISIBLE); // 更新进度条隐藏标题
				// The bar ends up GONE, so it no longer takes any layout space.
				progressBarHorizontal.setVisibility(View.GONE);
				if (partnerIDs.size() < 1) {
					empty_textView.setVisibility(View.VISIBLE);
				} else {
					empty_textView.setVisibility(View.INVISIBLE);
				}
				break;
			case GUI_THREADING_NOTIFIER:
				progressBarHorizontal.setVisibility(View.VISIBLE); // 更新进度条隐藏标题
				function_title.setText(R.string.data_loading); // 更新进度标题
				break;
			case GUI_FLUSH:
				flush();
				// Hides the empty-list text only when the count is exactly 1, which is the case
				// after the first conversation arrives on an empty list; other counts leave the
				// text as it was.
				if (partnerIDs.size() == 1) {
					empty_textView.setVisibility(View.INVISIBLE);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Does nothing until the service is bound.
	 */
	public void sendAddressBook(ArrayList<ContactInfo> newContacts) {
		if (memeServer != null) {
			memeServer.sendAddressBook(newContacts);
		}
	}

	/**
	 * Clears both collections, reads the distinct partner ids, then queries CONTENT_NEW_URI with
	 * each id appended and stores the rows in msgHMap before posting GUI_STOP_NOTIFIER; lock_query
	 * keeps overlapping reloads from onRestart and mt 44 from interleaving.
	 */
	private void getChatMsgs() {
		try {
			new Thread() {
				public void run() {
					synchronized (lock_query) {
						partnerIDs_clear();
						msgHMap_clear();

						// The static flag is true only for the duration of this query and is reset
						// right after it.
						MemeProvider.distinct = true;
						Cursor cursor = resolver.query(
								ChatDatabase.Msg.CONTENT_URI,
								new String[] { "partner_id" },
								null, null, null);
						MemeProvider.distinct = false;
						while (cursor.moveToNext()) {
							String partner_id = cursor.getString(cursor
									.getColumnIndex("partner_id"));
							partnerIDs_add(partner_id);
						}
						cursor.close();

						for (String partner_id : partnerIDs_copy()) {
							Uri uri = ContentUris.withAppendedId(
									ChatDatabase.Msg.CONTENT_NEW_URI,
									Long.parseLong(partner_id));
							Cursor cursorLatestMsg = resolver.query(uri, null,
									null, null, null);
							// Each row overwrites the entry for the same id, so the last row the
							// cursor returns is the one kept.
							while (cursorLatestMsg.moveToNext()) {
								ChatMsg chatMsg = new ChatMsg();
								chatMsg.setPartner_id(cursorLatestMsg
										.getString(cursorLatestMsg
												.getColumnIndex("partner_id")));
								chatMsg.setMsg_id(cursorLatestMsg
										.getString(cursorLatestMsg
												.getColumnIndex("msgid")));
								chatMsg.setPartner_display_name(cursorLatestMsg
										.getString(cursorLatestMsg
												.getColumnIndex("partner_display_name")));
								chatMsg.setMessage(cursorLatestMsg
										.getString(cursorLatestMsg
												.getColumnIndex("message")));
								chatMsg.setRead_state(cursorLatestMsg
										.getInt(cursorLatestMsg
												.getColumnIndex("read_state")));
								chatMsg.setWas_me(cursorLatestMsg.getInt(cursorLatestMsg
										.getColumnIndex("was_me"))==1?true:false);
								// Stored as a string and parsed here; getView treats the value as
								// seconds and multiplies it by 1000.
								chatMsg.setSendtime(Long
										.parseLong(cursorLatestMsg
												.getString(cursorLatestMsg
														.getColumnIndex("sendtime"))));
								msgHMap_put(partner_id, chatMsg);
							}
							cursorLatestMsg.close();
						}
						// 停止通知消息
						Message mm=new Message();
						mm.what=GUI_STOP_NOTIFIER;
						myMessageHandler.sendMessage(mm);
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		// Bound in every onStart and unbound in onStop; onServiceConnected does the login checks
		// and the resync.
		bindService(new Intent(FunctionActivity.this, MemeServer.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
		// Registered in onStart and unregistered in onStop, so the other-login prompt can only
		// appear while the activity is started.
		msgreceiver = new MsgHelperReceiver();
		new IntentFilter();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obletra.chat.msghelper");
		registerReceiver(msgreceiver, filter, "com.obletra.chat.permission.BROADCAST", null);
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Clearing the field fires afterTextChanged, which puts back the full list if msgTSet is
		// not empty.
		contactUsernameText.setText("");
		// 更新进度标题
		Message m=new Message();
		m.what=GUI_THREADING_NOTIFIER;
		myMessageHandler.sendMessage(m);
		
		getChatMsgs();
		// Draws whatever msgHMap holds right now; the reload posts GUI_STOP_NOTIFIER, which draws
		// again when it finishes.
		flush();
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// bound in onStart, whether or not it has connected yet
		unbindService(serviceConnection);
		unregisterReceiver(msgreceiver);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// serverReceiver was registered in onCreate, so it is unregistered here rather than in
		// onStop.
		unregisterReceiver(serverReceiver);
		MemeServer.OnHomeOrChat = false;
		if(dbHelper!=null){
			dbHelper.getReadableDatabase().close();
		}
		super.onDestroy();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			memeServer = ((MemeServer.LocalBinder) service).getService();
			// All three of username, password and email must be non-empty here, which is stricter
			// than the check in onCreate.
			if (prefs != null) {
				String username = prefs.getString("username", "");
				String pwd = prefs.getString("password", "");
				String email = prefs.getString("email", "");
				if (!"".equals(pwd) && !"".equals(username)
						&& !"".equals(email)) {
					// loginTemp becomes true when dealMessage handles mt 3 with d 0.
					if (MemeServer.loginTemp == true) {
						if (MemeServer.checkSoket()) {
							// The flag is cleared before the resync, so a later bind does not
							// repeat it.
							if (MemeServer.needGetInfor) {
								MemeServer.needGetInfor = false;

								// Rows with read_state 0 are NOT_SENT messages; they are handed to
								// sendNoSendMsg.
								Cursor c = resolver.query(
										ChatDatabase.Msg.CONTENT_URI, null,
										"read_state=?", new String[] { "0" },
										null);

								ArrayList<ChatMsg> list = ChatMsg
										.fetchAllMsgs(c);
								c.close();
								if (memeServer != null) {
									memeServer.sendNoSendMsg(list);

									// ContactList reports address book changes through
									// addressBookHandler, which forwards them to the service.
									ContactList contactList = new ContactList(
											memeServer, addressBookHandler);
									contactList.observerContact();
									contactList.updataContacts();

									String userid = prefs.getString("userid",
											"");
									if (!"".equals(userid)) {
										memeServer.sendGetOffLineInfor(Integer
												.parseInt(userid));
										memeServer
												.sendGetOffLineReceipt(Integer
														.parseInt(userid));
										memeServer
												.sendGetOfflineSystemMsg(Integer
														.parseInt(userid));
										// The contact list is requested only when there are no
										// local conversations.
										if (partnerIDs.size() == 0) {
											memeServer.sendGetContacts(Integer
													.parseInt(userid));
										}
									}
								}
							}
						} else {
							// The socket is down even though loginTemp is set, so it is closed and
							// what=2 starts a fresh login.
							MemeServer.closeSoket();

							new Thread() {
								public void run() {
									Message msg = new Message();
									msg.what = 2;
									handler.sendMessage(msg);
								}
							}.start();
						}
					} else {
						// Not logged in: what=2 starts the login flow if the network allows it.
						new Thread() {
							public void run() {
								Message msg = new Message();
								msg.what = 2;
								handler.sendMessage(msg);
							}
						}.start();
					}
				} else {
					Intent intent = new Intent(FunctionActivity.this,
							LoginActivity.class);
					startActivity(intent);
					ScreenManager.getScreenManager().popActivity(
							FunctionActivity.this);
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// Later sends are skipped by the null checks until the service binds again.
			memeServer = null;
		}
	};

	private void partnerIDs_clear() {
		synchronized (lock_partnerIDs) {
			partnerIDs.clear();
		}
	}

	private void partnerIDs_add(String id) {
		synchronized (lock_partnerIDs) {
			partnerIDs.add(id);
		}
	}

	// what to go through while a message from a new partner may add to the set
	private String[] partnerIDs_copy() {
		synchronized (lock_partnerIDs) {
			return partnerIDs.toArray(new String[0]);
		}
	}

	private void partnerIDs_remove(String id) {
		synchronized (lock_partnerIDs) {
			partnerIDs.remove(id);
		}
	}

	private void msgHMap_clear() {
		synchronized (lock_msgHMap) {
			msgHMap.clear();
		}
	}

	private void msgHMap_put(String key, ChatMsg chatMsg) {
		synchronized (lock_msgHMap) {
			msgHMap.put(key, chatMsg);
		}
	}

	private void msgHMap_remove(String key) {
		synchronized (lock_msgHMap) {
			msgHMap.remove(key);
		}
	}

	/**
	 * Copies under lock_msgHMap so a concurrent put cannot change the values mid-copy; setData
	 * then gives the adapter its own list, and setAdapter makes the ListView reload it.
	 */
	private void flush() {
		synchronized (lock_msgHMap) {
			msgTSet.clear();
			msgTSet.addAll(msgHMap.values());
		}
		adapter.setData(msgTSet);
		conversationList.clearChoices();
		conversationList.setAdapter(adapter);
	}

	/**
	 * read_state codes; getView maps them to status icons, mt 7 sets SENT, incoming messages set
	 * UNREAD, and mt 29 sets READ.
	 */
	private final int NOT_SENT = 0;// 未发出
	private final int SENT = 1; // 已发出，未确认收到(成功)
	private final int UNREAD = 2; // 对方未读,或收到后服务器返回收到回执
	private final int READ = 3; // 对方已读

	/**
	 * what codes: 1 filters by name, 2 retries login, 3 is the login timeout, and 4, 5 and 6 are
	 * the failures for mt 3 with d 1, d 2 or any other nonzero d.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			searchContacts = new ArrayList<ChatMsg>();
			switch (msg.what) {
			case 1:
				String contactName = (String) msg.obj;
				// Holding lock_msgHMap keeps flush from rebuilding msgTSet while this loop reads
				// it.
				synchronized (lock_msgHMap) {
					if (msgTSet != null && !msgTSet.isEmpty()) {
						for (ChatMsg temp : msgTSet) {
							// contains is case-sensitive: "an" matches "Dana" but not "Anna".
							if (temp.getPartner_display_name().contains(
									contactName)) {
								searchContacts.add(temp);
							}
						}
						if (msgTSet.size() > 0) {
							adapter.setData(searchContacts);
						}
						conversationList.clearChoices();
						conversationList.setAdapter(adapter);
					}
				}
				break;
			case 2:

				// Runs only when not logged in and the service is bound; results 0 and 2 from
				// isNetworkAvailable show a toast, and any other value goes ahead with the login.
				if (!MemeServer.loginTemp && memeServer != null) {
					int d = Utils.isNetworkAvailable(FunctionActivity.this);
					if (d == 0) {
						Toast.makeText(FunctionActivity.this,
								R.string.net_not_available, Toast.LENGTH_LONG)
								.show();
					} else if (d == 2) {
						Toast.makeText(FunctionActivity.this,
								R.string.net_not_support, Toast.LENGTH_LONG)
								.show();
					} else {
						String username = prefs.getString("username", "");
						String pwd = prefs.getString("password", "");

						// Cancels any earlier timer so only one timeout is pending.
						if (outtime != null) {
							try {
								outtime.cancel();
							} catch (Exception e) {

							}
							outtime = null;
						}
						outtime = new Timer();
						// After 60000 ms, that is 60 seconds, what=3 is posted unless a login
						// result cancels the timer first.
						outtime.schedule(new TimerTask() {
							public void run() {
								Message msg = new Message();
								msg.what = 3;
								handler.sendMessage(msg);
							}
						}, 60000);
						memeServer.sendLogin(username, pwd, false);

						progressDialog = new ProgressDialog(
								FunctionActivity.this);
						progressDialog.setProgressStyle(0);
						progressDialog.setIcon(R.drawable.icon);
						String wait = getBaseContext().getResources()
								.getString(R.string.loginingwait);
						progressDialog.setMessage(wait);
						// It cannot be cancelled, so it stays up until a result or the timeout
						// dismisses it.
						progressDialog.setCancelable(false);
						progressDialog.show();
					}
				}
				break;
			case 3:
				// The error is shown only if login still has not succeeded; a success that arrived
				// in the meantime just loses the dialog.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (!MemeServer.loginTemp) {
					MemeServer.closeSoket();
					// A local builder, separate from the errorDialog field, so startErrorDialog's
					// one-at-a-time check does not cover this dialog.
					AlertDialog.Builder errorDialog = new AlertDialog.Builder(
							FunctionActivity.this);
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
				}
				break;
			case 4:
				// Cases 4 to 6 do the same cleanup, dialog, timer and socket, and differ only in
				// the message shown.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (outtime != null) {
					try {
						outtime.cancel();
					} catch (Exception e) {
					}
					outtime = null;
				}
				MemeServer.closeSoket();
				startErrorDialog(R.string.login_failed_one);
				break;

			case 5:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (outtime != null) {
					try {
						outtime.cancel();
					} catch (Exception e) {
					}
					outtime = null;
				}
				MemeServer.closeSoket();
				startErrorDialog(R.string.login_failed_two);
				break;
			case 6:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (outtime != null) {
					try {
						outtime.cancel();
					} catch (Exception e) {

					}
					outtime = null;
				}
				MemeServer.closeSoket();
				startErrorDialog(R.string.server_busying);
				break;
			}
		}
	};

	/**
	 * When an error dialog is already up, the call does nothing and its message is dropped; the
	 * field is reset by the button or by a cancel, so the next failure shows a new dialog.
	 */
	private void startErrorDialog(int messageId) {
		if (errorDialog == null) {
			errorDialog = new AlertDialog.Builder(this);
			errorDialog.setTitle(R.string.error);
			errorDialog.setMessage(messageId);
			errorDialog.setNegativeButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							errorDialog = null;
						}
					});
			// the back key closes it too
			errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					errorDialog = null;
				}
			});
			errorDialog.show();
		}
	}

	/**
	 * Runs on the worker thread started by ServerReceiver; text not starting with "{" is shown as
	 * a toast. A parse failure leaves jo null and nothing happens, and a missing "mt" leaves type
	 * 0, which falls to default.
	 */
	private void dealMessage(String msg) {
		if (msg.startsWith("{")) {
			JSONObject jo = null;
			try {
				jo = new JSONObject(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jo != null) {
				String partner_id;
				String partner_display_name;
				String message;
				String msg_id;
				Long time;
				int id;

				int type = 0;
				try {
					type = jo.getInt("mt");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				switch (type) {
				case 3://登录
					try {
						// d 0 means success here; 1, 2 and any other value post what 4, 5 and 6 to
						// handler.
						int d = jo.getInt("d");
						memeServer.isLogining = false;
						if (d == 0) {
							MemeServer.loginTemp = true;

							// Stops the pending timeout so that no what=3 follows a successful
							// login.
							if (outtime != null) {
								outtime.cancel();
							}
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							Cursor c = resolver.query(
									ChatDatabase.Msg.CONTENT_URI, null,
									"read_state=?", new String[] { "0" }, null);

							ArrayList<ChatMsg> list = ChatMsg.fetchAllMsgs(c);
							c.close();
							if (memeServer != null) {
								memeServer.sendNoSendMsg(list);

								String userid = prefs.getString("userid", "");
								if (!"".equals(userid)) {
									memeServer.sendGetOffLineInfor(Integer
											.parseInt(userid));
									memeServer
											.sendGetOffLineReceipt(Integer
													.parseInt(userid));
									memeServer
											.sendGetOfflineSystemMsg(Integer
													.parseInt(userid));
									if (partnerIDs.size() == 0) {
										memeServer.sendGetContacts(Integer
												.parseInt(userid));
									}
								}

							}

						} else if (d == 1) {

							Message msgs = new Message();
							msgs.what = 4;
							handler.sendMessage(msgs);

						} else if (d == 2) {

							Message msgs = new Message();
							msgs.what = 5;
							handler.sendMessage(msgs);
						} else {

							Message msgs = new Message();
							msgs.what = 6;
							handler.sendMessage(msgs);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case 7://发送成功
					// 已发出，未确认收到
					int state = 0;
					try {
						state = jo.getInt("d");
						String msgId = jo.getString("id");
						// Only the latest message per partner is held in memory, so a receipt for
						// an older message changes nothing; the labelled break stops at the first
						// match.
						if (state == 0) {

							out: for (String cm : partnerIDs_copy()) {
								ChatMsg chatMsg = msgHMap.get(cm);
								if (chatMsg != null
										&& chatMsg.getMsg_id().equals(msgId)) {
									chatMsg.setRead_state(SENT);
									// 更新列表
									Message msu = new Message();
									msu.what = GUI_FLUSH;
									myMessageHandler.sendMessage(msu);
									break out;
								}
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;

				case 8://收到消息
					String displayname = "";
					try {
						time = jo.getLong("t");
						id = jo.getInt("from");
						// from 0 uses "s" to choose an id: 1 gives MEME_BOY and 2 gives MEME_GIRL,
						// each with a name from resources, while 0 keeps id 0 and an empty name.
						if (id == 0) {
							int n = jo.getInt("s");
							if (n == 0) {

							} else if (n == 1) {
								id = CommonData.MEME_BOY;
								displayname = FunctionActivity.this
										.getResources().getString(
												R.string.memezai);
							} else if (n == 2) {
								id = CommonData.MEME_GIRL;
								displayname = FunctionActivity.this
										.getResources().getString(
												R.string.mememei);
							}
						}
						partner_id = id + "";
						JSONObject sms = jo.getJSONObject("sm");

						if (sms != null) {
							String sms_id = sms.getString("id");
							String sms_content = sms.getString("ct");
							// Known partner: the existing object is updated in place, and the
							// flush re-sorts it with its new time.
							if (partnerIDs.contains(partner_id)) {
								ChatMsg cm = msgHMap.get(partner_id);
								if (cm != null) {
									cm.setMessage(sms_content);
									cm.setSendtime(time);
									cm.setWas_me(false);
									cm.setRead_state(UNREAD);
									cm.setMsg_id(sms_id);
								}
								// 更新列表
								Message msd = new Message();
								msd.what = GUI_FLUSH;
								myMessageHandler.sendMessage(msd);
							} else {

								// Unknown partner: when the contacts table has the id, the message
								// opens a new row under the contact's name; otherwise it is parked
								// in waitShow under the id string or the resource name until mt 33
								// names the sender.
								Contacts contact = null;
								Uri uri = ContentUris.withAppendedId(
										ChatDatabase.Contacts.CONTENT_URI,
										Long.parseLong(partner_id));
								if (resolver == null) {
									resolver = getContentResolver();
								}
								Cursor cursor = resolver.query(uri, null, null,
										null, null);

								if (cursor != null) {
									if (cursor.moveToFirst()) {
										contact = Contacts
												.fetchOneContacts(cursor);

									}

									if (contact != null) {
										partnerIDs_add(partner_id);
										ChatMsg cm = new ChatMsg(
												System.currentTimeMillis() + "",
												sms_id, partner_id,
												contact.getDisplayName(),
												sms_content, false, 2, time);
										msgHMap_put(partner_id, cm);

										// 更新列表
										Message msd = new Message();
										msd.what = GUI_FLUSH;
										myMessageHandler.sendMessage(msd);

									} else {
										if (displayname.equals("")) {
											displayname = partner_id;
										}
										ChatMsg cm = new ChatMsg(
												System.currentTimeMillis() + "",
												sms_id, partner_id,
												displayname, sms_content,
												false, 2, time);
										if (waitShow == null) {
											waitShow = new ArrayList<ChatMsg>();
										}
										waitShow.add(cm);
									}

								}
								cursor.close();
							}

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case 29://收到接收信息
					try {
						id = jo.getInt("from");
						if (id == 0) {
							int n = jo.getInt("s");
							if (n == 0) {

							} else if (n == 1) {
								id = CommonData.MEME_BOY;
							} else if (n == 2) {
								id = CommonData.MEME_GIRL;
							}
						}
						partner_id = id + "";
						// Looks for the latest message's id in the "rd" array; on the first match
						// it marks the row READ, posts one flush and stops.
						if (partnerIDs.contains(partner_id)) {
							ChatMsg cm = msgHMap.get(partner_id);

							JSONArray ja = jo.getJSONArray("rd");
							for (int i = 0; i < ja.length(); i++) {
								JSONObject json = ja.getJSONObject(i);

								msg_id = json.getString("id");

								if (cm != null && cm.getMsg_id().equals(msg_id)) {
									cm.setRead_state(READ);
									// 更新列表
									Message ms = new Message();
									ms.what = GUI_FLUSH;
									myMessageHandler.sendMessage(ms);
									break;
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case 34://服务器发来信息
					try {
						int n = jo.getInt("s");// "s": 0
						// With s 0 the row text is the id, the name in brackets and a resource
						// string, for example id "77" and sn "abc" give "77(abc)" followed by that
						// string; it replaces any existing row for that id.
						if (n == 0) {
							time = jo.getLong("t");
							JSONObject joc = jo.getJSONObject("obj").getJSONObject("um");
							partner_id = joc.getString("id");
							partner_display_name = joc.getString("sn");
							message = partner_id
									+ "("
									+ partner_display_name
									+ ")"
									+ FunctionActivity.this.getString(R.string.someone_know_you);
							ChatMsg cm = new ChatMsg();
							cm.setMessage(message);
							cm.setPartner_display_name(partner_display_name);
							cm.setPartner_id(partner_id);
							cm.setSendtime(time);
							cm.setRead_state(UNREAD);
							partnerIDs_add(partner_id);
							msgHMap_put(partner_id, cm);

							// 更新列表
							Message mss = new Message();
							mss.what = GUI_FLUSH;
							myMessageHandler.sendMessage(mss);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				case 36://收到接收信息
					try {
						id = jo.getInt("from");
						if (id == 0) {
							int n = jo.getInt("s");
							if (n == 0) {

							} else if (n == 1) {
								id = CommonData.MEME_BOY;
							} else if (n == 2) {
								id = CommonData.MEME_GIRL;
							}
						}
						partner_id = id + "";
						// Copies the raw "d" value into read_state when the id matches the
						// partner's latest message.
						if (partnerIDs.contains(partner_id)) {
							msg_id = jo.getString("id");
							ChatMsg cm = msgHMap.get(partner_id);
							if (cm != null && cm.getMsg_id().equals(msg_id)) {
								state = jo.getInt("d");

								cm.setRead_state(state);
								// 更新列表
								Message mscr = new Message();
								mscr.what = GUI_FLUSH;
								myMessageHandler.sendMessage(mscr);
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;
				case 44:
					// reload the conversation list
					Message mssm = new Message();
					mssm.what = GUI_THREADING_NOTIFIER;
					myMessageHandler.sendMessage(mssm);

					// Starts a background reload; the GUI_FLUSH posted right after it draws the
					// current map, and the reload's GUI_STOP_NOTIFIER draws the new one.
					getChatMsgs();

					Message mssm2 = new Message();
					mssm2.what = GUI_FLUSH;
					myMessageHandler.sendMessage(mssm2);

					break;
				case 46:
					try {
						// The key string goes through string2byte into MemeServer.sendkey; InitKey
						// runs only for the first key, while hasInit is false.
						String key = jo.getString("k");
						MemeServer.sendkey = MemeServer.string2byte(key);
						if (!memeServer.hasInit) {
							memeServer.hasInit = true;
							MemeServer.sendRc4.InitKey(MemeServer.sendkey);
						}
						// A pending registration sends the stored registerMe once; otherwise the
						// stored name and password log in when both are non-empty.
						if (memeServer.isRegister) {
							memeServer.isRegister = false;
							memeServer.sendMessage(memeServer.registerMe);
						} else {
							String name = prefs.getString("username", "");
							String pwd = prefs.getString("password", "");
							if (!"".equals(name) && !"".equals(pwd)) {
								memeServer.sendLoginOn(name, pwd);
							}

						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;

				case 33:
					// Each parked message whose partner id equals "i" gets the name "n" and moves
					// into the map; several matches for one id overwrite the same key, so the last
					// one becomes the row.
					if (waitShow != null && waitShow.size() > 0) {
						try {
							id = jo.getInt("i");

							for (int i = 0; i < waitShow.size(); i++) {
								ChatMsg cm = waitShow.get(i);
								if (id == Integer.parseInt(cm
										.getPartner_id())) {
									String realname = jo.getString("n");

									cm.setPartner_display_name(realname);

									partnerIDs_add(id + "");
									msgHMap_put(id + "", cm);
									// 更新列表
									Message msd = new Message();
									msd.what = GUI_FLUSH;
									myMessageHandler.sendMessage(msd);
									waitShow.remove(cm);
									// Stepping back after the remove makes the loop recheck the
									// element that shifted into this slot: with [A(5), B(5), C(7)]
									// and i=5, A is removed, then B is checked at index 0 and
									// removed, which leaves C.
									i--;
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
				}
			}
		} else {
			String illegalInfor = FunctionActivity.this.getResources()
					.getString(R.string.illegal_information);
			// The raw payload is appended to the resource text; Toast can be created here because
			// ServerReceiver called Looper.prepare on this thread.
			String message = illegalInfor + msg;
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.conversations, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		switch (item.getItemId()) {
		// The menu entries mirror the buttons; edit passes msgTSet in the same way as
		// editorButton.
		case R.id.write_menu:
			Intent composeIntent = new Intent(this, ComposeActivity.class);
			startActivity(composeIntent);
			result = true;
			break;
		case R.id.contacts_menu:
			Intent contactsIntent = new Intent(this, ContactsActivity.class);
			startActivity(contactsIntent);
			result = true;
			break;
		case R.id.edit_menu:
			Intent editorIntent = new Intent(this, EditorActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putParcelableArrayList("conversationInfo",
					new ArrayList<ChatMsg>(msgTSet));
			editorIntent.putExtras(mBundle);
			startActivity(editorIntent);
			result = true;
			break;
		case R.id.set_menu:
			Intent setIntent = new Intent(this, Setting.class);
			startActivity(setIntent);
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	// 按键响应
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// Back clears OnApp and removes the activity through ScreenManager; returning true skips
		// the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MemeServer.OnApp = false;
			ScreenManager.getScreenManager().popActivity(this);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Takes milliseconds and uses Date's local-time getters; the month is zero-based, hence +1,
	 * and minutes are padded to two digits while hours are not, so the 3rd of March at 9:05 gives
	 * "3" + monthPrompt + "3" + dayPrompt + "9:05".
	 */
	private String timeLongToString(Long time) {
		StringBuilder sb = new StringBuilder();
		Date date = new Date(time);

		int hours = date.getHours();

		int min = date.getMinutes();
		String minstr = String.valueOf(min);
		if (min < 10) {
			minstr = "0" + minstr;
		}
		sb.append(date.getMonth() + 1).append(monthPrompt)
				.append(date.getDate()).append(dayPrompt).append(hours)
				.append(":").append(minstr);
		return sb.toString();
	}

	/**
	 * Row views cached on each recycled list item through setTag, so getView does not look them up
	 * again.
	 */
	public final class ViewHolder {

		public ImageView headimg;
		public ImageView inimg;
		public TextView message;
		public TextView name;
		public TextView time;
		public ImageView statusImg;
	}

	/**
	 * setData must be called before the ListView asks for getCount, because data is null until
	 * then; every setAdapter call in this class comes after a setData.
	 */
	public class MyAdapter extends BaseAdapter {

		private ArrayList<ChatMsg> data;
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return data.size();// 返回数组的长度
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Avatars: MEME_GIRL and MEME_BOY use bundled drawables, other ids use
		 * storagePath/<id>.png, or the default header when that file is missing; an incoming
		 * UNREAD message gets the unread ring as background.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater
						.inflate(R.layout.mainfunction_list_item, null);
				holder.headimg = (ImageView) convertView
						.findViewById(R.id.headimage);
				holder.inimg = (ImageView) convertView
						.findViewById(R.id.inimage);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.message = (TextView) convertView
						.findViewById(R.id.message);
				holder.statusImg = (ImageView) convertView
						.findViewById(R.id.image_message_state);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ChatMsg c = data.get(position);
			boolean was_me = c.isWas_me();
			int r_state = c.getRead_state();

			// parseInt throws NumberFormatException if the partner id is not numeric.
			int pid = Integer.parseInt(c.getPartner_id());
			// The file is read on every call, even for the two rows that use bundled drawables.
			Bitmap bm = Utils.getBitMapFromSDcard(Utils.storagePath + "/" + pid
					+ ".png");

			if (CommonData.MEME_GIRL == pid) { // 小美
				if (!was_me && r_state == UNREAD) {
					holder.headimg.setScaleType(ScaleType.CENTER);
					holder.headimg
							.setBackgroundDrawable(FunctionActivity.this
									.getResources().getDrawable(
											R.drawable.wrap_header_unread));
					holder.headimg.setImageDrawable(FunctionActivity.this
							.getResources().getDrawable(
									R.drawable.meme_secretary_girl));
				} else {
					holder.headimg.setScaleType(ScaleType.CENTER);
					holder.headimg
							.setBackgroundDrawable(FunctionActivity.this
									.getResources().getDrawable(
											R.drawable.wrap_header_init));
					holder.headimg.setImageDrawable(FunctionActivity.this
							.getResources().getDrawable(
									R.drawable.meme_secretary_girl));
				}
			} else if (CommonData.MEME_BOY == pid) {
				if (!was_me && r_state == UNREAD) {
					holder.headimg.setScaleType(ScaleType.CENTER);
					holder.headimg
							.setBackgroundDrawable(FunctionActivity.this
									.getResources().getDrawable(
											R.drawable.wrap_header_unread));
					holder.headimg.setImageDrawable(FunctionActivity.this
							.getResources().getDrawable(
									R.drawable.meme_secretary_boy));
				} else {
					holder.headimg.setScaleType(ScaleType.CENTER);
					holder.headimg
							.setBackgroundDrawable(FunctionActivity.this
									.getResources().getDrawable(
											R.drawable.wrap_header_init));
					holder.headimg.setImageDrawable(FunctionActivity.this
							.getResources().getDrawable(
									R.drawable.meme_secretary_boy));
				}
			} else if (bm == null) {
				if (!was_me && r_state == UNREAD) {
					holder.headimg.setScaleType(ScaleType.CENTER);
					holder.headimg
							.setBackgroundDrawable(FunctionActivity.this
									.getResources().getDrawable(
											R.drawable.wrap_header_unread));
					holder.headimg.setImageDrawable(FunctionActivity.this
							.getResources().getDrawable(R.drawable.header));
				} else {
					holder.headimg.setScaleType(ScaleType.CENTER);
					holder.headimg
							.setBackgroundDrawable(FunctionActivity.this
									.getResources().getDrawable(
											R.drawable.wrap_header_init));
					holder.headimg.setImageDrawable(FunctionActivity.this
							.getResources().getDrawable(R.drawable.header));
				}
			} else {
				if (!was_me && r_state == UNREAD) {
					holder.headimg.setScaleType(ScaleType.CENTER);
					holder.headimg
							.setBackgroundDrawable(FunctionActivity.this
									.getResources().getDrawable(
											R.drawable.wrap_header_unread));
					holder.headimg.setImageBitmap(bm);
				} else {
					holder.headimg.setScaleType(ScaleType.CENTER);
					holder.headimg
							.setBackgroundDrawable(FunctionActivity.this
									.getResources().getDrawable(
											R.drawable.wrap_header_init));
					holder.headimg.setImageBitmap(bm);
				}
			}
			holder.inimg.setBackgroundResource(R.xml.main_item_arrow_bg_selector);
			holder.name.setText(c.getPartner_display_name());

			Long created = c.getSendtime();
			// sendtime is in seconds, for example 60 becomes 60000 ms before formatting.
			String da = timeLongToString(created * 1000);
			holder.time.setText(da);

			holder.message.setText(c.getMessage());

			// Outgoing rows show the icon for the delivery state; incoming rows show one of two
			// icons depending on whether they are UNREAD.
			if (was_me) {
				switch (r_state) {
				case NOT_SENT:
					holder.statusImg
							.setBackgroundResource(R.drawable.send_failed);
					break;
				case SENT:
					holder.statusImg
							.setBackgroundResource(R.drawable.send_suessed);
					break;
				case UNREAD:
					holder.statusImg.setBackgroundResource(R.drawable.unread);
					break;
				case READ:
					holder.statusImg.setBackgroundResource(R.drawable.read);
					break;
				}
			} else {
				if (r_state == UNREAD) {
					holder.statusImg
							.setBackgroundResource(R.drawable.receiveme);
				} else {
					holder.statusImg
							.setBackgroundResource(R.drawable.receiveme_);
				}
			}
			return convertView;
		}

		public ArrayList<ChatMsg> getData() {
			return data;
		}

		public void setData(Collection<ChatMsg> data) {
			// Copies into a new list, so later changes to msgTSet do not reach the adapter until
			// the next setData.
			this.data = new ArrayList<ChatMsg>(data);
		}
	}

	public class ContactOnItemClickListener implements OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes the current rows, which are the filtered ones during a search.
			ChatMsg chatMsg = (ChatMsg) adapter.getData().get(position);
			Intent intent = new Intent(FunctionActivity.this, MyChatRoom.class);
			intent.putExtra("partner", chatMsg);
			FunctionActivity.this.startActivity(intent);
		}
	}

	private class ServerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String srMsg = intent.getStringExtra("msg");
			// Each non-blank broadcast gets its own new thread; Looper.prepare gives that thread a
			// looper so dealMessage can create Toasts there.
			if (srMsg.trim().length() != 0) {
				new Thread() {
					public void run() {
						Looper.prepare();
						dealMessage(srMsg);
					}
				}.start();
			}
		}
	}

	/**
	 * Resets the service's adcot counter and stores the new contacts on the service before sending
	 * them.
	 */
	private Handler addressBookHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			ArrayList<ContactInfo> newContacts = msg.getData()
					.getParcelableArrayList("moblieContacts");
			if (memeServer != null) {
				memeServer.adcot = 0;
				memeServer.newContacts = newContacts;
				memeServer.sendAddressBook(newContacts);
			}
		}
	};

	public class MsgHelperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String getmsg = intent.getStringExtra("msg");
			if (getmsg.trim().length() != 0) {
				// Only "otherlogin" is handled. Confirming clears the stored username, email,
				// password, real name and telephone, keeps userid, opens login and removes this
				// activity.
				if (getmsg.equals("otherlogin")) {
					AlertDialog.Builder promptDialog = new AlertDialog.Builder(
							FunctionActivity.this);
					promptDialog.setMessage(R.string.other_login);
					promptDialog.setNegativeButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();

									editor = prefs.edit();
									editor.putString("username", "");
									editor.putString("email", "");
									editor.putString("password", "");
									editor.putString("realname", "");
									editor.putString("telephone", "");
									editor.commit();

									Intent intent = new Intent(
											FunctionActivity.this,
											LoginActivity.class);
									startActivity(intent);
									ScreenManager.getScreenManager().popActivity(
											FunctionActivity.this);
								}
							});
					promptDialog.show();
				}
			}
		}
	}

}
