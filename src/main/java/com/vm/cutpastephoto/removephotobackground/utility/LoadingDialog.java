/*
 * Wraps a progress dialog that the user cannot cancel and that appears as soon as it is
 * constructed. When the activity is null or finishing, no dialog is made, and setMessage and
 * dismiss then do nothing.
 */
package com.vm.cutpastephoto.removephotobackground.utility;

import android.app.Activity;
import android.app.ProgressDialog;

import com.vm.cutpastephoto.removephotobackground.R;

/**
 * A progress dialog shown from construction until dismiss, while work runs.
 */
public class LoadingDialog {
    private ProgressDialog dialog;

    public LoadingDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.progress_title));
        dialog.setCancelable(false);
        dialog.show();
    }

    public void setMessage(String message) {
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window is already gone
            }
        }
        // Clearing the field makes a second dismiss call a no-op.
        dialog = null;
    }
}
