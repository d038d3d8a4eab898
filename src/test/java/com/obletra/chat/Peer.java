/*
 * Drives a second chat client over its own socket on local port 8900, so tests can act as another
 * user. The constructor starts a reader thread that decrypts incoming bytes with this peer's key
 * and queues every parsed JSON message in inbox, and only then runs the key exchange. login and
 * register build on that, and expect takes replies out of the queue by message type. Sending and
 * receiving use separate RC4R instances, so the two directions keep independent key streams.
 */
package com.obletra.chat;

import com.obletra.chat.core.SoketChannelConnectionImpl;
import com.obletra.chat.core.Utils;
import com.obletra.chat.utils.RC4R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** The other party in tests: a second client on the app's wire (RC4 JSON on port 8900). */
public class Peer {
	/**
	 * Connects while the object is built, before the constructor body runs, which is one reason
	 * construction can throw.
	 */
	private final Socket socket = new Socket("127.0.0.1", 8900);
	/**
	 * Fixed-key cipher used for the mt 45 message only; the constructor replaces it once the
	 * server answers with its key.
	 */
	private RC4R send = new RC4R("RC4_KEY_PLACEHOLDER".getBytes());
	private final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<JSONObject>();
	private final Thread reader;
	public int id;

	public Peer() throws Exception {
		byte[] key = Utils.buildKey();
		final RC4R receive = new RC4R(key);
		reader = new Thread() {
			public void run() {
				StringBuilder buf = new StringBuilder();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				try {
					InputStream in = socket.getInputStream();
					// The loop ends at end of stream, which comes after the server has closed its
					// side.
					for (int n; (n = in.read(chunk)) > 0;) {
						byte[] data = new byte[n];
						System.arraycopy(chunk, 0, data, 0, n);
						// decoded up to the last '}', so that no character is cut in two
						bytes.write(receive.decrypt(data));
						byte[] all = bytes.toByteArray();
						int end = all.length;
						// Every byte of a multi-byte UTF-8 character has its high bit set, so none
						// of them equals '}'. The tail after the last one waits in bytes for the
						// next read.
						while (end > 0 && all[end - 1] != '}') {
							end--;
						}
						buf.append(new String(all, 0, end, "UTF-8"));
						bytes.reset();
						bytes.write(all, end, all.length - end);
						String[] msgs = SoketChannelConnectionImpl.splitWithRegex(buf.toString(), "{\"mt\"");
						buf.setLength(0);
						for (int i = 0; i < msgs.length; i++) {
							try {
								inbox.add(new JSONObject(msgs[i]));
							} catch (JSONException incomplete) {
								// A piece that fails to parse is taken as a message cut short and
								// kept in buf, so it can be joined with what the next read brings.
								buf.append(msgs[i]);
							}
						}
					}
				} catch (Exception closed) {
				}
			}
		};
		reader.setDaemon(true);
		// Must run before the exchange below, because the mt 46 answer is only ever seen through
		// inbox.
		reader.start();
		// Gives the server the key this peer decrypts with; the mt 46 answer carries the key for
		// everything this peer sends afterwards.
		send("{\"mt\":45,\"k\":\"" + MemeServer.byte2string(key) + "\",\"v\":1,\"ex\":true,\"info\":{}}");
		send = new RC4R(MemeServer.string2byte(expect(46).getString("k")));
	}

	public static Peer login(String username, String password) throws Exception {
		Peer p = new Peer();
		p.send(new JSONObject().put("mt", 2).put("u", username).put("p", password).toString());
		p.id = p.expect(3).getInt("i");
		return p;
	}

	public static Peer register(String name, String phone, String username, String password,
			String email) throws Exception {
		Peer p = new Peer();
		p.send(new JSONObject().put("mt", 0).put("n", name).put("o", phone).put("u", username)
				.put("p", password).put("e", email).toString());
		p.id = p.expect(1).getInt("i");
		return p;
	}

	public void send(String json) throws Exception {
		socket.getOutputStream().write(send.encrypt(json));
	}

	// the next message of that type, others passed over
	public JSONObject expect(int mt) throws Exception {
		// One deadline covers the whole wait, so skipped messages don't extend it. Once the
		// deadline has passed, poll returns only what is already queued, or null.
		long end = System.currentTimeMillis() + 10000;
		for (JSONObject m; (m = inbox.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (m.getInt("mt") == mt) {
				return m;
			}
		}
		throw new AssertionError("no mt " + mt);
	}

	// as the app closing: back only once the server has ended the connection, and so set the user offline
	public void close() throws Exception {
		// The half-close signals end of stream to the server, while the reader can still take the
		// last messages until the server closes.
		socket.shutdownOutput();
		reader.join(10000);
		socket.close();
	}
}
