/*
 * Keeps hidden contacts in SQLite as two tables: contacts (autoincrement id and name) and numbers,
 * which link back by contact_id and carry a type and a fake flag of 0 or 1. addContact writes one
 * contact and all its numbers with a single flag. getNumbers and getFakeNumbers read one flag's
 * rows for a contact, and removeContact deletes an id's rows from both tables.
 */
package evsatec.gallery.vault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The hidden contacts: names and their numbers. Numbers marked fake form the separate set that
 * getFakeNumbers reads.
 */
public class ContactsDatabase extends SQLiteOpenHelper {

	public ContactsDatabase(Context context) {
		// Version 1. Because onUpgrade is empty, raising this number leaves the old tables as they
		// are.
		super(context, "contacts.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		db.execSQL("CREATE TABLE numbers (contact_id INTEGER, type INTEGER, number TEXT, fake INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Stores a contact with its numbers and returns its id. */
	public int addContact(String name, List<PhoneNumber> numbers, boolean fake) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues contact = new ContentValues();
		contact.put("name", name);
		// The new row id becomes the contact_id of each number row below. A contact added with an
		// empty list gets no number rows.
		int id = (int) db.insert("contacts", null, contact);
		for (PhoneNumber number : numbers) {
			ContentValues row = new ContentValues();
			row.put("contact_id", id);
			row.put("type", number.getType());
			row.put("number", number.getNumber());
			// Every number in one call gets the same flag, so a contact's real and fake numbers
			// have to come from separate calls.
			row.put("fake", fake ? 1 : 0);
			db.insert("numbers", null, row);
		}
		return id;
	}

	public List<IdName> getContacts() {
		List<IdName> contacts = new ArrayList<IdName>();
		// Sorted by name, so callers' list positions follow alphabetical order.
		Cursor cursor = getReadableDatabase().query("contacts", new String[] { "id", "name" }, null, null, null, null, "name");
		while (cursor.moveToNext())
			contacts.add(new IdName(cursor.getInt(0), cursor.getString(1)));
		cursor.close();
		return contacts;
	}

	public List<PhoneNumber> getNumbers(int contactId) {
		return numbers(contactId, 0);
	}

	public List<PhoneNumber> getFakeNumbers(int contactId) {
		return numbers(contactId, 1);
	}

	private List<PhoneNumber> numbers(int contactId, int fake) {
		List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
		Cursor cursor = getReadableDatabase().query("numbers", new String[] { "type", "number" },
				"contact_id=? AND fake=?", new String[] { String.valueOf(contactId), String.valueOf(fake) }, null, null, null);
		while (cursor.moveToNext())
			numbers.add(new PhoneNumber(contactId, cursor.getInt(0), cursor.getString(1)));
		cursor.close();
		return numbers;
	}

	public void removeContact(int contactId) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = { String.valueOf(contactId) };
		// Numbers go first, then the contact. An unknown id deletes nothing.
		db.delete("numbers", "contact_id=?", args);
		db.delete("contacts", "id=?", args);
	}
}
