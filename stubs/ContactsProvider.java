/*
 * Stand-in for the phone's contacts database, which Robolectric lacks: a small working
 * ContentProvider for the authorities "contacts" (Contacts.Phones rows: _id, number, name) and
 * "com.android.contacts" (PhoneLookup's filter URI). Rows come in through ContentResolver.insert.
 * Register it with Robolectric.setupContentProvider(ContactsProvider.class, AUTHORITIES).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

public class ContactsProvider extends ContentProvider {
	public static final String AUTHORITIES = "contacts;com.android.contacts";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, number TEXT, name TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if ("contacts".equals(uri.getAuthority()))
			return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
		// PhoneLookup: the contact whose number matches the looked-up one, digits compared loosely
		String wanted = uri.getLastPathSegment();
		if (projection == null)
			projection = new String[] { PhoneLookup.DISPLAY_NAME };
		MatrixCursor result = new MatrixCursor(projection);
		try (Cursor c = db.query("phones", new String[] { "number", "name" }, null, null, null, null, "_id")) {
			while (c.moveToNext()) {
				if (PhoneNumberUtils.compare(c.getString(0), wanted)) {
					Object[] row = new Object[projection.length];
					for (int i = 0; i < row.length; i++)
						row[i] = PhoneLookup.DISPLAY_NAME.equals(projection[i]) ? c.getString(1) : null;
					result.addRow(row);
				}
			}
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("phones", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes no row and returns 0, unlike the platform's contacts provider, which updates the
		// matching rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, while the platform's contacts provider answers a MIME type.
		return null;
	}
}
