package com.ralnerex.android.xms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnerex.android.persist.DatabaseManager;
import com.ralnerex.android.xms.helpers.ContactItem;
import com.ralnerex.android.xms.ui.HomeActivity;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.events2.QuietBus;
import com.ralnerex.util.ByteUtils;
import com.ralnerex.util.Digest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;


/**
 * Shared set-up for the job tests: a user registered through the app's own screens against the
 * stand-in server (TestServer), and a second user on another device for the other side of a chat.
 */
public final class TestUsers {

	/** The controllers of the screens started so far, by activity. */
	static final Map<Activity, ActivityController<? extends Activity>> SCREENS = new HashMap<>();

	private TestUsers() {
	}

	/**
	 * A new user on a new device registers through the app: start → welcome → name → number →
	 * confirmation → verification (direct for a number no account holds, else by an SMS that the
	 * app sends itself, which comes back as on a phone) → home. phone is the full number with its country code ("+31612345678"). Returns the home screen.
	 */
	public static Activity registerThroughApp(String name, String phone) {
		try {
			Activity registerNumber = enterNumber(enterName(startFresh(phone), name), phone);
			confirm();
			Activity home = toHome(next(registerNumber));
			// The home screen opens the invitation screen once its session check is through; the
			// user comes back from it, and the home screen shows its tabs if it has not yet.
			next(home);
			SCREENS.get(home).pause().resume();
			return home;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The app's process starts anew, as on a new install: the app control that an earlier test of
	 * this JVM left behind is cut off from the network and dropped, and the new process has an
	 * event bus of its own (the old one's subscribers, its connection watcher among them, would act
	 * on the new client's events) and a database manager of its own (the old one keeps the database
	 * of the first test open, with the chats and contacts of every test since).
	 */
	public static void newProcess() {
		if (XmsControl.instance != null) {
			XmsControl.instance.getClient().disconnectNetwork();
			XmsControl.instance = null;
		}
		try {
			Field bus = BusProvider.class.getDeclaredField("bus");
			bus.setAccessible(true);
			bus.set(null, new QuietBus());
			Field database = DatabaseManager.class.getDeclaredField("instance");
			database.setAccessible(true);
			database.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the app on a new device (its own identity for the server); returns the name screen. */
	static Activity startFresh(String phone) throws Exception {
		Activity splash = splash(phone);
		Activity welcome = start(next(splash));
		// "Continue": the welcome screen closes and hands its result to the splash screen.
		click(welcome, welcome.getString(R.string.continue_label));
		shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent,
				shadowOf(welcome).getResultCode(), null);
		return start(next(splash));
	}

	/** The splash screen that the launcher leads to on a new install. */
	static Activity splash(String phone) throws Exception {
		TestServer.start();
		newProcess();
		// Each start is a new install, also when a failed test runs again: the server knows the device before.
		int install = Integer.getInteger("xms.test.installs", 0) + 1;
		System.setProperty("xms.test.installs", String.valueOf(install));
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"device" + phone.replaceAll("[^0-9]", "") + "i" + install);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity home = start(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		return start(next(home));
	}

	/** Types the name on the name screen and submits it; returns the screen that follows. */
	static Activity enterName(Activity registerName, String name) throws Exception {
		((EditText) registerName.findViewById(R.id.registration_full_name)).setText(name);
		registerName.findViewById(R.id.buttonsubmit).performClick();
		return start(next(registerName));
	}

	/** Picks the country of the number, types the rest and submits; the confirmation dialog shows. */
	static Activity enterNumber(Activity registerNumber, String phone) {
		Spinner countries = (Spinner) registerNumber.findViewById(R.id.registration_country_name);
		String digits = phone.replaceAll("[^0-9]", "");
		int best = 0;
		for (int i = 0; i < countries.getCount(); i++) {
			if (digits.startsWith(prefix(countries, i)) && (!digits.startsWith(prefix(countries, best))
					|| prefix(countries, i).length() > prefix(countries, best).length())) {
				best = i;
			}
		}
		countries.setSelection(best);
		idle();
		((EditText) registerNumber.findViewById(R.id.registration_phone_number))
				.setText(digits.substring(prefix(countries, best).length()));
		registerNumber.findViewById(R.id.buttonsubmit).performClick();
		idle();
		return registerNumber;
	}

	private static String prefix(Spinner countries, int position) {
		return ((ContactItem) countries.getItemAtPosition(position)).getNetwork().replace("+", "");
	}

	/**
	 * Presses OK on the dialog shown last. The OK of the number confirmation hands on to a
	 * background task that reads the dialog's activity, which the dismissal on the main thread
	 * clears; on a phone the task comes first, so the main thread waits a moment here.
	 */
	static void confirm() throws InterruptedException {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		Thread.sleep(300);
		idle();
	}

	/**
	 * Starts the verifying screen and lets verification run: an SMS the app sends is delivered back
	 * to it, as the network does for a message to one's own number. Follows the screens to home.
	 */
	static Activity toHome(Intent verifyingIntent) throws Exception {
		return toHome(start(verifyingIntent));
	}

	static Activity toHome(Activity current) throws Exception {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		for (int i = 0; i < 3000 && !(current instanceof HomeActivity); i++) {
			idle();
			if (sms.getLastSentTextMessageParams() != null) {
				ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
				sms.clearLastSentTextMessageParams();
				deliverSms(sent.getDestinationAddress(), sent.getText());
			}
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				current = start(next);
			}
			Thread.sleep(10);
		}
		return current;
	}

	/**
	 * The system's part: an SMS with the given text arrives from the given number as SMS_RECEIVED
	 * (a GSM SMS-DELIVER PDU with UCS-2 text), and the service the app hands it to runs.
	 */
	public static void deliverSms(String from, String text) throws IOException {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.replaceAll("[^0-9]", "");
		pdu.write(new byte[] {0, 4, (byte) digits.length(), (byte) (from.startsWith("+") ? 0x91 : 0x81)});
		String bcd = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < bcd.length(); i += 2) {
			pdu.write(Integer.parseInt("" + bcd.charAt(i + 1) + bcd.charAt(i), 16));
		}
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(new byte[] {0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length});
		pdu.write(body);
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"), null);
		idle();
		ComponentName smsService = new ComponentName(RuntimeEnvironment.getApplication(), SMSIntentService.class);
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (smsService.equals(started.getComponent())) {
				Robolectric.buildService(SMSIntentService.class, started).create().startCommand(0, 1);
			}
		}
	}

