/*
 * Confirmation dialog for restoring the default numbers. The positive button calls the registered
 * listener and then closes the dialog, while the negative button only closes it. The caller must
 * set the listener before show.
 */
package com.jalvavo.myphonenumber.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.jalvavo.myphonenumber.myphonenumber.R;

public class RestoreAlertDialogFragment extends DialogFragment {

    /**
     * A plain field; if the framework recreates the dialog with the empty constructor, it is null
     * and confirming does nothing.
     */
    private OnRestorePhoneListener mListener;
    /**
     * Used by MainFragment as the fragment tag when showing the dialog.
     */
    public static final String TAG = "RestoreAlertDialogFragment";

    public RestoreAlertDialogFragment() {
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstance){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                // Set Dialog Title
                .setTitle(R.string.title_restore_alert_dialog)
                // Set Dialog Message
                .setMessage(R.string.message_restore_alert_dialog)

                // Positive button
                .setPositiveButton(R.string.title_positive_btn_alert_dialog, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener runs before the dismiss.
                        if (mListener != null) mListener.onRestoreNumber();
                        dialog.dismiss();
                    }
                })

                // Negative Button
                .setNegativeButton(R.string.title_negative_btn_alert_dialog, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setIcon(R.drawable.ic_warning_black_24dp);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setOnRestorePhoneListener(OnRestorePhoneListener listener) {
        mListener = listener;
    }

    public interface OnRestorePhoneListener {
        void onRestoreNumber();
    }
}
