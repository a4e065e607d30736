package com.ralnerex.android.xms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookLoginResult;
import com.ralnerex.android.commons.facebook.ui.FacebookConnectActivity;
import com.ralnerex.android.xms.ui.EmailEditActivity;
import com.ralnerex.android.xms.ui.SettingsActivity;
import com.ralnerex.android.xms.ui.devinfo.DevInfoActivity;
import com.ralnerex.sdk.events.MediaEvent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import server.JobsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs G: settings, email, profile picture, notification preferences, web login, Facebook, forwarding, co-branding. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	@Test
	public void settingsShowTheUsersPreferences() throws Exception {
		PreferenceActivity settings = openSettings("Gina Settings", "+31611160001");
		assertEquals("Gina Settings", pref(settings, "fullname").getSummary());
		assertTrue(String.valueOf(pref(settings, "pin").getTitle()).matches(".*\\d{8}.*"));
		for (String key : new String[] {"user_dp", "email", "web_xms_code", "soundoptions", "vibration", "lightoptions"}) {
			assertNotNull(key, pref(settings, key));
		}
	}

	@Test
	public void emailIsVerifiedThroughTheMailedLink() throws Exception {
		PreferenceActivity settings = openSettings("Gina Mail", "+31611160002");
		Activity edit = TestUsers.start(clickPreference(settings, "email"));
		((EditText) edit.findViewById(R.id.email_input)).setText("gina.mail@example.org");
		edit.findViewById(R.id.email_send).performClick();
		String mail = (String) await(() -> TestServer.start().lastMailTo("gina.mail@example.org"));
		// The user opens the link of the mail: the system hands it to the activity that takes it.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(mail.substring(mail.indexOf("xms://")).trim()));
		ActivityInfo taker = edit.getPackageManager().resolveActivity(view, 0).activityInfo;
		Activity launcher = TestUsers.start(view.setClassName(taker.packageName, taker.name));
		Activity home = TestUsers.start(StartApp.awaitNextStarted(launcher));
		Activity verify = TestUsers.start(StartApp.awaitNextStarted(home));
		assertTrue(verify instanceof EmailEditActivity);
		await(ShadowToast::getTextOfLatestToast);
		assertEquals(verify.getString(R.string.verify_email_success), ShadowToast.getTextOfLatestToast());
		assertEquals(verify.getString(R.string.email_status_verified),
				((TextView) verify.findViewById(R.id.email_verify_status)).getText().toString());
	}

	@Test
	public void lightAndVibrationChosenInSettingsGoOnTheNextNotification() throws Exception {
		PreferenceActivity settings = openSettings("Gina Light", "+31611160004");
		chooseListEntry(settings, "lightoptions", "Green");
		chooseListEntry(settings, "vibration", "Always");
		TestUsers.OtherUser bob = TestUsers.otherUser("Bob Light", "+31611160014");
		String gina = bob.act("univ_search", "e_searchval", "+31611160004").get("e_user");
		bob.act("request_contact", "e_user", gina, "e_type", "default");
		bob.act("send_message", "e_user", gina, "e_message", "Lights on?", "e_msgid", "lightmsg01");
		NotificationManager system = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = (Notification) await(() -> shadowOf(system).getNotification(1));
		assertEquals(0x00FF00, shown.ledARGB);
		assertNotNull(shown.vibrate);
	}

	/** Taps the list preference's row and the entry in the dialog that opens. */
	@SuppressWarnings("deprecation")
	static void chooseListEntry(PreferenceActivity settings, String key, String entry) {
		settings.getPreferenceScreen().onItemClick(settings.getListView(), null, position(settings, key), 0);
		TestUsers.idle();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entry.equals(entries.getAdapter().getItem(i).toString())) {
				shadowOf(entries).performItemClick(i);
				TestUsers.idle();
				return;
			}
		}
		throw new AssertionError("No entry " + entry);
	}

	@Test
	public void webLoginCodeCountsDownAndIsRefreshed() throws Exception {
		PreferenceActivity settings = openSettings("Gina Web", "+31611160005");
		Activity web = TestUsers.start(clickPreference(settings, "web_xms_code"));
		TextView code = (TextView) web.findViewById(R.id.web_xms_login_code);
		TextView timer = (TextView) web.findViewById(R.id.web_xms_login_timer_info);
		await(() -> code.length() > 0 ? code : null);
		String first = code.getText().toString();
		assertEquals(TestServer.start().webLoginCode("+31611160005"), first);
		int left = secondsLeft(timer);
		assertTrue(left > 290);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(left - 3, secondsLeft(timer));
		web.findViewById(R.id.web_xms_login_refresh_btn).performClick();
		await(() -> code.length() > 0 && !first.contentEquals(code.getText()) ? code : null);
		assertEquals(TestServer.start().webLoginCode("+31611160005"), code.getText().toString());
		// An expired code stays expired when the screen is made anew, as after a rotation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondsLeft(timer) + 1));
		web = TestUsers.SCREENS.get(web).recreate().get();
		assertEquals(View.GONE, web.findViewById(R.id.web_xms_login_ready).getVisibility());
		assertEquals(View.VISIBLE, web.findViewById(R.id.web_xms_login_error).getVisibility());
	}

	@Test
	public void profilePictureIsUploadedFromTheGalleryAndCleared() throws Exception {
		PreferenceActivity settings = openSettings("Gina Picture", "+31611160003");
		File picture = new File(settings.getCacheDir(), "holiday.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		systemHandles("com.android.internal.app.ChooserActivity", Intent.ACTION_CHOOSER);
		choosePictureSource(settings, "Choose picture");
		// The system's part: the gallery answers the chooser with the picked picture.
		Intent chooser = startedForResult(settings, 12);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		String url = (String) await(() -> TestServer.start().pictureOf("+31611160003"));
		assertEquals(48, ImageIO.read(new URL(url)).getHeight());
		choosePictureSource(settings, "Remove picture");
		await(() -> TestServer.start().pictureOf("+31611160003") == null ? "" : null);
		// Once the screen is gone, a later upload's result no longer reaches it.
		TestUsers.SCREENS.get(settings).pause().stop().destroy();
		XmsControl.getInstance().getClient().getStatusControl().dispatchEvent(new MediaEvent(MediaEvent.Type.UPLOAD_FAILED, "PROFILE_PICTURE"));
		TestUsers.idle();
		assertFalse(ShadowToast.showedToast("Failed to set profile picture"));
	}

	/** The system's part: an activity of the device that takes the action. */
	static void systemHandles(String activity, String action) throws Exception {
		ComponentName component = new ComponentName("android", activity);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(component, filter);
	}

	/** The intent of the screen the activity started with this request code. */
	static Intent startedForResult(Activity activity, int requestCode) {
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			if (started.requestCode == requestCode) {
				return started.intent;
			}
		}
		throw new AssertionError("Not started: " + requestCode);
	}

	@Test
	public void facebookPictureAsksTheFacebookSdkToLogIn() throws Exception {
		PreferenceActivity settings = openSettings("Gina Facebook", "+31611160006");
		choosePictureSource(settings, "From Facebook");
		Intent connect = startedForResult(settings, 1);
		assertEquals(FacebookConnectActivity.class.getName(), connect.getComponent().getClassName());
		Activity facebook = TestUsers.start(connect);
		// The SDK's own login screen is asked for; the user backs out of it, and the SDK says so.
		ShadowActivity.IntentForResult login = shadowOf(facebook).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
		shadowOf(facebook).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		TestUsers.idle();
		assertTrue(facebook.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(facebook).getResultCode());
	}

	/**
	 * The SDK hands back a login; the app links the Facebook account, uploads its token and
	 * takes its picture. In a sandbox of its own: the Facebook SDK keeps its session in statics.
	 */
	@Test
	@Config(instrumentedPackages = {"com.facebook", "com.ralnerex.android.commons.facebook"})
	public void facebookLoginConnectsTheAccountAndTakesItsPicture() throws Exception {
		String token = JobsView.get().facebookAccount("Gina Face");
		PreferenceActivity settings = openSettings("Gina Face", "+31611160009");
		choosePictureSource(settings, "From Facebook");
		Intent connect = startedForResult(settings, 1);
		Activity facebook = TestUsers.start(connect);
		Intent login = shadowOf(facebook).getNextStartedActivityForResult().intent;
		shadowOf(facebook).receiveResult(login, Activity.RESULT_OK, FacebookLoginResult.loggedIn(login, token));
		await(() -> facebook.isFinishing() ? "" : null);
		assertEquals(Activity.RESULT_OK, shadowOf(facebook).getResultCode());
		shadowOf(settings).receiveResult(connect, Activity.RESULT_OK, null);
		@SuppressWarnings("unchecked")
		List<String> known = (List<String>) await(() -> {
			List<String> facebookSide = JobsView.get().facebook("+31611160009");
			return facebookSide.get(1) != null && facebookSide.get(2) != null ? facebookSide : null;
		});
		assertEquals(token, known.get(1));
		assertEquals("http://graph.facebook.com/" + known.get(0) + "/picture", known.get(2));
	}

	@Test
	public void smsForwardingSwitchedOnInDevInfoShowsTheVirtualNumber() throws Exception {
		Activity home = TestUsers.registerThroughApp("Gina Forward", "+31611160007");
		String virtualNumber = switchForwardingOn(home, "+31611160007");
		assertEquals(virtualNumber, pref(menuSettings(home), "virtual_number").getSummary());
	}

	@Test
	public void cobrandingFromTheServerBrandsTheVirtualNumber() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		TestServer.start().addCobranding("splash_logo.png", png.toByteArray());
		Activity home = TestUsers.registerThroughApp("Gina Brand", "+31611160008");
		switchForwardingOn(home, "+31611160008");
		PreferenceActivity settings = menuSettings(home);
		Drawable branding = (Drawable) await(() -> pref(settings, "virtual_number").getIcon());
		assertEquals(20, branding.getIntrinsicHeight());
	}

	/** Switches SMS forwarding on in the developer screen, as a tester does; returns the virtual number. */
	@SuppressWarnings("deprecation")
	static String switchForwardingOn(Activity home, String phone) throws Exception {
		PreferenceActivity devInfo = (PreferenceActivity) TestUsers.start(new Intent(home, DevInfoActivity.class));
		devInfo.getPreferenceScreen().onItemClick(devInfo.getListView(), null, position(devInfo, "dev_feature_bscision"), 0);
		TestUsers.idle();
		AlertDialog askNumber = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) askNumber.findViewById(R.id.xms_textinput_dialog_text)).setText(phone);
		askNumber.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String virtualNumber = (String) await(() -> TestServer.start().virtualNumber(phone));
		CheckBoxPreference forwarding = (CheckBoxPreference) pref(devInfo, "dev_feature_bscision");
		// On the server's answer the client reconnects to learn its features; the main thread's
		// answers to the disconnect wait until it has (the reconnect races with them otherwise).
		await(() -> forwarding.isEnabled() ? "" : null);
		Thread.sleep(2000);
		await(() -> forwarding.isChecked() ? "" : null);
		return virtualNumber;
	}

	/** The seconds that "Code expires in mm:ss" shows. */
	static int secondsLeft(TextView timer) {
		String[] minutesSeconds = timer.getText().toString().replaceAll(".* ", "").split(":");
		return 60 * Integer.parseInt(minutesSeconds[0]) + Integer.parseInt(minutesSeconds[1]);
	}

	/** Taps the picture row and picks the source in the dialog that opens. */
	@SuppressWarnings("deprecation")
	static void choosePictureSource(PreferenceActivity settings, String source) throws Exception {
		settings.getPreferenceScreen().onItemClick(settings.getListView(), null, position(settings, "user_dp"), 0);
		TestUsers.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (source.contentEquals(((TextView) items.getAdapter().getView(i, null, items)).getText())) {
				shadowOf(items).performItemClick(i);
				TestUsers.idle();
				return;
			}
		}
		throw new AssertionError("No source " + source);
	}

	/** Registers, then opens the settings through the home screen's menu. */
	static PreferenceActivity openSettings(String name, String phone) throws Exception {
		return menuSettings(TestUsers.registerThroughApp(name, phone));
	}

	static PreferenceActivity menuSettings(Activity home) throws Exception {
		shadowOf(home).clickMenuItem(R.id.item_settings);
		Intent intent = StartApp.awaitNextStarted(home);
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		PreferenceActivity settings = (PreferenceActivity) TestUsers.start(intent);
		TestUsers.idle();
		return settings;
	}

	@SuppressWarnings("deprecation")
	static Preference pref(PreferenceActivity settings, String key) {
		return settings.findPreference(key);
	}

	/** Taps the row of the preference; returns the screen it starts. */
	@SuppressWarnings("deprecation")
	static Intent clickPreference(PreferenceActivity settings, String key) throws Exception {
		settings.getPreferenceScreen().onItemClick(settings.getListView(), null, position(settings, key), 0);
		return StartApp.awaitNextStarted(settings);
	}

	@SuppressWarnings("deprecation")
	static int position(PreferenceActivity settings, String key) {
		for (int i = 0; i < settings.getListView().getAdapter().getCount(); i++) {
			Object item = settings.getListView().getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				return i;
			}
		}
		throw new AssertionError("No row " + key);
	}

	static Object await(Callable<Object> check) throws Exception {
		return PushJobsTest.await(check);
	}
}
