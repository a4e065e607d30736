package com.ralnerex.android.xms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.ralnerex.android.xms.TestUsers.OtherUser;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.android.xms.ui.ContactSelectionListActivity;
import com.ralnerex.android.xms.ui.fragments.GroupWallFragment;
import com.ralnerex.android.xms.ui.view.GroupWallActivity;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactField;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;

import server.JobsView;

/** Making a group, its wall, and leaving it. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

	/** From the chat with Bea the user adds Cid; the new group's chat opens once the server has it. */
	@Test
	public void createsAGroupFromAChat() throws Exception {
		Activity home = TestUsers.registerThroughApp("Dan Group", "+4915111000041");
		OtherUser bea = knownBy("Bea Group", "+4915111000042", "+4915111000041");
		OtherUser cid = knownBy("Cid Group", "+4915111000043", "+4915111000041");
		ActivityHelper.openChatWithFlag(home, bea.id, false);
		ChatActivity chat = (ChatActivity) TestUsers.start(shadowOf(home).getNextStartedActivity());

		chat.onMenuItemSelected(0, new ActionMenuItem(chat, 0, R.id.chat_menu_add_contact, 0, 0, "add"));
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		shadowOf(chat).getNextStartedActivity(); // the picker's, which is kept among the started ones too
		TestUsers.SCREENS.get(chat).pause();
		ContactSelectionListActivity picker = (ContactSelectionListActivity) TestUsers.start(pick.intent);
		ListView list = picker.getListView();
		View row = await(() -> AttachmentJobsTest.findText(list, "Cid Group"));
		list.performItemClick(row, list.getPositionForView(row), 0);
		picker.findViewById(R.id.BTNdone).performClick();
		TestUsers.SCREENS.get(picker).pause();
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		TestUsers.SCREENS.get(chat).resume();

		List<String> group = await(() -> JobsView.get().groups("+4915111000041").stream().findFirst().orElse(null));
		Intent groupChat = await(() -> shadowOf(chat).getNextStartedActivity());
		assertEquals(ChatActivity.class.getName(), groupChat.getComponent().getClassName());
		assertEquals(group.get(0), groupChat.getStringExtra("CONTACT_ID"));
		assertTrue(group.containsAll(List.of("+4915111000042", "+4915111000043")));
		assertNotNull(bea.await("600", group.get(0)));
		assertNotNull(cid.await("600", group.get(0)));
	}

	/** On the wall of a group that Bea made, the user sees the members, sets the topic and mutes it. */
	@Test
	public void groupWallShowsMembersAndSetsTopicAndMute() throws Exception {
		GroupWallActivity wall = openWall("+4915111000051", "+4915111000052");
		GroupWallFragment fragment = fragment(wall);
		assertNotNull(await(() -> TestUsers.find(wall.getWindow().getDecorView(), "Bea")));
		assertNotNull(TestUsers.find(wall.getWindow().getDecorView(), "Me"));

		EditText topic = (EditText) wall.findViewById(R.id.topicEditText);
		topic.setText("Saturday hike");
		topic.onEditorAction(EditorInfo.IME_ACTION_DONE);
		wall.findViewById(R.id.muteItem).performClick();
		assertNotNull(await(() -> JobsView.get().groups("+4915111000051").get(0).get(1).equals("Saturday hike")));
		assertNotNull(await(() -> JobsView.get().muted("+4915111000051", fragment.getArguments().getString("CONTACT_ID"))));
	}

	/** The user leaves the group through the wall's leave dialog; Bea is told. (Leaving from the chat list: HomeJobsTest.) */
	@Test
	public void leavesTheGroupThroughItsWall() throws Exception {
		GroupWallActivity wall = openWall("+4915111000061", "+4915111000062");
		String groupId = fragment(wall).getArguments().getString("CONTACT_ID");
		fragment(wall).onOptionsItemSelected(new ActionMenuItem(wall, 0, R.id.menu_leave_chat, 0, 0, "leave"));
		TestUsers.idle();
		Dialog dialog = ((DialogFragment) wall.getSupportFragmentManager().findFragmentByTag("DIALOG_CONFIRM_LEAVE")).getDialog();
		((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		TestUsers.idle();

		assertTrue(wall.isFinishing());
		assertNotNull(await(() -> JobsView.get().groups("+4915111000061").isEmpty()));
		assertNotNull(bea.await("602", groupId));
	}

	/** In the group's chat the user picks a widget; its page creates it through the script bridge; Bea gets it. */
	@Test
	public void widgetPickedInTheGroupChatIsCreatedForTheMembers() throws Exception {
		home = TestUsers.registerThroughApp("Uma Widget", "+4915111000071");
		bea = knownBy("Bea Widget", "+4915111000072", "+4915111000071");
		String groupId = groupWithUser("Lunch", "+4915111000071");
		ActivityHelper.openChatWithFlag(home, groupId, false);
		ChatActivity chat = (ChatActivity) TestUsers.start(shadowOf(home).getNextStartedActivity());
		chat.findViewById(R.id.send_attachment).performClick();
		TestUsers.idle();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.chat_optionid_contact)
				.performClick();
		Activity picker = TestUsers.start(StartApp.awaitNextStarted(chat));
		ListView widgets = (ListView) picker.findViewById(android.R.id.list);
		await(() -> widgets.getAdapter() != null && widgets.getCount() > 0 ? widgets : null);
		widgets.performItemClick(null, 0, 0);
		Activity widget = TestUsers.start(shadowOf(picker).getNextStartedActivityForResult().intent);
		// the widget's page, through the script bridge it was given
		Object page = shadowOf((WebView) ((ViewGroup) widget.findViewById(R.id.web_container)).getChildAt(0))
				.getJavascriptInterface("jsinterface");
		Method create = page.getClass().getMethod("groupWidgetCreate", String.class, String.class);
		create.setAccessible(true);
		create.invoke(page, "Where do we eat?", "Pick a place");
		assertNotNull(await(() -> widget.isFinishing() ? widget : null));
		assertNotNull(bea.await("275", groupId));
	}

	private OtherUser bea;
	private Activity home;

	/** The user registers; Bea, who has the user's number, makes a group with the user; the user opens its wall. */
	private GroupWallActivity openWall(String phone, String beaPhone) throws Exception {
		home = TestUsers.registerThroughApp("Eli Wall", phone);
		bea = knownBy("Bea Wall", beaPhone, phone);
		String groupId = groupWithUser("Hikers", phone);
		ActivityHelper.openChatWithFlag(home, groupId, false);
		ChatActivity chat = (ChatActivity) TestUsers.start(shadowOf(home).getNextStartedActivity());
		chat.onMenuItemSelected(0, new ActionMenuItem(chat, 0, R.id.chat_menu_wall, 0, 0, "wall"));
		return (GroupWallActivity) TestUsers.start(shadowOf(chat).getNextStartedActivity());
	}

	/** Bea makes a group with the user; returns its id once the user's app has it and its conversation (which leaving needs). */
	private String groupWithUser(String name, String phone) throws Exception {
		String user = bea.act("univ_search", "e_searchval", phone).get("e_user");
		String groupId = bea.act("create_group_conversation", "e_groupname", name, "e_hidden", "true",
				"e_participants", user, "e_type", "TOPIC", "e_topic", name).get("e_groupid");
		await(() -> XmsControl.getInstance().getClient().getCredentialControl().getGroupChat(groupId));
		await(() -> {
			Contact group = XmsControl.getInstance().getClient().getNetworkController().getContact(groupId);
			return group == null ? null : group.getProperty(ContactField.LAST_CONVERSATION);
		});
		return groupId;
	}

	/** Another user who finds the user by number and adds the user as a contact. */
	static OtherUser knownBy(String name, String phone, String userPhone) throws Exception {
		OtherUser other = TestUsers.otherUser(name, phone);
		String user = other.act("univ_search", "e_searchval", userPhone).get("e_user");
		other.act("request_contact", "e_user", user, "e_type", "default");
		await(() -> XmsControl.getInstance().getClient().getNetworkController().getContact(other.id));
		return other;
	}

	static GroupWallFragment fragment(GroupWallActivity wall) {
		return (GroupWallFragment) ((FragmentActivity) wall).getSupportFragmentManager().findFragmentByTag("fragment");
	}

	static <T> T await(java.util.concurrent.Callable<T> check) throws Exception {
		return PhoneBookJobsTest.await(check);
	}
}
