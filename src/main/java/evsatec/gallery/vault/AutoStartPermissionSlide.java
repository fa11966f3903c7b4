/*
 * An intro slide that stays locked until its grant button has been tapped once. Each tap opens an
 * auto-start dialog and then sets grantTapped, which canMoveFurther() returns. Choosing ENABLE in
 * the dialog hands the work to AppStateChecker.enableAutoStart, and both buttons close the dialog.
 * The pager unlocks after the tap whatever the user picks.
 */
package evsatec.gallery.vault;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import agency.tango.materialintroscreen.SlideFragment;

public class AutoStartPermissionSlide  extends SlideFragment {

    ImageButton grantButton;
    /**
     * Starts false and is only ever set to true. Once the button has been tapped, the slide stays
     * passable for the life of this fragment instance.
     */
    boolean grantTapped=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate your layout.
        View v = inflater.inflate(R.layout.custom_slide6, container, false);
        grantButton=(ImageButton)v.findViewById(R.id.btn_grant_permission);
        grantButton.setOnClickListener(new AutoStartClickListener());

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
        return grantTapped;
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return "Grant permission to move further";
    }

    class AutoStartClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            showAutoStartDialog();
            // Set after the dialog is shown. If building or showing the dialog throws, the flag
            // stays false and the slide stays locked.
            grantTapped=true;


        }
    }

    private void showAutoStartDialog() {
        // The dialog is built on the static CalcAppIntroActivity.instance, not on getActivity().
        // That field must hold the running intro activity when the button is tapped.
        AlertDialog.Builder builder = new AlertDialog.Builder(CalcAppIntroActivity.instance);
            builder.setTitle("Auto Start Permission");
        builder.setMessage(getString(R.string.auto_start_per));
        builder.setCancelable(true);
        builder.setPositiveButton
                ("ENABLE",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Passes the application context, taken from the fragment's
                                // current activity, to the auto-start helper.
                                AppStateChecker.enableAutoStart(getActivity().getApplicationContext());
                                dialog.cancel();

                            }
                        });

        builder.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();


                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
}
