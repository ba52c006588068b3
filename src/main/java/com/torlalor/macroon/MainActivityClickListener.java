/*
 * Click listener whose action code picks the MainActivity call: 1 calls OnBtnOutput with a null
 * view, and 0 or any other value opens the library menu.
 */
package com.torlalor.macroon;

import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
    @Override
    public final void onClick(View view) {
switch(this.action) {
            case(0): {
                this.activity.showLibraryMenu();
            } break;
            case(1): {
this.activity.OnBtnOutput(null);
            } break;
            default: {
this.activity.showLibraryMenu();
            }
        }
    }
}
