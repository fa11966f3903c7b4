/*
 * An intro slide that blocks moving on until six runtime permissions are all granted: storage
 * write and read, camera, contacts read and write, and phone calls. Tapping the button requests
 * all six together under this slide's request code. canMoveFurther checks each permission afresh
 * through ContextCompat, so it reflects the current system state. onRequestPermissionsResult only
 * stores whether the first requested permission was granted.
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

public class StoragePermissionSlide extends SlideFragment {

    /**
     * Tags the request so that onRequestPermissionsResult can ignore results meant for other
     * requests.
     */
    private int requestCode = 23;
    ImageButton grantButton;
    boolean permissionGranted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate your layout.
        View v = inflater.inflate(R.layout.custom_slide5, container, false);
        grantButton = (ImageButton) v.findViewById(R.id.btn_grant_permission);
        grantButton.setOnClickListener(new StoragePermissionClickListener());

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
        // Stops at the first missing permission. Denying any one of the six, such as camera, keeps
        // the slide locked even when storage is granted.
        return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED);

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
        // Only the first result, write storage, sets permissionGranted. The other permissions are
        // checked live in canMoveFurther().
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            permissionGranted = true;

        } else {
            permissionGranted = false;
        }
    }

    class StoragePermissionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            requestPermissions();

        }
    }

    private void requestPermissions() {
        // Both branches send the same request for the same six permissions, so the rationale check
        // does not change what the user is asked.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The order of this array fixes the order of grantResults. That is why index 0 in the
            // result handler is the write-storage answer.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.WRITE_CONTACTS}, requestCode);
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.WRITE_CONTACTS}, requestCode);
        }
    }
}
