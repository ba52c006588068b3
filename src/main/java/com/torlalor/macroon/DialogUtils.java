package com.torlalor.macroon;

import android.content.Context;

import androidx.appcompat.app.AlertController;

public final class DialogUtils {
    /**
     * Shows a titled message with one OK button. The button's listener does nothing, so pressing
     * it only closes the dialog.
     */
    public static void showMessage(Context context, String title, String message) {
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(context);
        AlertController.b_2 params = builder.a;
        params.d = title;
        params.f = message;
        NoOpDialogClickListener noOpDialogClickListener = NoOpDialogClickListener.INSTANCE;
        params.g = params.a.getText(R.string.ok);
        builder.a.h = noOpDialogClickListener;
        builder.a().show();
    }

    /**
     * Has no methods. The input listeners cast every implementation to SleepTimerInputListener.
     */
    public interface TextInputCallback {
    }
}
