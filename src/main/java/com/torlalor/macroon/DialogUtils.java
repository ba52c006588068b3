/*
 * Shows a titled message dialog whose single OK button has a do-nothing listener, so pressing it
 * only closes the dialog.
 */
package com.torlalor.macroon;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public final class DialogUtils {
    public static void showMessage(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, NoOpDialogClickListener.INSTANCE);
        builder.create().show();
    }

    /**
     * Has no methods; the input dialog listeners cast it to SleepTimerInputListener before calling
     * it.
     */
    public interface TextInputCallback {
    }
}
