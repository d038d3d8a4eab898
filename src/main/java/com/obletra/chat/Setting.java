/*
 * Runs the settings screen of a chat account, where the user edits the display name, phone number
 * and password, toggles sound and vibration, sends invitations or feedback, and signs out. Account
 * edits are checked locally and then sent through the bound MemeServer. Each request disables its
 * preference and arms the shared 30-second Timer in outtime. ServerReceiver then reads the JSON
 * reply, cancels that timer, and either stores the new value or posts a failure code to the
 * Handler. A timeout also goes through the Handler, which re-enables the preference and shows an
 * error dialog; account values live in the SharedPreferences held by prefs.
 */
package com.obletra.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for preference changes and clicks, so every preference routes into the
 * two large callbacks below, which branch on the preference key.
 */
public class Setting extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, 
		Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	/**
	 * Preference keys used with findPreference and compared in the callbacks; each must match a
	 * key in R.xml.preferences, because findPreference returns null for an unknown key and
	 * onCreate would then fail on the first call.
	 */
	private static final String KEY_FOR_MEME_USERNAME_PREFERENCE = "meme.username";
	private static final String KEY_FOR_MEME_EMAIL_PREFERENCE = "meme.email";
	private static final String KEY_FOR_MEME_CHANGE_PASSWORD_PREFERENCE = "meme.change.password";
	private static final String KEY_FOR_MEME_REALNAME_PREFERENCE = "meme.name";
	private static final String KEY_FOR_MEME_PHONE_PREFERENCE = "meme.telephone";
	private static final String KEY_FOR_MEME_TELL_SMS_PREFERENCE = "meme.tell.sms";
	private static final String KEY_FOR_MEME_TELL_EMAIL_PREFERENCE = "meme.tell.email";
	private static final String KEY_FOR_MEME_TELL_SINATWITTER_PREFERENCE = "meme.tell.sinatwitter";
	private static final String KEY_FOR_MEME_HELP_PREFERENCE = "meme.help";
	private static final String KEY_FOR_MEME_FEEDBACK_PREFERENCE = "meme.feedback";
	private static final String KEY_FOR_MEME_RESET_APP_PREFERENCE = "meme.reset.app";
	private static final String KEY_FOR_MEME_VIBRATE_PREFERENCE = "meme.vibrate";
	private static final String KEY_FOR_MEME_SOUND_PREFERENCE = "meme.sound";
	
	/**
	 * What codes for the Handler; the timer tasks send the timeout codes and ServerReceiver sends
	 * the failure codes.
	 */
	private static final int CHANGE_PASSWORD_TIMEOUT = 0;
	private static final int PREVIOUS_PASSWORD_ERROR = 1;
	private static final int CHANGE_PASSWORD_FAILED = 2;
	private static final int CHANGE_REALNAME_TIMEOUT = 3;
	private static final int CHANGE_REALNAME_FAILED = 4;
	private static final int CHANGE_TELEPHONE_TIMEOUT = 5;
	private static final int CHANGE_TELEPHONE_FAILED = 6;

	/**
	 * Reassigned from prefs.edit() before every write, so it never carries edits from one write to
	 * the next.
	 */
	private SharedPreferences.Editor editor;
	
	/**
	 * One Timer shared by all three kinds of request; arming a new request cancels whatever
	 * timeout another request still had pending, and ServerReceiver cancels it on any parsed
	 * reply.
	 */
	private Timer outtime;
	private EditTextPreference realnamePref;
	private EditTextPreference telephonePref;
	private Preference usernamePref;
	private Preference emailPref;
	private Preference changePwdPref;
	private Preference inviteFriendBySmsPref;
	private Preference inviteFriendByEmail;
	private Preference helpPref;
	private Preference feedbackPref;
	private Preference resetPref;
	private CheckBoxPreference soundPref;
	private CheckBoxPreference vibratePref;
	/**
	 * Cached account values, re-read from prefs before each comparison so they follow values
	 * written by the reply handler.
	 */
	private String realname;
	/**
	 * Holds the name that is awaiting confirmation; ServerReceiver writes it to prefs only when
	 * the reply reports success.
	 */
	private String newRealame;
	private String username;
	private String telephone;
	private String newTelephone;
	private String email;
	private boolean soundInit;
	private boolean vibrateInit;
	private Pattern passwordPattern;
	private Pattern realnamePattern;
	private Pattern telephonePattern;
	/**
	 * Holds the password that is awaiting confirmation until a successful reply stores it under
	 * "password".
	 */
	private String newPassword;
	private String message;
	private EditText prePwdText;
	private EditText newPwdText;
	private EditText newPwdRepeatText;
	private Button changePwdCommit;
	private Button changePwdCancel;
	/**
	 * Null until onServiceConnected runs and again after a disconnect, so every send checks it
	 * first.
	 */
	private MemeServer memeServer;
	private MsgHelperReceiver msgreceiver;
	private SharedPreferences sp;
	private ServerReceiver serverReceiver;
	private SharedPreferences prefs = null;
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread; the
	 * timer tasks run on the Timer's own thread and hand their timeouts to this Handler rather
	 * than touching views directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reads the stored values before the switch, so a timeout or failure puts back the
			// last confirmed name or number rather than the rejected one.
			String name = prefs.getString("realname", "");
			String tel = prefs.getString("telephone", "");
			switch (msg.what) {
			case CHANGE_PASSWORD_TIMEOUT:
				changePwdPref.setTitle(R.string.change_password_prompt);
				changePwdPref.setEnabled(true);
				startErrorDialog(R.string.outoftime);
				break;
			case PREVIOUS_PASSWORD_ERROR:
				changePwdPref.setTitle(R.string.change_password_prompt);
				changePwdPref.setEnabled(true);
				startPromptDialog(R.string.previous_password_error);
				break;
			case CHANGE_PASSWORD_FAILED:
				changePwdPref.setTitle(R.string.change_password_prompt);
				changePwdPref.setEnabled(true);
				startPromptDialog(R.string.change_password_failed);
				break;
			case CHANGE_REALNAME_TIMEOUT:
				realnamePref.setEnabled(true);
				// When no name is stored, the "changing" summary set by the request is left in
				// place.
				if (!"".equals(name)) {
					realnamePref.setSummary(name);
				}
				startErrorDialog(R.string.outoftime);
				break;
			case CHANGE_REALNAME_FAILED:
				realnamePref.setEnabled(true);
				if (!"".equals(name)) {
					realnamePref.setSummary(name);
				}
				startErrorDialog(R.string.new_displayname_change_failed);
				break;
			case CHANGE_TELEPHONE_TIMEOUT:
				telephonePref.setEnabled(true);
				// The phone preference shows the number in its title and a fixed hint in its
				// summary, so both are restored here.
				telephonePref.setSummary(R.string.telephone_summary);
				if (!"".equals(tel)) {
					telephonePref.setTitle(tel);
				}
				startErrorDialog(R.string.outoftime);
				break;
			case CHANGE_TELEPHONE_FAILED:
				telephonePref.setEnabled(true);
				telephonePref.setSummary(R.string.telephone_summary);
				if (!"".equals(tel)) {
					telephonePref.setTitle(tel);
				}
				startErrorDialog(R.string.new_telephone_change_failed);
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}

	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast works only because MemeServer runs in this process and returns its
			// LocalBinder from onBind.
			memeServer = ((MemeServer.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			memeServer = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The steps run in order: load the stored values, compile the patterns, register the reply
		// receiver, then wire up each preference.
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		prefs = getSharedPreferences("com.obletra.chat_preferences",MODE_PRIVATE);
	    realname = prefs.getString("realname", "");
	    username = prefs.getString("username", "");
		telephone = prefs.getString("telephone", "");
		email = prefs.getString("email", "");
		soundInit = prefs.getBoolean("sound", true);
		vibrateInit = prefs.getBoolean("vibrate", false);
		// Must run before any change callback, because the validators use these patterns.
		getPattern();
		//接收来自服务的广播
		if(serverReceiver == null) {
			serverReceiver = new ServerReceiver();
			IntentFilter f = new IntentFilter();
			f.addAction("com.obletra.chat.msg");
			registerReceiver(serverReceiver, f, "com.obletra.chat.permission.BROADCAST", null);
		}

		realnamePref = (EditTextPreference) findPreference(KEY_FOR_MEME_REALNAME_PREFERENCE);
		realnamePref.setSummary(realname);
		realnamePref.setOnPreferenceChangeListener(this);
		realnamePref.setOnPreferenceClickListener(this);
		usernamePref = findPreference(KEY_FOR_MEME_USERNAME_PREFERENCE);
		usernamePref.setTitle(username);
		emailPref = findPreference(KEY_FOR_MEME_EMAIL_PREFERENCE);
		// With no stored email, the title from the XML is kept.
		if (!"".equals(email)) {
			emailPref.setTitle(email);
			emailPref.setSummary(R.string.email_title);
		}
		telephonePref = (EditTextPreference) findPreference(KEY_FOR_MEME_PHONE_PREFERENCE);
		if (!"".equals(telephone)) {
			telephonePref.setTitle(telephone);
		}
		telephonePref.setOnPreferenceChangeListener(this);
		telephonePref.setOnPreferenceClickListener(this);
		changePwdPref = findPreference(KEY_FOR_MEME_CHANGE_PASSWORD_PREFERENCE);
		changePwdPref.setOnPreferenceClickListener(this);
		helpPref = findPreference(KEY_FOR_MEME_HELP_PREFERENCE);
		helpPref.setOnPreferenceClickListener(this);
		feedbackPref = findPreference(KEY_FOR_MEME_FEEDBACK_PREFERENCE);
		feedbackPref.setOnPreferenceClickListener(this);
		resetPref = findPreference(KEY_FOR_MEME_RESET_APP_PREFERENCE);
		resetPref.setOnPreferenceClickListener(this);
		inviteFriendBySmsPref = findPreference(KEY_FOR_MEME_TELL_SMS_PREFERENCE);
		inviteFriendBySmsPref.setOnPreferenceClickListener(this);
		inviteFriendByEmail = findPreference(KEY_FOR_MEME_TELL_EMAIL_PREFERENCE);
		inviteFriendByEmail.setOnPreferenceClickListener(this);
		vibratePref = (CheckBoxPreference) findPreference(KEY_FOR_MEME_VIBRATE_PREFERENCE);
		// The checkboxes take their state from prefs, where sound defaults to on and vibration to
		// off.
		vibratePref.setChecked(vibrateInit);
		vibratePref.setOnPreferenceClickListener(this);
		soundPref = (CheckBoxPreference) findPreference(KEY_FOR_MEME_SOUND_PREFERENCE);
		soundPref.setChecked(soundInit);
		soundPref.setOnPreferenceClickListener(this);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
					public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
							String key) {
					}
		});
	}

	/**
	 * Returns true for the name and phone keys even when validation shows a prompt, which lets the
	 * framework accept the value, and false for any other key; the server request goes out only
	 * when every check passes.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = false;
		if (preference.getKey().equals(KEY_FOR_MEME_REALNAME_PREFERENCE)) {
			realname = prefs.getString("realname", "");
			String newDisplayname = (String) newValue;
			if ("".equals(newDisplayname)) {
				startPromptDialog(R.string.new_displayname_prompt);
			} else {
				byte[] nameByte = null;
				try {
					// The length limit counts UTF-8 bytes, not characters: "ab" is 2 bytes and
					// passes, one three-byte character is 3 and passes, and seven such characters
					// make 21 bytes and are rejected.
					nameByte = newDisplayname.getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// nameByte is still null only when UTF-8 was not available, and then the method
				// returns false with no prompt.
				if (nameByte == null) {
					return result;
				}
				int len = nameByte.length;
				if (len > 20) {
					startPromptDialog(R.string.realname_length_long);
				} else if (len < 2) {
					startPromptDialog(R.string.realname_length_short);
				} else if (!newDisplayname.equals(realname)) {
					Matcher displaynameMatcher = realnamePattern
							.matcher(newDisplayname);
					// find() accepts a match anywhere in the text, so the resource regex must
					// carry its own anchors if the whole name has to match.
					if (displaynameMatcher.find()) {
						newRealame = newDisplayname;
						realnamePref.setEnabled(false);
						realnamePref.setSummary(R.string.displayname_changing);
						// If the service is not bound, no request goes out, but the timer below is
						// still armed, so the timeout dialog appears after 30 seconds.
						if (memeServer != null)
							memeServer.sendNameChange(newDisplayname);
						// Cancels any pending timeout before arming a new one, so an old task
						// cannot report a timeout for this request.
						if (outtime != null) {
							try {
								outtime.cancel();
							} catch (Exception e) {
							}
							outtime = null;
						}
						outtime = new Timer();
						TimerTask tt = new TimerTask() {

							@Override
							public void run() {

								Message msg = new Message();
								msg.what = CHANGE_REALNAME_TIMEOUT;
								handler.sendMessage(msg);

							}

						};
						// The sum is evaluated left to right: 60000 * 1 = 60000, then / 2 = 30000
						// ms, which is 30 seconds.
						outtime.schedule(tt, DateUtils.MINUTE_IN_MILLIS * 1/2);

					} else {
						startPromptDialog(R.string.new_displayname_illegal);
					}
				}
			}
			result = true;
		} else if (preference.getKey().equals(KEY_FOR_MEME_PHONE_PREFERENCE)) {
			telephone = prefs.getString("telephone", "");
			String newPhone = (String) newValue;
			if ("".equals(newPhone)) {
				startPromptDialog(R.string.new_telephone_prompt);
			} else if (!newPhone.equals(telephone)) {
				// The prefix is stripped only for the regex check; the full value the user typed
				// is what gets sent and later stored.
				String converTel = getNumber(newPhone);
				Matcher telephoneMatcher = telephonePattern.matcher(converTel);
				if (telephoneMatcher.find()) {
					newTelephone = newPhone;
					telephonePref.setEnabled(false);
					telephonePref.setSummary(R.string.telephone_changing);
					if (memeServer != null)
						memeServer.sendPhoneChange(newPhone);
					if (outtime != null) {
						try {
							outtime.cancel();
						} catch (Exception e) {
						}
						outtime = null;
					}
					outtime = new Timer();
					TimerTask tt = new TimerTask() {

						@Override
						public void run() {
							Message msg = new Message();
							msg.what = CHANGE_TELEPHONE_TIMEOUT;
							handler.sendMessage(msg);

						}

					};
					// Uses the same 30000 ms timeout as the name change.
					outtime.schedule(tt, DateUtils.MINUTE_IN_MILLIS * 1/2);
				} else {
					startPromptDialog(R.string.new_telephone_illegal);
				}
			}
			result = true;

		}
		return result;
	}

	/**
	 * Runs when a preference is clicked, before an EditTextPreference opens its dialog, which lets
	 * the name and phone branches pre-fill the editor with the stored value.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean result = false;
		//更改电话名称点击事件
		if (preference.getKey().equals(KEY_FOR_MEME_PHONE_PREFERENCE)) {
			telephone = prefs.getString("telephone", "");
			// The preference reuses one EditText, so setText replaces anything left from an
			// earlier edit.
			EditText changeTelephoneText = telephonePref.getEditText();
			changeTelephoneText.setSingleLine();
			changeTelephoneText.setText(telephone);
			result = true;
		//更改密码点击事件
		} else if (preference.getKey().equals(
				KEY_FOR_MEME_CHANGE_PASSWORD_PREFERENCE)) {
			// A new dialog is built on each click; its fields are kept in members so the commit
			// listener can read them.
			final Dialog changePwdDialog = new Dialog(this);
			changePwdDialog.setContentView(R.layout.setting_change_pwd_view);
			changePwdDialog.setTitle(R.string.change_password_prompt);
			changePwdDialog.show();
			prePwdText = (EditText) changePwdDialog
					.findViewById(R.id.setting_pre_pwd);
			newPwdText = (EditText) changePwdDialog
					.findViewById(R.id.setting_new_pwd);
			newPwdRepeatText = (EditText) changePwdDialog
					.findViewById(R.id.setting_new_pwd_repeat);
			changePwdCommit = (Button) changePwdDialog
					.findViewById(R.id.setting_change_pwd_commit);
			changePwdCancel = (Button) changePwdDialog
					.findViewById(R.id.setting_change_pwd_cancel);
			changePwdCommit.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					String prePwd = prePwdText.getText().toString();
					String newPwd = newPwdText.getText().toString();
					String newPwdRepeat = newPwdRepeatText.getText().toString();
					// The checks run in order and only the first failure is reported: empty
					// current password, empty new password, empty repeat, mismatch, then the
					// pattern.
					if ("".equals(prePwd)) {
						startPromptDialog(R.string.input_password_prompt);
					} else if ("".equals(newPwd)) {
						startPromptDialog(R.string.input_new_password_prompt);

					} else if ("".equals(newPwdRepeat)) {
						startPromptDialog(R.string.input_new_password_again_prompt);
					} else if (!newPwdRepeat.equals(newPwd)) {
						startPromptDialog(R.string.new_password_different);
					} else {
						Matcher displaynameMatcher = passwordPattern
								.matcher(newPwd);
						if (displaynameMatcher.find()) {
							// A new password equal to the current one just closes the dialog and
							// sends nothing.
							if (newPwd.equals(prePwd)) {
								changePwdDialog.dismiss();
							} else {
								// Kept so ServerReceiver can persist it if the reply reports
								// success.
								newPassword = newPwd;
								changePwdDialog.dismiss();
								changePwdPref.setEnabled(false);
								changePwdPref
										.setTitle(R.string.password_changing);
								if (memeServer != null)
									memeServer.sendChargePassWord(prePwd, newPwd);
								if (outtime != null) {
									try {
										outtime.cancel();
									} catch (Exception e) {
									}
									outtime = null;
								}
								outtime = new Timer();
								TimerTask tt = new TimerTask() {

									@Override
									public void run() {

										Message msg = new Message();
										msg.what = CHANGE_PASSWORD_TIMEOUT;
										handler.sendMessage(msg);

									}

								};
								outtime.schedule(tt, DateUtils.MINUTE_IN_MILLIS * 1/2);
							}
						} else {
							changePwdDialog.dismiss();
							startPromptDialog(R.string.new_password_illegal);
						}
					}
				}
			});
			changePwdCancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					changePwdDialog.dismiss();
				}
			});
			result = true;
		} else if (preference.getKey().equals(KEY_FOR_MEME_TELL_SMS_PREFERENCE)) {
			String invitePrompt = getResources().getString(
					R.string.invite_friend_by_sms_prompt);
			// String.replace swaps every literal "$" for the username, so "Add me: $" with
			// username "user1" becomes "Add me: user1".
			invitePrompt = invitePrompt.replace("$",username);
			Intent mmsIntent = new Intent(Intent.ACTION_VIEW);
			mmsIntent.putExtra("sms_body", invitePrompt);
			// Opens the SMS composer with the text in the "sms_body" extra; no recipient is set.
			mmsIntent.setType("vnd.android-dir/mms-sms");
			try {
				startActivity(mmsIntent);
			} catch (ActivityNotFoundException e) {
				startPromptDialog(R.string.sms_send_failed);
			}
			result = true;
		} else if (preference.getKey().equals(KEY_FOR_MEME_TELL_EMAIL_PREFERENCE)) {
			String inviteSubject = getResources().getString(
					R.string.invite_friend_by_email_subject);
			String invitePrompt = getResources().getString(
					R.string.invite_friend_by_email_prompt);
			invitePrompt = invitePrompt.replace("$",username);
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, invitePrompt);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					inviteSubject);
			try {
				startActivity(emailIntent);
			} catch (ActivityNotFoundException e) {
				startPromptDialog(R.string.email_send_failed);
			}
			result = true;
		} 
		else if(preference.getKey().endsWith(KEY_FOR_MEME_HELP_PREFERENCE)) {
			Uri uri = Uri.parse(getResources().getString(R.string.help_page));
			Intent helpIntent = new Intent(Intent.ACTION_VIEW,uri);
			try {
				startActivity(helpIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		  //意见反馈点击  
		}else if (preference.getKey().equals(KEY_FOR_MEME_FEEDBACK_PREFERENCE)) {
          //邮件主题
			String feedbackSubject = getResources().getString(R.string.settings_feedback_subject);
			// Every "$" in the subject becomes the username.
			feedbackSubject = feedbackSubject.replace("$",username);
			//邮件正文
			String feedbackText = getResources().getString(R.string.settings_feedback_text);
			
			//Android版本
			String sysVersion = Build.VERSION.RELEASE;
			
			//Android手机型号
			String mobileModel = Build.MODEL;
					
			//手机相关信息
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// Reads the device identifier from TelephonyManager so it can be added to the feedback
			// body.
			String device_id = mTelephonyMgr.getDeviceId();
		    
			//软件版本
			String packageName = getPackageName();
			String softName = "";
			// softName is the version label from resources with the package's versionName
			// appended; if the package lookup fails it is reset to "" and the version line is left
			// out below.
			try {
				softName = getResources().getString(R.string.soft_version);
				PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
				String mVersionName = packageInfo.versionName; 
				softName = softName+mVersionName;
			} catch (PackageManager.NameNotFoundException e) {
				softName = "";
				e.printStackTrace();
			}
			
			String hardwareCategory = getResources().getString(R.string.hardware_category);
			String operatingSystem = getResources().getString(R.string.operating_system);
			String deviceId = getResources().getString(R.string.device_id);
			String feedbackUsername = getResources().getString(R.string.feedback_username);
			StringBuffer sb = new StringBuffer();
			// Both branches build the same CRLF-separated body, and they differ only in the
			// software-version line.
			if("".equals(softName)) {
				
				sb.append(feedbackText).append("\r\n")
				  .append("\r\n")
				  .append(hardwareCategory).append(mobileModel).append("\r\n")
				  .append(operatingSystem).append("Android"+" ").append(sysVersion).append("\r\n")
				  .append(deviceId).append(device_id).append("\r\n")
				  .append(feedbackUsername).append(username).append("\r\n")
				  ;
			} else {
				  sb.append(feedbackText).append("\r\n")
				  .append("\r\n")
				  .append(softName).append("\r\n")
				  .append(hardwareCategory).append(mobileModel).append("\r\n")
				  .append(operatingSystem).append("Android"+" ").append(sysVersion).append("\r\n")
				  .append(deviceId).append(device_id).append("\r\n")
				  .append(feedbackUsername).append(username).append("\r\n")
				  ;
			}
			feedbackText = sb.toString();
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			// Sends to a fixed feedback recipient with the username in the subject and device
			// details in the body.
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"debug@support.example"});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, feedbackSubject);  
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, feedbackText);  
			try {
				startActivity(emailIntent);
			} catch (ActivityNotFoundException e) {
				startPromptDialog(R.string.email_send_failed);
			}
			return true; 	
		} else if(preference.getKey().equals(KEY_FOR_MEME_REALNAME_PREFERENCE)) {
			// Pre-fills the name editor with the stored display name, the same way the phone
			// branch does.
			realname = prefs.getString("realname", "");
			EditText changeRealnameText = realnamePref.getEditText();
			changeRealnameText.setSingleLine();
			changeRealnameText.setText(realname);
			return true;
		} else if(preference.getKey().equals(KEY_FOR_MEME_VIBRATE_PREFERENCE)) {
			// Copies the checkbox's current state into prefs under "vibrate", the key onCreate
			// reads.
			boolean vib = vibratePref.isChecked();
			if(vib) {
				editor = prefs.edit();
				editor.putBoolean("vibrate", true);
				editor.commit();
			} else {
				editor = prefs.edit();
			    editor.putBoolean("vibrate", false);
			    editor.commit();
			}
			return true;
		} else if(preference.getKey().equals(KEY_FOR_MEME_SOUND_PREFERENCE)){
			// Same as vibration, under the "sound" key.
			boolean sou = soundPref.isChecked();
			if(sou) {
				editor = prefs.edit();
				editor.putBoolean("sound", true);
				editor.commit();
			} else {
				editor = prefs.edit();
			    editor.putBoolean("sound", false);
			    editor.commit();
			}
			return true;
		} else if(preference.getKey().equals(KEY_FOR_MEME_RESET_APP_PREFERENCE)) {
            String exit_prompt = getResources().getString(R.string.exit_prompt);
            // The confirm message starts with the username only when one is stored.
            if("".equals(username)) {
            	message = exit_prompt;
            } else {
            	message = username+","+exit_prompt;
            }
            new AlertDialog.Builder(this)
            .setTitle(R.string.exit_alertDialog_title)
            .setMessage(message)
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
              
				@Override
				public void onClick(DialogInterface dialog, int which) {
				     // Signing out means blanking these five account keys; the other settings,
				     // such as sound and vibration, are kept.
				     editor = prefs.edit();
			         editor.putString("username", "");
			         editor.putString("email", "");
			         editor.putString("password", "");
			         editor.putString("realname", "");
			         editor.putString("telephone", "");
			         editor.commit();
			         Intent mainIntent = new Intent(Setting.this, LoginActivity.class);  
					 // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
					 // LoginActivity in the task, and then System.exit ends the whole process.
					 mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
                     startActivity(mainIntent);
			         System.exit(0);
				}
			}) 
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					 dialog.cancel();
				}
			}) 
            .show(); 
            return true;
		} 
		return result;
	}

	/**
	 * Every branch is empty, so every click goes to the superclass, which calls the click
	 * listeners set in onCreate.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		if (preference.getKey() != null && preference.getKey().equals(KEY_FOR_MEME_REALNAME_PREFERENCE)) {

		} else if (preference.getKey() != null && preference.getKey().equals(KEY_FOR_MEME_TELL_SMS_PREFERENCE)) {

		} else if (preference.getKey() != null && preference.getKey().equals(KEY_FOR_MEME_TELL_EMAIL_PREFERENCE)) {

		} else if (preference.getKey() != null && preference.getKey().equals(KEY_FOR_MEME_TELL_SINATWITTER_PREFERENCE)) {

		} else if (preference.getKey() != null && preference.getKey().equals(KEY_FOR_MEME_HELP_PREFERENCE)) {

		} else if (preference.getKey() != null && preference.getKey().equals(KEY_FOR_MEME_PHONE_PREFERENCE)) {

		} else if (preference.getKey() != null && preference.getKey().equals(KEY_FOR_MEME_VIBRATE_PREFERENCE)) {

		} else if (preference.getKey() != null && preference.getKey().equals(KEY_FOR_MEME_SOUND_PREFERENCE)) {

		} else if (preference.getKey() != null && preference.getKey().equals(KEY_FOR_MEME_RESET_APP_PREFERENCE)) {

		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		if (key.equals(KEY_FOR_MEME_REALNAME_PREFERENCE)) {
		} else if (key.equals(KEY_FOR_MEME_PHONE_PREFERENCE)) {
		} else if (key.equals(KEY_FOR_MEME_VIBRATE_PREFERENCE)) {
		} else if (key.equals(KEY_FOR_MEME_SOUND_PREFERENCE)) {
		}
	}

	/**
	 * Returns the text to display in summary for the given preference.
	 * 
	 * @param preference
	 * @return text to display in summary
	 */
	String getText(Preference preference) {
		String text = "";
		try {
			// For a list preference, returns the label whose entry value equals the current value;
			// for example, with values {"0","1"}, labels {"Off","On"} and value "1", it returns
			// "On".
			if (preference instanceof ListPreference) {
				String value = ((ListPreference) preference).getValue();
				CharSequence[] entries = ((ListPreference) preference)
						.getEntries();
				CharSequence[] entryValues = ((ListPreference) preference)
						.getEntryValues();
				for (int i = 0; i < entryValues.length; i++) {
					if (value.equals((String) entryValues[i])) {
						text = (String) entries[i];
						return text;
					}
				}
			} else if (preference instanceof EditTextPreference) {
				// An EditTextPreference returns its stored text as is; any other type, no match,
				// or an exception such as a null value gives "".
				text = (((EditTextPreference) preference)).getText();
				return text;
			}
		} catch (Exception _exception) {
		}
		return "";
	}

	@Override
	public void onStart() {
		// The binding completes later, in onServiceConnected, so memeServer can still be null
		// right after this call.
		bindService(new Intent(Setting.this, MemeServer.class), this.serviceConnection,
			Context.BIND_AUTO_CREATE);
		msgreceiver = new MsgHelperReceiver();
		IntentFilter f1 = new IntentFilter();
		f1.addAction("com.obletra.chat.msghelper");
		// The msghelper receiver is registered here and removed in onStop, so it works only while
		// the activity is started.
		registerReceiver(msgreceiver, f1, "com.obletra.chat.permission.BROADCAST", null);
		super.onStart();
	}


	@Override
	protected void onStop() {
		// Cancels any pending timeout so that no timeout message arrives after the screen is
		// stopped.
		if (outtime != null) {
			try {
				outtime.cancel();
			} catch (Exception e) {
			}
			outtime = null;
		}
		// Undoes what onStart set up: the msghelper receiver and the service binding.
		unregisterReceiver(msgreceiver);
		unbindService(serviceConnection);
		super.onStop();
	}

	public void onDestroy() {

		// Matches the one registration in onCreate.
		unregisterReceiver(serverReceiver);

		super.onDestroy();
	}
	
	/**
	 * Returns "" for null or empty input and otherwise drops a leading "+86" or "86", so "+86123"
	 * and "86123" both become "123"; the "+86" test must come first, because "+86..." does not
	 * start with "86".
	 */
	private String getNumber(String num) {
		if (num == null || "".equals(num)) {
			num = "";
		} else {
			if (num.startsWith("+86")) {
				num = num.substring(3);
			} else if (num.startsWith("86")) {
				num = num.substring(2);
			}
		}

		return num;
	}
   
	//提示对话框
	private void startPromptDialog(int promptStrId) {
		// A prompt with no title; the confirm button only closes it.
		AlertDialog.Builder promptDialog = new AlertDialog.Builder(this);
		promptDialog.setMessage(promptStrId);
		promptDialog.setNegativeButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		promptDialog.show();
	}
	
	//错误对话框
	private void startErrorDialog(int messageId) {
		// Same as the prompt dialog, with an error title added.
		AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
		errorDialog.setTitle(R.string.error);
		errorDialog.setMessage(messageId);
		errorDialog.setNegativeButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		errorDialog.show();
	}

	/**
	 * Listens on the msghelper action while started; the only message it acts on is "otherlogin".
	 */
	public class MsgHelperReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			String msg = intent.getStringExtra("msg");
			//在其它地方登录
			if (msg.trim().length() != 0) {
                 if(msg.equals("otherlogin")) {
                	    	// The dialog is shown on this activity, and confirming it runs the
                	    	// same account clear, login restart and process exit as the reset
                	    	// option.
                	    	AlertDialog.Builder promptDialog = new AlertDialog.Builder(Setting.this);
                			promptDialog.setMessage(R.string.other_login);
                			promptDialog.setNegativeButton(R.string.confirm,
                					new DialogInterface.OnClickListener() {
                						public void onClick(DialogInterface dialog, int which) {
                							 dialog.cancel(); 
                					         editor = prefs.edit();
                				             editor.putString("username", "");
                				             editor.putString("email", "");
                				             editor.putString("password", "");
                				             editor.putString("realname", "");
                				             editor.putString("telephone", "");
                				             editor.commit();
 			                                 Intent mainIntent = new Intent(Setting.this, LoginActivity.class);  
						                     mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			                                    startActivity(mainIntent);
 			                                 System.exit(0);
						                     
                						}
                					});
                			promptDialog.show();
                			
                		
                	    } 		
			}
		}
	}
	
	/**
	 * Handles the server's replies to the name, phone and password requests, whose "mt" field
	 * picks the kind of request and whose "d" field gives the result code.
	 */
	private class ServerReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			String msg = intent.getStringExtra("msg");
			if (msg.trim().length() != 0) {
				// Only text that starts with "{" is parsed as JSON; any other non-blank text is
				// shown in a toast after the illegal-information label.
				if (msg.startsWith("{")) {
					JSONObject jo = null;
					try {
						jo = new JSONObject(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if(jo != null) {
						try {
							// The timer is cancelled for any reply with a readable "mt" field,
							// whatever its type, before the type is checked.
							int type = jo.getInt("mt");
							if (outtime != null) {
								try {
									outtime.cancel();
								} catch (Exception e) {
								}
								
								outtime = null;
							}
							// For type 17, d 0 stores and shows the pending name, and d 1 posts a
							// failure that restores the stored name.
							if (type == 17) {
								int result = jo.getInt("d");
								if (result == 0) {
									Toast.makeText(Setting.this,
											R.string.new_displayname_change_success, Toast.LENGTH_LONG)
											.show();
									editor = prefs.edit();
									realnamePref.setSummary(newRealame);
									realnamePref.setEnabled(true);
									editor.putString("realname", newRealame);
									editor.commit();
								} else if (1 == result) {
									Message message = new Message();
									message.what = CHANGE_REALNAME_FAILED;
									handler.sendMessage(message);
								}
							}
							// For type 19, d 0 stores the pending phone number as the title, and d
							// 1 posts a failure that restores the stored number.
							if (type == 19) {
								int result = jo.getInt("d");
								if (result == 0) {
									Toast.makeText(Setting.this, R.string.new_telephone_change_success,
											Toast.LENGTH_LONG).show();
									editor = prefs.edit();
									telephonePref.setTitle(newTelephone);
									telephonePref.setSummary(R.string.telephone_summary);
									telephonePref.setEnabled(true);
									editor.putString("telephone", newTelephone);
									editor.commit();
								} else if (1 == result) {
									Message message = new Message();
									message.what = CHANGE_TELEPHONE_FAILED;
									handler.sendMessage(message);
								}
							}
							// For type 31, d 0 stores the pending password, d 1 means the current
							// password was wrong, and d 2 is a general failure.
							if (type == 31) {
								int result = jo.getInt("d");
								if (result == 0) {
									Toast.makeText(Setting.this, 
											R.string.change_password_success,
											Toast.LENGTH_LONG).show();
									editor = prefs.edit();
									changePwdPref.setTitle(R.string.change_password_prompt);
									changePwdPref.setEnabled(true);
									editor.putString("password", newPassword);
									editor.commit();
								} else if (1 == result) {
									Message message = new Message();
									message.what = PREVIOUS_PASSWORD_ERROR;
									handler.sendMessage(message);
								} else if (2 == result) {
									Message message = new Message();
									message.what = CHANGE_PASSWORD_FAILED;
									handler.sendMessage(message);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				} else {
					String illegal_information = getResources().getString(R.string.illegal_information);
					Toast.makeText(Setting.this, illegal_information+""+msg, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}
	
	/**
	 * Compiles the three validation regexes from string resources once per onCreate; a malformed
	 * resource regex throws PatternSyntaxException at that point.
	 */
	private void getPattern() {
		String realnameValidation = getResources().getString(
				R.string.regex_realname_validation);
		String telephoneValidation = getResources().getString(
				R.string.regex_telephone_validation);
		String passwordValidation = getResources().getString(
				R.string.regex_password_validation);
		passwordPattern = Pattern.compile(passwordValidation);
		realnamePattern = Pattern.compile(realnameValidation);
		telephonePattern = Pattern.compile(telephoneValidation);
	}
}
