/*
 * An intro slide that asks for call and contact permissions and holds the user on the slide until
 * all three are granted. The grant button requests CALL_PHONE, READ_CONTACTS and WRITE_CONTACTS
 * under request code 11. canMoveFurther checks the live permission state each time it is called,
 * so the stored result flag does not decide whether the slide can be left.
 */
package evsatec.gallery.vault;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class ContactPermissionSlide extends agency.tango.materialintroscreen.SlideFragment {

	ImageButton grantButton;
	private int requestCode = 11;
	boolean permissionGranted=false;

	private void requestPermissions() {
		ActivityCompat.requestPermissions(getActivity(), new String[] {
				Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS }, requestCode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_permission_slide,
				container, false);

		grantButton = (ImageButton) view
				.findViewById(R.id.btn_grant_permission_contact_permission);
		grantButton
		.setOnClickListener(new GrantClickListener());

	return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Only the first entry of grantResults, CALL_PHONE in the requested order, sets
		// permissionGranted; the two contact permissions are not looked at here.
		if (requestCode == this.requestCode) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                permissionGranted=true;


			} else {

                                permissionGranted=false;

				
			}
		}
	}

	@Override
	public int backgroundColor() {

                
		// Both color methods return resource IDs, not color values.
		return R.color.colorPrimary;
	}

	@Override
	public int buttonsColor() {

		
		return R.color.text_clr;
	}

	@Override
	public boolean canMoveFurther() {

		// All three permissions must be granted. With any one missing this returns false, and the
		// message from cantMoveFurtherErrorMessage goes with that result.
		if (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat
						.checkSelfPermission(getActivity(),
								Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat
						.checkSelfPermission(getActivity(),
								Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			return true;


		}
		return false;
	}

	@Override
	public String cantMoveFurtherErrorMessage() {

		return "Grant permission to move further";
	}

	/**
	 * Each tap repeats the full request for all three permissions.
	 */
	class GrantClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			requestPermissions();
		}
	}
}
