package com.torlalor.macroon;

import android.view.View;

/** Forwards a click on a menu item, with the stored view, to the menu listener and dismisses the popup if the listener handled it */
public final class DialogViewDismissClickListener implements View.OnClickListener {
  public final MenuPopup dialog;
  public final MenuPopup.MenuListener callback;
  public final View view;

  public DialogViewDismissClickListener(MenuPopup dialog, MenuPopup.MenuListener callback, View v) {
    this.dialog = dialog;
    this.callback = callback;
    view = v;
  }

  @Override
  public void onClick(View v) {
    // The item id comes from the clicked view, but the listener receives the view stored at
    // construction. Dismissal then follows the same rule as DialogDismissClickListener.
    if (callback.onItemSelected(v.getId(), view)) {
      callback.onDismiss();
      dialog.popupWindow.dismiss();
      MenuPopup.current = null;
    }
  }
}
