/*
 * Checks RC4R against the JDK's ARCFOUR cipher. One instance must continue a single key stream
 * across messages, decrypt correctly wherever reads are cut, and start over after InitKey.
 */
package com.obletra.chat.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class RC4RTest {
	/**
	 * Encrypts data from the start of a fresh key stream. In RC4 the same operation also decrypts.
	 */
	private static byte[] jdk(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("ARCFOUR");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return c.doFinal(data);
	}

	@Test
	public void oneKeyStreamAcrossMessagesCutAnywhere() throws Exception {
		byte[] key = "RC4_KEY_PLACEHOLDER".getBytes("UTF-8");
		String[] msgs = { "{\"mt\":45,\"k\":\"00ff\"}", "{\"mt\":2,\"u\":\"小明\",\"p\":\"abc123\"}" };
		RC4R send = new RC4R(key);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		for (String m : msgs) {
			wire.write(send.encrypt(m));
		}
		byte[] all = wire.toByteArray();
		// Two encrypt calls must equal one encryption of the joined text, so RC4R keeps its stream
		// position between calls.
		assertArrayEquals(jdk(key, (msgs[0] + msgs[1]).getBytes("UTF-8")), all);

		// the receiver reads the stream in pieces cut at odd places, one multi-byte char among them
		RC4R receive = new RC4R(key);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// The pieces are 3, 14, 18, 1 and the remaining bytes long. The first message is 20 bytes,
		// so cut 17 falls inside it. 小 sits at bytes 33 to 35, so cut 35 splits it after its
		// second byte, and the one-byte piece holds its third byte.
		int[] cuts = { 0, 3, 17, 35, 36, all.length };
		for (int i = 1; i < cuts.length; i++) {
			byte[] piece = new byte[cuts[i] - cuts[i - 1]];
			System.arraycopy(all, cuts[i - 1], piece, 0, piece.length);
			plain.write(receive.decrypt(piece));
		}
		assertEquals(msgs[0] + msgs[1], plain.toString("UTF-8"));
	}

	@Test
	public void initKeyRestartsWithTheNewKey() throws Exception {
		RC4R rc4 = new RC4R("old".getBytes("UTF-8"));
		rc4.encrypt("some traffic first");
		byte[] newKey = { 1, 2, 3, (byte) 0xfe };
		// Traffic before InitKey must not matter: the output must equal a fresh cipher with the
		// new key.
		rc4.InitKey(newKey);
		assertArrayEquals(jdk(newKey, "{\"mt\":2}".getBytes("UTF-8")), rc4.encrypt("{\"mt\":2}"));
	}
}
