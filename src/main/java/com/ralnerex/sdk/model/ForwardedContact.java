/*
 * Contact passed on from elsewhere, holding an id, a phone number and a PIN as properties, which
 * it can write to an Android Parcel and rebuild from one.
 */
package com.ralnerex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ForwardedContact extends ContactBase implements Parcelable {

	public ForwardedContact(String contactId, String phoneNumber, String pin) {
		setProperty(ContactField.USER_ID, contactId);
		// The phone number is stored under the display-name field, which getPhoneNumber reads
		// back.
		setProperty(ContactField.DISPLAY_NAME, phoneNumber);
		setProperty(PinField.PIN, pin);
	}

	public ForwardedContact(Parcel in) {
		// Reads the three strings in the order writeToParcel writes them: id, phone number, PIN.
		this(in.readString(), in.readString(), in.readString());
	}

	@Override
	public final String getContactId() {
		return getString(ContactField.USER_ID);
	}

	public final String getPhoneNumber() {
		return getString(ContactField.DISPLAY_NAME);
	}

	public final String getContactId2() {
		return getString(PinField.PIN);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getString(ContactField.USER_ID));
		dest.writeString(getString(ContactField.DISPLAY_NAME));
		dest.writeString(getString(PinField.PIN));
	}

	public static final Parcelable.Creator<ForwardedContact> CREATOR = new ForwardedContactCreator();
}
