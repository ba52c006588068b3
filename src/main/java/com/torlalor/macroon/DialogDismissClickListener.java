package com.torlalor.macroon;

import android.view.View;

/** Forwards a click on a menu item to the menu listener and dismisses the popup if the listener handled it */
public final class DialogDismissClickListener implements View.OnClickListener {
  public final MenuPopup dialog;
  public final MenuPopup.MenuListener callback;

  public DialogDismissClickListener(MenuPopup dialog, MenuPopup.MenuListener callback) {
    this.dialog = dialog;
    this.callback = callback;
  }

  @Override
  public void onClick(View view) {
    // The popup stays open when the listener returns false. On true, onDismiss runs before the
    // window closes, and the shared MenuPopup.current is then cleared.
    if (callback.onItemSelected(view.getId(), view)) {
      callback.onDismiss();
      dialog.popupWindow.dismiss();
      MenuPopup.current = null;
    }
  }
}
