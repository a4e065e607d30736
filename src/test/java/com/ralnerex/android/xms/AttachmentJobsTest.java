package com.ralnerex.android.xms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.time.Duration;
import java.util.Random;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.android.xms.ui.FullscreenPhotoViewerActivity;
import com.ralnerex.android.xms.ui.GalleryActivity;
import com.ralnerex.android.xms.ui.PhotoPreviewActivity;
import com.ralnerex.android.xms.ui.movables.Labelled;
import com.ralnerex.android.xms.ui.movables.TouchMovableView;
import com.ralnerex.android.xms.ui.location.activity.DisplayLocationMapActivity;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.MediaChatMessage;

import org.json.JSONObject;

/** What a user attaches in a chat, and what the other user gets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentJobsTest {

	private TestUsers.OtherUser other;
	private String me;
	/** The request of the last screen opened for a result. */
	private Intent opened;

	@Test
	public void photoFromTheGalleryReachesTheOtherUser() throws Exception {
		ChatActivity chat = chatWithOther("Ann Photo", "+31612350001", "Bob Photo", "+31612350002");
		tap(chat, R.id.chat_optionid_picturevideotake);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent gallery = nextForResult(chat);
		assertEquals("image/*", ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		File photo = jpeg(new File(chat.getCacheDir(), "beach.jpg"), 80, 60);
		PhotoPreviewActivity preview = (PhotoPreviewActivity) answer(chat, gallery, new Intent().setData(Uri.fromFile(photo)));
		Intent toPreview = opened;
		// a speech bubble from the stamps, its text typed in the edit dialog
		preview.onMenuItemSelected(0, new ActionMenuItem(preview, 0, R.id.photo_preview_menu_option_add, 0, 0, "add"));
		Activity stamps = open(preview);
		GridView grid = (GridView) stamps.findViewById(R.id.stamp_grid);
		grid.getAdapter().getView(0, null, grid).performClick();
		answer(preview, stamps);
		TouchMovableView bubble = await(() -> movable(preview.getWindow().getDecorView()));
		// what the view's long-press runnable calls
		preview.onLongClick(bubble);
		TestUsers.idle();
		AlertDialog edit = (AlertDialog) ((DialogFragment) preview.getSupportFragmentManager().findFragmentByTag("EDIT_BUBBLE"))
				.getDialog();
		((EditText) edit.findViewById(R.id.xms_textinput_dialog_text)).setText("Hello sea");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUsers.idle();
		assertEquals("Hello sea", ((Labelled) bubble.getMovable()).getText());
		preview.findViewById(R.id.photo_finish).performClick();
		opened = toPreview;
		answer(chat, preview);

		Map<String, String> got = other.await("210", me);
		assertEquals("image/jpeg", got.get("contenttype"));
		byte[] image = download(got.get("url"));
		assertEquals(80, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
	}

	@Test
	public void videoFromTheCameraReachesTheOtherUser() throws Exception {
		ChatActivity chat = chatWithOther("Ann Video", "+31612350011", "Bob Video", "+31612350012");
		byte[] video = new byte[30000];
		new Random(5).nextBytes(video);
		record(chat, video);
		String first = other.await("230", me).get("url");
		assertArrayEquals(video, download(first));

		// a longer recording that starts like the first is uploaded as itself
		byte[] longer = Arrays.copyOf(video, 40000);
		record(chat, longer);
		assertArrayEquals(longer, download(await(() -> other.received.stream()
				.filter(m -> "230".equals(m.get("#type")) && !first.equals(m.get("url"))).findFirst().map(m -> m.get("url")).orElse(null))));
	}

	@Test
	public void receivedPhotoOpensInTheViewer() throws Exception {
		ChatActivity chat = chatWithOther("Ann Viewer", "+31612350021", "Bob Viewer", "+31612350022");
		View bubble = receivedPhoto(chat, "photo1", 120, 90);
		bubble.performClick();
		await(() -> XmsControl.getInstance().getLifecycle().isMediaAvailable((MediaChatMessage) bubble.getTag())
				? Boolean.TRUE : null);
		bubble.performClick();
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(FullscreenPhotoViewerActivity.class.getName(), open.getComponent().getClassName());
		Activity viewer = TestUsers.start(open);
		ImageView image = (ImageView) viewer.findViewById(R.id.image);
		assertEquals(120, image.getDrawable().getIntrinsicWidth());
	}

	/** A photo that comes without a content type is still kept and shown. */
	@Test
	public void receivedPhotoWithoutAContentTypeShows() throws Exception {
		ChatActivity chat = chatWithOther("Ann Untyped", "+31612350061", "Bob Untyped", "+31612350062");
		byte[] jpeg = jpegBytes(50, 30);
		other.act("send_media", "e_user", me, "e_msgid", "photo3", "e_message", "", "e_mediaurl", upload(jpeg),
				"e_filesize", String.valueOf(jpeg.length));
		await(() -> find(list(chat), R.id.media_message_container));
	}

	/** A photo from the contact shows in the media section of the contact's profile; "more" opens the gallery. */
	@Test
	public void contactMediaShowsInTheProfileAndTheGallery() throws Exception {
		ChatActivity chat = chatWithOther("Ann Gallery", "+31612350051", "Bob Gallery", "+31612350052");
		receivedPhoto(chat, "photo2", 60, 40);
		ActivityHelper.openContactProfile(chat, Contact.class, other.id, null);
		Activity profile = TestUsers.start(shadowOf(chat).getNextStartedActivity());
		LinearLayout items = (LinearLayout) profile.findViewById(R.id.itemContainer);
		await(() -> items.getChildCount() == 1 ? items : null);
		profile.findViewById(R.id.showMoreButton).performClick();
		Activity gallery = TestUsers.start(shadowOf(profile).getNextStartedActivity());
		assertEquals(GalleryActivity.class, gallery.getClass());
		assertEquals(1, ((GalleryActivity) gallery).getListView().getAdapter().getCount());
	}

	@Test
	public void locationIsSentFromTheMapAndAReceivedOneOpens() throws Exception {
		ChatActivity chat = chatWithOther("Ann Map", "+31612350031", "Bob Map", "+31612350032");
		tap(chat, R.id.chat_optionid_location);
		Activity map = open(chat);
		// the device's location service gives a fix
		LocationManager manager = map.getSystemService(LocationManager.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.3702);
		fix.setLongitude(4.8952);
		shadowOf(manager).simulateLocation(fix);
		TestUsers.idle();
		map.findViewById(R.id.mapButton).performClick();
		answer(chat, map);

		Map<String, String> got = other.await("240", me);
		assertEquals(52.3702, Double.parseDouble(got.get("lat")), 1E-5);
		assertEquals(4.8952, Double.parseDouble(got.get("lng")), 1E-5);

		// the other user sends one back; tapping it opens the map on that spot
		other.act("send_location", "e_user", me, "e_msgid", "place1", "e_lat", "48.8584", "e_lng", "2.2945",
				"e_message", "Champ de Mars");
		View item = await(() -> findText(list(chat), "Champ de Mars"));
		list(chat).performItemClick(item, list(chat).getPositionForView(item), 0);
		Intent show = shadowOf(chat).getNextStartedActivity();
		assertEquals(DisplayLocationMapActivity.class.getName(), show.getComponent().getClassName());
		assertEquals("Champ de Mars", show.getStringExtra("ADDRESS"));
		TestUsers.start(show);
	}

	@Test
	public void contactCardIsForwardedToTheOtherUser() throws Exception {
		TestUsers.OtherUser cleo = TestUsers.otherUser("Cleo Card", "+31612350043");
		ChatActivity chat = chatWithOther("Ann Card", "+31612350041", "Bob Card", "+31612350042");
		cleo.act("request_contact", "e_user", me);
		tap(chat, R.id.chat_optionid_groupchat_invite);
		Activity select = open(chat);
		ListView list = (ListView) select.findViewById(android.R.id.list);
		View row = await(() -> findText(list, "Cleo Card"));
		list.performItemClick(row, list.getPositionForView(row), 0);
		select.findViewById(R.id.BTNdone).performClick();
		answer(chat, select);

		assertEquals("Cleo Card", other.await("290", cleo.id).get("forwarded_contact_name"));
	}

	// ---- helpers

	/** The camera app records the bytes into the file it was given, and the user sends the video. */
	private void record(ChatActivity chat, byte[] video) throws Exception {
		tap(chat, R.id.chat_optionid_video);
		Intent camera = nextForResult(chat);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			out.write(video);
		}
		Activity preview = answer(chat, camera, new Intent().setData(output));
		preview.findViewById(R.id.small_button_1).performClick();
		answer(chat, preview);
	}

	/**
	 * Ann registers through the app, Bob (on another device) adds her by number, and Ann opens the
	 * chat with Bob.
	 */
	private ChatActivity chatWithOther(String name, String phone, String otherName, String otherPhone)
			throws Exception {
		// the phone: storage is mounted, and the system's chooser and a camera app are there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		installApp("android/com.android.internal.app.ChooserActivity", Intent.ACTION_CHOOSER);
		installApp("com.android.camera/.Camera", MediaStore.ACTION_VIDEO_CAPTURE);
		other = TestUsers.otherUser(otherName, otherPhone);
		Activity home = TestUsers.registerThroughApp(name, phone);
		me = ClientSession.getString("userId");
		other.act("request_contact", "e_user", me);
		await(() -> XmsControl.getInstance().getClient().getNetworkController().getContact(other.id));
		ActivityHelper.openChatWithFlag(home, other.id, false);
		ChatActivity chat = (ChatActivity) TestUsers.start(StartApp.awaitNextStarted(home));
		View attach = chat.findViewById(R.id.send_attachment);
		await(() -> attach.isShown() && attach.isEnabled() ? attach : null);
		return chat;
	}

	private static void installApp(String component, String action) {
		ComponentName name = ComponentName.unflattenFromString(component);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(name);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(name, filter);
	}

	/** Opens the attachment panel and taps an option. */
	private static void tap(ChatActivity chat, int option) {
		chat.findViewById(R.id.send_attachment).performClick();
		TestUsers.idle();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(option)
				.performClick();
		TestUsers.idle();
	}

	/** The system's part: the app that took the request answers OK with data. */
	private Activity answer(Activity caller, Intent request, Intent data) throws Exception {
		shadowOf(caller).receiveResult(request, Activity.RESULT_OK, data);
		TestUsers.idle();
		return open(caller);
	}

	/** Starts the screen that the caller asked for with a result. */
	private Activity open(Activity caller) throws Exception {
		opened = nextForResult(caller);
		return TestUsers.start(new Intent(opened));
	}

	/** A screen of the app that has finished hands its result to the screen that opened it. */
	private void answer(Activity caller, Activity screen) {
		assertTrue(screen.isFinishing());
		shadowOf(caller).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		TestUsers.idle();
	}

	/** The other user sends a photo of the given size; returns its bubble once the chat shows it. */
	private View receivedPhoto(ChatActivity chat, String messageId, int width, int height) throws Exception {
		byte[] jpeg = jpegBytes(width, height);
		other.act("send_media", "e_user", me, "e_msgid", messageId, "e_message", "", "e_mediaurl", upload(jpeg),
				"e_contenttype", "image/jpeg", "e_filesize", String.valueOf(jpeg.length));
		return await(() -> find(list(chat), R.id.media_message_container));
	}

	private static TouchMovableView movable(View view) {
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TouchMovableView found = movable(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return view instanceof TouchMovableView ? (TouchMovableView) view : null;
	}

	private static Intent nextForResult(Activity activity) {
		ShadowActivity.IntentForResult started;
		do {
			started = shadowOf(activity).getNextStartedActivityForResult();
		} while (started.requestCode < 0);
		return started.intent;
	}

	private static <T> T await(Supplier<T> what) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			T value = what.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	private static ListView list(ChatActivity chat) {
		return (ListView) chat.findViewById(R.id.chat_list);
	}

	private static View find(View view, int id) {
		return view.findViewById(id);
	}

	/** The list row that shows the text, or null. */
	static View findText(View view, String text) {
		View found = TestUsers.find(view, text);
		return found == null ? null : rowOf(found);
	}

	private static View rowOf(View view) {
		while (!(view.getParent() instanceof ListView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	private static byte[] jpegBytes(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static File jpeg(File file, int width, int height) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpegBytes(width, height));
		}
		return file;
	}

	/** The other user's app uploads a picture in one piece, as its media uploader does; gives its URL. */
	private String upload(byte[] data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(ConfigInfo.getProperty("ralnerex.restfulservices.mds.url")
				+ "/api/2/resumable-upload?mediaType=image/jpeg&signature=s1&size=" + data.length + "&access_token="
				+ URLEncoder.encode(other.token, "UTF-8") + "&token_id=" + other.token.split("\\|")[1]).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/octet-stream");
		try (OutputStream out = c.getOutputStream()) {
			out.write(data);
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("mediaUrl");
		}
	}

	/** The other user's app fetches the media from its URL. */
	private static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