	/** Lets the main looper and background work run until an activity is started (20 s at most). */
	public static Intent next(Activity activity) throws InterruptedException {
		Intent started = null;
		for (int i = 0; i < 7 && started == null; i++) {
			started = StartApp.awaitNextStarted(activity);
		}
		return started;
	}

	/** Builds and shows the activity that the intent names, as the system does. */
	public static Activity start(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().visible();
		SCREENS.put(controller.get(), controller);
		return controller.get();
	}

	/** Clicks the view that shows the given text. */
	public static void click(Activity activity, String text) {
		find(activity.getWindow().getDecorView(), text).performClick();
		idle();
	}

	static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A second user on another device, registered and with its number verified by the code that
	 * the server sends by SMS. The app's SDK keeps its session in static state, one Client to a
	 * process, so this device speaks the client's wire protocol itself (REST and the socket).
	 */
	public static OtherUser otherUser(String name, String phone) {
		try {
			return new OtherUser(name, phone);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The other device: sends actions on its socket and keeps each line it gets, acking events. */
	public static final class OtherUser {
		public final String id;
		public final String phone;
		public final String token;
		private final Socket socket;
		final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
		private int cids;

		OtherUser(String name, String phone) throws Exception {
			TestServer.start();
			String key = "other" + phone.replaceAll("[^0-9]", "");
			try {
				rest("register/client-generated.json", null, "key", key, "secret", key);
			} catch (IOException registered) {
				// a failed test that runs again: the device registered the first time
				if (!registered.getMessage().contains("\"errorId\":112")) {
					throw registered;
				}
			}
			token = rest("authorize/client-generated.json", null, "key", key, "secret", key).getString("access_token");
			id = new String(java.util.Base64.getUrlDecoder().decode(token.split("\\|")[1]), StandardCharsets.UTF_8);
			rest("me/demographics.json", token, "name", name);
			rest("telephoneNumber/requestVerificationCode.json", token, "telephoneNumber", phone);
			String sms = rest("getMessage.json", null, "telephoneNumber", phone).getString("message");
			rest("telephoneNumber/verify.json", token, "telephoneNumber", phone, "verificationCode", sms.replaceAll("\\D", ""));
			this.phone = phone;
			socket = new Socket("127.0.0.1", Integer.parseInt(ConfigInfo.getProperty("ralnerex.server.port")));
			Thread reader = new Thread(this::read, "other-" + key);
			reader.setDaemon(true);
			reader.start();
			String challenge = act("handshake", "e_mechanism", "X-RALNEREX-PLATFORM").get("e_challenge");
			act("challenge_response_bind", "e_response", Digest.encrypt(token.substring(token.lastIndexOf('|') + 1),
					ByteUtils.encodeString(challenge)),
					"e_clientid", "other", "e_protocol", "40", "e_capabilities", "275045");
		}

		/** POSTs to the server's REST API and reads the JSON answer; an error answer throws. */
		static JSONObject rest(String path, String token, String... kv) throws Exception {
			StringBuilder form = new StringBuilder("access_token=").append(URLEncoder.encode(String.valueOf(token), "UTF-8"));
			for (int i = 0; i + 1 < kv.length; i += 2) {
				form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(ConfigInfo.getProperty("ralnerex.restfulservices.url")
					+ "/api/1/" + path).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				if (answer.has("errorId")) {
					throw new IOException(path + ": " + answer);
				}
				return answer;
			}
		}

		/** Result lines are kept with "#" as type; events with their type, after an ack. */
		private void read() {
			try (InputStream in = socket.getInputStream()) {
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1; ) {
					if (b != '\n') {
						line.write(b);
						continue;
					}
					String text = line.toString(StandardCharsets.US_ASCII.name());
					line.reset();
					String[] fields = text.startsWith("#") ? new String[] {"#", "", "", "", text.substring(1)} : text.split(":", 5);
					Map<String, String> m = new HashMap<>();
					m.put("#type", fields[0]);
					for (String pair : fields[4].split(";")) {
						if (pair.indexOf('=') > 0) {
							m.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
						}
					}
					if (!text.startsWith("#")) {
						send("ack", "e_msgseq", fields[1]);
					}
					received.add(m);
				}
			} catch (IOException closed) {
				// the socket was closed
			}
		}

		private synchronized String send(String action, String... kv) throws IOException {
			String cid = "other" + (++cids);
			StringBuilder line = new StringBuilder("e_action=" + action + ";e_cid=" + cid + ";");
			for (int i = 0; i + 1 < kv.length; i += 2) {
				line.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8").replace("+", "%20")).append(';');
			}
			socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.US_ASCII));
			socket.getOutputStream().flush();
			return cid;
		}

		/** Sends a socket action (e.g. "send_message") and waits for its OK result. */
		public Map<String, String> act(String action, String... kv) throws Exception {
			Map<String, String> result = await("#", send(action, kv));
			if (!"OK".equals(result.get("e_result"))) {
				throw new AssertionError(action + " failed: " + result);
			}
			return result;
		}

		/** A line of the given type ("#" for results) with match among its values, waited for up to 10 s. */
		public Map<String, String> await(String type, String match) throws InterruptedException {
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
				for (Map<String, String> m : received) {
					if (m.get("#type").equals(type) && (match == null || m.containsValue(match))) {
						return m;
					}
				}
			}
			throw new AssertionError("no " + type + " with " + match + " in " + received);
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
