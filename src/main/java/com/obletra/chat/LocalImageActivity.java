/*
 * Shows an image picked from the URI in the "bitmap" extra and, on save, makes two scaled copies.
 * An 84×84 PNG goes to storagePath/mUpLoad.png and is uploaded on a background thread with the
 * user id and saved password; a non-null result is stored under "avatar". A second copy, sized
 * like the default header drawable, goes back to the caller as the result. If the image cannot be
 * loaded, the save button is never wired.
 */
package com.obletra.chat;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.obletra.chat.core.ScreenManager;
import com.obletra.chat.core.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalImageActivity extends Activity {
	
	public static final int ACTIVITY_GOTO_IMAGE = 3;
	private ImageView localImageView;
	private Button saveButton;
	/**
	 * Endpoint given to Utils.postImgs for the avatar upload.
	 */
	private  static String postImageUrl="http://uploadavatar.example/index.php?c=avatarapi&a=up";
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor;
	private String userid;
	/**
	 * Set by writeBmp2File and read right after to decide whether to upload.
	 */
	private boolean saveSuccess;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.local_image);
		Intent intent = getIntent();
		Uri originalUri = intent.getParcelableExtra("bitmap");
		userid = intent.getStringExtra("userid");
		ContentResolver resolver = getContentResolver();
		prefs = LocalImageActivity.this.getSharedPreferences(
				"com.obletra.chat_preferences", MODE_PRIVATE);
		editor = prefs.edit();
		try {
			final Bitmap bm = MediaStore.Images.Media
					.getBitmap(resolver, originalUri);
			localImageView = (ImageView) this.findViewById(R.id.local_image);
			localImageView.setImageBitmap(bm);
			saveButton = (Button) this.findViewById(R.id.save_hearder);
			saveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    //用bitmap重新生成84*84的图片作为upload图像
					Matrix matrix_upLoad = new Matrix();
					// Width and height are scaled separately, so aspect ratio is not kept: a
					// 168×336 image gets factors 0.5 and 0.25.
					matrix_upLoad.postScale(84f/bm.getWidth(), 84f/bm.getHeight());
					Bitmap dstbmp_upLoad = android.graphics.Bitmap.createBitmap(bm, 
																	0, 0, bm.getWidth(), bm.getHeight(), matrix_upLoad, true);
					// The storage path is set up before the file is built from it.
					Utils.initStoragePath(LocalImageActivity.this.getApplicationContext());
					File file_upLoad = new File(Utils.storagePath, "mUpLoad.png");
					writeBmp2File(userid, dstbmp_upLoad, file_upLoad, true);
					//用bitmap重新生成和默认头像一样大小的图片
					Matrix matrix = new Matrix();
					// The default header drawable's size is the target, so the returned avatar
					// matches the built-in one.
					int twidth = BitmapFactory.decodeResource(LocalImageActivity.this.getResources(), R.drawable.header).getWidth();
					int theight = BitmapFactory.decodeResource(LocalImageActivity.this.getResources(), R.drawable.header).getHeight();
					matrix.postScale(twidth*1.0f/bm.getWidth(), theight*1.0f/bm.getHeight());
					Bitmap dstbmp = android.graphics.Bitmap.createBitmap(bm, 
							0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
					Intent intent = new Intent();
					intent.putExtra("bitmap",dstbmp);
					// -1 is Activity.RESULT_OK; the caller reads the scaled bitmap from the
					// "bitmap" extra.
					setResult(-1,intent);  //通过Intent返回图片bitmap
					finish();  //结束当前Activity，返回上一个Activity
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ScreenManager.getScreenManager().pushActivity(LocalImageActivity.this);
	}
	/**
	 * Writes the bitmap as PNG, where the quality value 100 has no effect, and flushes only when
	 * compression succeeds. When isUpLoad is set and the write succeeded, the file is posted from
	 * a new thread, so the screen does not wait.
	 */
	public void writeBmp2File(final String userid,final Bitmap bitmap,final File file,
			final boolean isUpLoad){
		File mFile = file;
		try {
			FileOutputStream outStream = new FileOutputStream(file);
			if(bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)){
				outStream.flush();
				saveSuccess = true;
			}
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			saveSuccess = false;
		} catch (IOException e) {
			e.printStackTrace();
			saveSuccess = false;
		}
		if(isUpLoad && saveSuccess){
    		new Thread() 
    		{
    			public void run() 
    			{
    				// The password is read on the worker thread; a null reply from postImgs leaves
    				// the saved "avatar" value unchanged.
    				String pw = prefs.getString("password","");
    				String avatarmd5 = Utils.postImgs(postImageUrl,userid,"png",mFile.getAbsolutePath(),pw);
    				if(avatarmd5 != null){
    					editor.putString("avatar", avatarmd5);
						editor.commit();
    				}
    			}

    		}.start();
    	}
	}
	/**
	 * 硬件按键的监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// menu键不处理，返回键关闭当前界面
		if (keyCode == KeyEvent.KEYCODE_MENU) {
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			ScreenManager.getScreenManager().popActivity(LocalImageActivity.this);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onStart(){
		
		super.onStart();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
}
