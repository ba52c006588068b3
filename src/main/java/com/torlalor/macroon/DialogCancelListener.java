/*
 * Dialog button listener that cancels its dialog, whichever button index it receives.
 */
package com.torlalor.macroon;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
