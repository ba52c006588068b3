/*
 * DialogInterface button listener that follows the same rule as InputDialogButtonListener: the
 * entered text goes to the callback, and the dialog is cancelled only if that returns true.
 */
package com.torlalor.macroon;

import android.content.DialogInterface;
import android.widget.EditText;

public final class InputDialogOkListener implements DialogInterface.OnClickListener {
    public final EditText text;
    public final DialogUtils.TextInputCallback callback;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean dismiss = true;
        // Without a field or a callback nothing is checked, and the dialog is cancelled.
        if (text != null && callback != null) {
            String s = text.getText().toString();
            dismiss = ((SleepTimerInputListener) callback).onCustomTimeEntered(s);
        }
        if (dismiss) {
            dialog.cancel();
        }
    }

    public InputDialogOkListener(EditText editText, DialogUtils.TextInputCallback tic) {
        text = editText;
        callback = tic;
    }
}
