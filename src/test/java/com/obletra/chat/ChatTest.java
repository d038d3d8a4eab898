/*
 * Runs chat flows from alice's side against bob, a Peer driven by JSON strings sent with send and
 * read back with expect. setUp registers both, makes them friends and logs alice in, so every test
 * starts on her conversation list with bob's single row and one stored message. The helpers read
 * messages straight from the provider through ContentResolver, build list rows by asking adapters
 * for views, and drive dialogs through ShadowAlertDialog. Read states are checked both in the
 * database and in the open room's adapter data.
 */
package com.obletra.chat;

import static com.obletra.chat.AccountTest.click;
import static com.obletra.chat.AccountTest.text;
import static com.obletra.chat.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletra.chat.core.ChatDatabase;
import com.obletra.chat.core.ChatMsg;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Compose, chat room, receiving, notifications, conversation list, editor. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private Peer bob;
	private int alice;
	private FunctionActivity home;

	// alice (offline) and bob (online) are friends: bob found alice by her username
	static Peer[] aliceAndBob() throws Exception {
		Peer a = Peer.register("Alice", "", "alice", "abc123", "alice@mail.example");
		a.close();
		// bob registers with a phone number, alice without one.
		Peer b = Peer.register("Bob", "13912345678", "bob", "abc123", "bob@mail.example");
		b.send("{\"mt\":24,\"m\":\"alice\"}");
		b.expect(25);
		return new Peer[] { a, b };
	}

	@Before
	public void setUp() throws Exception {
		Host.start();
		Peer[] ab = aliceAndBob();
		alice = ab[0].id;
		bob = ab[1];
		home = (FunctionActivity) AccountTest.logIn("alice", "abc123");
		// Waits for bob's one stored message and one conversation row, the state every test starts
		// from.
		Host.until(() -> msgs("partner_id=?", "" + bob.id).size() == 1 && rows(home) == 1);
	}

	static ArrayList<ChatMsg> msgs(String selection, String arg) {
		Cursor c = Host.app().getContentResolver().query(ChatDatabase.Msg.CONTENT_URI, null,
				selection, new String[] { arg }, null);
		// The cursor is closed once fetchAllMsgs has copied its rows.
		ArrayList<ChatMsg> ret = ChatMsg.fetchAllMsgs(c);
		c.close();
		return ret;
	}

	static int state(String msgid) {
		ArrayList<ChatMsg> m = msgs("msgid=?", msgid);
		// Returns -1 when no row has that msgid; otherwise the read state of the first matching
		// row.
		return m.isEmpty() ? -1 : m.get(0).getRead_state();
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	static int rows(Activity home) {
		ListView l = list(home, R.id.coversations_list);
		// Returns 0 before the list has an adapter, so a wait can start before the screen has
		// loaded.
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
	}

	static View row(ListView l, int i) {
		// Builds a fresh row with no convertView, so it reflects the adapter's current data rather
		// than what is on screen.
		return l.getAdapter().getView(i, null, l);
	}

	static String rowText(ListView l, int i, int id) {
		return String.valueOf(((TextView) row(l, i).findViewById(id)).getText());
	}

	static void tap(ListView l, int i) {
		l.performItemClick(row(l, i), i, 0);
		Host.idle();
	}

	static void longTap(ListView l, int i) {
		// Calls the long-click listener directly, passing a freshly built row view.
		l.getOnItemLongClickListener().onItemLongClick(l, row(l, i), i, 0);
		Host.idle();
	}

	static void choose(int item) {
		// Clicks an item of the latest dialog's list by index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.idle();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private MyChatRoom openBob() throws Exception {
		tap(list(home, R.id.coversations_list), 0);
		MyChatRoom room = (MyChatRoom) Host.next();
		// The room is returned only once its message list has an adapter.
		Host.until(() -> list(room, R.id.lv).getAdapter() != null);
		return room;
	}

	// the send button ignores a press within a second of the last one, or of opening the room
	private static void send(MyChatRoom room, String text) throws Exception {
		// 1100 ms is just over the one second the button ignores.
		Thread.sleep(1100);
		type(room, R.id.text_content, text);
		click(room, R.id.button_send);
	}

	private static ChatMsg shown(MyChatRoom room, int i) {
		// Index 0 holds the message from setUp, so messages sent in a test start at index 1.
		return ((MyChatRoom.MyAdapter) list(room, R.id.lv).getAdapter()).getData().get(i);
	}

	private static int count(MyChatRoom room) {
		return list(room, R.id.lv).getAdapter().getCount();
	}

	@Test
	public void composeSendAndReceipts() throws Exception {
		click(home, R.id.compose_button);
		Activity compose = Host.next();
		ListView contacts = list(compose, R.id.contactslist);
		// Waits for three entries in the compose contact list before filtering.
		Host.until(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 3);
		type(compose, R.id.input, "carol");
		Host.idle();
		TextView offer = (TextView) compose.findViewById(R.id.empty_view);
		// Nothing matches carol, so the empty view offers her name and opens the add screen with
		// it filled in.
		assertTrue(offer.getText().toString().contains("carol"));
		offer.performClick();
		Activity add = Host.next();
		assertEquals("carol", ((EditText) add.findViewById(R.id.input)).getText().toString());
		click(add, R.id.backbtn);
		type(compose, R.id.input, "Bo");
		((EditText) compose.findViewById(R.id.input)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		Host.idle();
		// After filtering by 'Bo' and pressing done, only bob remains.
		assertEquals(1, contacts.getAdapter().getCount());
		tap(contacts, 0);
		MyChatRoom room = (MyChatRoom) Host.next();

		// An empty text is not sent; the field shows the no-input hint instead.
		send(room, "");
		assertEquals(text(R.string.editText_no_input_hint),
				((EditText) room.findViewById(R.id.text_content)).getHint().toString());
		send(room, "你好");
		String id = shown(room, 1).getMsg_id(); // after bob's friend request
		// The state goes to 1 when sent, to 2 after bob's receipt with d 2, and to 3 after his
		// read list. Each step is checked in the database and in the shown row.
		Host.until(() -> state(id) == 1 && shown(room, 1).getRead_state() == 1);
		assertEquals("你好", bob.expect(8).getJSONObject("sm").getString("ct"));
		bob.send("{\"mt\":9,\"to\":" + alice + ",\"id\":\"" + id + "\",\"d\":2}");
		Host.until(() -> state(id) == 2 && shown(room, 1).getRead_state() == 2);
		bob.send("{\"mt\":28,\"to\":" + alice + ",\"rd\":[{\"id\":\"" + id + "\"}]}");
		Host.until(() -> state(id) == 3 && shown(room, 1).getRead_state() == 3);
		// more than the 10 KB the connection buffers
		String longer = new String(new char[4000]).replace('\0', '长');
		send(room, longer);
		// bob must receive the whole text as one message.
		assertEquals(longer, bob.expect(8).getJSONObject("sm").getString("ct"));
	}

	@Test
	public void receiveInTheOpenRoomWhileTheOtherTypes() throws Exception {
		MyChatRoom room = openBob();
		TextView title = (TextView) room.findViewById(R.id.textView_top_bar_1);
		// d 1 and then d 0 from bob switch the title to input_status and back to his name.
		bob.send("{\"mt\":4,\"to\":" + alice + ",\"d\":1}");
		Host.until(() -> text(R.string.input_status).equals(title.getText().toString()));
		bob.send("{\"mt\":4,\"to\":" + alice + ",\"d\":0}");
		Host.until(() -> "Bob".equals(title.getText().toString()));

		bob.send("{\"mt\":6,\"to\":" + alice + ",\"sm\":{\"id\":\"b1\",\"ct\":\"晚上好\"}}");
		// A message arriving while the room is open is stored with state 3 and adds a second row.
		Host.until(() -> list(room, R.id.lv).getAdapter().getCount() == 2 && state("b1") == 3);
		// The empty loop only drains bob's replies until one has d equal to 3.
		while (bob.expect(36).getInt("d") != 3) {
		}
		// more than a read of the connection takes at once, cut inside a character
		String longer = new String(new char[4000]).replace('\0', '长');
		bob.send("{\"mt\":6,\"to\":" + alice + ",\"sm\":{\"id\":\"b22\",\"ct\":\"" + longer + "\"}}");
		Host.until(() -> count(room) == 3);
		// The stored and shown text must equal the full text sent.
		assertEquals(longer, shown(room, 2).getMessage());
		click(room, R.id.button_top_back);
		ListView convs = list(home, R.id.coversations_list);
		// After leaving the room, bob's conversation row shows the long text as its message.
		Host.until(() -> longer.equals(rowText(convs, 0, R.id.message)));
	}

	@Test
	public void notificationsFollowTheSettings() throws Exception {
		// Turns on vibrate and sound before bob writes.
		AccountTest.prefs().edit().putBoolean("vibrate", true).putBoolean("sound", true).commit();
		ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects every MediaPlayer created, so the test can inspect the one used for the sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		bob.send("{\"mt\":6,\"to\":" + alice + ",\"sm\":{\"id\":\"b1\",\"ct\":\"在吗\"}}");
		Vibrator vibrator = (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
		Host.until(() -> shadowOf(vibrator).getPattern() != null && players.size() == 1);
		// the sound played, its player is let go
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// END is the state a ShadowMediaPlayer reaches once released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		// the room left, then the app: what comes is received, not read
		click(openBob(), R.id.button_top_back);
		Host.back(home);
		bob.send("{\"mt\":6,\"to\":" + alice + ",\"sm\":{\"id\":\"b2\",\"ct\":\"人呢\"}}");
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for exactly one notification and for b2 to be stored.
		Host.until(() -> shadowOf(nm).size() == 1 && state("b2") != -1);
		assertEquals(2, state("b2"));
		// The notification carries DEFAULT_VIBRATE because vibrate is on.
		assertTrue((shadowOf(nm).getAllNotifications().get(0).defaults & android.app.Notification.DEFAULT_VIBRATE) != 0);
	}

	@Test
	public void whatCameWhileOfflineArrivesAfterTheNextLogin() throws Exception {
		MyChatRoom room = openBob();
		send(room, "明天见");
		String id = shown(room, 1).getMsg_id();
		Host.until(() -> state(id) == 1);
		// alice loses the connection, and bob logs in again as a new Peer, sends a receipt for her
		// message and writes b9.
		AccountTest.serverRestarts();
		bob = Peer.login("bob", "abc123");
		bob.send("{\"mt\":9,\"to\":" + alice + ",\"id\":\"" + id + "\",\"d\":3}");
		bob.send("{\"mt\":6,\"to\":" + alice + ",\"sm\":{\"id\":\"b9\",\"ct\":\"好的\"}}");
		bob.expect(7);
		// Only the alarms bring alice back; she must then hold b9 with state 2 and her own message
		// with state 3.
		AccountTest.alarmsUntil(() -> state("b9") == 2 && state(id) == 3);
	}

	@Test
	public void smileysGoInAndShowAsImages() throws Exception {
		MyChatRoom room = openBob();
		room.findViewById(R.id.image_face).performClick();
		android.widget.PopupWindow pop = shadowOf(Host.app()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		GridView grid = (GridView) pop.getContentView().findViewById(R.id.smiley_gridview);
		// The popup grid holds 17 smileys; clicking the first inserts its text from
		// default_smiley_texts.
		assertEquals(17, grid.getAdapter().getCount());
		grid.getAdapter().getView(0, null, grid).performClick();
		String first = Host.app().getResources().getStringArray(R.array.default_smiley_texts)[0];
		assertEquals(first, ((EditText) room.findViewById(R.id.text_content)).getText().toString());
		send(room, "看" + first);
		Host.until(() -> count(room) == 2);
		CharSequence body = ((TextView) row(list(room, R.id.lv), 1).findViewById(R.id.message_body)).getText();
		// The sent text renders with exactly one ImageSpan for the smiley.
		assertEquals(1, ((Spanned) body).getSpans(0, body.length(), ImageSpan.class).length);
	}

	@Test
	public void roomLongPressCopiesDeletesAndEditClearsTheConversation() throws Exception {
		MyChatRoom room = openBob();
		send(room, "一");
		Thread.sleep(1100);
		type(room, R.id.text_content, "二"); // sent with the keyboard's send action
		((EditText) room.findViewById(R.id.text_content)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		((EditText) room.findViewById(R.id.text_content)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		ListView lv = list(room, R.id.lv);
		// Three rows: setUp's message and the two sends. The DONE action after SEND sent nothing
		// more.
		Host.until(() -> count(room) == 3);
		String one = shown(room, 1).getMsg_id();
		longTap(lv, 1);
		// Option 0 copies the message text to the clipboard. Option 1, once confirmed, deletes the
		// message from the room and from the database.
		choose(0);
		ClipboardManager cb = (ClipboardManager) Host.app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("一", cb.getPrimaryClip().getItemAt(0).getText().toString());
		longTap(lv, 1);
		choose(1);
		confirm();
		assertEquals(2, count(room));
		Host.until(() -> msgs("message=?", "一").isEmpty() && msgs("message=?", "二").size() == 1);
		// bob reads what is gone here
		bob.send("{\"mt\":9,\"to\":" + alice + ",\"id\":\"" + one + "\",\"d\":3}");
		// After the delete, row 1 is 二, so its id is taken from there.
		String two = shown(room, 1).getMsg_id();
		bob.send("{\"mt\":9,\"to\":" + alice + ",\"id\":\"" + two + "\",\"d\":3}");
		// Only 二's row is checked; the receipt for the deleted 一 must not break the room.
		Host.until(() -> shown(room, 1).getRead_state() == 3);

		// The top-bar image, once confirmed, clears every message with bob.
		room.findViewById(R.id.imageView_top_bar_1).performClick();
		confirm();
		Host.until(() -> msgs("partner_id=?", "" + bob.id).isEmpty());
		bob.send("{\"mt\":9,\"to\":" + alice + ",\"id\":\"" + two + "\",\"d\":3}");
		bob.send("{\"mt\":6,\"to\":" + alice + ",\"sm\":{\"id\":\"b3\",\"ct\":\"三\"}}");
		// The receipt for a message no longer stored changes nothing, and b3 becomes the only row.
		Host.until(() -> count(room) == 1);
		Thread.sleep(200); // each comes on a thread of its own: the receipt's ended too
		Host.idle();
	}

	@Test
	public void conversationListSearchOpenAndDelete() throws Exception {
		ListView convs = list(home, R.id.coversations_list);
		assertEquals("Bob", rowText(convs, 0, R.id.name));
		// The time column of bob's row contains the month_prompt text.
		assertTrue(rowText(convs, 0, R.id.time).contains(text(R.string.month_prompt)));
		type(home, R.id.contact_username, "Carol");
		Host.idle();
		// Searching Carol hides bob's row; clearing the search brings it back.
		assertEquals(0, convs.getAdapter().getCount());
		type(home, R.id.contact_username, "");
		Host.idle();
		longTap(convs, 0);
		// Option 0 opens the conversation, which is left with the back button; option 1 plus
		// confirm deletes it.
		choose(0);
		click(Host.next(), R.id.button_top_back);
		longTap(convs, 0);
		choose(1);
		confirm();
		Host.until(() -> msgs("partner_id=?", "" + bob.id).isEmpty() && rows(home) == 0);
	}

	@Test
	public void editorDeletesTickedConversations() throws Exception {
		Peer carol = Peer.register("Carol", "", "carol", "abc123", "carol@mail.example");
		carol.send("{\"mt\":24,\"m\":\"alice\"}"); // found by her, as bob did
		Host.until(() -> rows(home) == 2);
		click(home, R.id.editor_button);
		Activity editor = Host.next();
		// Delete with nothing ticked only shows the delete_message_prompt toast.
		click(editor, R.id.delete_button);
		assertEquals(text(R.string.delete_message_prompt), ShadowToast.getTextOfLatestToast());
		// bob's, in the row the list recycles from carol's
		ListView l = list(editor, R.id.conversation_search_results);
		// b is bob's index in the editor's data; the test does not assume an order for the two
		// rows.
		int b = ((EditorActivity.MyAdapter) l.getAdapter()).getData().get(0).getPartner_id().equals("" + bob.id) ? 0 : 1;
		View recycled = l.getAdapter().getView(b, row(l, 1 - b), l);
		// Clicking that reused view must tick bob: afterwards only bob's messages are gone and
		// carol's one remains.
		l.performItemClick(recycled, b, 0);
		click(editor, R.id.delete_button);
		confirm();
		Host.until(() -> msgs("partner_id=?", "" + bob.id).isEmpty());
		assertEquals(1, msgs("partner_id=?", "" + carol.id).size());
		click(editor, R.id.return_button);
		// Back on the home screen, only carol's row remains.
		assertEquals(1, rows(home));
	}
}
