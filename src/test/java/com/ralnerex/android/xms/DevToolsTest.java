package com.ralnerex.android.xms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Spinner;

import com.ralnerex.android.db_browser.DatabaseProfilesActivity;
import com.ralnerex.android.db_browser.DatabaseTablesActivity;
import com.ralnerex.android.persist.DatabaseManager;
import com.ralnerex.android.xms.ui.devinfo.DevInfoActivity;
import com.ralnerex.sdk.ConfigInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The developer screens and the beta update check. */
@RunWith(RobolectricTestRunner.class)
public class DevToolsTest {

	@Test
	public void devInfoShowsTheSessionAndRefreshesThePushToken() throws Exception {
		Activity home = TestUsers.registerThroughApp("Ida Dev", "+31611170011");
		PreferenceActivity dev = Robolectric.buildActivity(DevInfoActivity.class, new Intent(home, DevInfoActivity.class))
				.setup().get();
		assertEquals("xms-local", dev.findPreference("dev_client_id").getSummary());
		assertEquals("127.0.0.1:" + TestServer.start().getSocketPort(), dev.findPreference("dev_user_server").getSummary());
		shadowOf(dev).clickMenuItem(R.id.refresh_push_token);
		PushJobsTest.awaitService("com.google.android.c2dm.intent.UNREGISTER");
		assertEquals("Got it! Refreshing GCM Push token...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dataProfileFillsTheAppDatabase() throws Exception {
		Activity home = TestUsers.registerThroughApp("Ivo Data", "+31611170012");
		Activity dev = Robolectric.buildActivity(DevInfoActivity.class, new Intent(home, DevInfoActivity.class)).setup().get();
		shadowOf(dev).clickMenuItem(R.id.open_db_browser);
		Activity tables = Robolectric.buildActivity(DatabaseTablesActivity.class,
				shadowOf(dev).getNextStartedActivity()).setup().get();
		shadowOf(tables).clickMenuItem(R.id.item_database_profiles);
		final DatabaseProfilesActivity profiles = Robolectric.buildActivity(DatabaseProfilesActivity.class,
				shadowOf(tables).getNextStartedActivity()).setup().visible().get();
		// "Profile #3": 5 contacts, 2 direct chats and 1 group chat of 2.
		((Spinner) profiles.findViewById(R.id.spinnerProfiles)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		profiles.findViewById(R.id.btn_apply_profile).performClick();
		PushJobsTest.await(new Callable<Object>() {
			public Object call() {
				return profiles.findViewById(R.id.textViewRestart).getVisibility() == View.VISIBLE ? "" : null;
			}
		});
		assertEquals(5, count("SELECT COUNT(*) FROM contacts WHERE display_name LIKE 'Test User %'"));
		assertEquals(1, count("SELECT COUNT(*) FROM contacts WHERE type = 'GROUP' AND display_name = 'Test Group Chat #0'"));
		assertEquals(3, count("SELECT COUNT(*) FROM conversations WHERE title LIKE 'Test %'"));
	}

	@Test
	public void releaseCandidateIsToldOfANewerBeta() throws Exception {
		final Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// The release server publishes 1.3-rc2; this device runs 1.3-rc1.
		URI manifest = URI.create(ConfigInfo.getProperty("ralnerex.beta.manifest.url"));
		HttpServer releases = HttpServer.create(new InetSocketAddress("127.0.0.1", manifest.getPort()), 0);
		releases.createContext(manifest.getPath(), exchange -> {
			byte[] body = "Android Manifest versionName: 1.3-rc2\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		releases.start();
		try {
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.3-rc1";
			TestUsers.registerThroughApp("Bea Beta", "+31611170013");
			Notification beta = (Notification) PushJobsTest.await(new Callable<Object>() {
				public Object call() {
					return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
							.getNotification(Integer.MAX_VALUE);
				}
			});
			assertEquals("XMS Beta", shadowOf(beta).getContentTitle());
			// The tap: the device's browser takes the link; the screens that registration opened are left behind.
			IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
			browser.addDataScheme("http");
			InvitationJobsTest.installApp(new ComponentName("com.example.browser", "com.example.browser.Browse"), browser);
			shadowOf(app).clearNextStartedActivities();
			beta.contentIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
			Intent download = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			assertEquals(ConfigInfo.getProperty("ralnerex.beta.download.url"), download.getDataString());
		} finally {
			releases.stop(0);
		}
	}

	static int count(String sql) {
		Cursor c = DatabaseManager.getInstance().rawQuery(sql, (String[]) null);
		try {
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		} finally {
			c.close();
		}
	}
}
