/*
 * Shows a list of conversations passed in by the launching intent and lets the user tick rows and
 * delete them. Ticking a row adds its conversation to deleteList through the checkbox listener,
 * which finds the row from the checkbox id. Confirming the delete dialog removes each ticked
 * conversation from chatMsgs and deletes its stored messages through the content resolver, using a
 * URI that ends in the partner id. ServerReceiver applies server replies of type 42 to the same
 * two lists, and MsgHelperReceiver handles an "otherlogin" notice by clearing saved credentials
 * and opening the login screen. serverReceiver is registered from onCreate until onDestroy, and
 * msgreceiver from onStart until onStop.
 */
package com.obletra.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obletra.chat.core.ChatDatabase;
import com.obletra.chat.core.ChatMsg;
import com.obletra.chat.core.ScreenManager;
import com.obletra.chat.core.Utils;
import com.obletra.chat.utils.CommonData;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorActivity extends Activity {
	/**
	 * Conversations shown in the list. The adapter is given this same list, and cbOnChange indexes
	 * it by row position, so both see every removal.
	 */
	private ArrayList<ChatMsg> chatMsgs;
	private MyAdapter adapter;
	private ContentResolver cr;
	private Button returnButton, deleteButton;
	private ListView list;
	/**
	 * Conversations currently ticked; getView reads it to restore ticks on recycled rows, and both
	 * delete paths drain it.
	 */
	private ArrayList<ChatMsg> deleteList = new ArrayList<ChatMsg>();
	private MsgHelperReceiver msgreceiver;
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor;
	private TextView empty_view;
	private ServerReceiver serverReceiver;
	private ProgressDialog progressDialog;
	/**
	 * Cancelled and cleared in onStop and when a type-42 reply arrives.
	 */
	private Timer outtime;
	/**
	 * Suffixes placed after the month and day numbers by timeLongToString; they are loaded in
	 * onCreate, before any row is drawn.
	 */
	private String monthPrompt,dayPrompt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.editor);
		ScreenManager.getScreenManager().pushActivity(EditorActivity.this);
		
		cr = getContentResolver();
		
		// Only senders holding the named permission can reach this receiver; it stays registered
		// until onDestroy.
		if (serverReceiver == null) {
			serverReceiver = new ServerReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obletra.chat.msg");
			registerReceiver(serverReceiver, filter, "com.obletra.chat.permission.BROADCAST", null);
		}
		// Expects extras carrying a "conversationInfo" list; an empty list shows empty_view and
		// hides the list instead of attaching the adapter.
		chatMsgs = this.getIntent().getExtras()
				.getParcelableArrayList("conversationInfo");
		empty_view = (TextView) this.findViewById(R.id.empty_view);
		list = (ListView) this.findViewById(R.id.conversation_search_results);
		adapter = new MyAdapter(EditorActivity.this);
		if (chatMsgs.size() > 0) {
			adapter.setData(chatMsgs);
			list.setAdapter(adapter);
		}else{
			empty_view.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}
		
		monthPrompt = EditorActivity.this.getResources().getString(R.string.month_prompt);
		dayPrompt = EditorActivity.this.getResources().getString(R.string.day_prompt);
		
		returnButton = (Button) this.findViewById(R.id.return_button);
		returnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ScreenManager.getScreenManager().popActivity(EditorActivity.this);
			}
		});
		/**
		 * 删除选中的对话
		 */
		deleteButton = (Button) this.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With nothing ticked, a toast prompt is shown instead of the confirm dialog.
				if (deleteList.size() < 1) {
					Toast.makeText(EditorActivity.this,
							R.string.delete_message_prompt, Toast.LENGTH_LONG).show();
				} else {
					showDeleteDialog();
				}
			}
		});

		// Tapping anywhere on a row flips its checkbox, which fires cbOnChange, so deleteList
		// follows row taps as well as direct box taps.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, View view,
					final int position, long id) {
				if (((ViewHolder) view.getTag()).checkbox.isChecked()) {
					((ViewHolder) view.getTag()).checkbox.setChecked(false);
				} else {
					((ViewHolder) view.getTag()).checkbox.setChecked(true);
				}
			}
		});
	}

	/**
	 * Registered on every start and unregistered in onStop, so "otherlogin" notices arrive only
	 * while the screen is visible.
	 */
	public void onStart() {
		// 注册广播接收器
		msgreceiver = new MsgHelperReceiver();
		IntentFilter msgfilter = new IntentFilter();
		msgfilter.addAction("com.obletra.chat.msghelper");
		registerReceiver(msgreceiver, msgfilter, "com.obletra.chat.permission.BROADCAST", null);
		super.onStart();
	}

	/**
	 * The timer is cancelled before the receiver goes; any exception from cancel is ignored.
	 */
	protected void onStop() {
		if (outtime != null) {
			try {
				outtime.cancel();
			} catch (Exception e) {
				
			}
			outtime = null;
		}
		unregisterReceiver(msgreceiver);
		super.onStop();

	}
	/**
	 * Undoes the registration made in onCreate.
	 */
	public void onDestroy(){
		unregisterReceiver(serverReceiver);
		MemeServer.OnHomeOrChat = false;
		super.onDestroy();
	}
	/**
	 * 弹出确认删除的Dialog提示
	 */
	private void showDeleteDialog() {
		new AlertDialog.Builder(EditorActivity.this)
				.setTitle(
						EditorActivity.this.getResources().getString(
								R.string.delete_confirm))
				.setMessage(R.string.delete_message_confirm)
				.setPositiveButton(
						EditorActivity.this.getResources().getString(
								R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface,
									int i) {
								/**
								 * 将选中的对话从列表中移除，并删除数据库中该对话的所有记录
								 */
								for (int ii = deleteList.size() - 1; ii >= 0; ii--) {
									chatMsgs.remove(deleteList.get(ii));
									Uri aMsgUri = Uri.withAppendedPath(
											ChatDatabase.Msg.CONTENT_NEW_URI,
											deleteList.get(ii).getPartner_id());
									cr.delete(aMsgUri, null, null);
									deleteList.remove(ii);
								}
								// Re-setting the adapter redraws all rows from the shortened list;
								// once the last row is gone the empty view replaces the list.
								if (chatMsgs.size() > 0) {
									adapter.setData(chatMsgs);
									list.clearChoices();
									list.setAdapter(adapter);
									deleteList.clear();
								}else{
									empty_view.setVisibility(View.VISIBLE);
									list.setVisibility(View.GONE);
								}
							}
						})
				.setNegativeButton(
						EditorActivity.this.getResources().getString(
								R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).show();
	}
	/**
	 * Row adapter over the conversation list; setData must be called before the list is bound,
	 * because getCount and getView read data directly.
	 */
	public class MyAdapter extends BaseAdapter {
		private ArrayList<ChatMsg> data;
		private LayoutInflater mInflater;
		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return data.size();
		}

		public ArrayList<com.obletra.chat.core.ChatMsg> getData() {
			return data;
		}

		public void setData(ArrayList<ChatMsg> data) {
			this.data = data;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.editor_list_item, null);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.delete_conversation_item);
				// The checkbox id carries the row position, which cbOnChange reads to find the
				// conversation.
				holder.checkbox.setId(position);
				holder.checkbox.setOnCheckedChangeListener(cbOnChange);
				holder.headimg = (ImageView) convertView.findViewById(R.id.headimage);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.message = (TextView) convertView.findViewById(R.id.message);
				holder.statusImg = (ImageView) convertView.findViewById(R.id.image_message_state);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			// a recycled row's box: this position's, ticked as this conversation is
			holder.checkbox.setOnCheckedChangeListener(null);
			holder.checkbox.setId(position);
			// The listener was detached just above, so restoring the tick here does not add to or
			// remove from deleteList.
			holder.checkbox.setChecked(deleteList.contains(data.get(position)));
			holder.checkbox.setOnCheckedChangeListener(cbOnChange);
			boolean was_me = data.get(position).isWas_me();
			int r_state = data.get(position).getRead_state();
			Long created = data.get(position).getSendtime();
			// Send time is stored in seconds and Date needs milliseconds: 1,700,000,000 s becomes
			// 1,700,000,000,000 ms.
			String da = timeLongToString(created * 1000L);
			ChatMsg c = data.get(position);
			// Partner ids must be numeric; the number names the cached avatar file and is compared
			// with the two helper ids.
			int pid = Integer.parseInt(c.getPartner_id());
			// 显示头像
			Bitmap bm = Utils.getBitMapFromSDcard(Utils.storagePath + "/" + pid + ".png");
			// 助手账号使用固定头像
			if(CommonData.MEME_GIRL == pid){
				if(!was_me && r_state == 2){
					holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
					holder.headimg.setBackgroundDrawable(
							EditorActivity.this.getResources().getDrawable(R.drawable.wrap_header_unread));
					holder.headimg.setImageDrawable(
							EditorActivity.this.getResources().getDrawable(R.drawable.meme_secretary_girl));
				}else {
					holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
					holder.headimg.setBackgroundDrawable(
							EditorActivity.this.getResources().getDrawable(R.drawable.wrap_header_init));
					holder.headimg.setImageDrawable(
							EditorActivity.this.getResources().getDrawable(R.drawable.meme_secretary_girl));
				}
			}else if(CommonData.MEME_BOY == pid){
				if(!was_me && r_state == 2){
					holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
					holder.headimg.setBackgroundDrawable(
							EditorActivity.this.getResources().getDrawable(R.drawable.wrap_header_unread));
					holder.headimg.setImageDrawable(
							EditorActivity.this.getResources().getDrawable(R.drawable.meme_secretary_boy));
				}else{
					holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
					holder.headimg.setBackgroundDrawable(
							EditorActivity.this.getResources().getDrawable(R.drawable.wrap_header_init));
					holder.headimg.setImageDrawable(
							EditorActivity.this.getResources().getDrawable(R.drawable.meme_secretary_boy));
				}
			}else if (bm == null) {
				if(!was_me && r_state == 2){
					holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
					holder.headimg.setBackgroundDrawable(
							EditorActivity.this.getResources().getDrawable(R.drawable.wrap_header_unread));
					holder.headimg.setImageDrawable(
							EditorActivity.this.getResources().getDrawable(R.drawable.header));
				}else{
					holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
					holder.headimg.setBackgroundDrawable(
							EditorActivity.this.getResources().getDrawable(R.drawable.wrap_header_init));
					holder.headimg.setImageDrawable(
							EditorActivity.this.getResources().getDrawable(R.drawable.header));
				}
			} else {
				if(!was_me && r_state == 2){
					holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
					holder.headimg.setBackgroundDrawable(
							EditorActivity.this.getResources().getDrawable(R.drawable.wrap_header_unread));
					holder.headimg.setImageBitmap(bm);
				}else{
					holder.headimg.setScaleType(ImageView.ScaleType.CENTER);
					holder.headimg.setBackgroundDrawable(
							EditorActivity.this.getResources().getDrawable(R.drawable.wrap_header_init));
					holder.headimg.setImageBitmap(bm);
				}
			}
			holder.name.setText(data.get(position).getPartner_display_name());
			holder.message.setText(data.get(position).getMessage());
			holder.time.setText(da);

			// Own messages map read states 0 to 3 to failed, sent, unread and read icons; any
			// other value leaves the background the recycled row already had.
			if (was_me == true) {
				switch (r_state) {
				case 0:
					holder.statusImg
							.setBackgroundResource(R.drawable.send_failed);
					break;
				case 1:
					holder.statusImg
							.setBackgroundResource(R.drawable.send_suessed);
					break;
				case 2:
					holder.statusImg
							.setBackgroundResource(R.drawable.unread);
					break;
				case 3:
					holder.statusImg
							.setBackgroundResource(R.drawable.read);
					break;
				}
			} else {
				// Incoming messages show the first icon only for state 2, and the second icon for
				// every other state.
				if (r_state==2) {
					holder.statusImg
							.setBackgroundResource(R.drawable.receiveme);
				} else {
					holder.statusImg
							.setBackgroundResource(R.drawable.receiveme_);
				}
			}
			
			return convertView;
		}

		/**
		 * Shared by all rows: the checkbox id gives the row index into chatMsgs, the same list the
		 * adapter shows.
		 */
		CompoundButton.OnCheckedChangeListener cbOnChange = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				int i = buttonView.getId();
				if (isChecked) {

					deleteList.add(chatMsgs.get(i));
				} else {
					deleteList.remove(chatMsgs.get(i));
				}
			}
		};
	}

	/**
	 * Child views of one row, cached as the row's tag so recycled rows skip findViewById; inimg is
	 * not filled in by getView.
	 */
	public final class ViewHolder {
		public ImageView inimg;
		public ImageView headimg;
		public TextView name;
		public TextView time;
		public TextView message;
		public ImageView statusImg;
		public CheckBox checkbox;
	}

	/**
	 * 广播监听otherlogin
	 */
	public class MsgHelperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("msg");
			// Blank messages are ignored.
			if (msg.trim().length() == 0)
				return;
			// On confirm, the five saved account fields are blanked and committed, the screen
			// stack is cut back to FunctionActivity when it is not empty, one more screen is
			// popped, and the login screen is started.
			if (msg.equals("otherlogin")) {

				final AlertDialog.Builder promptDialog = new AlertDialog.Builder(
						EditorActivity.this);
				promptDialog.setMessage(R.string.other_login);
				promptDialog.setNegativeButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								prefs = EditorActivity.this.getSharedPreferences(
										"com.obletra.chat_preferences", MODE_PRIVATE);
								editor = prefs.edit();
								editor.putString("username", "");
								editor.putString("email", "");
								editor.putString("password", "");
								editor.putString("realname", "");
								editor.putString("telephone", "");
								editor.commit();
								if (ScreenManager.getStackSize() > 0) {
									ScreenManager.getScreenManager()
											.popAllActivityExceptOne(FunctionActivity.class);
								}
								ScreenManager.getScreenManager().popActivity();
								Intent intent = new Intent(EditorActivity.this,
										LoginActivity.class);
								startActivity(intent);
							}
						});
				promptDialog.show();
			}
		}

	}
	
	/**
	 * 日期格式转换
	 * @param time
	 * @return
	 */
	private String timeLongToString(Long time){
		// Uses the default time zone. Example: 7 minutes past 9 on 5 March gives "3", monthPrompt,
		// "5", dayPrompt, "9:07"; getMonth counts from 0, hence the +1.
		Date date = new Date(time); 
		int min = date.getMinutes();
		String minstr = String.valueOf(min);
		// Only minutes are zero-padded; hours stay unpadded, e.g. "9:07" and not "09:07".
		if(min < 10){
			minstr = "0" + minstr;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(date.getMonth()+1)
			.append(monthPrompt)
			.append(date.getDate())
			.append(dayPrompt)
			.append(date.getHours())
			.append(":")
			.append(minstr);
		return sb.toString();
	}
	
	/**
	 * 硬件按键的监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// menu键不处理，返回键关闭当前界面
		if (keyCode == KeyEvent.KEYCODE_MENU) {
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key hands this screen to ScreenManager and still passes the key on to the
			// default handling.
			ScreenManager.getScreenManager().popActivity(
					EditorActivity.this);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Applies server replies to pending deletes; text that does not start with "{" is shown in a
	 * toast after the illegal-information prefix.
	 */
	private class ServerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("msg");
			if (msg.trim().length() == 0)
				return;
			if (msg.startsWith("{")) {
				JSONObject jo = null;
				// A parse failure leaves jo null, so the type check below is skipped.
				try {
					jo = new JSONObject(msg);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					// Type 42 is handled for the partner id in "to": with d equal to 0 the
					// conversation leaves both the list and the stored messages, and with any
					// other d it only leaves the list.
					if (jo != null && jo.getInt("mt") == 42) {
						if (outtime != null) {
							try {
								outtime.cancel();
							} catch (Exception e) {
								
							}
							outtime = null;
						}
						int d = jo.getInt("d");
						if(d == 0){
							String id = jo.getString("to");
							for (int i = 0; i < deleteList.size(); i++) {
								if(id.equals(deleteList.get(i).getPartner_id())){
									chatMsgs.remove(deleteList.get(i));
									Uri aMsgUri = Uri.withAppendedPath(
											ChatDatabase.Msg.CONTENT_NEW_URI,
											deleteList.get(i).getPartner_id());
									cr.delete(aMsgUri, null, null);
									deleteList.remove(i);
								}
							}
							// The progress dialog closes once no ticked conversation is left
							// pending.
							if(deleteList.size() == 0 && progressDialog != null) {
								progressDialog.dismiss();
								deleteList.clear();
							}
							// Rows are redrawn from the remaining list, or the empty view is shown
							// when none are left.
							if (chatMsgs.size() > 0) {
								adapter.setData(chatMsgs);
								list.clearChoices();
								list.setAdapter(adapter);
								deleteList.clear();
							}else{
								empty_view.setVisibility(View.VISIBLE);
								list.setVisibility(View.GONE);
							}
						}else{
							String id = jo.getString("to");
							for (int i = 0; i < deleteList.size(); i++) {
								if(id.equals(deleteList.get(i).getPartner_id())){
									chatMsgs.remove(deleteList.get(i));
									deleteList.remove(i);
								}
							}
							if(deleteList.size() == 0 && progressDialog != null) {
								progressDialog.dismiss();
								deleteList.clear();
							}
							if (chatMsgs.size() > 0) {
								adapter.setData(chatMsgs);
								list.clearChoices();
								list.setAdapter(adapter);
								deleteList.clear();
							}else{
								empty_view.setVisibility(View.VISIBLE);
								list.setVisibility(View.GONE);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				String illegalInfor = EditorActivity.this.getResources().getString(R.string.illegal_information);
				String message = illegalInfor + msg;
				Toast.makeText(EditorActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
