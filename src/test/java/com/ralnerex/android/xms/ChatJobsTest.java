package com.ralnerex.android.xms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.ralnerex.android.persist.ConversationStore;
import com.ralnerex.android.xms.adapters.StickerAdapter;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.android.xms.ui.ContactSelectionListActivity;
import com.ralnerex.sdk.events2.UserUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** The chat screen's jobs, each from a registered user's home screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	private TestUsers.OtherUser bob;
	private ChatActivity chat;

	/** The chat screen closes, so that it draws nothing once the next test has started anew. */
	@After
	public void closeChat() {
		if (chat != null) {
			TestUsers.SCREENS.get(chat).pause().stop().destroy();
		}
	}

	@Test
	public void textGoesBothWaysWithTypingReadReceiptsAndTheMessageMenu() throws Exception {
		openChat("+31611110001", "+31611110002");
		type("   ");
		assertEquals("   ", input().getText().toString());
		String sent = send("Hello Bob").get("msgid");
		bob.act("typing", "e_user", UserUtils.loadUserId(), "e_mode", "on", "e_ttl", "30");
		idle(25);
		assertTrue(texts(chat.getWindow().getDecorView()).contains(chat.getString(R.string.presence_checking)));
		bob.act("send_message", "e_user", UserUtils.loadUserId(), "e_message", "Hi Ann :)", "e_msgid", "bobmsg01");
		View hi = row("Hi Ann");
		bob.await("202", "bobmsg01");
		bob.act("read_message", "e_user", UserUtils.loadUserId(), "e_msgid", sent);
		idle(25);
		assertEquals(R.drawable.forward, statusIcon(row("Hello Bob")));
		menu(hi, R.string.context_menu_copy_to_clipboard);
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Hi Ann :)", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Bob blocks Ann: her next message is not delivered; she resends it once he unblocks her.
		bob.act("block_contact", "e_user", UserUtils.loadUserId());
		type("Are you there?");
		View failed = row("Are you there?");
		for (int i = 0; i < 100 && failed.findViewById(R.id.iv_status_error).getVisibility() != View.VISIBLE; i++) {
			idle(1);
			failed = row("Are you there?");
		}
		assertEquals(View.VISIBLE, failed.findViewById(R.id.iv_status_error).getVisibility());
		bob.act("unblock_contact", "e_user", UserUtils.loadUserId());
		menu(failed, R.string.context_menu_resend);
		Dialog confirm = ShadowDialog.getLatestDialog();
		if (confirm instanceof AlertDialog && confirm.isShowing()) {
			((AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
		}
		idle(25);
		bob.await("200", "Are you there?");
	}

	@Test
	public void aStickerFromTheAppsBundleGoesOutAndShowsAmongTheRecentOnes() throws Exception {
		// A broadcast manager of this test's own, free of chat screens that earlier tests left.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		openChat("+31611110011", "+31611110012");
		chat.findViewById(R.id.send_emoticon).performClick();
		idle(50);
		ViewPager pager = (ViewPager) panel().findViewById(R.id.id_viewpager);
		int pages = pager.getAdapter().getCount();
		assertTrue(pages > 1);
		pager.setCurrentItem(pages - 1);
		idle(25);
		GridView stickers = (GridView) pager.getChildAt(pager.getChildCount() - 1);
		stickers.getChildAt(0).performClick();
		idle(50);
		Map<String, String> got = bob.await("250", null);
		assertNotNull(got.get("sticker_id"));
		assertEquals(pages + 1, pager.getAdapter().getCount());
		// Once the chat screen is gone, its sticker panel takes no more broadcasts.
		TestUsers.SCREENS.get(chat).pause().stop().destroy();
		chat = null;
		assertFalse(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(StickerAdapter.MOST_USED_MODIFIED_ACTION)));
	}

	@Test
	public void smileysShowAsPicturesWhereTypedPickedAndReceived() throws Exception {
		openChat("+31611110021", "+31611110022");
		input().setText("Fine :)");
		assertEquals(1, ((Spanned) input().getText()).getSpans(0, 7, ImageSpan.class).length);
		chat.findViewById(R.id.send_emoticon).performClick();
		idle(25);
		ViewPager pager = (ViewPager) panel().findViewById(R.id.id_viewpager);
		GridView smileys = (GridView) pager.getChildAt(0);
		smileys.getChildAt(0).performClick();
		assertEquals(2, ((Spanned) input().getText()).getSpans(0, input().length(), ImageSpan.class).length);
		bob.act("send_message", "e_user", UserUtils.loadUserId(), "e_message", "Great ;)", "e_msgid", "bobmsg21");
		TextView text = (TextView) row("Great").findViewById(R.id.textview_text);
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);
	}

	@Test
	public void aMessageIsForwardedToAnotherAppThroughTheShareDialog() throws Exception {
		openChat("+31611110031", "+31611110032");
		ComponentName mail = installApp(new IntentFilter(Intent.ACTION_SEND, "text/plain"));
		bob.act("send_message", "e_user", UserUtils.loadUserId(), "e_message", "Meet at 8", "e_msgid", "bobmsg31");
		menu(row("Meet at 8"), R.string.context_menu_forward);
		AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView targets = share.getListView();
		for (int i = 0; i < targets.getCount(); i++) {
			if (mail.getClassName().equals(((android.content.pm.ResolveInfo) targets.getItemAtPosition(i)).activityInfo.name)) {
				targets.performItemClick(targets.getChildAt(i), i, i);
			}
		}
		Intent sent = shadowOf(chat).getNextStartedActivity();
		assertEquals(mail, sent.getComponent());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Meet at 8"));
	}


	/** Another app shares a text; the user picks Bob, the text goes to him and his chat opens on top. */
	@Test
	public void aTextSharedFromAnotherAppGoesToThePickedContact() throws Exception {
		openChat("+31611110061", "+31611110062");
		ContactSelectionListActivity picker = (ContactSelectionListActivity) TestUsers.start(new Intent(Intent.ACTION_SEND)
				.setClass(chat, ContactSelectionListActivity.class).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this"));
		ListView list = picker.getListView();
		View row = PhoneBookJobsTest.await(() -> AttachmentJobsTest.findText(list, "Bob Chat"));
		list.performItemClick(row, list.getPositionForView(row), 0);
		picker.findViewById(R.id.BTNdone).performClick();
		assertNotNull(bob.await("200", "Look at this"));
		Intent opened = shadowOf(picker).getNextStartedActivity();
		assertEquals(bob.id, opened.getStringExtra("CONTACT_ID"));
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		TestUsers.SCREENS.get(picker).pause().stop().destroy();
	}

	@Test
	public void aChatIsExportedAsAFileInAMail() throws Exception {
		openChat("+31611110051", "+31611110052");
		send("Minutes of today");
		installApp(new IntentFilter(Intent.ACTION_SEND, "message/rfc822"));
		installApp(new IntentFilter(Intent.ACTION_CHOOSER));
		chat.onMenuItemSelected(0, new ActionMenuItem(chat, 0, R.id.chat_menu_exportconversation, 0, 0, "export"));
		Intent chooser = null;
		for (int i = 0; i < 200 && chooser == null; i++) {
			idle(1);
			chooser = shadowOf(chat).getNextStartedActivity();
		}
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		try (InputStream in = chat.getContentResolver().openInputStream(file)) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Minutes of today"));
		}
	}

	/** Ann registers through the app, Bob adds her by her number, and Ann opens the chat with him. */
	private void openChat(String annPhone, String bobPhone) throws Exception {
		Activity home = TestUsers.registerThroughApp("Ann Chat", annPhone);
		bob = TestUsers.otherUser("Bob Chat", bobPhone);
		String ann = bob.act("univ_search", "e_searchval", annPhone).get("e_user");
		bob.act("request_contact", "e_user", ann, "e_type", "default");
		for (int i = 0; i < 200 && XmsControl.getInstance().getClient().getNetworkController().getContact(bob.id) == null; i++) {
			idle(1);
		}
		passOnChatChanges(bob.id);
		ActivityHelper.openChatWithFlag(home, bob.id, false);
		chat = (ChatActivity) TestUsers.start(shadowOf(home).getNextStartedActivity());
		idle(25);
	}

	/** Types the text and taps send; returns what Bob got. */
	private Map<String, String> send(String text) throws Exception {
		type(text);
		return bob.await("200", text);
	}

	private void type(String text) throws InterruptedException {
		input().setText(text);
		chat.findViewById(R.id.send_button).performClick();
		idle(25);
	}

	/** The panel below the input that the emoticon button opens. */
	private static View panel() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private EditText input() {
		return (EditText) chat.findViewById(R.id.input_field);
	}

	/** The chat's row that shows the text, waited for. */
	private View row(String text) throws InterruptedException {
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		for (int n = 0; n < 200; n++, idle(1)) {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (texts(list.getChildAt(i)).contains(text)) {
					return list.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	private static int statusIcon(View row) {
		android.widget.ImageView icon = (android.widget.ImageView) row.findViewById(R.id.iv_status);
		return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
	}

	/** Long-presses the row and picks the item from its menu. */
	private void menu(View row, int item) throws InterruptedException {
		row.performLongClick();
		idle(1);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getChildCount(); i++) {
			if (texts(items.getChildAt(i)).contains(chat.getString(item))) {
				items.performItemClick(items.getChildAt(i), i, i);
				idle(5);
				return;
			}
		}
		throw new AssertionError("no " + chat.getString(item) + " in " + texts(items));
	}

	/** Another app on the device that takes the intents of the filter. */
	private static ComponentName installApp(IntentFilter filter) {
		ComponentName app = new ComponentName("org.example.other", "org.example.other.App" + filter.getAction(0).hashCode());
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
		return app;
	}

	/**
	 * On Android the observer of a URI hears of a change to one of its ancestors; Robolectric's
	 * resolver does not pass it on. This passes a change of the chats on to the chat's own URI.
	 */
	private static void passOnChatChanges(String contactId) {
		final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		final Uri chatUri = ConversationStore.getChatUri(contactId);
		resolver.registerContentObserver(ConversationStore.CONTENT_URI, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean self) {
				for (ContentObserver observer : shadowOf(resolver).getContentObservers(chatUri)) {
					observer.dispatchChange(self, chatUri);
				}
			}
		});
	}

	private static String texts(View view) {
		return StartApp.visibleTexts(view).toString();
	}

	private static void idle(int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
