/*
 * First step of a two-screen registration: it reads an optional real name and telephone and checks
 * them against regex patterns loaded from string resources. Accepted values go into the
 * "com.obletra.chat_preferences" file under "realname" and "telephone", and then
 * RegistSecondActivity starts and reads those keys back. Either field may be left empty, and an
 * empty field is stored as an empty string. A regex failure clears the field that failed and shows
 * a prompt dialog instead of moving on.
 */
package com.obletra.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.obletra.chat.core.ScreenManager;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistFirstActivity extends Activity {
	private EditText realnameText,telephoneText;
	private Button nextStepButton,cancelButton;
	private Pattern realnamePattern, telephonePattern;
	private SharedPreferences prefs=null;
	private SharedPreferences.Editor editor;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.regist_first);
		// Registering with ScreenManager is what lets the cancel button end this screen through
		// popActivity.
		ScreenManager.getScreenManager().pushActivity(this);
		prefs=getSharedPreferences("com.obletra.chat_preferences", Activity.MODE_PRIVATE);
		editor=prefs.edit();
		getPattern();
		nextStepButton=(Button)findViewById(R.id.next_button);
		cancelButton=(Button)findViewById(R.id.cancel_button);
		realnameText=(EditText)findViewById(R.id.realname_field);
		telephoneText=(EditText)findViewById(R.id.telephone_field);
		// One second after creation a background timer toggles the soft keyboard; the delay gives
		// the layout time to appear first.
		Timer timer = new Timer(); 
		timer.schedule(new TimerTask() { 
		public void run() { 
		InputMethodManager inputManager = (InputMethodManager) RegistFirstActivity.this
		        .getSystemService(INPUT_METHOD_SERVICE); 
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
		timer.cancel(); // its one task done, its thread ends
		}}
		, 1000); 
		nextStepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String realname = realnameText.getText().toString();
				String telephone=telephoneText.getText().toString();
				// Four outcomes: both fields empty, phone only, name only, or both; every accepted
				// path commits both keys, so stale values from an earlier attempt are overwritten.
				if("".equals(realname)){
					if("".equals(telephone)){
						editor.putString("realname", "");
						editor.putString("telephone", "");
						// commit() writes synchronously, so the values are in place before the
						// next activity reads them in its onCreate.
						editor.commit();
						Intent intent = new Intent(RegistFirstActivity.this, RegistSecondActivity.class);
						startActivity(intent);
					}else{
						// Only the normalised number is matched, but the raw text as typed is what
						// gets stored; for example "+8613800000000" is checked as "13800000000"
						// and saved with its prefix.
						String converTel = getNumber(telephone.trim());
						Matcher telephoneMatcher = telephonePattern.matcher(converTel);
						if(telephoneMatcher.find()){//只输入手机，手机可行
							editor.putString("realname", "");
							editor.putString("telephone", telephone);
							editor.commit();
							Intent intent = new Intent(RegistFirstActivity.this, RegistSecondActivity.class);
							startActivity(intent);
						}else{//只输入手机，手机不可行
							telephoneText.setText("");
							startPromptDialog(R.string.illegal_telephone);
						}						
					}
				}else{
					// Length is counted in UTF-8 bytes, not characters: one ASCII letter is 1 byte
					// and too short, two CJK characters are 6 bytes and pass, seven CJK characters
					// are 21 bytes and too long.
					byte[] realnameByte = null;
					try {
						realnameByte = realname.getBytes("utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					if(realnameByte!=null){
						int len = realnameByte.length;
						// Length failures only show a prompt and keep the text, unlike regex
						// failures, which clear the field.
						if(len>20){
							startPromptDialog(R.string.realname_length_long);
						}else if(len<2){
							startPromptDialog(R.string.realname_length_short);
						}
						else{
							// find() succeeds on a match anywhere in the text, so whether the
							// whole name must conform depends on anchors in the resource pattern.
							Matcher realnameMatcher = realnamePattern.matcher(realname);
							if(realnameMatcher.find()){//同时输入,姓名可行
								if("".equals(telephone)){//同时输入，姓名可行,手机为空
									editor.putString("realname", realname);
									editor.putString("telephone", "");
									editor.commit();
									Intent intent = new Intent(RegistFirstActivity.this, RegistSecondActivity.class);
									startActivity(intent);
								}else{//同时输入，姓名可行,手机有输入
									String converTel = getNumber(telephone.trim());
									Matcher telephoneMatcher = telephonePattern.matcher(converTel);
									if(telephoneMatcher.find()){//同时输入，姓名，手机可行
										editor.putString("realname", realname);
										editor.putString("telephone", telephone);
										editor.commit();
										Intent intent = new Intent(RegistFirstActivity.this, RegistSecondActivity.class);
										startActivity(intent);
									}else{//同时输入，姓名可行，手机不可行
										telephoneText.setText("");
										startPromptDialog(R.string.illegal_telephone);
									}									
								}
							}else{//同时输入，姓名不可行
								realnameText.setText("");
								startPromptDialog(R.string.illegal_realname);
							}
	
						}
					}else{
						// Reached only when the UTF-8 encoding call threw.
						realnameText.setText("");
						startPromptDialog(R.string.illegal_realname);					
					}

				}
			}
		});
		
		// Cancel leaves the registration by popping this screen from ScreenManager.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//结束此次注册
				ScreenManager.getScreenManager().popActivity(RegistFirstActivity.this);
			}
		});		
	}
	

	@Override
	protected void onStop() {
		super.onStop();
	}	
	
	//姓名，手机号码正则表达式
	private void getPattern(){
		// Must run before any click, since both handlers use the compiled patterns.
		String realnameValidation = getResources().getString(R.string.regex_realname_validation);
		String telephoneValidation = getResources().getString(R.string.regex_telephone_validation);
		realnamePattern = Pattern.compile(realnameValidation);
		telephonePattern = Pattern.compile(telephoneValidation);
	}
	//创建提示对话框
	private void startPromptDialog(int promptStrId){
		// A titled dialog whose single confirm button only dismisses it.
		AlertDialog.Builder promptDialog = new AlertDialog.Builder(RegistFirstActivity.this);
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
	
	//电话号码处理
	private String getNumber(String num){
		// Null or empty input becomes "", and one leading "+86" or "86" is removed:
		// "+8613800000000" and "8613800000000" both become "13800000000".
		if(num!=null && !"".equals(num)){
			if(num.startsWith("+86")){
				num = num.substring(3);
			}else if(num.startsWith("86")){
				num = num.substring(2);
			}
		}else{
			num = "";
		}
		return num;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
