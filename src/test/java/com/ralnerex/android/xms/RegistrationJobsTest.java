package com.ralnerex.android.xms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.FacebookLoginResult;
import com.ralnerex.android.xms.ui.HomeActivity;
import com.ralnerex.android.xms.ui.RegisterNameActivity;
import com.ralnerex.android.xms.ui.VerifyingActivity;
import com.ralnerex.android.xms.ui.WelcomeActivity;
import com.ralnerex.sdk.ConfigInfo;

import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import server.ContactsView;
import server.JobsView;

/** Start, registration and session, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

	private static Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	@Test
	public void freshStartShowsWelcomeAndAStartAfterRegistrationShowsHomeWithItsTabs() throws Exception {
		assertEquals(WelcomeActivity.class, StartApp.launch().getClass());

		Activity registerNumber = TestUsers.enterNumber(TestUsers.enterName(TestUsers.startFresh("+31620000007"), "Ida Seven"),
				"+31620000007");
		TestUsers.confirm();
		AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
		Activity verifying = TestUsers.start(TestUsers.next(registerNumber));
		// The number is no account's: the start's authorization of the new key shows no error dialog.
		assertSame(confirmation, ShadowAlertDialog.getLatestAlertDialog());
		// The invitation screen that home opens after its session check.
		TestUsers.next(TestUsers.toHome(verifying));
		// A new process: the session is checked again from what registration stored.
		XmsControl.getInstance().setRunning(false);
		Activity home = TestUsers.start(launcher());
		assertNull(StartApp.awaitNextStarted(home));
		com.actionbarsherlock.app.ActionBar bar = ((SherlockFragmentActivity) home).getSupportActionBar();
		assertTrue(bar.isShowing());
		assertEquals(2, bar.getTabCount());
		assertEquals(home.getString(R.string.chat), tabText(bar, 0));
		assertEquals(home.getString(R.string.contacts), tabText(bar, 1));
	}

	private static String tabText(com.actionbarsherlock.app.ActionBar bar, int position) {
		return ((TextView) bar.getTabAt(position).getCustomView().findViewById(R.id.home_tab_text)).getText().toString();
	}

	/** In a sandbox of its own, whose network classes read the settings anew when they load. */
	@Test
	@Config(instrumentedPackages = "com.ralnerex.sdk.network")
	public void startWithoutAReachableServerShowsTheConnectionErrorOnHome() throws Exception {
		Field field = ConfigInfo.class.getDeclaredField("properties");
		field.setAccessible(true);
		Properties settings = (Properties) field.get(null);
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith("ralnerex.restfulservices")) {
				// Nothing listens on port 1 of this machine.
				settings.setProperty(key, "http://127.0.0.1:1");
			}
		}
		Activity home = TestUsers.start(launcher());
		StartApp.awaitNextStarted(home);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.no_data_connection), shadowOf(error).getTitle().toString());
		assertTrue(error.isShowing());
	}

	@Test
	public void anEmptyNameIsRefusedAndANameGoesOnToTheNumber() throws Exception {
		Activity registerName = TestUsers.startFresh("+31620000003");
		assertEquals(RegisterNameActivity.class, registerName.getClass());
		EditText name = (EditText) registerName.findViewById(R.id.registration_full_name);

		registerName.findViewById(R.id.buttonsubmit).performClick();
		assertEquals(registerName.getString(R.string.err_required_full_name_field), name.getError().toString());
		assertNull(StartApp.awaitNextStarted(registerName));

		Activity registerNumber = TestUsers.enterName(registerName, "Nina Name");
		assertTrue(registerNumber.findViewById(R.id.registration_phone_number) != null);
	}

	@Test
	public void aNumberHeldByAnotherAccountIsVerifiedByTheSmsCodeAndRegistrationEndsAtHome() throws Exception {
		TestUsers.OtherUser oldPhone = TestUsers.otherUser("Old Phone", "+31620000005");
		Activity registerNumber = TestUsers.enterNumber(TestUsers.enterName(TestUsers.startFresh("+31620000005"), "Vera Five"),
				"+31620000005");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("+31 620000005"));
		TestUsers.confirm();

		Activity home = TestUsers.toHome(TestUsers.next(registerNumber));
		assertEquals("com.ralnerex.android.xms.intent.action.INVITE", home.getIntent().getAction());
		String user = new ContactsView(TestServer.start()).userId("+31620000005");
		assertNotEquals(oldPhone.id, user);
		assertEquals("phone_purged", oldPhone.await("507", "+31620000005").get("errorType"));
		assertEquals("31620000005", AccountManager.get(home).getAccountsByType(home.getString(R.string.accountType))[0].name);
	}

	/**
	 * On a new install the user logs in with the Facebook account that its account is
	 * linked to; the app welcomes the user back with the account's name and number and verifies it.
	 * In a sandbox of its own: the Facebook SDK's session and the callbacks on it live in statics.
	 */
	@Test
	@Config(instrumentedPackages = "com.facebook")
	public void facebookLoginOnANewInstallWelcomesTheUserBackToItsNumber() throws Exception {
		TestUsers.otherUser("Fay Eight", "+31620000008");
		String token = JobsView.get().facebookAccount("Fay Eight");
		JobsView.get().link("+31620000008", token);
		// The companion chat app answers the first-run query: it has an account, so the welcome
		// screen offers the Facebook login.
		SettingsJobsTest.systemHandles("ChatQuery", "com.ralnerex.android.QUERY");
		Activity splash = TestUsers.splash("+31620000008");
		TestUsers.SCREENS.get(splash).pause();
		shadowOf(splash).receiveResult(SettingsJobsTest.startedForResult(splash, 0), Activity.RESULT_OK,
				new Intent().putExtra("XMS", true));
		TestUsers.SCREENS.get(splash).resume();
		Activity welcome = TestUsers.start(TestUsers.next(splash));
		TestUsers.click(welcome, welcome.getString(R.string.from_facebook));
		Intent connect = SettingsJobsTest.startedForResult(welcome, 1);
		Activity facebook = TestUsers.start(connect);
		Intent login = shadowOf(facebook).getNextStartedActivityForResult().intent;
		// both screens are among the started ones too
		shadowOf(welcome).getNextStartedActivity();
		shadowOf(welcome).getNextStartedActivity();
		shadowOf(facebook).receiveResult(login, Activity.RESULT_OK, FacebookLoginResult.loggedIn(login, token));
		PushJobsTest.await(() -> facebook.isFinishing() ? "" : null);
		shadowOf(welcome).receiveResult(connect, shadowOf(facebook).getResultCode(), null);

		Activity home = TestUsers.start(TestUsers.next(welcome));
		Activity welcomeBack = TestUsers.start(TestUsers.next(home));
		assertEquals("Fay Eight", ((EditText) welcomeBack.findViewById(R.id.wb_user_name)).getText().toString());
		assertTrue(((RadioButton) TestUsers.find(welcomeBack.getWindow().getDecorView(), "+31620000008")).isChecked());
		welcomeBack.findViewById(R.id.buttonsubmit).performClick();
		assertEquals(VerifyingActivity.class.getName(), TestUsers.next(welcomeBack).getComponent().getClassName());
	}

	/**
	 * The number belongs to an account that logs in with Facebook; the user chooses to try
	 * again, which drops the new account and logs in with Facebook, and the old account goes on.
	 * In a sandbox of its own, as the test above.
	 */
	@Test
	@Config(instrumentedPackages = {"com.facebook", "com.ralnerex.android.fbconnect"})
	public void aNumberOfAFacebookAccountIsTakenBackThroughTheFacebookLogin() throws Exception {
		TestUsers.OtherUser holder = TestUsers.otherUser("Hal Nine", "+31620000009");
		String token = JobsView.get().facebookAccount("Hal Nine");
		JobsView.get().link("+31620000009", token);
		Activity registerNumber = TestUsers.enterNumber(TestUsers.enterName(TestUsers.startFresh("+31620000009"), "Hal Nine"),
				"+31620000009");
		TestUsers.confirm();
		Activity verifying = TestUsers.start(TestUsers.next(registerNumber));
		AlertDialog mismatch = (AlertDialog) PushJobsTest.await(() -> {
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			return shown != null && shown.isShowing() && shown.getButton(AlertDialog.BUTTON_POSITIVE) != null
					&& verifying.getString(R.string.wrm_try_again).contentEquals(shown.getButton(AlertDialog.BUTTON_POSITIVE).getText())
							? shown : null;
		});
		mismatch.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent connect = (Intent) PushJobsTest.await(() -> TestUsers.next(verifying));
		Activity facebook = TestUsers.start(connect);
		Intent login = shadowOf(facebook).getNextStartedActivityForResult().intent;
		shadowOf(facebook).getNextStartedActivity();
		shadowOf(facebook).receiveResult(login, Activity.RESULT_OK, FacebookLoginResult.loggedIn(login, token));
		PushJobsTest.await(() -> facebook.isFinishing() ? "" : null);
		shadowOf(verifying).receiveResult(connect, shadowOf(facebook).getResultCode(), null);

		assertEquals(HomeActivity.class, TestUsers.toHome(verifying).getClass());
		assertEquals(holder.id, new ContactsView(TestServer.start()).userId("+31620000009"));
	}

	@Test
	public void aWrongSmsCodeIsRefused() throws Exception {
		TestUsers.OtherUser holder = TestUsers.otherUser("Old Six", "+31620000006");
		Activity registerNumber = TestUsers.enterNumber(TestUsers.enterName(TestUsers.startFresh("+31620000006"), "Walt Six"),
				"+31620000006");
		TestUsers.confirm();
		Activity verifying = TestUsers.start(TestUsers.next(registerNumber));
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		for (int i = 0; i < 1000 && sms.getLastSentTextMessageParams() == null; i++) {
			TestUsers.idle();
			Thread.sleep(10);
		}
		// Without service the system reports the SMS to one's own number as not sent; the server
		// sends a new code instead, and a message with another code arrives.
		String clientCode = sms.getLastSentTextMessageParams().getText().replaceAll("\\D", "");
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(sms.getLastSentTextMessageParams().getSentIntent())
				.getSavedIntent(), null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
		String code = clientCode;
		for (int i = 0; i < 1000 && code.equals(clientCode); i++) {
			TestUsers.idle();
			code = TestUsers.OtherUser.rest("getMessage.json", null, "telephoneNumber", "31620000006").getString("message")
					.replaceAll("\\D", "");
			Thread.sleep(10);
		}
		TestUsers.deliverSms("+3197010", "Your verification code is " + (code.equals("000000") ? "111111" : "000000"));
		AlertDialog refused = (AlertDialog) PushJobsTest.await(() -> {
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			return shown != null && shadowOf(shown).getMessage().toString().contains("313") ? shown : null;
		});
		assertTrue(refused.isShowing());
		assertEquals(View.GONE, verifying.findViewById(R.id.verifying_loading_progress).getVisibility());
		assertEquals(holder.id, new ContactsView(TestServer.start()).userId("+31620000006"));
	}
}
