package com.ralnerex.android.xms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.ralnerex.android.xms.push.PollAlarmReceiver;
import com.ralnerex.sdk.ClientSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

/** Push, polling, idle disconnect, start on boot, file logging. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	static final String C2DM = "com.google.android.c2dm.intent.";

	@Test
	public void pushRegistrationReachesTheServer() throws Exception {
		TestUsers.registerThroughApp("Hanna Push", "+31611170001");
		registerPush("+31611170001");
	}

	@Test
	public void pushedMessageIsShownWhileDisconnected() throws Exception {
		TestUsers.OtherUser other = TestUsers.otherUser("Otto Other", "+31611170004");
		Activity home = TestUsers.registerThroughApp("Pia Push", "+31611170003");
		registerPush("+31611170003");
		String me = ClientSession.getValue("userId");
		other.act("request_contact", "e_user", me);
		awaitIdleDisconnect(home, "+31611170003");
		other.act("send_message", "e_user", me, "e_message", "Lunch at one?", "e_msgid", "m-push-1");
		// The push service delivers the server's push message to the app.
		@SuppressWarnings("unchecked")
		Map<String, String> push = (Map<String, String>) await(() -> {
			List<Map<String, String>> pushes = TestServer.start().pushes("+31611170003");
			return pushes.isEmpty() ? null : pushes.get(pushes.size() - 1);
		});
		Intent receive = new Intent(C2DM + "RECEIVE");
		for (Map.Entry<String, String> extra : push.entrySet()) {
			receive.putExtra(extra.getKey(), extra.getValue());
		}
		deliverC2dm(receive);
		runServices();
		assertNotNull(await(() -> notificationWith("Lunch at one?")));
	}

	/** The heartbeat alarm asks the server for a heartbeat; its push back makes the next check a detection again. */
	@Test
	public void heartbeatComesBackByPushAndSetsTheNextCheck() throws Exception {
		TestUsers.registerThroughApp("Hal Heart", "+31611170009");
		registerPush("+31611170009");
		((ShadowAlarmManager.ScheduledAlarm) await(() -> heartbeatAlarm("DETECTION_MODE"))).operation.send();
		// until the heartbeat comes back, the next check is a timeout one
		await(() -> heartbeatAlarm("TIMEOUT_MODE"));
		@SuppressWarnings("unchecked")
		Map<String, String> push = (Map<String, String>) await(() -> {
			List<Map<String, String>> pushes = TestServer.start().pushes("+31611170009");
			return pushes.isEmpty() ? null : pushes.get(pushes.size() - 1);
		});
		deliverC2dm(new Intent(C2DM + "RECEIVE").putExtra("payload", push.get("payload")));
		runServices();
		assertNotNull(await(() -> heartbeatAlarm("TIMEOUT_MODE") == null ? heartbeatAlarm("DETECTION_MODE") : null));
	}

	static Object heartbeatAlarm(String mode) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			if (("com.ralnerex.android.xms." + mode).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void idleDisconnectThenPollFetchesTheWaitingMessage() throws Exception {
		TestUsers.OtherUser other = TestUsers.otherUser("Olga Other", "+31611170006");
		Activity home = TestUsers.registerThroughApp("Paul Poll", "+31611170005");
		String me = ClientSession.getValue("userId");
		other.act("request_contact", "e_user", me);
		// No push service answers on this device, so a disconnected app polls.
		awaitIdleDisconnect(home, "+31611170005");
		other.act("send_message", "e_user", me, "e_message", "Anyone there?", "e_msgid", "m-poll-1");
		ShadowAlarmManager.ScheduledAlarm poll = (ShadowAlarmManager.ScheduledAlarm) await(
				() -> shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertEquals("com.ralnerex.android.xms.push.ACTION_NO_PUSH_ALARM",
				shadowOf(poll.operation).getSavedIntent().getAction());
		poll.operation.send();
		runServices();
		assertNotNull(await(() -> TestServer.start().online("+31611170005") ? "" : null));
		assertNotNull(await(() -> notificationWith("Anyone there?")));
	}

	@Test
	public void bootStartsPollingForTheRegisteredUser() throws Exception {
		TestUsers.registerThroughApp("Bo Boot", "+31611170007");
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm poll = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals("com.ralnerex.android.xms.push.ACTION_NO_PUSH_ALARM",
				shadowOf(poll.operation).getSavedIntent().getAction());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app(), PollAlarmReceiver.class)));
	}

	@Test
	public void crashIsWrittenToTheLogOnceStorageIsMounted() throws Exception {
		TestUsers.registerThroughApp("Lu Log", "+31611170008");
		// The system mounts the external storage, then a thread of the app dies.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/emulated/0")));
		shadowOf(Looper.getMainLooper()).idle();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("disk full while saving a draft");
		});
		worker.start();
		worker.join();
		final File log = new File(app().getExternalCacheDir(), "acme_chat.log");
		assertNotNull(await(() -> log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
				.contains("UnhandledException java.lang.IllegalStateException: disk full while saving a draft") ? "" : null));
	}

	/** The app renews its missing push registration (unregister, then register with the sender id). */
	static void registerPush(final String phone) throws Exception {
		awaitService(C2DM + "UNREGISTER");
		deliverC2dm(new Intent(C2DM + "REGISTRATION").putExtra("unregistered", app().getPackageName()));
		Intent register = awaitService(C2DM + "REGISTER");
		assertEquals("0", register.getStringExtra("sender"));
		deliverC2dm(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "APA-" + phone));
		runServices();
		assertEquals("APA-" + phone, await(() -> TestServer.start().pushDestination(phone)));
	}

	/** With the app in the background and no chat activity, the connection is closed after two minutes. */
	static void awaitIdleDisconnect(Activity home, String phone) throws Exception {
		TestUsers.SCREENS.get(home).pause().stop();
		for (int i = 0; i < 1500 && (TestServer.start().online(phone) || !XmsControl.getInstance().isDisconnected()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(XmsControl.getInstance().isDisconnected());
		assertFalse(TestServer.start().online(phone));
	}

	static Object notificationWith(String text) {
		for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			if (String.valueOf(shadowOf(n).getContentText()).contains(text)
					|| String.valueOf(n.tickerText).contains(text)) {
				return n;
			}
		}
		return null;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The system's part: the push service answers the app with a broadcast to its package. */
	static void deliverC2dm(Intent intent) {
		app().sendBroadcast(intent.addCategory(app().getPackageName()).setPackage(app().getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The system's part: runs the app's own intent services as they are started, until the app
	 * starts a service with the given action (a request to the push service); returns its intent.
	 */
	static Intent awaitService(String action) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app()).getNextStartedService();
			if (started == null) {
				Thread.sleep(10);
			} else if (action.equals(started.getAction())) {
				return started;
			} else {
				run(started);
			}
		}
		throw new AssertionError("No service started for " + action);
	}

	/** The system's part: runs the intent services that the app has started. */
	static void runServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
			run(started);
		}
	}

	@SuppressWarnings("unchecked")
	private static void run(Intent started) throws Exception {
		if (started.getComponent() != null) {
			Class<?> cls = Class.forName(started.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, started).create().handleIntent();
			}
		}
	}

	/** Lets the main looper and the app's threads run until the check gives a non-null value. */
	static Object await(Callable<Object> check) throws Exception {
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Object value = check.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(10);
		}
		assertNotNull("timed out", null);
		return null;
	}
}
