package com.ralnerex.android.xms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.android.xms.ui.SettingsActivity;
import com.ralnerex.sdk.control.EventDispatcher;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import server.JobsView;

/** Inviting people by SMS, by a link, and sharing one's PIN. */
@RunWith(RobolectricTestRunner.class)
public class InvitationJobsTest {

	/** The invitation screen lists a phone-book friend who is no user; the user invites her. */
	@Test
	public void invitesPhoneBookContactsBySms() throws Exception {
		Robolectric.setupContentProvider(PhoneBookJobsTest.PhoneBook.class, ContactsContract.AUTHORITY);
		addToPhoneBook("Ida Invitee", "+4915111000091");
		// the system's SMS app, which takes the composed invitation
		IntentFilter sms = new IntentFilter(Intent.ACTION_VIEW);
		sms.addDataScheme("sms");
		installApp(new ComponentName("com.example.sms", "com.example.sms.Compose"), sms);
		Activity home = TestUsers.registerThroughApp("Fay One", "+4915111000011");

		ActivityHelper.openInvite(home);
		Activity invite = TestUsers.start(StartApp.awaitNextStarted(home));
		await(() -> TestUsers.find(invite.getWindow().getDecorView(), "Ida Invitee"));
		clickRow(TestUsers.find(invite.getWindow().getDecorView(), "Ida Invitee"));
		invite.findViewById(R.id.login_button).performClick();

		Intent composed = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("sms:+4915111000091;", composed.getDataString());
		assertTrue(composed.getStringExtra("sms_body").length() > 0);
		assertNotNull(await(() -> JobsView.get().invited("+4915111000011").contains("+4915111000091")));
	}

	/**
	 * One number gets an SMS with the user's text and a conversation link from the server. In a
	 * sandbox of its own: work that earlier tests left running writes to the session store's statics.
	 */
	@Test
	@Config(instrumentedPackages = "com.ralnerex.sdk.control")
	public void invitesOneNumberWithALink() throws Exception {
		Activity home = TestUsers.registerThroughApp("Gus Two", "+4915111000021");
		ActivityHelper.openComposeAnonymousWithPhone(home, "Hal Friend", "+4915111000092");
		// the screen listens and asks for the link in onResume: as on a device, the
		// server's answer, and the invitee's contact that the server sends before it, come after
		// the screen is up
		Field listeners = EventDispatcher.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		Activity compose;
		synchronized (listeners.get(XmsControl.getInstance().getClient().getCredentialControl())) {
			synchronized (listeners.get(XmsControl.getInstance().getClient().getNetworkController())) {
				compose = TestUsers.start(StartApp.awaitNextStarted(home));
			}
		}
		String url = await(() -> nonEmpty(((TextView) compose.findViewById(R.id.url)).getText()));
		((EditText) compose.findViewById(R.id.messageinput)).setText("Join me here");
		assertNotNull(await(() -> compose.findViewById(R.id.send).isEnabled()));
		compose.findViewById(R.id.send).performClick();

		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+4915111000092", sms.getDestinationAddress());
		assertTrue(sms.getText().startsWith("Join me here") && sms.getText().endsWith(url));
		// the system's part: the SMS has left
		sms.getSentIntent().send(Activity.RESULT_OK);
		Intent chat = await(() -> shadowOf(compose).getNextStartedActivity());
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// what the invitee finds behind the link
		assertNotNull(await(() -> read(url).contains("Join me here")));
	}

	/** The PIN from the server is shared through the share dialog to an app the user picks. */
	@Test
	public void sharesThePin() throws Exception {
		ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Share");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
		installApp(notes, send);
		Activity home = TestUsers.registerThroughApp("Ivy Three", "+4915111000031");
		String pin = JobsView.get().pin("+4915111000031");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(home, SettingsActivity.class)).setup().get();
		assertNotNull(TestUsers.find(settings.getWindow().getDecorView(), settings.getString(R.string.pin, pin)));

		settings.onPreferenceClick(((PreferenceActivity) settings).findPreference("pin"));
		settings.onContextItemSelected(new RoboMenuItem(1));
		TestUsers.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);

		Intent shared = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(notes, shared.getComponent());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(pin));
	}

	/** An app on the device whose activity answers the filter. */
	static void installApp(ComponentName activity, IntentFilter filter) throws Exception {
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	static void addToPhoneBook(String name, String phone) {
		long raw = android.content.ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues row = new ContentValues();
		row.put(Data.RAW_CONTACT_ID, raw);
		row.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		row.put(StructuredName.DISPLAY_NAME, name);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, row);
		row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		row.put(Phone.NUMBER, phone);
		row.put(Phone.TYPE, Phone.TYPE_MOBILE);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, row);
	}

	/** Taps the list row that shows the view. */
	static void clickRow(View view) {
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		TestUsers.idle();
	}

	static String nonEmpty(CharSequence text) {
		return text == null || text.length() == 0 ? null : text.toString();
	}

	static String read(String url) throws Exception {
		try (Scanner in = new Scanner(new URL(url).openStream(), StandardCharsets.UTF_8.name())) {
			return in.useDelimiter("\\A").next();
		}
	}

	static <T> T await(Callable<T> check) throws Exception {
		return PhoneBookJobsTest.await(check);
	}
}
