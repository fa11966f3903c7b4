/*
 * Shows one contact from ContactsDatabase in a bottom sheet, with a call button and a message
 * button for each number, plus unhide and delete buttons. setupDialog reads the ContactID,
 * ContactName and FakePasscode arguments, loads the matching numbers and builds one row per
 * number. Unhide copies the contact into the system address book through saveToContacts, and only
 * on success asks the host activity to remove it. Delete asks for removal straight away. The host
 * activity becomes the ContactActionListener in onActivityCreated and must implement that
 * interface.
 */
package evsatec.gallery.vault;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailsSheet extends BottomSheetDialogFragment {

	int contactId;
	List<PhoneNumber> phoneNumbers;

	boolean fakePasscode = false;
	RelativeLayout unhideButton, deleteButton;
	ContactsDatabase dataSource;
	String contactName;
	ContactActionListener listener;
	LinearLayout numbersLayout;

	/**
	 * Inflates the row without attaching it, so the caller adds it with its own layout params.
	 */
	private LinearLayout createNumberRow(final String number) {

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		LinearLayout callButtonRow = (LinearLayout) inflater.inflate(
				R.layout.contact_details_number_row, numbersLayout, false);

		ImageView btnCall = (ImageView) callButtonRow
				.findViewById(R.id.img_contact_number_call);

		ImageView btnMsg = (ImageView) callButtonRow
				.findViewById(R.id.img_contact_number_message);

		TextView txtNumber = (TextView) callButtonRow
				.findViewById(R.id.txt_contact_number_details);

		txtNumber.setText(number);
		btnCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The number is percent-encoded into the tel URI, so "+1 555" becomes
				// tel:%2B1%20555.
				Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + Uri.encode(number)));

				// Without the CALL_PHONE permission, the tap only raises the request with code 1
				// and no call is placed. The user has to tap again after granting it.
				if (ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CALL_PHONE }, 1);
				} else {

					startActivity(phoneIntent);
				}

			}
		});

		btnMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts(
						"sms", number, null)));
			}
		});

		return callButtonRow;
	}

	@Override
	public void setupDialog(Dialog dialog, int style) {
		super.setupDialog(dialog, style);
		View mView = View.inflate(getContext(),
				R.layout.fragment_contact_sheet, null);
		dataSource = new ContactsDatabase(getActivity());

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		Bundle data = getArguments();
		// A missing ContactID becomes 0 and a missing FakePasscode becomes false; the arguments
		// bundle itself must be set.
		contactId = data.getInt("ContactID", 0);
		contactName = getArguments().getString("ContactName");
		fakePasscode = getArguments().getBoolean("FakePasscode", false);

		TextView nameTextView = (TextView) mView
				.findViewById(R.id.txt_contact_name_details);

		unhideButton = (RelativeLayout) mView
				.findViewById(R.id.btn_unhide_contact);
		deleteButton = (RelativeLayout) mView
				.findViewById(R.id.btn_delete_contact);

		numbersLayout = (LinearLayout) mView
				.findViewById(R.id.lout_contact_details_number);

		// FakePasscode picks which stored set of numbers is shown here, and the same list is later
		// written to the address book.
		phoneNumbers = fakePasscode ? dataSource
				.getFakeNumbers(contactId) : dataSource
				.getNumbers(contactId);

		for (int i = 0; i < phoneNumbers.size(); i++) {
			String number = phoneNumbers.get(i).getNumber();
			numbersLayout.addView(createNumberRow(number), layoutParams);
		}

		nameTextView.setText(contactName);
		dialog.setContentView(mView);

		unhideButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The contact stays hidden when the address book refuses it.
				if (saveToContacts(getActivity().getApplicationContext(),
						phoneNumbers, contactName))
					listener.removeContact(contactId);
				else
					Toast.makeText(getActivity(), "Can not unhide the contact", Toast.LENGTH_LONG).show();
				dialog.dismiss();

			}
		});

		// Delete removes the contact through the listener without writing it to the address book
		// first.
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				listener.removeContact(contactId);
				dialog.dismiss();
			}
		});
	}

	// Add contact to phone's address book; false when it was not added
	public boolean saveToContacts(Context context,
			List<PhoneNumber> phoneNumbers, String name) {

		// Holds the position of the raw-contact insert in the batch. It is 0 because that insert
		// is added first, and every later row refers back to it.
		int rawContactInsertIndex = 0;
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// Raw contact
		rawContactInsertIndex = operations.size();
		// A null account type and name insert the raw contact without any sync account.
		operations.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

		// Name
		operations.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						name).build());

		// Every number is stored as TYPE_MOBILE, whatever type the PhoneNumber carries. An empty
		// list still creates a contact that holds only the name.
		for (PhoneNumber phoneNumber : phoneNumbers) {
			// Number
			operations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
									rawContactInsertIndex)
							.withValue(ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.NUMBER,
									phoneNumber.getNumber())
							.withValue(
									ContactsContract.CommonDataKinds.Phone.TYPE,
									ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
							.build());
		}

		// applyBatch runs the inserts as one batch, and withValueBackReference fills in the raw
		// contact ID created by the first insert. Any exception is printed and reported as false.
		try {
			context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, operations);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		try {
			// The cast fails when the host activity does not implement ContactActionListener; it
			// is then rethrown with a message naming the activity.
			listener = (ContactActionListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString()
					+ " must implement ContactActionListener");
		}
	}

	public interface ContactActionListener {
		public void removeContact(int contactId);
	}
}
