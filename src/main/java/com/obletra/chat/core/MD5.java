/*
 * Digests the UTF-8 bytes of a string with MD5 and passes the digest to MemeServer.byte2string.
 * Both checked exceptions become IllegalStateException, because Java platforms must support MD5
 * and UTF-8.
 */
package com.obletra.chat.core;

import com.obletra.chat.MemeServer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 字符串的 MD5 摘要（32 位小写十六进制）。
 */
public class MD5 {
	public String getMD5ofStr(String str) {
		try {
			return MemeServer.byte2string(MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
