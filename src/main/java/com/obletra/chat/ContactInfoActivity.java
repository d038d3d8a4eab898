/*
 * Shows a chat contact's profile. onCreate takes the contact from the launching intent, refreshes
 * it from the contacts content provider, and fills the avatar, name and username views. When the
 * bound MemeServer connects, it asks the server for the partner's info, and ServerReceiver copies
 * the name from a type-33 reply into mContact and the views. On the user's own profile, a button
 * lets them pick or shoot a new avatar; onActivityResult caches it as the partner id's PNG and
 * uploads camera shots in the background. MsgHelperReceiver, active between onStart and onStop,
 * handles a sign-in elsewhere.
 */
package com.obletra.chat;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obletra.chat.core.ChatDatabase;
import com.obletra.chat.core.Contacts;
import com.obletra.chat.core.ScreenManager;
import com.obletra.chat.core.Utils;
import com.obletra.chat.utils.CommonData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfoActivity extends Activity{

    /**
     * Endpoint the upload thread in writeBmp2File posts the avatar PNG to.
     */
    private static String postImageUrl = "http://avatar-upload.example/index.php?c=avatarapi&a=up";
	/**
	 * 设置头像需要的参数
	 */
	private final int TAKE_PICTURE = 0x000001;
    /**
     * Request codes 1 (TAKE_PICTURE), 2 and 3 differ, so onActivityResult can tell the camera,
     * picker and LocalImageActivity results apart.
     */
    public static final int ACTIVITY_GET_IMAGE = 2;
    /**
     * The value is a wildcard, so setType lets the picker offer images of any format.
     */
    public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
    public static final int ACTIVITY_GOTO_IMAGE = 3;
    private ContentResolver cr;
	/**
	 * Extra key under which the start-conversation button hands mContact to MyChatRoom.
	 */
	public static final String PAR_KEY = "com.meme.par";
	
	/**
	 * Starts as the intent's contact and is replaced by the database row when one exists;
	 * ServerReceiver later updates its display name.
	 */
	private Contacts mContact;
	
	
	private TextView profileNameView;
	private ImageView headImageView;
	private TextView bannerName;
	private Button returnButton;
	private Button startConversationButton;
	private Button chargeHearder;
	
	private TextView usernameView;
	
	private String profileName;
	private String username;
	
    private SharedPreferences prefs = null;
    private String userid;
    /**
     * Set by each writeBmp2File call: true only when compress returned true and no I/O exception
     * was thrown.
     */
    private boolean saveSuccess;
    /**
     * Opened once in onCreate and shared by the logout dialog and the upload thread, each of which
     * commits its own writes.
     */
    private SharedPreferences.Editor editor;
    /**
     * Lives from onCreate to onDestroy, unlike msgreceiver, which is re-registered on every start.
     */
    private ServerReceiver serverReceiver;
    
    //handles the forced logout when the account signs in elsewhere
    public class MsgHelperReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
	        String msg = intent.getStringExtra("msg");
	        // Blank messages are ignored, and of the rest only "otherlogin" triggers anything.
	        if(msg.trim().length() != 0){
	        	if(msg.equals("otherlogin")){
	        		AlertDialog.Builder promptDialog = new AlertDialog.Builder(ContactInfoActivity.this);
	        		promptDialog.setMessage(R.string.other_login);
	        		promptDialog.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        				dialog.cancel();
	        				// Stored credentials are overwritten with empty strings rather than
	        				// removed, and committed synchronously before any navigation.
	        				editor.putString("username", "");
	        				editor.putString("email", "");
	        		        editor.putString("password", "");
	        		        editor.putString("realname", "");
	        		        editor.putString("telephone", "");
	        				editor.commit();
	        				
	        				// The stack is unwound through ScreenManager only when it holds
	        				// entries; popActivity is then called and LoginActivity started.
	        				if(ScreenManager.getStackSize() > 0)
	        					ScreenManager.getScreenManager().popAllActivityExceptOne(FunctionActivity.class);
	        				ScreenManager.getScreenManager().popActivity();
	        				Intent intent = new Intent(ContactInfoActivity.this,LoginActivity.class);
	        				startActivity(intent);
	        			}
	        		});
					promptDialog.show();
	        	}
	        }
        }
    }
	private MsgHelperReceiver msgreceiver;
	/**
	 * 服务对象
	 */
	private MemeServer memeServer;
	/**
	 * 服务连接对象
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			memeServer = ((MemeServer.LocalBinder) service).getService();
	        // Skips the request for partner id "0" and for the user's own profile. userid is
	        // already read in onCreate, because binding only happens later in onStart. parseInt
	        // needs a numeric partner id.
	        if (!mContact.getPartnerId().equals("0")&&!mContact.getPartnerId().equals(userid)) {
	        	memeServer.sendGetUserInfor(Integer.parseInt(mContact.getPartnerId()));
	        }
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			//断开连接时调用
			memeServer = null;
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.contact_information);
		
		//将当前Activity推入堆栈
        ScreenManager.getScreenManager().pushActivity(this);
        prefs = getSharedPreferences("com.obletra.chat_preferences", MODE_PRIVATE);
        editor = prefs.edit();
		cr = getContentResolver();
        if (serverReceiver == null) {
            serverReceiver = new ServerReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obletra.chat.msg");
            // The permission argument means only broadcasters holding it can deliver. Staying
            // registered until onDestroy lets name replies that arrive while stopped still update
            // the views.
            registerReceiver(serverReceiver, filter, "com.obletra.chat.permission.BROADCAST", null);
        }
		
		Intent mIntent = getIntent();
		// Requires a "contact" parcelable in the intent extras.
		mContact = mIntent.getExtras().getParcelable("contact");
		// The partner id is appended to the URI, so the query returns just that contact's row.
		Uri contactsUri = Uri.withAppendedPath(ChatDatabase.Contacts.CONTENT_URI, mContact.getPartnerId());
		//get the newest info
		Cursor cursor = cr.query(contactsUri, null, null, null, null);          
        // With no matching row, the copy from the intent is kept.
        if(cursor.moveToNext()){                
        	mContact = Contacts.fetchOneContacts(cursor);
        }
        cursor.close();
        
        profileName = mContact.getDisplayName();
        username = mContact.getUserName();
        
        headImageView = (ImageView)findViewById(R.id.headimage);
        // The partner id picks both the built-in avatars and the cache file; for example, id 42
        // reads storagePath/42.png.
        int pid = Integer.parseInt(mContact.getPartnerId());
        String path = Utils.storagePath+"/"+pid+".png";
        Bitmap bm = Utils.getBitMapFromSDcard(path);
        // The two built-in ids win even when a cached file exists. Other ids use the cached
        // bitmap, or the default header drawable when the file yields null.
        if (CommonData.MEME_GIRL==pid){
        	headImageView.setScaleType(ImageView.ScaleType.CENTER); 
        	headImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wrap_header_init));
        	headImageView.setImageDrawable(getResources().getDrawable(R.drawable.meme_secretary_girl));
        }else if (CommonData.MEME_BOY==pid){
        	headImageView.setScaleType(ImageView.ScaleType.CENTER); 
        	headImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wrap_header_init));
        	headImageView.setImageDrawable(getResources().getDrawable(R.drawable.meme_secretary_boy));
        }else if (bm==null){
        	headImageView.setScaleType(ImageView.ScaleType.CENTER); 
        	headImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wrap_header_init));
        	headImageView.setImageDrawable(getResources().getDrawable(R.drawable.header));        
        }else {
        	headImageView.setScaleType(ImageView.ScaleType.CENTER); 
        	headImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.wrap_header_init));
        	headImageView.setImageBitmap(bm);
        }
        
        
    	bannerName = (TextView) findViewById(R.id.banner_name);
    	bannerName.setText(profileName);
    	
    	profileNameView = (TextView) findViewById(R.id.display_name);
    	profileNameView.setText(profileName);
    	
    	usernameView = (TextView) findViewById(R.id.username);
    	usernameView.setText(username);
    	
    	returnButton = (Button)findViewById(R.id.button_return);
    	startConversationButton = (Button)findViewById(R.id.start_conversation);
    	
    	startConversationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { //contact对象传到mychatroom
				Intent intent = new Intent(ContactInfoActivity.this,MyChatRoom.class);
				Bundle mBundle = new Bundle();
				mBundle.putParcelable(PAR_KEY, mContact);
				intent.putExtras(mBundle);
				startActivity(intent);
			}
		});
		
    	returnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ScreenManager.getScreenManager().popActivity(ContactInfoActivity.this);
			}
		});
    	// if user himself, then can change hearder
    	userid = prefs.getString("userid", "");  	
    	// Own profile: the stored userid matches the partner id, so the avatar button is shown and
    	// the start-conversation button is hidden.
    	if(userid.equals(mContact.getPartnerId())){
    		chargeHearder = (Button)findViewById(R.id.charge_hearder);
    		chargeHearder.setVisibility(View.VISIBLE);
    		startConversationButton.setVisibility(View.GONE);
    		chargeHearder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { //get image from local or photo
		            new AlertDialog.Builder(ContactInfoActivity.this)
		                .setTitle(R.string.pic_select)
		                .setItems(R.array.select_pic, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        // Item 0 opens the document picker; any other item launches the
		                        // camera, whose bitmap returns under TAKE_PICTURE.
		                        if (which == 0) {
		                            Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
		                            getImage.addCategory(Intent.CATEGORY_OPENABLE);
		                            getImage.setType(MIME_TYPE_IMAGE_JPEG);
		                            startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
		                        } else {
		                            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE);
		                        }
		                }
		            })
		            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }
		            }).show();
				}
			});
    	}
	}
	

	//write the bitmap to sdcard
	public void writeBmp2File(final String userid,Bitmap bitmap, File file, boolean isUpLoad){
		// Final copy so the upload thread can still read the file path after this method returns.
		final File mFile = file;
        saveSuccess = false;
        try {
        FileOutputStream outStream = new FileOutputStream(file);
        // PNG is lossless, so 100 is only the quality hint. If compress returns false, saveSuccess
        // stays false and nothing is uploaded.
        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)) {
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
        // The upload runs only after a successful save, and its outcome is never returned to the
        // caller.
        if(isUpLoad && saveSuccess){
        	new Thread(){
            	public void run(){
            		String pw = prefs.getString("password", "");
            		// postImgs also gets the stored password. A non-null return is saved as
            		// "avatar"; null leaves the previous value untouched.
            		String avatarmd5 = Utils.postImgs(postImageUrl, userid, "png", mFile.getAbsolutePath(), pw);
                    if (avatarmd5 != null) {
                    	editor.putString("avatar", avatarmd5);
                    	editor.commit();
                    }
            	}
            }.start();
        }
	}
	
	/**
	 * Output is four big-endian bytes per pixel, in row order, skipping pixels equal to -1
	 * (0xFFFFFFFF, opaque white). For example, a 2x2 bitmap with one white pixel yields 12 bytes.
	 * Any exception returns an empty array.
	 */
	public byte[] getBytesFromBitmap(Bitmap bmp) {
		   try {
		    int h = bmp.getHeight();
		    int w = bmp.getWidth();
		    int[] rgb = new int[w * h];
		    ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
		    DataOutputStream dataStream = new DataOutputStream(arrayOutputStream);
		    bmp.getPixels(rgb, 0, w, 0, 0, w, h);
		    for (int i = 0; i < rgb.length; i++)
		     if (rgb[i] != -1) {
		      dataStream.writeInt(rgb[i]);
		      dataStream.flush();
		     }
		    arrayOutputStream.flush();
		    byte[] array = arrayOutputStream.toByteArray();
		    return array;
		   } catch (Exception e) {
		   }
		   return new byte[0];
		}

    /**
     * Update the header
     */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == TAKE_PICTURE) {
	        if (resultCode == RESULT_OK) {
	            // The camera returns its picture in the "data" extra because no output file was
	            // requested.
	            Bitmap photo = (Bitmap) data.getExtras().get("data");
	    		Matrix matrix = new Matrix();
	    		Matrix matrix_upLoad = new Matrix();
	    		//get width and height;
    			int twidth = BitmapFactory.decodeResource(getResources(), R.drawable.header).getWidth();
    			int theight = BitmapFactory.decodeResource(getResources(), R.drawable.header).getHeight();
    			// Each axis is scaled separately, so aspect ratio is not kept. With a 160x120
    			// photo and a 96x96 header drawable, the display matrix scales by 0.6 and 0.8. The
    			// upload matrix scales by 84/160=0.525 and 84/120=0.7, giving 84x84.
    			matrix.postScale((float)(twidth*1.0)/photo.getWidth(), (float)(theight*1.0)/photo.getHeight());
    			matrix_upLoad.postScale(84f/photo.getWidth(), 84f/photo.getHeight());
    			Bitmap dstbmp = Bitmap.createBitmap(photo,0,0,photo.getWidth(),photo.getHeight(),matrix,true);
    			Bitmap dstbmp_upLoad = Bitmap.createBitmap(photo,0,0,photo.getWidth(),photo.getHeight(),matrix_upLoad,true);
    			headImageView.setImageBitmap(dstbmp);
    			// Called before storagePath is read for the file paths below.
    			Utils.initStoragePath(getApplicationContext());
    			File file = new File(Utils.storagePath, mContact.getPartnerId()+".png");
    			// The display-sized copy is cached under the partner id without uploading; it is
    			// the file onCreate reads on the next visit.
    			writeBmp2File(mContact.getPartnerId(), dstbmp, file, false);
    			// Every capture overwrites this one fixed file before it is uploaded.
    			File file_upLoad = new File(Utils.storagePath,"mUpLoad.png");//theres just one temp image need be upload
    			writeBmp2File(mContact.getPartnerId(), dstbmp_upLoad, file_upLoad, true);
	        }
	    }else if(requestCode == ACTIVITY_GET_IMAGE) {
	        if (resultCode == RESULT_OK) {
	            // The picked image is not decoded here. Its URI goes to LocalImageActivity under
	            // the "bitmap" key, and the result comes back as ACTIVITY_GOTO_IMAGE.
	            final Uri originalUri = data.getData();
	            
	            Intent intent = new Intent(this, LocalImageActivity.class);
	            intent.putExtra("bitmap", originalUri);
	            intent.putExtra("userid", mContact.getPartnerId());
	            startActivityForResult(intent, ACTIVITY_GOTO_IMAGE);
	        }
	    }else if(requestCode == ACTIVITY_GOTO_IMAGE) {
	        if (resultCode == RESULT_OK) {
	            
	            
	            // The bitmap from LocalImageActivity is shown and cached locally only, since this
	            // path passes isUpLoad false.
	            Bitmap dstbmp = (Bitmap)data.getParcelableExtra("bitmap");
	            headImageView.setImageBitmap(dstbmp);
	            Utils.initStoragePath(getApplicationContext());
	            File file = new File(Utils.storagePath, mContact.getPartnerId()+".png");
	            writeBmp2File(mContact.getPartnerId(), dstbmp, file, false);
	        }
	    }
	}
	

    /**
	 * Convert bytes to picture
	 * @param bytes picture bytes
	 * @param opts Filter image
	 * @return Image content
	 */
	public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {  
	    // Null bytes give null; null opts falls back to the default decode.
	    if (bytes != null)  
	        if (opts != null) {
	            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);  
	        } else {
	            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);  
	        }
	    return null;  
	}
	
    /**
     * Get byte[] from input stream.
     * @param is input stream
     * @param bufsiz buffer size
     * @return byte array
     * @throws java.io.IOException
     */
    public static byte[] getBytesFromInputStream(InputStream is, int bufsiz)
            throws IOException {
        // Reads 4096-byte chunks into a buffer of capacity bufsiz, so the whole stream must fit or
        // put throws BufferOverflowException. For example, 10000 bytes with bufsiz 16384 arrive as
        // 4096, 4096 and 1808, for a total of 10000. The stream is left open.
        int total = 0;
        byte[] bytes = new byte[4096];
        ByteBuffer bb = ByteBuffer.allocate(bufsiz);
        while(true) {
            int read = is.read(bytes);
            if (read == -1) break;
            bb.put(bytes, 0, read);
            total += read;
        }
        byte[] content = new byte[total];
        // flip switches the buffer from writing to reading, so get copies from position 0 up to
        // total.
        bb.flip();
        bb.get(content, 0, total);
        return content;
    }

	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The menu key does nothing; back pops the activity through ScreenManager before the
		// default handling runs.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			
		}else if (keyCode == KeyEvent.KEYCODE_BACK){
			ScreenManager.getScreenManager().popActivity(this);
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onStart(){
		// Binding and msgreceiver registration are redone on each start and undone in onStop. The
		// logout prompt therefore only appears while the screen is visible, and the connection
		// callback re-sends the info request on each start.
		bindService(new Intent(ContactInfoActivity.this, MemeServer.class), serviceConnection, Context.BIND_AUTO_CREATE);
        msgreceiver = new MsgHelperReceiver(); 
        IntentFilter dynamic_filter = new IntentFilter();
        dynamic_filter.addAction("com.obletra.chat.msghelper");    //添加动态广播的Action  
        registerReceiver(msgreceiver, dynamic_filter, "com.obletra.chat.permission.BROADCAST", null); 
		super.onStart();
	}
	
	//user get the information from server
	private class ServerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			JSONObject jsonObject = null;
	        String msg = intent.getStringExtra("msg");
	        if(msg.trim().length() != 0){
	            // Only text starting with "{" is parsed; if parsing fails, jsonObject stays null
	            // and the message is dropped. Any other text is toasted after the
	            // illegal_information prefix.
	            if(msg.startsWith("{")){
	            	try {
						jsonObject = new JSONObject(msg);
	            	} catch (JSONException e) {
	            		e.printStackTrace();
	            	}
		            //get information from JSON
	            	try {
	    				if( jsonObject != null){
    		            	// Only type 33 is handled. A missing "mt", "i" or "n" throws
    		            	// JSONException, which is caught below, and i of 0 leaves the name
    		            	// unchanged.
    		            	int mt = jsonObject.getInt("mt");
		            		switch(mt){
		  				case 33:{
		  					int i = jsonObject.getInt("i");
		  					if(i != 0){
		  						String realname = jsonObject.getString("n");
		  						mContact.setDisplayName(realname);
		  						profileName = realname;
		  				    	bannerName.setText(profileName);
		  				    	profileNameView.setText(profileName);
		  					}
		  					break;
		  				}
		            		}
	    				}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }else{
	            	//toast error
	            	String illegal_information = ContactInfoActivity.this.getResources().getString(R.string.illegal_information);
	            	illegal_information += msg;
	            	Toast.makeText(ContactInfoActivity.this, illegal_information, Toast.LENGTH_LONG).show();
	            }
	        }
		}
	}
	@Override
	protected void onStop(){
		// bound in onStart, whether or not it has connected yet
		unbindService(serviceConnection);
        // msgreceiver was created and registered in the matching onStart.
        unregisterReceiver(msgreceiver);    //取消动态注册的broadcast
		super.onStop();
	}

	@Override
	public void onDestroy(){
		// Unregisters the receiver registered in onCreate, so it stops receiving only when the
		// activity is destroyed.
		if(serverReceiver != null){
			unregisterReceiver(serverReceiver);
		}
		super.onDestroy();
	}
}
