/*
 * Shows one conversation with a single partner. It loads the stored history from the chat content
 * provider on a worker thread, renders it through MyAdapter, and sends typed text through the
 * bound MemeServer as JSON while also storing it locally. Incoming payloads arrive by broadcast
 * and are parsed by dealMessage on worker threads, which update chatMsgList and hand redraws to
 * myMessageHandler on the main thread. chatMsgList, outmsgPosition (outgoing id to list index) and
 * the timestamp marks are shared by all these paths, so any insertion or removal must keep the
 * indexes in step before flush redraws the list. Typing notices, plus the helper receiver's reload
 * and forced-logout notices, complete the exchange with the service side.
 */
package com.obletra.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obletra.chat.core.ChatDatabase;
import com.obletra.chat.core.ChatMsg;
import com.obletra.chat.core.Contacts;
import com.obletra.chat.core.MyPopupWindow;
import com.obletra.chat.core.ScreenManager;
import com.obletra.chat.core.SmileyParser;
import com.obletra.chat.utils.CommonData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Every visible change to the conversation ends in flush(), which rebuilds the timestamp marks and
 * rebinds the adapter from chatMsgList.
 */
public class MyChatRoom extends Activity {

	private TextView label_name;
	private ListView lv;
	private Button bt_send;
	private EditText editText;
	private ImageView face_iv;
	private MyAdapter adapter;
	private ImageView editImageView;
	private Button back_button;
	private PopupWindow mPop;
	/**
	 * Null until a loader thread fills it from the provider. dealMessage sleeps until it is
	 * non-null, and the send, delete and handler paths expect it to be loaded.
	 */
	private List<ChatMsg> chatMsgList;
	/**
	 * Numeric string: it is parsed with Long.parseLong or Integer.parseInt for the history URI,
	 * notify strings and receipts, and compared as text against partner ids taken from incoming
	 * JSON.
	 */
	private String partner_id;
	private String partner_display_name;
	private ContentResolver resolver;
	private Contacts contact;
	private ChatMsg partner;
	private ProgressBar mProgressBar;
	private TextView text_loading;

	/**
	 * These what codes are posted to myMessageHandler so worker threads can hand UI work (progress
	 * display, list refresh, typing label in the title) to the main thread.
	 */
	protected static final int GUI_STOP_NOTIFIER = 0x108;
	protected static final int GUI_THREADING_NOTIFIER = 0x109;
	protected static final int GUI_FLUSH = 0x110;
	protected static final int GUI_IS_INPUT = 0x111;
	protected static final int GUI_ISNOT_INPUT = 0x112;
	/**
	 * The outgoing message most recently built. getChatMsgStr reads its id, so it must be set
	 * before the JSON for that send is built.
	 */
	private ChatMsg chatMsgTemp;
	/**
	 * List index captured by the message long-press dialog and read again later, when its copy or
	 * delete handler runs.
	 */
	private Integer alertPosition = -1;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private UpdateReceiver receiver;
	private MsgHelperReceiver msgreceiver;
	private MemeServer memeServer;
	private SmileyParser smileyParser;
	/**
	 * Shared by the send button and the keyboard send action, so a press on either one blocks both
	 * for one second.
	 */
	private Long lastClickTime = System.currentTimeMillis();
	/**
	 * Item indexes in the long-press dialogs. ALERT_PASTE and ALERT_DELETE_MSG share 1 because
	 * they index different arrays: {copy, paste, input method} for the input box and {copy,
	 * delete} for a message.
	 */
	private final int ALERT_COPY = 0;
	private final int ALERT_DELETE_MSG = 1;
	private final int ALERT_PASTE = 1;
	private final int ALERT_SHOW_IMPUTMETHOD = 2;
	/**
	 * True while the partner has not been told the user is typing. The text watcher clears it on
	 * the first edit and sets it again once the box is empty.
	 */
	private boolean needSendTxtcharge = true;
	/**
	 * Read states stored on each ChatMsg. MyAdapter picks the status icon from them, and type 36
	 * receipts store their d value directly into this field.
	 */
	private final int NOT_SENT = 0;
	private final int SENT = 1;
	private final int UNREAD = 2;
	private final int READ = 3;
	/**
	 * Maps an outgoing message id to its index in chatMsgList so acknowledgements and receipts can
	 * update the right row. Every index after a removed row must be shifted down by one.
	 */
	private HashMap<String,Integer> outmsgPosition = new HashMap<String,Integer>();
	/**
	 * Ids of incoming messages that were not READ when the list was first loaded; sendAllState
	 * reports them in a single call.
	 */
	private ArrayList<String> inmsgUnread = new ArrayList<String>();
	/**
	 * Indexes whose rows show a timestamp, built incrementally by checkTimePosition.
	 * timeCurrentPosition is the last index already scanned, and time is the send time of the last
	 * stamped message.
	 */
	private ArrayList<Integer> timeVisiblePosition = new  ArrayList<Integer>();
	private Integer timeCurrentPosition = 0;
	private long time;
	private String dayPrompt,monthPrompt;
	/**
	 * Set after the first completed load, so later GUI_STOP_NOTIFIER messages only refresh the
	 * list and do not rebuild the maps or resend receipts.
	 */
	private boolean isSendState =false;
	
