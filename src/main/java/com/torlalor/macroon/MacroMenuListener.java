/*
 * Menu listener for the macro popup: the selected position indexes macros, and that macro's id
 * goes out as a run_macro command through the running service's socket thread.
 */
package com.torlalor.macroon;

import android.view.View;

public final class MacroMenuListener implements MenuPopup.MenuListener {

    public final MainActivity activity;
    public final RoonObj.Macro[] macros;

    @Override
    public final boolean onItemSelected(int id, View view) {
        DebugLog.log("MainActivity", "clicked on: MacroId = " + macros[id].id);
        RoonExtService service = RoonExtService.instance;
        // With no service instance or no socket thread the selection is dropped, yet
        // onItemSelected still returns true.
        if (service != null) {
            String macroId = macros[id].id;
            RoonWebSocketThread webSocketThread = service.socketClient;
            if (webSocketThread != null) {
                SocketMessageOut out = new SocketMessageOut();
                out.command = "run_macro";
                out.macro_id = macroId;
                webSocketThread.send(out);
            }
        }
        return true;
    }

    public MacroMenuListener(MainActivity ma, RoonObj.Macro[] ms) {
        activity = ma;
        macros = ms;
    }

    @Override
    public boolean isItemEnabled(int id, View view) {
        return true;
    }

    @Override
    public void onDismiss() {
    }
}
