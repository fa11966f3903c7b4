/*
 * Lists the contacts kept in ContactsDatabase and moves contacts into it from the system address
 * book. The contacts field is reloaded by refresh after every change, and list positions index
 * into it, so the adapter and that list must stay in step. A pick returns through
 * onActivityResult, which reads the contact's id, name and phone rows, stores them as non-fake
 * numbers, then deletes the raw contacts. skipLockCheck links the pick to the exit check scheduled
 * in onStop.
 */
package evsatec.gallery.vault;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import solneto.applock.AppLockUtils;

/**
 * The vault's hidden contacts. Add picks a contact of the address book, keeps its name and
 * numbers here and removes it from the address book; a tap opens ContactDetailsSheet, whose
 * unhide puts it back and whose delete drops it.
 */
public class ContactsActivity extends AppCompatActivity implements ContactDetailsSheet.ContactActionListener {

	/**
	 * Request code checked in onActivityResult; results for any other code are ignored.
	 */
	static final int PICK_CONTACT = 31;
	ContactsDatabase database;
	List<IdName> contacts;
	ListView listView;
	boolean skipLockCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		database = new ContactsDatabase(this);
		listView = (ListView) findViewById(R.id.lvContacts);
		listView.setEmptyView(findViewById(R.id.tvNoContacts));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle args = new Bundle();
				// The position maps straight into contacts because refresh builds the adapter's
				// names from that same list, in the same order.
				args.putInt("ContactID", contacts.get(position).getId());
				args.putString("ContactName", contacts.get(position).getName());
				ContactDetailsSheet sheet = new ContactDetailsSheet();
				sheet.setArguments(args);
				sheet.show(getSupportFragmentManager(), "contact");
			}
		});
		findViewById(R.id.btnAddContact).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// the address book comes in front while picking; as ListApplicationActivity's trips out
				skipLockCheck = true;
				startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
			}
		});
		refresh();
	}

	/**
	 * Rereads every contact, ordered by name by the database query, and replaces the adapter. It
	 * runs after each add and remove so positions match the fresh list.
	 */
	void refresh() {
		contacts = database.getContacts();
		List<String> names = new ArrayList<String>();
		for (IdName contact : contacts)
			names.add(contact.getName());
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_CONTACT || resultCode != RESULT_OK || data == null)
			return;
		Uri contactUri = data.getData();
		Cursor cursor = getContentResolver().query(contactUri,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		// A picked contact that no longer exists gives an empty cursor, and nothing is hidden.
		if (cursor == null || !cursor.moveToFirst())
			return;
		String contactId = cursor.getString(0);
		String name = cursor.getString(1);
		cursor.close();
		// A contact with no phone rows is still stored, with an empty number list.
		List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
		Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER },
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { contactId }, null);
		while (phones != null && phones.moveToNext())
			numbers.add(new PhoneNumber(phones.getInt(0), phones.getString(1)));
		if (phones != null) phones.close();
		// Stored before the address-book delete below, so the name and numbers are saved before
		// they disappear there.
		database.addContact(name, numbers, false);
		// Deleting every raw contact under the aggregate id removes the whole contact from the
		// address book.
		getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
				ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { contactId });
		Toast.makeText(this, name + " hidden", Toast.LENGTH_SHORT).show();
		refresh();
	}

	@Override
	public void removeContact(int contactId) {
		database.removeContact(contactId);
		refresh();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Cleared on each return to the foreground, so only the stop caused by the picker is
		// exempt.
		skipLockCheck = false;
	}

	@Override
	protected void onStop() {
		// The check runs one second after the stop. leftOnPurpose reads skipLockCheck at that
		// moment, not when the task is scheduled.
		AppLockUtils.scheduleOnce(new VaultExitCheckTask(this, true) {
			@Override
			boolean leftOnPurpose() {
				return skipLockCheck;
			}
		}, 1000);
		super.onStop();
	}
}
