package com.ralnerex.android.xms;

import static com.ralnerex.android.xms.PhoneBookJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.ralnerex.android.commons.RefreshHelper;

import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.android.xms.ui.HelpActivity;
import com.ralnerex.android.xms.ui.HomeActivity;
import com.ralnerex.android.xms.ui.devinfo.DevInfoActivity;
import com.ralnerex.android.xms.ui.view.InvitePromoActivity;
import com.ralnerex.sdk.ClientSession;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.JobsView;

/** The home screen's tabs, badges, promos and help; shortcuts; notifications. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/** The other user becomes a contact of the app's user and sends it a message. */
	private static TestUsers.OtherUser sendsMessage(String name, String phone, String text) throws Exception {
		TestUsers.OtherUser other = TestUsers.otherUser(name, phone);
		String me = ClientSession.getValue("userId");
		other.act("request_contact", "e_user", me);
		other.act("send_message", "e_user", me, "e_message", text, "e_msgid", "m-" + phone);
		return other;
	}

	/** The row of the home screen's list that shows the text, once it shows. */
	private static View row(Activity home, String text) throws Exception {
		return await(() -> shown(home, text));
	}

	/** The row that shows the text in the list of the selected tab (chats or contacts). */
	private static View shown(Activity home, String text) {
		ListView list = list(home);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (TestUsers.find(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static ListView list(Activity home) {
		Fragment page = ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager
				+ ":" + ((HomeActivity) home).getSupportActionBar().getSelectedNavigationIndex());
		return page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(android.R.id.list);
	}

	/** Long-presses the row and picks the context menu's entry with the given label. */
	private static void contextMenu(View row, String label) {
		row.performLongClick();
		TestUsers.idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (label.equals(String.valueOf(items.getItemAtPosition(i)))) {
				shadowOf(items).performItemClick(i);
			}
		}
		TestUsers.idle();
	}

	@Test
	public void chatListOpensTheChatAndRemovesIt() throws Exception {
		Activity home = TestUsers.registerThroughApp("Bea Chats", "+31612100000");
		TestUsers.OtherUser other = sendsMessage("Carl Chats", "+31612100001", "See you at eight");
		View row = row(home, "See you at eight");
		assertNotNull(TestUsers.find(row, "Carl Chats"));
		ListView list = list(home);
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent chat = StartApp.awaitNextStarted(home);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(other.id, chat.getStringExtra("CONTACT_ID"));
		contextMenu(row(home, "Carl Chats"), home.getString(R.string.remove_chat_menu));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertNotNull(await(() -> shown(home, "See you at eight") == null));
	}

	/** The chat list's update throttle: a change that comes while the list refreshes gets a refresh too. */
	@Test
	public void aChangeDuringTheChatListsRefreshIsRefreshedToo() throws Exception {
		AtomicInteger refreshes = new AtomicInteger();
		RefreshHelper[] throttle = new RefreshHelper[1];
		throttle[0] = new RefreshHelper("chats", () -> {
			if (refreshes.incrementAndGet() == 1) {
				throttle[0].recordEvent();
			}
		}, 15, 50);
		throttle[0].recordEvent();
		assertNotNull(await(() -> refreshes.get() == 2));
	}

	@Test
	public void groupChatIsMutedAndLeftFromTheChatList() throws Exception {
		Activity home = TestUsers.registerThroughApp("Bea Group", "+31612110000");
		TestUsers.OtherUser dan = GroupJobsTest.knownBy("Dan Group", "+31612110001", "+31612110000");
		String groupId = dan.act("create_group_conversation", "e_groupname", "Climbers", "e_participants",
				ClientSession.getValue("userId"), "e_type", "GROUP", "e_topic", "Climbers").get("e_groupid");
		dan.act("send_message", "e_user", groupId, "e_message", "Rope check", "e_msgid", "m-group-1");
		contextMenu(row(home, "Climbers"), home.getString(R.string.mute_chat));
		assertNotNull(await(() -> JobsView.get().muted("+31612110000", groupId)));
		contextMenu(row(home, "Climbers"), home.getString(R.string.leave_chat_menu));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertNotNull(await(() -> JobsView.get().groups("+31612110000").isEmpty()));
		assertNotNull(dan.await("602", groupId));
	}

	@Test
	public void shortcutStartsTheAppOnTheChat() throws Exception {
		Activity home = TestUsers.registerThroughApp("Bea Shortcut", "+31612130000");
		TestUsers.OtherUser other = sendsMessage("Carl Shortcut", "+31612130001", "Pin me");
		contextMenu(row(home, "Pin me"), home.getString(R.string.create_shortcut));
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
		assertEquals("Carl Shortcut", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Activity started = TestUsers.start(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		Intent chat = StartApp.awaitNextStarted(started);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(other.id, chat.getStringExtra("CONTACT_ID"));
	}

	@Test
	public void receivedMessageIsNotifiedAndItsClickOpensTheChat() throws Exception {
		Activity home = TestUsers.registerThroughApp("Bea Notified", "+31612140000");
		home.moveTaskToBack(true);
		TestUsers.SCREENS.get(home).pause().stop();
		TestUsers.OtherUser other = sendsMessage("Carl Notifies", "+31612140001", "Are you there?");
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = await(() -> shadowOf(manager).getAllNotifications().stream()
				.filter(n -> String.valueOf(n.tickerText).contains("Are you there?")).findFirst().orElse(null));
		Activity clicked = TestUsers.start(shadowOf(note.contentIntent).getSavedIntent());
		Intent chat = StartApp.awaitNextStarted(clicked);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(other.id, chat.getStringExtra("CONTACT_ID"));
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void contactsTabSearchAndItsSuggestionOpenTheChat() throws Exception {
		HomeActivity home = (HomeActivity) TestUsers.registerThroughApp("Bea Search", "+31612200000");
		String me = ClientSession.getValue("userId");
		TestUsers.otherUser("Carl Search", "+31612200001").act("request_contact", "e_user", me);
		TestUsers.OtherUser dora = TestUsers.otherUser("Dora Search", "+31612200002");
		dora.act("request_contact", "e_user", me);
		home.getSupportActionBar().setSelectedNavigationItem(1);
		row(home, "Dora Search");
		TestUsers.SCREENS.get(home).newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "car"));
		assertNotNull(await(() -> shown(home, "Dora Search") == null));
		assertNotNull(row(home, "Carl Search"));
		// The search dialog's suggestions come from the app's provider; picking one sends its data.
		Cursor suggestions = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.ralnerex.android.xms/contacts/search_suggest_query/dora"), null, null, null, null);
		assertEquals(1, suggestions.getCount());
		suggestions.moveToFirst();
		assertEquals("Dora Search", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		TestUsers.SCREENS.get(home).newIntent(new Intent("com.ralnerex.android.xms.intent.action.OPENCHAT")
				.setData(Uri.parse(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)))));
		Intent chat = StartApp.awaitNextStarted(home);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(dora.id, chat.getStringExtra("CONTACT_ID"));
	}

	@Test
	public void unreadBadgeCountsTheMessageAndTheInvitePromoShowsADayLater() throws Exception {
		HomeActivity home = (HomeActivity) TestUsers.registerThroughApp("Bea Badge", "+31612300000");
		TextView badge = (TextView) home.getSupportActionBar().getTabAt(0).getCustomView().findViewById(R.id.home_tab_unread);
		sendsMessage("Carl Badge", "+31612300001", "Count me");
		row(home, "Count me");
		TestUsers.SCREENS.get(home).pause().resume();
		assertNotNull(await(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString())));
		// A day after the first start, the next start offers the invitation promo.
		PreferenceManager.getDefaultSharedPreferences(home).edit()
				.putLong("INVITE_PROMO_LAST_TIME_SHOWED", System.currentTimeMillis() - 86400001L).commit();
		Activity next = TestUsers.start(home.getPackageManager().getLaunchIntentForPackage(home.getPackageName()));
		assertEquals(InvitePromoActivity.class.getName(), StartApp.awaitNextStarted(next).getComponent().getClassName());
	}

	@Test
	public void helpShowsTheVersionAndAFlingBackAndForthOpensTheDeveloperInfo() throws Exception {
		HomeActivity home = (HomeActivity) TestUsers.registerThroughApp("Bea Help", "+31612400000");
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		home.onMenuItemSelected(0, menu.findItem(R.id.item_help));
		Activity help = TestUsers.start(StartApp.awaitNextStarted(home));
		assertEquals(HelpActivity.class, help.getClass());
		assertEquals(help.getString(R.string.more_version, "1.0"), ((TextView) help.findViewById(R.id.more_version)).getText().toString());
		View logo = help.findViewById(R.id.logo);
		fling(logo, 400, 100);
		fling(logo, 100, 400);
		assertEquals(View.VISIBLE, help.findViewById(R.id.dev_info).getVisibility());
		help.findViewById(R.id.developer_tools_butotn).performClick();
		assertEquals(DevInfoActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
	}

	/** A quick horizontal swipe across the view. */
	private static void fling(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 50, 0));
	}
}
