/*
 * Static helpers for avatars and the network. Avatar files live under storagePath, which
 * initStoragePath sets. A download and a multipart upload use HttpURLConnection, read bodies with
 * readAll, and disconnect in finally. A connectivity check and 16 random key bytes complete the
 * set.
 */
package com.obletra.chat.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

/**
 * 头像的存储、下载和上传，网络检查，以及生成 RC4 密钥。
 */
public class Utils {
	// 头像目录，文件名为 <id>.png
	public static String storagePath;
	private static String getImageUrl = "http://avatar-upload.example/index.php?c=avatarapi&a=down&uid=";

	public static void initStoragePath(Context context) {
		// getExternalFilesDir returns null when external storage is unavailable; the avatar folder
		// then goes under internal storage.
		File dir = context.getExternalFilesDir("avatar");
		if (dir == null) {
			dir = new File(context.getFilesDir(), "avatar");
		}
		dir.mkdirs();
		storagePath = dir.getAbsolutePath();
	}

	// 文件不存在时返回 null
	public static Bitmap getBitMapFromSDcard(String path) {
		if (!new File(path).exists()) {
			return null;
		}
		// decodeFile returns null for a file that is not a decodable image.
		return BitmapFactory.decodeFile(path);
	}

	// 下载该用户的头像，存为 storagePath/<id>.png
	public static Bitmap createFile(String id, String width) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(getImageUrl + id + "&w=" + width).openConnection();
			// Any status other than 200 returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			byte[] data = readAll(conn.getInputStream());
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Bytes are saved only if they decode to a bitmap and initStoragePath has run. The raw
			// bytes are written as <id>.png whatever their format, and the bitmap is returned even
			// when nothing is saved.
			if (bitmap != null && storagePath != null) {
				OutputStream out = new FileOutputStream(new File(storagePath, id + ".png"));
				out.write(data);
				out.close();
			}
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// 以 multipart 上传头像，返回新头像的 md5，失败返回 null
	public static String postImgs(String url, String userid, String type, String filePath, String password) {
		// Changes on every call with the clock, for example ----meme followed by the current
		// milliseconds.
		String boundary = "----meme" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			String[][] fields = { { "uid", userid }, { "pwd", password } };
			for (String[] field : fields) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0]
						+ "\"\r\n\r\n" + field[1] + "\r\n").getBytes("UTF-8"));
			}
			// Body order: a uid part, a pwd part, then the file part named <userid>.<type> with
			// Content-Type image/<type>, then the closing boundary ending in --.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ userid + "." + type + "\"\r\nContent-Type: image/" + type + "\r\n\r\n").getBytes("UTF-8"));
			out.write(readAll(new FileInputStream(filePath)));
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			String md5 = new String(readAll(conn.getInputStream()), "UTF-8").trim();
			// The trimmed response body is the result, and an empty body counts as failure.
			return "".equals(md5) ? null : md5;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads to the end of the stream in 4 KB chunks, then closes the stream it was given,
	 * including the FileInputStream from postImgs.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toByteArray();
	}

	// 0 没有网络，2 只能通过代理（不支持），1 可用；与 MemeServer.startTask 的判断相同
	public static int isNetworkAvailable(Context context) {
		ConnectivityManager connMng = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInf = connMng.getActiveNetworkInfo();
		if (netInf == null || !netInf.isAvailable()) {
			return 0;
		}
		// Any active network not named WIFI, for example mobile data, gives 2 when a system proxy
		// host is set, and 1 otherwise.
		if (!"WIFI".equals(netInf.getTypeName()) && android.net.Proxy.getDefaultHost() != null) {
			return 2;
		}
		return 1;
	}

	// 随机生成 RC4 密钥
	public static byte[] buildKey() {
		// 16 bytes, a 128-bit key, filled by SecureRandom.
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		return key;
	}
}
