package com.ralnerex.android.xms;

import static com.ralnerex.android.xms.PhoneBookJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.ui.ContactProfileActivity;
import com.ralnerex.android.xms.ui.HomeActivity;
import com.ralnerex.android.xms.ui.fragments.ContactProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ContactsView;

/** Finding, adding and importing contacts, their profile, suggestions, nearby people. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
	private ContactsView server;

	@Before
	public void setUp() throws Exception {
		server = new ContactsView(TestServer.start());
	}

	/** The add-contacts screen, opened as the home screen's menu item opens it. */
	private static Activity addContacts(Activity home) throws Exception {
		ActivityHelper.openAddContacts(home);
		return TestUsers.start(StartApp.awaitNextStarted(home));
	}

	private static void find(Activity add, String pinOrNumber) {
		((EditText) add.findViewById(R.id.add_contacts_pin_field)).setText(pinOrNumber);
		add.findViewById(R.id.add_contacts_send_button).performClick();
	}

	/** The contacts tab's list, once the tab shows. */
	private static ListView contactList(HomeActivity home) throws Exception {
		home.getSupportActionBar().setSelectedNavigationItem(1);
		return await(() -> {
			Fragment tab = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
			return tab == null || tab.getView() == null ? null : (ListView) tab.getView().findViewById(android.R.id.list);
		});
	}

	/** The row of the list that shows the text, once it shows. */
	private static View row(ListView list, String text) throws Exception {
		return await(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (TestUsers.find(list.getChildAt(i), text) != null) {
					return list.getChildAt(i);
				}
			}
			return null;
		});
	}

	@Test
	public void contactIsAddedByPinAndAStrangersNumberIsOfferedAnInvitation() throws Exception {
		TestUsers.otherUser("Finn Four", "+31611400001");
		Activity add = addContacts(TestUsers.registerThroughApp("Eve Four", "+31611400000"));
		find(add, server.pin("+31611400001"));
		assertNotNull(await(() -> server.connected("+31611400000", "+31611400001")));
		find(add, "+31611499999");
		assertNotNull(await(() -> ((FragmentActivity) add).getSupportFragmentManager()
				.findFragmentByTag("InvitePhoneContactDialog")));
	}

	@Test
	public void googleAccountsContactsAreImportedWithItsToken() throws Exception {
		Activity add = addContacts(TestUsers.registerThroughApp("Eve Five", "+31611500000"));
		// the Google account on the device, and the token its account manager hands out for the scopes
		Account google = new Account("eve.five@gmail.com", "com.google");
		AccountManager accounts = AccountManager.get(add);
		shadowOf(accounts).addAccount(google);
		accounts.setAuthToken(google, "oauth2:https://www.google.com/m8/feeds https://www.googleapis.com/auth/userinfo.profile",
				"ya29.eve");
		add.findViewById(R.id.add_contacts_find_contacts_google_button).performClick();
		TextView shown = (TextView) add.findViewById(R.id.add_contacts_find_contacts_google_name);
		await(() -> shown.getVisibility() == View.VISIBLE ? shown : null);
		assertEquals("eve.five@gmail.com", shown.getText().toString());
		assertTrue(server.google("+31611500000").matches("\\d{21} ya29\\.eve"));
	}

	@Test
	public void profileBlocksUnblocksAndFavouritesTheContact() throws Exception {
		String gina = TestUsers.otherUser("Gina Seven", "+31611700001").id;
		HomeActivity home = (HomeActivity) TestUsers.registerThroughApp("Eve Seven", "+31611700000");
		find(addContacts(home), server.pin("+31611700001"));
		await(() -> server.connected("+31611700000", "+31611700001"));
		ListView list = contactList(home);
		row(list, "Gina Seven").findViewById(R.id.contact_picture).performClick();
		Activity profile = TestUsers.start(StartApp.awaitNextStarted(home));
		assertEquals(ContactProfileActivity.class, profile.getClass());
		assertNotNull(TestUsers.find(profile.getWindow().getDecorView(), "Gina Seven"));
		TextView block = (TextView) profile.findViewById(R.id.btn_block);
		block.performClick();
		assertNotNull(await(() -> block.getText().toString().equals(profile.getString(R.string.actions_unblock_contact))));
		block.performClick();
		assertNotNull(await(() -> block.getText().toString().equals(profile.getString(R.string.actions_block_contact))));
		ContactProfileFragment fragment = (ContactProfileFragment) ((FragmentActivity) profile)
				.getSupportFragmentManager().findFragmentByTag("fragment");
		MenuBuilder menu = new MenuBuilder(profile);
		fragment.onCreateOptionsMenu(menu, ((com.actionbarsherlock.app.SherlockFragmentActivity) profile).getSupportMenuInflater());
		fragment.onOptionsItemSelected(menu.findItem(R.id.actions_favorite));
		assertNotNull(await(() -> String.valueOf(server.settings("+31611700000")).contains(gina)));
	}

	@Test
	public void suggestionsShowTheContactsOfContacts() throws Exception {
		TestUsers.OtherUser hugo = TestUsers.otherUser("Hugo Nine", "+31611900001");
		hugo.act("request_contact", "e_user", TestUsers.otherUser("Iris Nine", "+31611900002").id);
		HomeActivity home = (HomeActivity) TestUsers.registerThroughApp("Eve Nine", "+31611900000");
		find(addContacts(home), server.pin("+31611900001"));
		await(() -> server.connected("+31611900000", "+31611900001"));
		ListView list = contactList(home);
		((View) list.getParent().getParent()).findViewById(R.id.contact_list_filter_tab_suggestion).performClick();
		assertNotNull(row(list, "Iris Nine"));
	}

	@Test
	public void nearbyPeopleAreListedAndOpenAChat() throws Exception {
		TestUsers.OtherUser jan = TestUsers.otherUser("Jan Ten", "+31611010001");
		TestUsers.OtherUser.rest("location/share.json", jan.token, "lat", "52.3702", "lng", "4.8952", "maxDistance", "1000",
				"visible", "true", "friendsOnly", "false", "name", "Jan Ten");
		Activity add = addContacts(TestUsers.registerThroughApp("Eve Ten", "+31611010000"));
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.3710);
		here.setLongitude(4.8960);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		add.findViewById(R.id.add_contacts_nearby_button).performClick();
		Activity nearby = TestUsers.start(StartApp.awaitNextStarted(add));
		nearby.findViewById(R.id.nearbyall_radiobutton).performClick();
		ListView list = (ListView) nearby.findViewById(android.R.id.list);
		View janRow = row(list, "Jan Ten");
		assertNotNull(jan.await("390", "Eve Ten"));
		list.performItemClick(janRow, list.getPositionForView(janRow), 0);
		assertEquals(jan.id,
				StartApp.awaitNextStarted(nearby).getStringExtra("CONTACT_ID"));
	}
}
