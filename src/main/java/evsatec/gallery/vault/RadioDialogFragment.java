package evsatec.gallery.vault;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Single-choice dialog of the face-down action (SettingActivity): 0 close app, 1 open another
 * app, 2 open a website, checked at argument "position". The choice is passed to the activity's
 * onOptionSelected.
 */
public class RadioDialogFragment extends DialogFragment {

    public interface ActionSelectionListener {
        void onOptionSelected(int position);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] actions = {"Close app", "Open another app", "Open a website"};
        int position = getArguments().getInt("position");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Face down action");
        builder.setSingleChoiceItems(actions, position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((ActionSelectionListener) getActivity()).onOptionSelected(which);
                dismiss();
            }
        });
        return builder.create();
    }
}
