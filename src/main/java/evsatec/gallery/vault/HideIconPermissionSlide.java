/*
 * An intro slide that holds the user until the outgoing-call permission is granted. The button
 * requests PROCESS_OUTGOING_CALLS with this slide's request code. onRequestPermissionsResult
 * records the first result in permissionGranted, but canMoveFurther checks the system's current
 * grant state each time. The slide therefore unlocks as soon as the system reports the permission
 * granted.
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

import agency.tango.materialintroscreen.SlideFragment;

public class HideIconPermissionSlide extends SlideFragment {

    /**
     * Tags the permission request. A result that arrives with any other code is ignored.
     */
    private int requestCode = 11;
    ImageButton grantButton;
    boolean permissionGranted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate your layout.
        View v = inflater.inflate(R.layout.hideicon_permission_slide, container, false);
        grantButton = (ImageButton) v.findViewById(R.id.btn_grant_permission_hideicon);
        grantButton.setOnClickListener(new HideIconPermissionClickListener());

        return v;
    }

    @Override
    public int backgroundColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int buttonsColor() {
        return R.color.text_clr;
    }

    @Override
    public boolean canMoveFurther() {
        // Reads the live grant state on every call rather than the permissionGranted field. A
        // grant made through system settings also unlocks the slide.
        return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED);

    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return "Grant permission to move further";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode) {
            return;
        }
        // An empty result array, which Android delivers when the request is interrupted, counts as
        // a denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            permissionGranted = true;

        } else {
            permissionGranted = false;
        }
    }

    class HideIconPermissionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            requestPermission();

        }
    }

    private void requestPermission() {

        // The request goes through the activity, so the system delivers the result to the
        // activity's callback.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS},
                requestCode);
    }
}
