/*
 * Lets the user pick a data profile from a spinner, edit its counts and apply it to the database.
 * The profile helper and the profile list arrive as intent extras. Choosing a spinner item copies
 * that profile's counts into the edit fields. The apply button starts an ApplyProfileTask, which
 * parses the fields back into the same profile object before applying it. The menu's clear item
 * calls the helper's clear directly on the UI thread, and a restart notice appears once an apply
 * finishes.
 */
package com.ralnerex.android.db_browser;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

/**
 * Activity used to select and apply data profiles to the database.
 */
public class DatabaseProfilesActivity extends SherlockFragmentActivity implements AdapterView.OnItemSelectedListener {
	private ArrayList<DatabaseProfile> profiles;
	private Spinner profileSpinner;
	private ArrayAdapter<DatabaseProfile> profileAdapter;
	/**
	 * The form fields, checkbox, restart notice, helper and selected profile are package-visible
	 * because ApplyProfileTask reads and writes them.
	 */
	EditText contactsEditText;
	EditText singleChatsEditText;
	EditText groupChatsEditText;
	EditText groupChatParticipantsEditText;
	EditText messagesPerChatEditText;
	EditText imageMessagesEditText;
	EditText videoMessagesEditText;
	EditText locationMessagesEditText;
	TextView restartTextView;
	CheckBox clearCheckBox;
	DatabaseProfileHelper profileHelper;
	/**
	 * Null until the spinner reports a selection; ApplyProfileTask writes into whichever profile
	 * is current.
	 */
	DatabaseProfile selectedProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden when the screen opens, even though the layout contains edit
		// fields.
		this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getSupportActionBar().setTitle("Database Profiles");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		setContentView(LayoutRes.db_profile_screen);
		profileHelper = getIntent().getParcelableExtra("DB_PROFILE_HELPER");
		profiles = getIntent().getParcelableArrayListExtra("DB_PROFILES");
		
		findViewById(ViewIds.btn_apply_profile).setOnClickListener(new ApplyClickListener(this));
		profileSpinner = (Spinner) findViewById(ViewIds.spinnerProfiles);
		profileSpinner.setOnItemSelectedListener(this);
		// The spinner shows each profile by its toString text.
		profileAdapter = new ArrayAdapter<DatabaseProfile>(this,
				android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, profiles);
		profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		profileSpinner.setAdapter(profileAdapter);

		contactsEditText = (EditText) findViewById(ViewIds.editTextContacts);
		groupChatParticipantsEditText = (EditText) findViewById(ViewIds.editTextGroupChatParticipants);
		groupChatsEditText = (EditText) findViewById(ViewIds.editTextGroupChats);
		imageMessagesEditText = (EditText) findViewById(ViewIds.editTextImageMessagesPerChat);
		locationMessagesEditText = (EditText) findViewById(ViewIds.editTextLocationMessagesPerChat);
		videoMessagesEditText = (EditText) findViewById(ViewIds.editTextVideoMessagesPerChat);
		singleChatsEditText = (EditText) findViewById(ViewIds.editTextSingleChats);
		messagesPerChatEditText = (EditText) findViewById(ViewIds.editTextMessagesPerChat);
		restartTextView = (TextView) findViewById(ViewIds.textViewRestart);
		clearCheckBox = (CheckBox) findViewById(ViewIds.checkBoxClear);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(MenuRes.db_profiles_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ViewIds.item_database_clear) {
			// Runs on the UI thread, unlike the clear that ApplyProfileTask performs in the
			// background.
			profileHelper.clear();
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every item, including unrecognised ones, is reported as handled.
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Updates selectedProfile and overwrites any unsaved edits with the chosen profile's
		// stored counts. It fills the same eight fields that ApplyProfileTask parses.
		selectedProfile = profileAdapter.getItem(position);
		contactsEditText.setText(String.valueOf(selectedProfile.getContacts()));
		singleChatsEditText.setText(String.valueOf(selectedProfile.getSingleChats()));
		groupChatsEditText.setText(String.valueOf(selectedProfile.getGroupChats()));
		groupChatParticipantsEditText.setText(String.valueOf(selectedProfile.getGroupChatParticipants()));
		messagesPerChatEditText.setText(String.valueOf(selectedProfile.getMessagesPerChat()));
		imageMessagesEditText.setText(String.valueOf(selectedProfile.getImageMessagesPerChat()));
		videoMessagesEditText.setText(String.valueOf(selectedProfile.getVideoMessagesPerChat()));
		locationMessagesEditText.setText(String.valueOf(selectedProfile.getLocationMessagesPerChat()));
	}

	/**
	 * With nothing selected, the previous profile and field values stay in place.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
