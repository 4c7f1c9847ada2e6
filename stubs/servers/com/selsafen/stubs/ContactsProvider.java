/*
 * Stand-in for the phone's contacts (authority com.android.contacts), which Robolectric lacks: holds the contacts
 * it is given and answers the three queries the dialer makes: a phone lookup (name, photo), a picked phone row
 * (_id, has_phone_number) and a phone by _id (its number).
 */
package com.selsafen.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

	// id, name, number
	private final List<String[]> contacts = new ArrayList<>();

	public void add(String id, String name, String number) {
		contacts.add(new String[] { id, name, number });
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String last = uri.getLastPathSegment();
		// Query kind comes from the first path segment and the presence of selection arguments;
		// projection, selection and sortOrder are ignored, unlike Android's contacts provider.
		boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup"), byId = selectionArgs != null;
		MatrixCursor cursor = new MatrixCursor(lookup ? new String[] { PhoneLookup.DISPLAY_NAME, Phone.PHOTO_URI }
				: byId ? new String[] { Phone.NUMBER } : new String[] { Phone._ID, Phone.HAS_PHONE_NUMBER });
		for (String[] contact : contacts)
			if (lookup && contact[2].replaceAll("\\D", "").equals(last.replaceAll("\\D", "")))
				cursor.addRow(new Object[] { contact[1], null });
			else if (!lookup && contact[0].equals(byId ? selectionArgs[0] : last))
				cursor.addRow(byId ? new Object[] { contact[2] } : new Object[] { contact[0], "1" });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// MIME type, insert, delete and update do nothing here.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
