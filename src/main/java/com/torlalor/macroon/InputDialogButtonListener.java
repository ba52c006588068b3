/*
 * View click listener for an input dialog's button: it passes the EditText's current text to the
 * callback and cancels the dialog only when the callback returns true.
 */
package com.torlalor.macroon;

import android.view.View;
import android.widget.EditText;

public final class InputDialogButtonListener implements View.OnClickListener {
    public final EditText text;
    public final DialogUtils.TextInputCallback callback;
    public final androidx.appcompat.app.AlertDialog dialog;

    @Override
    public final void onClick(View v) {
        boolean dismiss = true;
        if (text != null && callback != null) {
            String s = text.getText().toString();
            // The callback must be a SleepTimerInputListener, since it is cast to one; a false
            // result leaves the dialog open for another entry.
            dismiss = ((SleepTimerInputListener) callback).onCustomTimeEntered(s);
        }
        if (dismiss) {
            dialog.cancel();
        }
    }

    public InputDialogButtonListener(EditText editText, DialogUtils.TextInputCallback tic, androidx.appcompat.app.AlertDialog alertDialog) {
        text = editText;
        callback = tic;
        dialog = alertDialog;
    }
}
