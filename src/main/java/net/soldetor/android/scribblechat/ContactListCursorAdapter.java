/*
 * Suggests contacts for an auto-complete recipient field: each filter pass queries the contacts
 * provider for rows whose number or name contains the typed text, and a picked row is turned back
 * into its number.
 */
package net.soldetor.android.scribblechat;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts.Phones;
import android.widget.SimpleCursorAdapter;

/** Suggests the phone's contacts, as number and name rows, for the recipient field. */
public class ContactListCursorAdapter extends SimpleCursorAdapter {

	public ContactListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	/** Picking a suggestion puts the contact's number in the field. */
	@Override
	public CharSequence convertToString(Cursor cursor) {
		// getColumnIndexOrThrow throws when the cursor lacks the number column, so the query below
		// must keep Phones.NUMBER in its projection.
		return cursor.getString(cursor.getColumnIndexOrThrow(Phones.NUMBER));
	}

	/** Only the contacts whose number or name holds the typed text. */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// With no typed text, selection and arguments stay null and every contact row comes back.
		String selection = null;
		String[] args = null;
		if (constraint != null) {
			selection = Phones.NUMBER + " LIKE ? OR " + Phones.NAME + " LIKE ?";
			// The typed text is a bound argument wrapped in % wildcards, so a % or _ the user
			// types still matches as a LIKE wildcard.
			String like = "%" + constraint + "%";
			args = new String[] { like, like };
		}
		return mContext.getContentResolver().query(Phones.CONTENT_URI,
				new String[] { Phones.NUMBER, Phones.NAME, Phones._ID }, selection, args, null);
	}
}
