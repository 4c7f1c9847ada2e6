/*
 * Stores each dialled number as a row in one SQLite table in calllog.db, with a type, a count, a
 * name, a host and a status. Callers read the count for a number and type, add or delete rows, set
 * one status on every row, and read the rows back newest first. Newest means the highest
 * auto-increment _id.
 */
package com.selsafen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsafen.ui2.pojo.CallLogPojo;

import java.util.ArrayList;
import java.util.List;

// The call log: one row a dialled number, the newest row being the last number dialled
public class CallLogHelper extends SQLiteOpenHelper {

	public CallLogHelper(Context context) {
		super(context, "calllog.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE calllog (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT, type TEXT, "
				+ "count INTEGER, name TEXT, host TEXT, status TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// How often the number was called, or -1 when it never was
	public int checkContact(String number, String type, String host) {
		try (Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT count FROM calllog WHERE contact_id = ? AND type = ?", new String[] { number, type })) {
			// The first matching row gives the count, and an empty result gives -1, so a row
			// holding 0 still reads as 0 rather than as absent.
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		}
	}

	public void insertContact(String number, String type, String count, String name, String host) {
		ContentValues values = new ContentValues();
		values.put("contact_id", number);
		values.put("type", type);
		// The count arrives as text and is parsed here, so a non-numeric string throws
		// NumberFormatException before anything is inserted.
		values.put("count", Integer.parseInt(count));
		values.put("name", name);
		values.put("host", host);
		// Every new row starts as online, and offlineContact later rewrites the status of all rows
		// at once.
		values.put("status", "online");
		getWritableDatabase().insert("calllog", null, values);
	}

	public void deleteContact(String number) {
		getWritableDatabase().delete("calllog", "contact_id = ?", new String[] { number });
	}

	public Cursor getfirst_Contact() {
		// Returns an open cursor holding at most one row, the one with the highest _id, and the
		// caller must close it.
		return getReadableDatabase().rawQuery("SELECT _id, contact_id FROM calllog ORDER BY _id DESC LIMIT 1", null);
	}

	public void offlineContact(String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		// With a null where clause the status changes on every row in the table.
		getWritableDatabase().update("calllog", values, null, null);
	}

	public List<CallLogPojo> getCallLogs() {
		List<CallLogPojo> entries = new ArrayList<>();
		try (Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT contact_id, name, count FROM calllog ORDER BY _id DESC", null)) {
			while (cursor.moveToNext()) {
				CallLogPojo entry = new CallLogPojo();
				entry.number = cursor.getString(0);
				entry.name = cursor.getString(1);
				entry.count = cursor.getInt(2);
				entries.add(entry);
			}
		}
		return entries;
	}
}
