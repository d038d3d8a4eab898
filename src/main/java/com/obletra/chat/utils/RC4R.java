/*
 * Implements RC4. InitKey runs the key schedule over s and resets i and j; decrypt runs the
 * keystream and XORs it into each byte. Because XOR undoes itself, encrypt simply passes the UTF-8
 * bytes through decrypt and advances the same stream.
 */
package com.obletra.chat.utils;

import java.io.UnsupportedEncodingException;

/**
 * RC4 流加密。每个对象是一条连续的密钥流：socket 会在任意位置切断数据，
 * 所以每次加密或解密都接着上一次的位置继续。
 */
public class RC4R {
	private int[] s = new int[256];
	private int i, j;

	public RC4R(byte[] key) {
		InitKey(key);
	}

	// 用新密钥重新开始密钥流
	public void InitKey(byte[] key) {
		for (int k = 0; k < 256; k++) {
			s[k] = k;
		}
		for (int k = 0, m = 0; k < 256; k++) {
			// Key bytes are masked to 0-255 and repeat cyclically. An empty key makes k %
			// key.length throw ArithmeticException.
			m = (m + s[k] + (key[k % key.length] & 0xff)) & 0xff;
			int t = s[k];
			s[k] = s[m];
			s[m] = t;
		}
		i = 0;
		j = 0;
	}

	/**
	 * synchronized because i, j and s carry over between calls: decrypting 3 bytes and then 5
	 * gives the same output as decrypting all 8 at once.
	 */
	public synchronized byte[] decrypt(byte[] data) {
		byte[] out = new byte[data.length];
		for (int k = 0; k < data.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	public byte[] encrypt(String data) {
		try {
			return decrypt(data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
