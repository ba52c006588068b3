/*
 * Shared dialog button listener that does nothing; DialogUtils.showMessage passes INSTANCE for its
 * OK button.
 */
package com.torlalor.macroon;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    public static final NoOpDialogClickListener INSTANCE = new NoOpDialogClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
