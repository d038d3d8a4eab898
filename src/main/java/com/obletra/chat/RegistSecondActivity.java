/*
 * Second registration step: it collects username, password and email, validates them, and asks the
 * bound MemeServer service to send a register request that also carries the real name and phone
 * saved by the first step. Replies arrive as broadcasts, which ServerReceiver parses as JSON. A
 * key message sets up MemeServer's send key and sends the pending register or login request. A
 * register reply either stores the new account in the shared preferences and opens
 * FunctionActivity, or posts a failure code to the handler. A 30-second timer posts a timeout to
 * the same handler, and a register reply cancels it.
 */
package com.obletra.chat;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obletra.chat.core.ScreenManager;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistSecondActivity extends Activity {
	private Button registCompleteButton,backButton;
	private Pattern emailPattern,passwordPattern,usernamePattern;
	private EditText usernameText,passwordText,emailText;
	private SharedPreferences prefs=null;
	private SharedPreferences.Editor editor;
	/**
	 * realName and phone come from step one; username, password and email keep the last submitted
	 * values so the receiver can store them after a successful reply.
	 */
	String realName,username,phone,password,email;
	private ProgressDialog registDialog;
	/**
	 * Codes in msg.what that tell the handler which error dialog to show.
	 */
	private static final int REGIST_TIMEOUT = 0;
    private static final int REGIST_USERNAME_EXIST= 1;
    private static final int REGIST_EMAIL_EXIST = 2;
    private static final int REGIST_SERVER_ERROR = 3;
    private ServerReceiver serverReceiver;
	private Timer outtime;
	/**
	 * True while an error dialog is open; set in startErrorDialog and cleared by its confirm
	 * button or by cancelling it.
	 */
	private boolean isedshow;
	/**
	 * The device's own number, which may be null or empty; it is used only when step one left the
	 * phone blank.
	 */
	private String localTel;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.regist_second);
		ScreenManager.getScreenManager().pushActivity(this);
		prefs=getSharedPreferences("com.obletra.chat_preferences", Activity.MODE_PRIVATE);
		realName = prefs.getString("realname", "");
		phone = prefs.getString("telephone", "");
		editor=prefs.edit();
		getPattern();
		// With the permission argument, only senders holding
		// "com.obletra.chat.permission.BROADCAST" can deliver to this receiver; it is unregistered
		// in onDestroy.
		if (serverReceiver == null) {
	        serverReceiver = new ServerReceiver();
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("com.obletra.chat.msg");
	        registerReceiver(serverReceiver, filter, "com.obletra.chat.permission.BROADCAST", null);
	    }
		TelephonyManager telephonyManager = (TelephonyManager)RegistSecondActivity.this
				.getSystemService(Context.TELEPHONY_SERVICE);
	    localTel = telephonyManager.getLine1Number();
		registCompleteButton=(Button)findViewById(R.id.comlpete_button);		
		backButton=(Button)findViewById(R.id.back_button);		
		usernameText=(EditText)findViewById(R.id.username_field);
		passwordText=(EditText)findViewById(R.id.password_field);
		emailText=(EditText)findViewById(R.id.email_field);
		Timer timer = new Timer(); 
		timer.schedule(new TimerTask() { 
		public void run() { 
		InputMethodManager inputManager = (InputMethodManager) RegistSecondActivity.this
		        .getSystemService(INPUT_METHOD_SERVICE); 
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
		timer.cancel(); // its one task done, its thread ends
		}}
		, 1000);		
		registCompleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//向服务器发送注册信息
				username=usernameText.getText().toString();
				password=passwordText.getText().toString();
				email=emailText.getText().toString().trim();
				// The matchers are built up front but only evaluated after the empty and length
				// checks pass.
				Matcher usernameMatcher = usernamePattern.matcher(username);
				Matcher passwordMatcher = passwordPattern.matcher(password);
				Matcher emailMatcher = emailPattern.matcher(email);
				// Order of checks: empty username, password, email, then username byte length 3 to
				// 20, then the username, password and email patterns; the first failure shows its
				// prompt and nothing is sent.
				if("".equals(username)){
					startPromptDialog(R.string.regist_username_value_prompt);
				}else if("".equals(password)){
					startPromptDialog(R.string.regist_pwd_value_prompt);
				}else if("".equals(email)){
					startPromptDialog(R.string.regist_email_value_prompt);
				}else{
					byte[] nameByte = null;
					try {
						nameByte = username.getBytes("utf-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					if(nameByte!=null){
						// For example "ab" is 2 bytes and too short, while seven CJK characters
						// are 21 bytes and too long.
						int len = nameByte.length;
						if(len>20){
							startPromptDialog(R.string.username_length_long);
						}else if(len<3){
							startPromptDialog(R.string.username_length_short);
						}
						else{
							if(!usernameMatcher.find()){//同时输入,注册第2步页面用户名格式不可行
								startPromptDialog(R.string.illegal_username);
							}
							else if(!passwordMatcher.find()){//同时输入，注册第2步页面密码格式不可行
								startPromptDialog(R.string.illegal_password);
							}
							else if(!emailMatcher.find()){//同时输入，注册第2步页面邮箱地址格式不可行
								startPromptDialog(R.string.illegal_email);
							}
							else{
								String regist_doing = getResources().getString(R.string.regist_doing);
								registDialog = new ProgressDialog(RegistSecondActivity.this);
							    registDialog.setMessage(regist_doing);//正在注册...
							    // It cannot be cancelled, so it stays until the success branch or
							    // the handler dismisses it.
							    registDialog.setCancelable(false);
							    registDialog.show();
							    // Fallbacks: an empty real name becomes the username, and an empty
							    // phone becomes the device number when one is available.
							    if("".equals(realName))
							    	realName = username;
							    if("".equals(phone)&&localTel!=null&&!"".equals(localTel))
							    	phone=localTel;
							    // memeServer is null until onServiceConnected runs; then nothing
							    // is sent, but the dialog and timeout still proceed, so the user
							    // eventually sees the timeout error.
							    if(memeServer!=null)
							    memeServer.sendRegister(realName, phone, username, password, email);
							    //超时
							    if(outtime!=null){
								    try{
								    	outtime.cancel();
								    }catch(Exception e){					    	
								    }
								    outtime = null;
							    }
							            outtime = new Timer();
							    	// The task runs on the timer's thread, so it posts to the
							    	// handler instead of touching dialogs directly.
							    	outtime.schedule(new TimerTask()
							    	 {
							    	         public void run()
							    	         {
							    	            Message msg = new Message();
							    	            msg.what = REGIST_TIMEOUT;
							    	            handler.sendMessage(msg);
							    	         }
							    	  }, 30000);	
							}
							}
					}else{
						startPromptDialog(R.string.regist_username_value_prompt);
					}
				}
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                //结束此次注册
				ScreenManager.getScreenManager().popActivity(RegistSecondActivity.this);
			}
		});		
	}
	private MemeServer memeServer;
	@Override
	public void onStart() {
		// Binding is asynchronous; memeServer is set later in onServiceConnected and cleared on
		// disconnect.
		bindService(new Intent(RegistSecondActivity.this, MemeServer.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
		super.onStart();
	}
	private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className,
                IBinder service)
        {
            // 当与服务器连接成功后，与服务器连接的对象
        	memeServer = ((MemeServer.LocalBinder) service).getService();
        }
        
        public void onServiceDisconnected(ComponentName className)
        {
        	memeServer = null;
        }
    };
	@Override
	protected void onStop() {
		// Unbinding and cancelling the pending timeout here stops a timeout from firing after the
		// screen has stopped.
		unbindService(serviceConnection);
	      if(outtime!=null){
	    	    try{
	    	    	outtime.cancel();
	    	    }catch(Exception e){
	    	    	
	    	    }
	    	    outtime = null;
	      }		
		super.onStop();
	}
	
	private Handler handler = new Handler()
	   {                    
		  public void handleMessage(Message msg)
	      {     
	    	 // Each handled message, timeout or server failure, closes MemeServer's socket before
	    	 // its case runs.
	    	 MemeServer.closeSoket();
		     switch (msg.what)
		     {
		      case REGIST_TIMEOUT:
		    		  registDialog.dismiss();
		    		  // The flag keeps a second error dialog from stacking on one that is still
		    		  // open.
		    		  if(!isedshow)
		    			  startErrorDialog(R.string.outoftime);
		      break;
		      case REGIST_USERNAME_EXIST://用户名已经存在
		    	  registDialog.dismiss();
		    	  if(!isedshow)
		    	  startErrorDialog(R.string.regist_username_exist);
		    	  break;
		      case REGIST_EMAIL_EXIST://邮箱已经被注册
		    	  registDialog.dismiss();
		    	  if(!isedshow)
		    	  startErrorDialog(R.string.regist_email_exist);
		    	  break;
		      case REGIST_SERVER_ERROR://服务器错误
		    	  registDialog.dismiss();
		    	  if(!isedshow)
		    	  startErrorDialog(R.string.regist_server_error);
		    	  break;			  
		      }
		   
		   }
	   };
	@Override
	public void onDestroy() {
		unregisterReceiver(serverReceiver);
		super.onDestroy();
	}
	//用户名，密码，邮箱正则表达式
	private void getPattern(){
		String usernameValidation = getResources().getString(R.string.regex_username_validation);
		String emailValidation = getResources().getString(R.string.regex_email_validation);
		String passwordValidation = getResources().getString(R.string.regex_password_validation);
		usernamePattern = Pattern.compile(usernameValidation);
		emailPattern = Pattern.compile(emailValidation);
		passwordPattern = Pattern.compile(passwordValidation);
	}	
    /**
     * The flag is reset on both exits, the confirm button and a cancel such as the back key, so
     * later errors can show again.
     */
    private void startErrorDialog(int messageId){
    	isedshow = true;
    	AlertDialog.Builder errorDialog = new AlertDialog.Builder(RegistSecondActivity.this);
	    errorDialog.setTitle(R.string.error);
	    errorDialog.setMessage(messageId);
	    errorDialog.setNegativeButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isedshow = false;
						dialog.cancel();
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
    //创建提示对话框
  	private void startPromptDialog(int promptStrId){
  		AlertDialog.Builder promptDialog = new AlertDialog.Builder(RegistSecondActivity.this);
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
  	//创建提示对话框
	private void startPromptDialog(String promptStr){
		AlertDialog.Builder promptDialog = new AlertDialog.Builder(RegistSecondActivity.this);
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
  	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
    private class ServerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String msg = intent.getStringExtra("msg");
            // Blank messages are ignored.
            if (msg.trim().length() == 0)
            {
                return;
            }
            // Only text starting with "{" is parsed; any other text is shown prefixed with the
            // illegal_information string.
            if(msg.startsWith("{")){
                JSONObject jo=null;
                try {
        			jo = new JSONObject(msg);
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
            	if(jo!=null){
	                try {
	        			// "mt" selects the message type: 46 carries a key in "k", 1 is the
	        			// register reply, and other types are ignored here.
	        			int type = jo.getInt("mt");
	        			if(type==46){
	        				//收到密钥
	        				try {
	        					String key = jo.getString("k");
	        					// The key is stored in the static sendkey, and the send cipher is
	        					// initialised only once, guarded by hasInit.
	        					MemeServer.sendkey = MemeServer.string2byte(key);
	        					if(!memeServer.hasInit){
	        						memeServer.hasInit=true;
	        						MemeServer.sendRc4.InitKey(MemeServer.sendkey);
	        					}
		        				// If a registration is pending, its flag is cleared and the stored
		        				// registerMe message is sent; otherwise a login is sent, but only
		        				// when both a username and a password are saved.
		        				if(memeServer.isRegister){
		        					memeServer.isRegister=false;
		        					memeServer.sendMessage(memeServer.registerMe);
		        				}else{
		        					String name = prefs.getString("username", "");
		        					String pwd = prefs.getString("password", "");
		        					if(!"".equals(name)&&!"".equals(pwd))
		        					memeServer.sendLoginOn(name, pwd);
		        				}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
	        			}else if(type==1){
	        				//注册
	        				if(outtime!=null){
	        					   try{
	        					    	outtime.cancel();
	        					    }catch(Exception e){					    	
	        					    }
	        					    outtime = null;
	        				    }
	        				// The "d" code selects the branch: 0 success, 1 username taken, 2
	        				// email taken, any other value a server error.
	        				int d = jo.getInt("d");
	        				if(d==0){//注册成功
	        				    registDialog.dismiss();
	        				    Toast.makeText(RegistSecondActivity.this, R.string.regist_success, Toast.LENGTH_LONG).show();
	        				    String id = jo.getString("i");
			        		    editor.putString("userid", id);
			        		    editor.putString("username", username);
			        		    editor.putString("password", password);
			        		    editor.putString("email", email);
			        		    editor.putString("realname", realName);
			        		    // "ver" is the plain concatenation of the id, username and email.
			        		    editor.putString("ver", id+username+email);
			        		    editor.putBoolean("sound", true);
			        		    editor.putBoolean("vibrate", false);
			        		    String uc = jo.getString("friendmd5");
				        		editor.putString("uc", uc);
				        		String avatarmd5 = jo.optString("avatarmd5","");
				        		editor.putString("avatar", avatarmd5);
		            		   	// Stores the server's seconds minus local seconds; for example a
		            		   	// server value of 1000100 and a local value of 1000000 store 100,
		            		   	// and later server time is local seconds plus st.
		            		   	long st=jo.getLong("st");
		            		   	st = st - (System.currentTimeMillis()/1000);
		            		   	editor.putLong("st", st);
					        	editor.commit();	
					        	//后面的服务端时间可用这个校正
					        	MemeServer.needGetInfor=true;
					        	MemeServer.loginTemp=true;
					            Intent in = new Intent(RegistSecondActivity.this,FunctionActivity.class);
	        					startActivity(in);	        					
	        					
	        				}else if(d==1){//用户名已经存在
	        					// Failures go through the handler, so socket closing, dialog
	        					// dismissal and error display happen in one place.
	        					Message msgs = new Message();
				            	msgs.what = REGIST_USERNAME_EXIST;
				            	handler.sendMessage(msgs);	        					
	        				}else if(d==2){//邮箱已经被注册
	        					Message msgs = new Message();
				            	msgs.what = REGIST_EMAIL_EXIST;
				            	handler.sendMessage(msgs);	        					
	        				}else{//服务器错误
	        					Message msgs = new Message();
				            	msgs.what = REGIST_SERVER_ERROR;
				            	handler.sendMessage(msgs);	        					
	        				}
	        				
	        			}
	        			
	      			} catch (JSONException e) {
	      				e.printStackTrace();
	      			}	
            	}
            }else{
          	    String illegal_information = getResources().getString(R.string.illegal_information);
			    String message=illegal_information+msg;
			    startPromptDialog(message);
            }
        }
    }
}
