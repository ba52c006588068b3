/*
 * Moves playback from the service's current zone to the zone of the chosen output. The selected
 * position indexes outputs, and the request goes out as a transfer_zone command. When
 * extensionVersion is below 65545, an update message is shown instead.
 */
package com.torlalor.macroon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class TransferZoneMenuListener implements MenuPopup.MenuListener {

    public final MainActivity activity;
    public final RoonObj.Output[] outputs;

    @Override
    public final boolean onItemSelected(int id, View view) {
        DebugLog.log("MainActivity", "transfer to: " + outputs[id].zone_id);
        Context context = activity;
        String output_id = outputs[id].output_id;
        String zone_id_dest = outputs[id].zone_id;
        RoonExtService service = RoonExtService.instance;
        if (service != null) {
            if (service.extensionVersion < 65545) {
                DialogUtils.showMessage(context, context.getString(R.string.roonext_update_available_title),
                        context.getString(R.string.please_update_extension));
            } else {
                // Cleared whenever the version check passes, even if no command is sent
                // afterwards.
                MainActivity.instance = null;
                RoonWebSocketThread webSocketThread = service.socketClient;
                if (webSocketThread != null) {
                    RoonObj.Zone zone = service.currentZone;
                    if (zone != null) {
                        SocketMessageOut out = new SocketMessageOut();
                        out.command = "transfer_zone";
                        out.zone_id = zone.zone_id;
                        out.zone_id_dest = zone_id_dest;
                        webSocketThread.send(out);
                        // A refresh is scheduled only when the command was actually sent.
                        service.scheduleRefresh();
                    }
                }
                // Posted one second later as mode 1 with the chosen output_id, whether or not a
                // transfer was sent.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new RoonMessageTask(context, output_id, 1), 1000L);
            }
        }
        // Returns true in every case, including when the service is missing.
        return true;
    }

    public TransferZoneMenuListener(MainActivity ma, RoonObj.Output[] os) {
        activity = ma;
        outputs = os;
    }

    @Override
    public boolean isItemEnabled(int id, View view) {
        return true;
    }

    @Override
    public void onDismiss() {
    }
}
