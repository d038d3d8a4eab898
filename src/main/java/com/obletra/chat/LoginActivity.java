/*
 * Runs a login screen that checks the username or email and the password against regexes from
 * string resources, then asks a bound MemeServer service to log in while a spinner shows and a
 * 30-second timer waits. Replies come back as broadcasts on the "com.obletra.chat.msg" action.
 * ServerReceiver parses them as JSON: a type 46 message installs a key before credentials go out,
 * and a type 3 message either saves the profile and opens FunctionActivity or posts a failure
 * code. The handler runs those codes on the main thread, where it dismisses dialogs, closes the
 * socket and clears isLogin. The service is bound in onStart and unbound in onStop.
 */
package com.obletra.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obletra.chat.core.ScreenManager;
import com.obletra.chat.core.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	private EditText usernameText;
	private EditText passwordText;
	/**
	 * Kept between the click and the reply, because a type 46 reply resends it through sendLoginOn
	 * and a successful type 3 reply stores it in preferences.
	 */
	private String password = "";

	private String username;

	private Button registUserView;
	private Button loginButton;
	private ProgressDialog progressDialog; // 进度滚动条
	private ProgressDialog findPwdDialog; // 进度滚动条

	/**
	 * True while an error dialog from startErrorDialog is open, so the handler shows at most one
	 * error dialog at a time.
	 */
	private boolean isedshow;
	/**
	 * Set just before sendLogin and cleared by the handler or a type 3 reply; both the type 46 and
	 * the type 3 branches check it.
	 */
	private boolean isLogin; // 本页发起的登录，等待回复
	/**
	 * Posts LOGIN_TIMEOUT after 30 seconds; it is cancelled on any type 3 or type 27 reply and in
	 * onPause.
	 */
	private Timer outtime;
	private TextView versionName;

	private ServerReceiver serverReceiver; // 服务器返回信息广播接受者

	/**
	 * What codes the handler switches on; the receiver and the timer post them so that dialogs are
	 * handled on the main thread.
	 */
	private static final int LOGIN_TIMEOUT = 0x0;
	private static final int LOGIN_FAILED_ONE = 0x1;
	private static final int LOGIN_FAILED_TWO = 0x2;
	private static final int LOGIN_SERVER_ERROR = 0x3;
	private static final int FIND_PASSWORD_SUCCESS = 0x4;
	private static final int FIND_PASSWORD_FAILED = 0x5;
	private static final int FIND_PASSWORD_TIMEOUT = 0x6;

	private SharedPreferences prefs = null;
	/**
	 * Taken once in onCreate and reused; changes are written only by the commit in the success
	 * branch.
	 */
	private SharedPreferences.Editor editor;

	private Pattern usernamePattern; // 匹配用户名是否合法的正则表达式pattern
	private Pattern emailPattern; // 匹配邮箱是否合法的正则表达式pattern
	private Pattern passwordPattern; // 匹配密码是否合法的正则表达式pattern

	private TextView forgetPwdView;

	private MemeServer memeServer;

	/**
	 * Time in milliseconds of the last accepted login click, 0 before the first one.
	 */
	long timeclick;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which init calls below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registers this screen with ScreenManager; the back key pops it again.
		ScreenManager.getScreenManager().pushActivity(this);
		if (serverReceiver == null) {
			serverReceiver = new ServerReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obletra.chat.msg");
			// Only senders holding this permission reach the receiver; the null check registers it
			// once per instance, and onDestroy unregisters it.
			registerReceiver(serverReceiver, filter, "com.obletra.chat.permission.BROADCAST", null);
		}

		prefs = this.getSharedPreferences("com.obletra.chat_preferences",
				Context.MODE_PRIVATE);
		editor = prefs.edit();
		
		// Patterns are compiled before init attaches the click listener that uses them.
		getPattern();
		init();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			ScreenManager.getScreenManager().popActivity(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void init() {
		setContentView(R.layout.welcome);
		usernameText = (EditText) findViewById(R.id.username_or_email_field);
		passwordText = (EditText) findViewById(R.id.password_field);
		registUserView = (Button) findViewById(R.id.regist_user);
		loginButton = (Button) findViewById(R.id.login);
		versionName=(TextView) findViewById(R.id.versionName); 
		// If the package lookup fails, the label keeps whatever text the layout gave it.
		PackageManager manager = getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String verName=info.versionName; 
			versionName.setText("V "+verName);
		} catch (PackageManager.NameNotFoundException e2) {
		}
		forgetPwdView = (TextView) findViewById(R.id.forget_password);

		String forgetPwdStr = getResources().getString(R.string.get_pwd_page);
		String forgetPwdPrompt = getResources().getString(
				R.string.forget_password);
		String htmlLinkText = "<a href=" + forgetPwdStr + ">" + forgetPwdPrompt
				+ "</u></a>";
		// The href comes from the get_pwd_page string; LinkMovementMethod makes the link open on
		// tap.
		forgetPwdView.setText(Html.fromHtml(htmlLinkText));
		forgetPwdView.setMovementMethod(LinkMovementMethod.getInstance());

		registUserView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						RegistFirstActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});

		loginButton.setOnClickListener(listener);
	}

	
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Debounce: clicks at 5000 and 5800 ms differ by 800, which is at most 1000, so the
			// second returns early without updating timeclick; a third at 6100 differs by 1100 and
			// goes through.
			if(timeclick!=0){
				if(System.currentTimeMillis()-timeclick<=1000){
					return;
				}
			}
			timeclick=System.currentTimeMillis();
			// 获取用户名输入框的数据
			username = usernameText.getText().toString().trim();

			// 获取密码
			password = passwordText.getText().toString();

			// The username is trimmed but the password is not, so leading or trailing spaces count
			// toward the password regex.
			if (username == null || "".equals(username)) {
				startPromptDialog(R.string.username_value_prompt);

			} else if (password == null || "".equals(password)) {
				startPromptDialog(R.string.password_value_prompt);

			} else {

				// Any "@" sends the input through email validation instead of username validation.
				if (username.contains("@")) { // 类型为邮箱

					Matcher emailMatcher = emailPattern.matcher(username);
					if (emailMatcher.find()) {
						matchPwdAndLogin();
					} else {
						startPromptDialog(R.string.login_email_illegal);
					}
				} else { // 类型为用户名
					Matcher usernameMatcher = usernamePattern
							.matcher(username);

					// Length is measured in UTF-8 bytes, not characters: seven three-byte CJK
					// characters make 21 bytes and are rejected as too long, while "ab" is 2 bytes
					// and passes; the allowed range is 2 to 20 bytes inclusive.
					byte[] nameByte = null;
					try {
						nameByte = username.getBytes("utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					if (nameByte != null && nameByte.length > 20) {
						startPromptDialog(R.string.username_length_long);
					} else if (nameByte != null && nameByte.length < 2) {
						startPromptDialog(R.string.username_length_short);
					} else if (nameByte != null) {
						if (usernameMatcher.find()) {
							matchPwdAndLogin();
						} else {
							startPromptDialog(R.string.login_failed_one);
						}
					} else {
						startPromptDialog(R.string.login_failed_one);
					}
				}
			}

		}
	};

	/**
	 * Runs the password regex first, then the network check, and only then starts the timer, the
	 * spinner and the request.
	 */
	private void matchPwdAndLogin() {
		Matcher passwordMatcher = passwordPattern.matcher(password);
		if (!passwordMatcher.find()) {

			startPromptDialog(R.string.illegal_password);
		} else {
			// A result of 0 or 2 shows a toast and stops; any other value goes on to log in.
			int d = Utils.isNetworkAvailable(LoginActivity.this);
			if (d == 0) {
				Toast.makeText(LoginActivity.this, R.string.net_not_available,
						Toast.LENGTH_LONG).show();
			} else if (d == 2) {
				Toast.makeText(LoginActivity.this, R.string.net_not_support,
						Toast.LENGTH_LONG).show();
			} else {
				// Cancels any earlier timer so only one timeout is pending at a time.
				if (outtime != null) {
					try {
						outtime.cancel();
					} catch (Exception e) {
					}
					outtime = null;
				}
				outtime = new Timer();
				// The task runs on the timer's own thread, so it posts to the handler instead of
				// touching views.
				outtime.schedule(new TimerTask() {

					@Override
					public void run() {
						Message msg = new Message();
						msg.what = LOGIN_TIMEOUT;
						handler.sendMessage(msg);
					}

				}, 30 * 1000);

				progressDialog = new ProgressDialog(LoginActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setIcon(R.drawable.icon);
				String wait = LoginActivity.this.getBaseContext()
						.getResources().getString(R.string.loginingwait);
				progressDialog.setMessage(wait);
				// Not cancelable by the user; the handler, the success branch or onPause dismisses
				// it.
				progressDialog.setCancelable(false);

				progressDialog.show();
				// If the binding has not connected yet, no request goes out and the spinner stays
				// until the timeout or onPause removes it.
				if (memeServer != null) {
					isLogin = true;
					memeServer.sendLogin(username, password,false);
				}
			}
		}
	}

	// 不同的操作结果 不同的提示效果
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Every message, FIND_PASSWORD_SUCCESS included, first dismisses the login spinner, calls
		// MemeServer.closeSoket and clears isLogin.
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			MemeServer.closeSoket();
			isLogin = false;
			switch (msg.what) {
			case LOGIN_TIMEOUT:
				// Skipped while another error dialog is still open.
				if (!isedshow) {
					startErrorDialog(R.string.outoftime);
				}
				break;

			case LOGIN_FAILED_ONE:
				if (!isedshow) {
					startErrorDialog(R.string.login_failed_one);
				}
				break;

			case LOGIN_FAILED_TWO:
				if (!isedshow) {
					startErrorDialog(R.string.login_failed_two);
				}
				break;

			case LOGIN_SERVER_ERROR:
				if (!isedshow) {
					startErrorDialog(R.string.server_busying);
				}
				break;
			// Find-password results dismiss findPwdDialog; success shows no dialog.
			case FIND_PASSWORD_SUCCESS:
				if (findPwdDialog != null) {
					findPwdDialog.dismiss();
				}
				break;
			case FIND_PASSWORD_FAILED:
				if (findPwdDialog != null) {
					findPwdDialog.dismiss();
				}
				if (!isedshow) {
					startErrorDialog(R.string.server_busying);
				}
				break;
			case FIND_PASSWORD_TIMEOUT:
				if (findPwdDialog != null) {
					findPwdDialog.dismiss();
				}
				if (!isedshow) {
					startErrorDialog(R.string.outoftime);
				}
				break;
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to MemeServer.LocalBinder, so this expects the service to run in
			// the same process.
			memeServer = ((MemeServer.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			memeServer = null;
		}

	};

	@Override
	public void onStart() {

		// BIND_AUTO_CREATE starts MemeServer if it is not running; this pairs with unbindService
		// in onStop.
		bindService(new Intent(LoginActivity.this, MemeServer.class),
				serviceConnection, Context.BIND_AUTO_CREATE);

		super.onStart();
	}

	@Override
	protected void onPause() {
		// Cancelling here means no timeout is posted while the screen is paused, and dismissing
		// keeps the dialogs from outliving the window.
		if (outtime != null) {
			try {
				outtime.cancel();
			} catch (Exception e) {
			}
			outtime = null;
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (findPwdDialog != null) {
			findPwdDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Clearing both fields means a returning user sees an empty form.
		unbindService(serviceConnection);

		if (usernameText != null) {
			usernameText.setText("");
		}
		if (passwordText != null) {
			passwordText.setText("");
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(serverReceiver);
		super.onDestroy();
	}

	/**
	 * The regexes come from string resources, and callers use find(), so a pattern matches
	 * anywhere in the input unless the resource anchors it.
	 */
	private void getPattern() {
		
		String usernameValidation = getResources().getString(R.string.regex_username_validation);
		String emailValidation = getResources().getString(R.string.regex_email_validation);
		String passwordValidation = getResources().getString(R.string.regex_password_validation);
		usernamePattern = Pattern.compile(usernameValidation);
		emailPattern = Pattern.compile(emailValidation);
		passwordPattern = Pattern.compile(passwordValidation);
	}

	private class ServerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("msg");
			// Only text starting with "{" is parsed as JSON; anything else is shown in a prompt
			// after the illegal_information prefix.
			if (msg.startsWith("{")) {

				JSONObject jo = null;

				try {
					jo = new JSONObject(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jo != null) {
					int type;
					try {
						type = jo.getInt("mt");
						
						// Type 46 carries the key in "k". It is converted with
						// MemeServer.string2byte, and hasInit makes sure sendRc4 is keyed only
						// once. A pending registration (isRegister) goes first; otherwise
						// credentials go out only for a login this screen started.
						if(type ==46){
							String key;
							try {
								key = jo.getString("k");
								MemeServer.sendkey = MemeServer.string2byte(key);
								if (!memeServer.hasInit) {
									memeServer.hasInit = true;
									// 只初始化一次
									MemeServer.sendRc4.InitKey(MemeServer.sendkey);
								}
								if (memeServer.isRegister) {
									memeServer.isRegister = false;
									memeServer.sendMessage(memeServer.registerMe);
								} else if (isLogin) {
									if (username != null && password != null) {
										memeServer.sendLoginOn(username, password);
									}
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							
						}
						// Requiring isLogin makes this screen ignore type 3 replies it did not
						// request; both flags and the timer are cleared before "d" is read.
						if (type == 3 && isLogin) { // 本页的登录
							isLogin = false;
							memeServer.isLogining = false;
							if (outtime != null) {
								try {
									outtime.cancel();
								} catch (Exception e) {
								}
								outtime = null;
							}

							int d = jo.getInt("d");
							// Code 0 means success; 1, 2 and any other value map to
							// LOGIN_FAILED_ONE, LOGIN_FAILED_TWO and LOGIN_SERVER_ERROR below.
							if (d == 0) {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								// Read before the new values are written, so it reflects the
								// stored state from before this login.
								String ver = prefs.getString("ver","");
								String id=jo.getString("i");
								String name=jo.getString("n");
								String phone=jo.getString("o");
								// This local shadows the username field, so the name stored is the
								// server's "u" value, while the stored password is the field the
								// user typed.
								String username=jo.getString("u");
								String email=jo.getString("e");
								editor.putString("userid", id);
								editor.putString("realname",name);
								editor.putString("telephone",phone);
								editor.putString("username", username);
								editor.putString("password", password);
								editor.putString("email",email);
								
								// Every successful login resets sound to on and vibrate to off.
								editor.putBoolean("sound",true);
								editor.putBoolean("vibrate",false);	
								editor.commit();
								
								Toast.makeText(LoginActivity.this,
										R.string.login_success,
										Toast.LENGTH_LONG).show();
								//<!---------得到联系人列表-------->
									if("".equals(ver)){
									if(memeServer!=null){
										memeServer.sendGetContacts(Integer.parseInt(id));
									}
									MemeServer.loginTemp=true;
									Intent in=new Intent(LoginActivity.this, FunctionActivity.class);
									LoginActivity.this.startActivity(in);
									}else{
										MemeServer.loginTemp=true;
										Intent in=new Intent(LoginActivity.this, FunctionActivity.class);
										LoginActivity.this.startActivity(in);
										}
								
								//<!---------end-------->
								
							} else if (d == 1) {
								Message message = new Message();
								message.what = LOGIN_FAILED_ONE;
								handler.sendMessage(message);
							} else if (d == 2) {
								Message message = new Message();
								message.what = LOGIN_FAILED_TWO;
								handler.sendMessage(message);
							} else {
								Message message = new Message();
								message.what = LOGIN_SERVER_ERROR;
								handler.sendMessage(message);
							}
						} else if (type == 27) {
							if (outtime != null) {
								try {
									outtime.cancel();
								} catch (Exception e) {
								}
								outtime = null;
							}
							int d = jo.getInt("d");
							if (d == 0) {
								Message message = new Message();
								message.what = FIND_PASSWORD_SUCCESS;
								handler.sendMessage(message);
							} else if (1 == d) {
								Message message = new Message();
								message.what = FIND_PASSWORD_FAILED;
								handler.sendMessage(message);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				String illegal_information = LoginActivity.this.getResources()
						.getString(R.string.illegal_information);
				String message = illegal_information + msg;
				startPromptDialog(message);
			}

		}
	}

	// 显示错误信息，由handler 异步提示错误消息
	private void startErrorDialog(int messageId) {
		// Set before showing; the confirm button cancels the dialog, and the cancel listener
		// clears the flag for both the button and the back key.
		isedshow = true;
		AlertDialog.Builder errorDialog = new AlertDialog.Builder(
				LoginActivity.this);
		errorDialog.setTitle(R.string.error);
		errorDialog.setMessage(messageId);
		errorDialog.setNegativeButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						isedshow = false;
					}
				});
		// the back key closes it too
		errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				isedshow = false;
			}
		});
		errorDialog.show();
	}

	// 显示提示信息
	private void startPromptDialog(int promptStrId) {
		// Prompt dialogs leave isedshow alone, so several can stack.
		AlertDialog.Builder promptDialog = new AlertDialog.Builder(
				LoginActivity.this);
		promptDialog.setTitle(R.string.information_prompt);
		promptDialog.setMessage(promptStrId);
		promptDialog.setNegativeButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		promptDialog.show();
	}

	/**
	 * Used for server text that has no string resource.
	 */
	private void startPromptDialog(String promptStr) {
		AlertDialog.Builder promptDialog = new AlertDialog.Builder(
				LoginActivity.this);
		promptDialog.setTitle(R.string.information_prompt);
		promptDialog.setMessage(promptStr);
		promptDialog.setNegativeButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		promptDialog.show();
	}

}