	/**
	 * Registers the chat receiver and binds MemeServer before building the UI, then loads the
	 * history off the main thread. The receiver and binding stay in place until onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScreenManager.getScreenManager().pushActivity(this);
		resolver = this.getContentResolver();
		prefs = getSharedPreferences("com.obletra.chat_preferences", Context.MODE_PRIVATE);
		editor = prefs.edit();
		// This static flag on MemeServer stays true for the life of this screen and is cleared in
		// onDestroy.
		MemeServer.OnHomeOrChat = true;
		setContentView(R.layout.chatroom);
		receiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obletra.chat.msg");
		registerReceiver(receiver, filter, "com.obletra.chat.permission.BROADCAST", null);
		bindService(new Intent(MyChatRoom.this, MemeServer.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
		try {
			smileyParser = SmileyParser.inst(this);
			label_name = (TextView) this.findViewById(R.id.textView_top_bar_1);
			lv = (ListView) findViewById(R.id.lv);
			bt_send = (Button) findViewById(R.id.button_send);
			editText = (EditText) findViewById(R.id.text_content);
			face_iv = (ImageView) findViewById(R.id.image_face);

			editImageView = (ImageView) findViewById(R.id.imageView_top_bar_1);
			back_button = (Button) findViewById(R.id.button_top_back);

			mProgressBar = (ProgressBar) findViewById(R.id.chatroom_progressBar);
			text_loading = (TextView) findViewById(R.id.text_loading);

			// Two extras can name the partner. When both are present, the Contacts extra is read
			// second and its values win.
			partner = getIntent().getParcelableExtra("partner");
			if (partner != null) {
				partner_id = partner.getPartner_id();
				partner_display_name = partner.getPartner_display_name();
			}

			contact = getIntent().getParcelableExtra("com.meme.par");
			if (contact != null) {
				partner_id = contact.getPartnerId();
				partner_display_name = contact.getDisplayName();
			}
			// The loader posts GUI_THREADING_NOTIFIER to show the progress bar, then
			// GUI_STOP_NOTIFIER once chatMsgList is set. Both are handled on the main thread only
			// after onCreate returns, so the adapter created below is ready by then.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message m = new Message();
					m.what = GUI_THREADING_NOTIFIER;
					myMessageHandler.sendMessage(m);
					// The history URI is the contacts URI with the partner id appended as its last
					// path segment; rows come back ordered by send time.
					Uri aContactsUri = null;
					if (partner_id != null)
						aContactsUri = ContentUris.withAppendedId(
								ChatDatabase.Msg.CONTACTS_URI,
								Long.parseLong(partner_id));

					Cursor cursor;

					if (aContactsUri != null) {
						cursor = resolver.query(aContactsUri, null, null, null,
								"sendtime ASC");
						if (cursor != null) {
							chatMsgList = ChatMsg.fetchAllMsgs(cursor);
							cursor.close();
						}
					}
					Message mm = new Message();
					mm.what = GUI_STOP_NOTIFIER;
					myMessageHandler.sendMessage(mm);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A hidden view takes the initial focus so the input box does not grab it when the screen
		// opens. When the screen was opened from a Contacts extra, the input box requests focus at
		// the end of onCreate.
		TextView textView_yc = (TextView) findViewById(R.id.textView_yc);
		textView_yc.setFocusable(true);
		textView_yc.requestFocus();
		textView_yc.setFocusableInTouchMode(true);
		textView_yc.requestFocusFromTouch();
		monthPrompt = getResources().getString(R.string.month_prompt);
		dayPrompt = getResources().getString(R.string.day_prompt);
		// Touching the input closes the smiley popup and shows the keyboard. Returning false lets
		// the EditText still handle the touch itself.
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				editText.requestFocus();
				if (mPop != null && mPop.isShowing()) {
					mPop.dismiss();
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
				return false;
			}
		});
		// Long press replaces the default text menu with copy, paste and the input-method picker.
		// Returning true consumes the event.
		editText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final EditText et = (EditText) v;
				String paste = getResources().getString(
						R.string.chatroom_editText_paste);
				String copy = getResources().getString(
						R.string.chatroom_longclick_copy);

				String inputMethod = getResources().getString(
						R.string.chatroom_editText_inputMethod);
				String[] items = { copy, paste, inputMethod };
				new AlertDialog.Builder(MyChatRoom.this)
						.setTitle(R.string.chatroom_longclick_titile)
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case ALERT_COPY: {
									ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									clipboard.setText(et.getText().toString());
								}
									break;
								case ALERT_PASTE: {
									ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									et.append(clipboard.getText());
									et.requestFocus();
								}
									break;
								case ALERT_SHOW_IMPUTMETHOD:
									showInputMethodDialog();
									break;
								default:
									break;
								}
							}

						}).show();
				return true;
			}
		});
		// The keyboard send action or the Enter key runs the same steps as the send button:
		// debounce, empty check, build, store, send, refresh.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| event != null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
					Long justClickTime = System.currentTimeMillis();
					// A repeat within one second is dropped and also restarts the one-second
					// window, so rapid repeated presses keep being ignored.
					if (justClickTime - lastClickTime < 1000) {
						// 防止一次连接触发两次方法
						lastClickTime = justClickTime;
						return true;
					}
					lastClickTime = justClickTime;
					editText.setHint(R.string.editText_hint);
					if (editText.getText().length() < 1) {
						editText.setHint(R.string.editText_no_input_hint);
						return true;
					}
					String msg_out = editText.getText().toString();
					editText.setText("");
					chatMsgTemp = new ChatMsg();
					// The message id is the partner id followed by the last 8 digits of the
					// millisecond clock. For example, partner 42 at 1234567890123 ms gives
					// 4267890123.
					String time = (System.currentTimeMillis()) + "";
					String timestr = time.substring(time.length() - 8);
					chatMsgTemp.setMsg_id(partner_id + timestr);
					chatMsgTemp.set_id(System.currentTimeMillis() + "");
					chatMsgTemp.setPartner_id(partner_id);
					chatMsgTemp.setPartner_display_name(partner_display_name);
					chatMsgTemp.setMessage(msg_out);
					chatMsgTemp.setWas_me(true);
					chatMsgTemp.setRead_state(NOT_SENT);
					// Send time is in seconds: the click time divided by 1000, plus the offset
					// stored under "st" (0 if absent). For example, 1234567890123 ms with offset 5
					// gives 1234567895.
					chatMsgTemp.setSendtime(justClickTime / 1000
							+ prefs.getLong("st", 0));
					// The row is inserted with state NOT_SENT on a worker thread. The list holds
					// the same object, and later acknowledgements change its state in the list.
					new Thread(new Runnable() {
						@Override
						public void run() {
							MemeProvider.addMsgFromChatMsg(resolver, chatMsgTemp);
						}
					}).start();
					chatMsgList.add(chatMsgTemp);
					// Scans from the end for the just-added entry, which is at chatMsgList.size()
					// - 1, and records that index for later acknowledgements.
					for (int i = chatMsgList.size() - 1; i > -1; i--) {
						if (chatMsgList.get(i).getMsg_id()
								.equals(chatMsgTemp.getMsg_id())) {
							outmsgPosition.put(chatMsgTemp.getMsg_id(), i);
							break;
						}
					}
					// If the service is not bound yet, the message is stored and shown as NOT_SENT
					// but not sent.
					if (memeServer != null) {
						if (partner_id.equals("0")) {
							memeServer.sendMessage(getChatMsgStr(msg_out));
						} else {
							memeServer.sendMessage(getChatMsgStr(msg_out));
						}
					}
					flush();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
		// Sends a typing notice (d=1) on the first edit and a stopped notice (d=0) once the box
		// becomes empty. needSendTxtcharge keeps the start notice from repeating on every
		// keystroke.
		editText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (needSendTxtcharge) {
					broadcastMsg(getChatNotifyStr(1));
					needSendTxtcharge = false;
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					broadcastMsg(getChatNotifyStr(0));
					needSendTxtcharge = true;
				}
			}
		});
		if (partner_display_name != null)
			label_name.setText(partner_display_name);
		// Closes the smiley popup and returns to the function screen by popping every other
		// activity on the ScreenManager stack.
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPop.isShowing()) {
					mPop.dismiss();
				}
				if(ScreenManager.getStackSize()>0){
					ScreenManager.getScreenManager().popAllActivityExceptOne(FunctionActivity.class);
				}
			}
		});

		// The edit icon offers to delete the whole conversation, or only tells the user there is
		// nothing to delete.
		editImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chatMsgList.size() < 1) {
					new AlertDialog.Builder(MyChatRoom.this)
							.setTitle(R.string.chatroom_del_prompt)
							.setMessage(R.string.chatroom_no_data)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.cancel();
										}
									}).show();
				} else
					showDeleteDialog();

			}

		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		// Long press on a message stores its index in alertPosition and offers copy or delete. The
		// index is read again when the dialog buttons fire.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long row) {
				alertPosition = position;
				String copy = getResources().getString(R.string.chatroom_longclick_copy);
				String del = getResources().getString(R.string.delete_confirm);
				String[] items = { copy, del };
				new AlertDialog.Builder(MyChatRoom.this)
						.setTitle(
								getResources().getString(
										R.string.chatroom_longclick_titile))
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {
								case ALERT_COPY: {
									ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									clipboard.setText(chatMsgList.get(
											alertPosition).getMessage());
								}
									break;
								case ALERT_DELETE_MSG:
									new AlertDialog.Builder(MyChatRoom.this)
											.setTitle(R.string.delete_confirm)
											.setMessage(
													R.string.delete_confirm_message)
											.setPositiveButton(
													R.string.delete_confirm,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															// 删除单条聊天记录

															resolver.delete(
																	ChatDatabase.Msg.CONTENT_URI,
																	"msgid=?",
																	new String[] { chatMsgList
																			.get(alertPosition)
																			.getMsg_id() });
															// After the row is removed, every stored index after
															// it moves down by one. For example, deleting index
															// 2 turns an outgoing entry at 5 into 4 and a
															// timestamp mark at 3 into 2, while entries before 2
															// are unchanged.
															ChatMsg delMsg = chatMsgList
																	.remove(alertPosition.intValue());
															if (delMsg
																	.isWas_me()) {
																outmsgPosition
																		.remove(delMsg
																				.getMsg_id());
															}
															Set<String> keys = outmsgPosition
																	.keySet();
															for (String key : keys) {
																Integer temp = outmsgPosition
																		.get(key);
																if (temp.intValue()
																		- alertPosition
																				.intValue() > 0) {
																	outmsgPosition
																			.put(key,
																					temp.intValue() - 1);
																}
															}
															// timeCurrentPosition is the last scanned index, so
															// it moves back by one as well, matching the shorter
															// list.
															timeCurrentPosition = timeCurrentPosition - 1;
															for (int i = 0; i < timeVisiblePosition
																	.size(); i++) {
																Integer temp = timeVisiblePosition
																		.get(i);
																if (temp.intValue()
																		- alertPosition
																				.intValue() > 0)
																	timeVisiblePosition
																			.set(i,
																					temp.intValue() - 1);
															}
															flush();
															Toast.makeText(
																	MyChatRoom.this,
																	R.string.del_success,
																	Toast.LENGTH_LONG)
																	.show();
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
													}).show();

								}
							}
						}).show();
				return true;
			}
		});

		// Builds a NOT_SENT ChatMsg from the input, stores it off-thread, appends it, records its
		// index, sends it through the service and redraws, after the same debounce and empty-input
		// check as the keyboard path.
		bt_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Long justClickTime = System.currentTimeMillis();
				if (justClickTime - lastClickTime < 1000) {
					// 防止一次连接触发两次方法
					lastClickTime = justClickTime;
					return;
				}
				lastClickTime = justClickTime;
				editText.setHint(R.string.editText_hint);
				if (editText.getText().length() < 1) {
					editText.setHint(R.string.editText_no_input_hint);
					return;
				}
				String msg_out = editText.getText().toString();
				editText.setText("");
				chatMsgTemp = new ChatMsg();
				String time = (System.currentTimeMillis()) + "";
				String timestr = time.substring(time.length() - 8);
				chatMsgTemp.setMsg_id(partner_id + timestr);
				chatMsgTemp.set_id(System.currentTimeMillis() + "");
				chatMsgTemp.setPartner_id(partner_id);
				chatMsgTemp.setPartner_display_name(partner_display_name);
				chatMsgTemp.setMessage(msg_out);
				chatMsgTemp.setWas_me(true);
				chatMsgTemp.setRead_state(NOT_SENT);
				chatMsgTemp.setSendtime((justClickTime / 1000)
						+ prefs.getLong("st", 0));
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						MemeProvider.addMsgFromChatMsg(resolver, chatMsgTemp);
					}
				}).start();
				
				chatMsgList.add(chatMsgTemp);
				for (int i = chatMsgList.size() - 1; i > -1; i--) {
					if (chatMsgList.get(i).getMsg_id()
							.equals(chatMsgTemp.getMsg_id())) {
						outmsgPosition.put(chatMsgTemp.getMsg_id(), i);
						break;
					}
				}
				if (memeServer != null) {
					memeServer.sendMessage(getChatMsgStr(msg_out));
				}
				flush();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		});
		adapter = new MyAdapter(this);
		mPop = new MyPopupWindow(this, editText, face_iv).getPopupWindow();
		// When the room opens, every incoming message from this partner (was_me 0) is marked READ
		// in the database.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ContentValues values = new ContentValues();
				values.put("read_state", READ);
				resolver.update(ChatDatabase.Msg.CONTENT_URI,
						values,
						"partner_id=? and was_me=?",
						new String[] { partner_id, "0" });
			}
		}).start();
		if(contact!=null)
			editText.requestFocus();
	}

	/**
	 * Opens the system picker for switching the keyboard.
	 */
	private void showInputMethodDialog() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.getEnabledInputMethodList();
		imm.showInputMethodPicker();
	}

	/**
	 * Broadcasts an outgoing payload with action com.obletra.chat.send under the app's broadcast
	 * permission. Null payloads are dropped, such as the notify string for the two special
	 * partners.
	 */
	private void broadcastMsg(String msg) {
		if (msg != null) {
			Intent intent = new Intent("com.obletra.chat.send");
			intent.putExtra("msg", msg);
			sendBroadcast(intent, "com.obletra.chat.permission.BROADCAST");
		}
	}

	/**
	 * Reports the unread incoming ids gathered at first load in one call. The worker thread loops
	 * until the service binding has set memeServer.
	 */
	private void sendAllState() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (memeServer == null) {
				}
				if (inmsgUnread.size() > 0) {
					memeServer.sendAllReceipts(Integer.parseInt(partner_id),
							inmsgUnread);
				}
			}
		}).start();
	}

	/**
	 * Builds the typing notice as mt 4 with the partner id and state; for example, partner 42 and
	 * state 1 give {"mt":4,"to":42,"d":1}. It returns null for the MEME_GIRL and MEME_BOY ids and
	 * when no partner is set.
	 */
	private String getChatNotifyStr(int state) {
		String notify = null;
		if (partner_id != null) {
			if (Integer.parseInt(partner_id) != CommonData.MEME_GIRL && Integer.parseInt(partner_id) != CommonData.MEME_BOY) {
				notify = "{\"mt\":4,\"to\":"+partner_id+",\"d\":"+state+"}";
			}
		}
		return notify;
	}

	/**
	 * Builds the outgoing chat JSON (mt 6) with chatMsgTemp's id and the text under sm. MEME_GIRL
	 * and MEME_BOY are addressed as to 0 with s 2 or s 1; any other partner is addressed by its
	 * numeric id, e.g. {"mt":6,"to":42,"sm":{"id":"4267890123","ct":"hi"}}. Returns null without a
	 * partner or on a JSON error.
	 */
	private String getChatMsgStr(String msg) {
		String chat = null;
		if (partner_id != null) {
			try {
				if (Integer.parseInt(partner_id) == CommonData.MEME_GIRL) {
					chat = new JSONStringer().object().key("mt")
							.value(6).key("s").value(2).key("to")
							.value(0).key("sm").object().key("id")
							.value(chatMsgTemp.getMsg_id()).key("ct")
							.value(msg).endObject().endObject().toString();
				} else if (Integer.parseInt(partner_id) == CommonData.MEME_BOY) {
					chat = new JSONStringer().object().key("mt")
							.value(6).key("s").value(1).key("to")
							.value(0).key("sm").object().key("id")
							.value(chatMsgTemp.getMsg_id()).key("ct")
							.value(msg).endObject().endObject().toString();
				} else {
					chat = new JSONStringer().object().key("mt")
							.value(6).key("to")
							.value(Integer.parseInt(partner_id)).key("sm").object()
							.key("id").value(chatMsgTemp.getMsg_id())
							.key("ct").value(msg).endObject().endObject()
							.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return chat;
	}

	/**
	 * The helper receiver is live only between onStart and onStop, so reload and forced-logout
	 * notices are handled only while the screen is visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		msgreceiver = new MsgHelperReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obletra.chat.msghelper");
		registerReceiver(msgreceiver, filter, "com.obletra.chat.permission.BROADCAST", null);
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

	/**
	 * If the partner was last told the user is typing, a stop notice is sent before the screen
	 * stops.
	 */
	@Override
	public void onStop() {
		unregisterReceiver(msgreceiver);
		if (!needSendTxtcharge) {
			broadcastMsg(getChatNotifyStr(0));
		}
		super.onStop();
	}

	/**
	 * Undoes what onCreate set up: the MemeServer flag, the chat receiver registration and the
	 * service binding.
	 */
	@Override
	public void onDestroy() {
		MemeServer.OnHomeOrChat = false;
		unregisterReceiver(receiver);
		unbindService(serviceConnection);
		super.onDestroy();
	}

	/**
	 * Runs on the main thread and does the UI work that worker threads request by what code.
	 */
	Handler myMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GUI_STOP_NOTIFIER:
				flush();
				mProgressBar.setVisibility(View.INVISIBLE);
				text_loading.setVisibility(View.INVISIBLE);
				label_name.setVisibility(View.VISIBLE);
				// Only after the first load: indexes outgoing messages by id, collects incoming
				// ones not yet READ, then reports those through sendAllState.
				if(!isSendState){
					for (int i = 0; i < chatMsgList.size(); i++) {
						ChatMsg cm = chatMsgList.get(i);
						if (cm.isWas_me()) {
							outmsgPosition.put(cm.getMsg_id(), i);
						} else {
							if (cm.getRead_state() != READ) {
								inmsgUnread.add(cm.getMsg_id());
							}
						}
					}
					sendAllState();
					isSendState = true ;
				}
				break;
			case GUI_THREADING_NOTIFIER:
				mProgressBar.setVisibility(View.VISIBLE);
				text_loading.setVisibility(View.VISIBLE);
				label_name.setVisibility(View.INVISIBLE);
				break;
			case GUI_FLUSH:
				flush();
				break;
			case GUI_IS_INPUT:
				label_name.setGravity(Gravity.LEFT);
				label_name.setText(R.string.input_status);
				break;
			case GUI_ISNOT_INPUT:
				label_name.setGravity(Gravity.CENTER);
				label_name.setText(partner_display_name);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Handles one broadcast payload on a worker thread. It changes chatMsgList and the position
	 * map directly and posts GUI_FLUSH for the redraw.
	 */
	private void dealMessage(String msg) {
		// wait until the message list has been loaded
		while (chatMsgList == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (msg.startsWith("{")) {
			JSONObject jo = null;
			try {
				jo = new JSONObject(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jo != null) {
				int type = 0;
				try {
					// A payload without mt leaves type at 0, which falls to the default case and
					// is ignored.
					type = jo.getInt("mt");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				switch (type) {
				// Type 5 is the partner's typing notice. d 1 shows the typing label in the title
				// bar; any other value restores the partner's name.
				case 5:
					try {
						if (jo.getString("from").equals(partner_id)) {
							int d = jo.getInt("d");
							if (d == 1) {
								Message m = new Message();
								m.what = GUI_IS_INPUT;
								myMessageHandler.sendMessage(m);
							} else {
								Message m = new Message();
								m.what = GUI_ISNOT_INPUT;
								myMessageHandler.sendMessage(m);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Type 7 acknowledges an outgoing message. d 0 marks it SENT if its id is known; d
				// 3 shows the contacts-full notice, deletes that message row and empties the
				// in-memory conversation.
				case 7:
					try {
						int state = jo.getInt("d");
						String msgId = jo.getString("id");
						switch (state) {
						case 0:
							if (outmsgPosition.keySet().contains(msgId)) {
								chatMsgList
										.get(outmsgPosition.get(msgId)).setRead_state(SENT);
							}
							Message m = new Message();
							m.what = GUI_FLUSH;
							myMessageHandler.sendMessage(m);
							break;
						case 3:
							Toast.makeText(this,R.string.chatroom_contacts_full,Toast.LENGTH_LONG).show();
							resolver.delete(ChatDatabase.Msg.CONTENT_URI,"msgid=?",new String[] { msgId });

							chatMsgList.clear();
							outmsgPosition.clear();
							timeCurrentPosition = 0;
							timeVisiblePosition.clear();
							Message mm = new Message();
							mm.what = GUI_FLUSH;
							myMessageHandler.sendMessage(mm);
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Type 8 is an incoming chat message whose send time t is in seconds. from 0 with
				// s 1 or 2 maps to MEME_BOY or MEME_GIRL, the same pairing getChatMsgStr uses when
				// sending.
				case 8:
					try {

						Long time = jo.getLong("t");
						int id = jo.getInt("from");
						if (id == 0) {
							int n = jo.getInt("s");
							if (n != 0) {
								if (n == 1) {
									id = CommonData.MEME_BOY;
								} else if (n == 2) {
									id = CommonData.MEME_GIRL;
								}
							}
						}
						String partnerId = String.valueOf(id);
						JSONObject sms = jo.getJSONObject("sm");
						if (sms != null) {
							String sms_id = sms.getString("id");
							final String sms_content = sms.getString("ct");
							// Messages for other partners are ignored here. A matching one is
							// shown as READ at once, marked READ in the database and acknowledged
							// to the service with state READ.
							if (partnerId.equals(partner_id)) {
								if (receiver != null) {
									ChatMsg chatMsg=new ChatMsg();
									chatMsg.setMsg_id(sms_id);
									chatMsg.setPartner_id(partner_id);
									chatMsg.setPartner_display_name(partner_display_name);
									chatMsg.setMessage(sms_content);
									chatMsg.setWas_me(false);
									chatMsg.setRead_state(READ);
									chatMsg.setSendtime(time);
									chatMsgList.add(chatMsg);
									Message mm = new Message();
									mm.what = GUI_FLUSH;
									myMessageHandler.sendMessage(mm);
									final String msgid=sms_id;
									new Thread(new Runnable() {
										@Override
										public void run() {
											ContentValues values = new ContentValues();
											values.put("read_state", READ);
											resolver.update(ChatDatabase.Msg.CONTENT_URI,
													values,"msgid=?",
													new String[] { msgid });
											
										}
									}).start();
									memeServer.sendReceipt(Integer.parseInt(partner_id), sms_id, READ);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Type 36 is a receipt from this partner carrying a state d for one outgoing id.
				// It is stored as is, and values outside the four read states show the failed icon
				// in the adapter.
				case 36:
					try {
						int id = jo.getInt("from");
						if (id == 0) {
							int n = jo.getInt("s");
							if (n != 0) {
								if (n == 1) {
									id = CommonData.MEME_BOY;
								} else if (n == 2) {
									id = CommonData.MEME_GIRL;
								}
							}
						}
						if (String.valueOf(id).equals(partner_id)) {
							int state = jo.getInt("d");
							String msgId = jo.getString("id");
							if (outmsgPosition.keySet().contains(msgId))
								chatMsgList.get(outmsgPosition.get(msgId)).setRead_state(state);
							Message m = new Message();
							m.what = GUI_FLUSH;
							myMessageHandler.sendMessage(m);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Type 29 is a batch of read receipts. Every listed id found in outmsgPosition is
				// marked READ, and the list is refreshed once.
				case 29:
					try {
						int id = jo.getInt("from");
						if (id == 0) {
							int n = jo.getInt("s");
							if (n != 0) {
								if (n == 1) {
									id = CommonData.MEME_BOY;
								} else if (n == 2) {
									id = CommonData.MEME_GIRL;
								}
							}
						}
						if (String.valueOf(id).equals(partner_id)) {
							JSONArray ja = jo.getJSONArray("rd");
							for (int i = 0; i < ja.length(); i++) {
								JSONObject json = ja.getJSONObject(i);
								String msg_id = json.getString("id");
								if (outmsgPosition.keySet().contains(
										msg_id)) {
									chatMsgList
											.get(outmsgPosition.get(msg_id)).setRead_state(READ);
								}
							}
							Message m = new Message();
							m.what = GUI_FLUSH;
							myMessageHandler.sendMessage(m);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		} else {
			// Any payload that does not start with { is shown to the user after the
			// illegal-information prefix.
			String illegalInfor = getResources().getString(
					R.string.illegal_information);
			Toast.makeText(this, illegalInfor + msg, Toast.LENGTH_LONG).show();
		}
	}

	// marks the positions that show a timestamp: the first message and each gap of more than 15 minutes
	private void checkTimePosition() {
		// The first call stamps index 0; later calls continue after the last scanned index. With
		// send times 0, 600, 1000 and 2000 s: index 0 is stamped, 600 is within 900 s, index 2 is
		// stamped (1000 s after 0), index 3 is stamped (1000 s after 1000), and
		// timeCurrentPosition ends at 3.
		if (timeCurrentPosition == 0 && chatMsgList.size() > 0) {
			timeVisiblePosition.add(0);
			time = chatMsgList.get(timeCurrentPosition).getSendtime();
		}
		timeCurrentPosition++;
		while (timeCurrentPosition < chatMsgList.size()) {
			if (chatMsgList.get(timeCurrentPosition).getSendtime() - time > 15 * 60) {
				timeVisiblePosition.add(timeCurrentPosition);
				time = chatMsgList.get(timeCurrentPosition).getSendtime();
			}
			timeCurrentPosition++;
		}
		// Steps back so timeCurrentPosition is the last index examined. With an empty list it
		// returns to 0, so the next call starts over.
		timeCurrentPosition = timeCurrentPosition - 1;
	}

	/**
	 * Updates the timestamp marks, copies the current list into the adapter and reattaches it,
	 * which rebuilds the visible rows.
	 */
	private void flush() {
		lv.clearChoices();
		checkTimePosition();
		adapter.setData(chatMsgList);
		lv.setAdapter(adapter);
	}

	/**
	 * Formats milliseconds with the deprecated Date getters: year plus 1900, a literal year
	 * character, month plus 1, the localized month and day suffixes, an unpadded hour and a
	 * zero-padded minute. For example, hour 7 and minute 5 give 7:05.
	 */
	private String timeLongToString(Long time) {
		Date date = new Date(time);
		int year = date.getYear();
		int min = date.getMinutes();
		String minstr = String.valueOf(min);
		if (min < 10) {
			minstr = "0" + minstr;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(year+1900).append("年").append((date.getMonth()+1)).append(monthPrompt)
		.append(date.getDate()).append(dayPrompt)
		.append(date.getHours()).append(":").append(minstr);
		return sb.toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the back key closes the smiley popup and returns to the function screen
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPop.isShowing()) {
				mPop.dismiss();
			}
			if(ScreenManager.getStackSize()>0){
				ScreenManager.getScreenManager().popAllActivityExceptOne(FunctionActivity.class);
			}
			// Returning true stops the default back handling, which would otherwise finish only
			// this activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chatroom, menu);
		return true;
	}

	/**
	 * Menu back pops to the function screen, menu edit behaves like the edit icon, and any other
	 * item is reported as not consumed.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.menu_chatroom_back:
			if(ScreenManager.getStackSize()>0){
				ScreenManager.getScreenManager().popAllActivityExceptOne(FunctionActivity.class);
			}
			break;
		case R.id.menu_chatroom_edit:
			if (chatMsgList.size() < 1) {
				new AlertDialog.Builder(MyChatRoom.this)
						.setTitle(R.string.chatroom_del_prompt)
						.setMessage(R.string.chatroom_no_data)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.cancel();
									}
								}).show();
			} else
				showDeleteDialog();

			break;
		default:
			consumed = false;
		}
		return consumed;
	}

	/**
	 * Deletes every stored message for the partner on a worker thread. It clears the in-memory
	 * list, position map and timestamp tracking at once, so the UI does not wait for the database.
	 */
	private void showDeleteDialog() {
		String delConverPromptStart = getResources().getString(R.string.delete_conversation_prompt_start);
		String delConverPromptEnd = getResources().getString(R.string.delete_conversation_prompt_end);
		String delConverPrompt = delConverPromptStart+" "+partner_display_name+" "+delConverPromptEnd;
		new AlertDialog.Builder(MyChatRoom.this)
				.setTitle(getResources().getString(R.string.delete_confirm))
				.setMessage(delConverPrompt)
				.setPositiveButton(getResources().getString(R.string.delete_confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										resolver.delete(
												ChatDatabase.Msg.CONTENT_URI,
												"partner_id=?",
												new String[] { partner_id });
									}
								}) {}.start();
								chatMsgList.clear();
								outmsgPosition.clear();
								timeCurrentPosition = 0;
								timeVisiblePosition.clear();
								flush();
								Toast.makeText(MyChatRoom.this,
										R.string.del_success, Toast.LENGTH_LONG)
										.show();
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).show();
	}

	/**
	 * Sets memeServer when the bind from onCreate completes. Messages sent before then are stored
	 * but not transmitted.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			memeServer = ((MemeServer.LocalBinder) service)
					.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			memeServer = null;
		}
	};

	/**
	 * Holds the child views of one row and is stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private class ViewHolder {
		private TextView mTimeTextView;
		private TextView mContentTextView;
		private ImageView mStatusImageView;
	}

	/**
	 * flushmsg reloads the whole history, the same way onCreate does. otherlogin shows a dialog
	 * that clears the saved account fields, opens LoginActivity and ends the process.
	 */
	public class MsgHelperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String msg = intent.getStringExtra("msg");
			// The msg extra must be present, since trim is called on it; blank strings are
			// ignored.
			if (msg.trim().length() != 0) {
				if (msg.equals("flushmsg")) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Message m = new Message();
							m.what = GUI_THREADING_NOTIFIER;
							myMessageHandler.sendMessage(m);
							Uri aContactsUri = null;
							if (partner_id != null)
								aContactsUri = ContentUris
										.withAppendedId(
												ChatDatabase.Msg.CONTACTS_URI,
												Long.parseLong(partner_id));
							Cursor cursor;
							if (aContactsUri != null) {
								cursor = resolver
										.query(aContactsUri,
												null,
												null,
												null,
												"sendtime ASC");
								if (cursor != null) {
									chatMsgList = ChatMsg
											.fetchAllMsgs(cursor);
									cursor.close();
								}
							}
							Message mm = new Message();
							mm.what = GUI_STOP_NOTIFIER;
							myMessageHandler.sendMessage(mm);
						}
					}).start();
				} else if (msg.equals("otherlogin")) {

					AlertDialog.Builder promptDialog = new AlertDialog.Builder(
							MyChatRoom.this);
					promptDialog.setMessage(R.string.other_login);
					promptDialog.setNegativeButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									// The saved account fields are overwritten with empty strings
									// and committed before the login screen starts.
									editor = prefs.edit();
									editor.putString("username", "");
									editor.putString("email", "");
									editor.putString("password", "");
									editor.putString("realname", "");
									editor.putString("telephone", "");
									editor.commit();
									Intent intent = new Intent(
											MyChatRoom.this,
											LoginActivity.class);
									startActivity(intent);
									System.exit(0);
								}
							});
					promptDialog.show();

				}
			}
		}
	}

	/**
	 * Receives chat payloads for as long as the activity exists. Each payload is handled on its
	 * own new thread, so dealMessage's waiting and parsing stay off the main thread.
	 */
	public class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String msg = intent.getStringExtra("msg");
			if (msg.trim().length() != 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Looper.prepare lets dealMessage create Toast objects on this worker
						// thread.
						Looper.prepare();
						dealMessage(msg);
					}
				}).start();
			}
		}
	}

	/**
	 * Adapter over a private copy of chatMsgList, supplied by flush. getCount needs setData to
	 * have been called first.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<ChatMsg> data;
		RelativeLayout.LayoutParams lp;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public ArrayList<ChatMsg> getData() {
			return data;
		}

		/**
		 * Copies the collection, so later edits to chatMsgList appear only after the next flush.
		 */
		public void setData(Collection<ChatMsg> data) {
			this.data = new ArrayList<ChatMsg>(data);
		}

		/**
		 * Own messages are aligned right with a visible status icon; incoming ones are aligned
		 * left without it. Smiley codes in the text become image spans.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_chat, null);
				holder.mTimeTextView =  (TextView) convertView
						.findViewById(R.id.message_timestamp2);
				holder.mContentTextView = (TextView) convertView
						.findViewById(R.id.message_body);
				holder.mStatusImageView = (ImageView) convertView
						.findViewById(R.id.message_receipt_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CharSequence content = smileyParser.addSmileySpans(data.get(position).getMessage());
			holder.mContentTextView.setText(content);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			boolean method = data.get(position).isWas_me();
			lp.addRule(RelativeLayout.BELOW, R.id.item_chat_linearlayout);
			if (method == true) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				holder.mContentTextView.setTextColor(Color.BLACK);
				holder.mContentTextView.setBackgroundResource(R.drawable.d_bg);
				holder.mStatusImageView.setVisibility(View.VISIBLE);
			} else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				holder.mContentTextView
						.setBackgroundResource(R.drawable.d_bg_in);
				holder.mContentTextView.setTextColor(Color.BLACK);
				holder.mStatusImageView.setVisibility(View.INVISIBLE);
			}
			holder.mContentTextView.setLayoutParams(lp);
			// Send times are stored in seconds, so they are multiplied by 1000 for Date. The
			// timestamp is shown only at indexes marked by checkTimePosition.
			String time = timeLongToString(data.get(position).getSendtime()*1000L);
			holder.mTimeTextView.setText(time);
			holder.mTimeTextView.setVisibility(View.INVISIBLE);
			if (timeVisiblePosition.contains(position)) {
				holder.mTimeTextView.setVisibility(View.VISIBLE);
			}
			// Chooses the status icon from the read state; unknown values fall back to the failed
			// icon.
			int state = data.get(position).getRead_state();
			switch (state) {
			case SENT:
				holder.mStatusImageView
						.setBackgroundResource(R.drawable.send_suessed_);
				break;
			case READ:
				holder.mStatusImageView.setBackgroundResource(R.drawable.read_);
				break;
			case NOT_SENT:
				holder.mStatusImageView
						.setBackgroundResource(R.drawable.send_failed_);
				break;
			case UNREAD:
				holder.mStatusImageView
						.setBackgroundResource(R.drawable.unread_);
				break;
			default:
				holder.mStatusImageView
						.setBackgroundResource(R.drawable.send_failed_);
				break;
			}
			return convertView;
		}
	}

}
