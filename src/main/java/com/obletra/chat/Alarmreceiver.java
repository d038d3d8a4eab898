/*
 * Restarts MemeServer when a saved login exists and the server is either marked as not logged in
 * or reports a dead socket. A saved login means non-empty username, password and email in the
 * app's preferences file.
 */
package com.obletra.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class Alarmreceiver extends BroadcastReceiver {

	private SharedPreferences prefs = null;  
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the "MemeServercheck" action is handled.
		if(intent.getAction().equals("MemeServercheck")){
			//確認MemeServer是否可登入
			if(MemeServer.loginTemp == true){
				//確認MemeServer連線
				if(MemeServer.checkSoket() == false){
					//取得使用者資訊
					prefs = context.getSharedPreferences("com.obletra.chat_preferences", android.content.Context.MODE_PRIVATE);//載入
					String name = prefs.getString("username", "");	
					String pwd = prefs.getString("password", "");
					String email = prefs.getString("email", "");
					// Values cleared to empty on logout block the restart.
					if(!"".equals(pwd) && !"".equals(name) && !"".equals(email)){
						//啟動MemeServer
						context.startService(new Intent(context, MemeServer.class));
					}
				}
			//代表為MemeServer登出
			} else {
				//取得使用者資訊
				prefs = context.getSharedPreferences("com.obletra.chat_preferences", android.content.Context.MODE_PRIVATE);//載入
				String name = prefs.getString("username", "");	
				String pwd = prefs.getString("password", "");
				String email = prefs.getString("email", "");
				if(!"".equals(pwd) && !"".equals(name) && !"".equals(email)){
					//啟動MemeServer
					context.startService(new Intent(context, MemeServer.class));
				}
			}
		}
	}
}
