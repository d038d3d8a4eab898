/*
 * Answers the chat protocol and the avatar HTTP endpoint from memory for the tests. start binds
 * both on loopback. Each accepted socket gets a Conn thread that decrypts the input, splits
 * messages by brace depth and handles them under the stub's lock. stop closes the listener, the
 * HTTP server and every open connection. Users are kept by id, each with queues for messages
 * delivered while offline.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the chat server and the avatar web service, which can't be had here. It speaks
 * what the client expects (shared/protocol.md): RC4-encrypted JSON over TCP, and avatar upload
 * and download over HTTP, answering from its own users, friendships, queues and avatars.
 */
public class ChatStub implements Closeable {
	static final String CLIENT_KEY = "RC4_KEY_PLACEHOLDER";

	static class User {
		int id;
		String n, o, u, p, e, avatarmd5;
		byte[] avatar;
		TreeSet<Integer> friends = new TreeSet<Integer>();
		Conn conn;
		List<JSONObject> msgs = new ArrayList<JSONObject>(), receipts = new ArrayList<JSONObject>(),
				system = new ArrayList<JSONObject>();
	}

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final List<Conn> conns = new ArrayList<Conn>();
	// "<user id>:<mt>" of every message a logged-in client sent
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private int nextId = 10001;
	private ServerSocket chat;
	private Thread acceptor;
	private HttpServer http;

	public synchronized void start(int chatPort, int httpPort) throws IOException {
		chat = new ServerSocket();
		chat.setReuseAddress(true);
		chat.bind(new InetSocketAddress("127.0.0.1", chatPort));
		final ServerSocket listener = chat;
		acceptor = thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Conn c = new Conn(listener.accept());
						synchronized (ChatStub.this) {
							conns.add(c);
						}
						thread(c);
					}
				} catch (IOException closed) {
				}
			}
		});
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/index.php", this::avatar);
		http.start();
	}

	public void close() throws IOException {
		try {
			stop();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	// not under the lock: the acceptor and the avatar handler need it to finish
	public void stop() throws IOException, InterruptedException {
		chat.close();
		acceptor.join(); // the port is free once its accept has ended
		http.stop(0);
		synchronized (this) {
			for (Conn c : new ArrayList<Conn>(conns)) {
				c.close();
			}
			conns.clear();
		}
	}

	public synchronized boolean online(String username) {
		User u = byName(username);
		return u != null && u.conn != null;
	}

	private static Thread thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static String md5(byte[] data) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(String s) {
		return md5(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	static Cipher rc4(byte[] key) {
		try {
			Cipher c = Cipher.getInstance("ARCFOUR");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
			return c;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private String friendmd5(User u) {
		return md5(u.friends.toString());
	}

	private User byName(String name) {
		for (User u : users.values()) {
			if (name.equals(u.u) || name.equals(u.e)) {
				return u;
			}
		}
		return null;
	}

	private JSONObject um(User u) throws JSONException {
		JSONObject o = new JSONObject().put("id", u.id).put("sn", u.n).put("un", u.u).put("ph", u.o)
				.put("em", u.e);
		return u.avatarmd5 == null ? o : o.put("avatarmd5", u.avatarmd5);
	}

	private void befriend(User a, User b) {
		a.friends.add(b.id);
		b.friends.add(a.id);
	}

	// sends to the user's connection, or keeps it in the given queue while the user is offline
	private void deliver(User to, int mt, JSONObject body, List<JSONObject> queue) {
		if (to.conn != null) {
			to.conn.send(mt, body);
		} else if (queue != null) {
			queue.add(body);
		}
	}

	/** One client connection: two RC4 streams, messages found by brace matching. */
	class Conn implements Runnable {
		final Socket socket;
		Cipher in = rc4(CLIENT_KEY.getBytes()), out;
		User user;

		Conn(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			try {
				InputStream is = socket.getInputStream();
				for (int n; (n = is.read(chunk)) > 0;) {
					byte[] plain = in.update(chunk, 0, n);
					if (buf.size() == 0 && plain[0] != '{') {
						// the client began its key exchange again on this connection (MemeServer.sendKey)
						Cipher again = rc4(CLIENT_KEY.getBytes());
						byte[] restarted = again.update(chunk, 0, n);
						if (restarted[0] != '{') {
							break; // undecodable: drop the connection, the client connects again
						}
						in = again;
						plain = restarted;
					}
					buf.write(plain);
					byte[] data = buf.toByteArray();
					int used = 0, depth = 0;
					boolean quoted = false, escaped = false;
					for (int i = 0; i < data.length; i++) {
						byte b = data[i];
						if (escaped) {
							escaped = false;
						} else if (quoted) {
							escaped = b == '\\';
							quoted = b != '"';
						} else if (b == '"') {
							quoted = true;
						} else if (b == '{') {
							depth++;
						} else if (b == '}' && --depth == 0) {
							String msg = new String(data, used, i + 1 - used, "UTF-8").trim();
							used = i + 1;
							synchronized (ChatStub.this) {
								handle(new JSONObject(msg));
							}
						}
					}
					buf.reset();
					buf.write(data, used, data.length - used);
				}
			} catch (Exception e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
			close();
		}

		void close() {
			synchronized (ChatStub.this) {
				if (user != null && user.conn == this) {
					user.conn = null;
				}
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		// mt first, as the client splits what it reads on {"mt"
		synchronized void send(int mt, JSONObject body) {
			String rest = body.toString().substring(1);
			String msg = "{\"mt\":" + mt + ("}".equals(rest) ? "" : ",") + rest;
			try {
				OutputStream os = socket.getOutputStream();
				os.write(out.update(msg.getBytes("UTF-8")));
				os.flush();
			} catch (IOException e) {
				close();
			}
		}

		void login(User u) throws JSONException {
			if (u.conn != null && u.conn != this) {
				u.conn.send(34, new JSONObject().put("s", 3));
			}
			user = u;
			u.conn = this;
		}

		JSONObject account(User u) throws JSONException {
			JSONObject r = new JSONObject().put("d", 0).put("i", u.id).put("n", u.n).put("o", u.o)
					.put("u", u.u).put("e", u.e).put("friendmd5", friendmd5(u)).put("st", now());
			return u.avatarmd5 == null ? r : r.put("avatarmd5", u.avatarmd5);
		}

		void handle(JSONObject m) throws Exception {
			int mt = m.getInt("mt");
			if (user != null) {
				received.add(user.id + ":" + mt);
			}
			if (mt == 45) {
				out = rc4(unhex(m.getString("k")));
				byte[] key = new byte[16];
				new SecureRandom().nextBytes(key);
				send(46, new JSONObject().put("k", hex(key)));
				in = rc4(key);
				return;
			}
			if (mt == 0) {
				for (User u : users.values()) {
					if (u.u.equals(m.getString("u")) || u.e.equals(m.getString("e"))) {
						send(1, new JSONObject().put("d", u.u.equals(m.getString("u")) ? 1 : 2));
						return;
					}
				}
				User u = new User();
				u.id = nextId++;
				u.n = m.getString("n");
				u.o = m.getString("o");
				u.u = m.getString("u");
				u.p = m.getString("p");
				u.e = m.getString("e");
				users.put(u.id, u);
				login(u);
				send(1, new JSONObject().put("d", 0).put("i", u.id).put("friendmd5", friendmd5(u))
						.put("st", now()));
				return;
			}
			if (mt == 2) {
				User u = byName(m.getString("u"));
				if (u == null || !u.p.equals(m.getString("p"))) {
					send(3, new JSONObject().put("d", u == null ? 1 : 2));
					return;
				}
				login(u);
				send(3, account(u));
				return;
			}
			if (user == null) {
				socket.close(); // a request before logging in: the client connects and logs in again
				return;
			}
			User to = m.has("to") ? users.get(m.getInt("to")) : null;
			switch (mt) {
			case 6:
				send(7, new JSONObject().put("id", m.getJSONObject("sm").getString("id")).put("d", 0));
				if (to != null) {
					deliver(to, 8, new JSONObject().put("from", user.id).put("t", now())
							.put("sm", m.getJSONObject("sm")), to.msgs);
				}
				break;
			case 9:
				if (to != null) {
					JSONObject r = new JSONObject().put("from", user.id).put("id", m.getString("id"))
							.put("d", m.getInt("d"));
					deliver(to, 36, r, to.receipts);
				}
				break;
			case 28:
				if (to != null) {
					deliver(to, 29, new JSONObject().put("from", user.id).put("rd", m.getJSONArray("rd")), null);
				}
				break;
			case 4:
				if (to != null) {
					deliver(to, 5, new JSONObject().put("from", user.id).put("d", m.getInt("d")), null);
				}
				break;
			case 10:
				send(11, new JSONObject().put("eof", 1).put("ms", new JSONArray(user.msgs)));
				user.msgs.clear();
				break;
			case 12:
				send(13, new JSONObject().put("eof", 1).put("rp", new JSONArray(user.receipts)));
				user.receipts.clear();
				break;
			case 43:
				send(44, new JSONObject().put("eof", 1).put("ms", new JSONArray(user.system)));
				user.system.clear();
				break;
			case 14:
				send(15, new JSONObject().put("y", 0));
				JSONArray ad = m.getJSONArray("ad");
				for (int i = 0; i < ad.length(); i++) {
					for (User u : users.values()) {
						if (u != user && md5(md5(u.o)).equals(ad.getJSONObject(i).getString("p"))
								&& !user.friends.contains(u.id)) {
							befriend(user, u);
							send(34, new JSONObject().put("s", 1).put("obj",
									new JSONObject().put("friendmd5", friendmd5(user)).put("uid", u.id)));
						}
					}
				}
				break;
			case 16:
				user.n = m.getString("n");
				send(17, new JSONObject().put("d", 0));
				break;
			case 18:
				user.o = m.getString("p");
				send(19, new JSONObject().put("d", 0));
				break;
			case 30:
				boolean ok = user.p.equals(m.getString("oldpwd"));
				if (ok) {
					user.p = m.getString("newpwd");
				}
				send(31, new JSONObject().put("d", ok ? 0 : 1));
				break;
			case 20:
				send(21, new JSONObject().put("eof", 1).put("idlist", new JSONArray(user.friends)));
				break;
			case 22:
				JSONArray list = new JSONArray();
				for (int id : user.friends) {
					list.put(um(users.get(id)));
				}
				send(23, new JSONObject().put("eof", 1).put("um", list));
				break;
			case 24:
				User found = byName(m.getString("m"));
				if (found == null || found == user) {
					send(25, new JSONObject().put("d", 1));
					break;
				}
				befriend(user, found);
				JSONObject r = new JSONObject().put("d", 0).put("um", um(found));
				send(25, found.avatarmd5 == null ? r : r.put("avatarmd5", found.avatarmd5));
				JSONObject who = new JSONObject().put("um", um(user));
				deliver(found, 34, new JSONObject().put("s", 0).put("t", now()).put("obj", who), found.system);
				break;
			case 32:
				User info = users.get(m.getInt("uid"));
				if (info == null) {
					send(33, new JSONObject().put("i", 0));
				} else {
					JSONObject a = account(info);
					a.remove("d");
					a.remove("friendmd5");
					a.remove("st");
					send(33, a);
				}
				break;
			case 37:
				User gone = users.get(m.getInt("del"));
				if (gone == null || !user.friends.remove(gone.id)) {
					send(38, new JSONObject().put("d", 1));
					break;
				}
				gone.friends.remove(user.id);
				send(38, new JSONObject().put("d", 0).put("friendmd5", friendmd5(user)));
				break;
			}
		}
	}

	// avatar service: a=up stores the posted PNG of a user (password checked), a=down serves it
	private void avatar(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		Map<String, String> q = new LinkedHashMap<String, String>();
		for (String kv : query == null ? new String[0] : query.split("&")) {
			int i = kv.indexOf('=');
			q.put(kv.substring(0, i), kv.substring(i + 1));
		}
		byte[] body = readAll(ex.getRequestBody());
		byte[] answer = null;
		synchronized (this) {
			if ("up".equals(q.get("a"))) {
				Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
				User u = parts.get("uid") == null ? null : users.get(Integer.parseInt(new String(parts.get("uid"), "UTF-8")));
				if (u != null && parts.get("file") != null && u.p.equals(new String(parts.get("pwd"), "UTF-8"))) {
					u.avatar = parts.get("file");
					u.avatarmd5 = md5(u.avatar);
					answer = u.avatarmd5.getBytes("UTF-8");
				}
			} else if ("down".equals(q.get("a"))) {
				User u = q.get("uid") == null ? null : users.get(Integer.parseInt(q.get("uid")));
				answer = u == null ? null : u.avatar;
			}
		}
		ex.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		if (answer != null) {
			ex.getResponseBody().write(answer);
		}
		ex.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			bos.write(b, 0, n);
		}
		return bos.toByteArray();
	}

	// the parts of a multipart/form-data body by their name
	static Map<String, byte[]> multipart(String type, byte[] body) throws IOException {
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		String text = new String(body, "ISO-8859-1");
		String sep = "--" + type.substring(type.indexOf("boundary=") + 9);
		for (String part : text.split(sep)) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head) {
				continue;
			}
			String value = part.substring(head + 4, part.length() - 2);
			parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), value.getBytes("ISO-8859-1"));
		}
		return parts;
	}
}
