/*
 * Handles the queue row popup menu. Choosing play-from-here records the time, sends a
 * play_from_here command for the chosen queue item in the current zone over the service's
 * websocket, and asks the service to refresh. Other items do nothing.
 */
package com.torlalor.macroon;

import android.view.View;

public final class PlayFromHereListener implements MenuPopup.MenuListener {
	public final QueueFragment fragment;
	public final long queueItemId;
	public PlayFromHereListener(final QueueFragment fragment, final int itemid, final long queueItemId) {
		this.fragment = fragment;
		this.queueItemId = queueItemId;
	}
	@Override
	public boolean isItemEnabled(final int itemid, final View view) {
		return true;
	}
	@Override
	public boolean onItemSelected(final int itemid, final View view) {
		if (itemid == R.id.menu_item_play_from_here) {
			// QueueFragment.updateQueue reads this time and scrolls the list to the top if the new
			// queue arrives within 1.5 s.
			fragment.lastPlayFromHereTime = System.currentTimeMillis();
			RoonExtService service = RoonExtService.instance;
			if (service != null) {
				RoonWebSocketThread client = service.socketClient;
				if (client != null) {
					SocketMessageOut out = new SocketMessageOut();
					out.command = "play_from_here";
					out.zone_id = service.currentZone.zone_id;
					out.queue_item_id = queueItemId;
					client.send(out);
					service.scheduleRefresh();
				}
			}
		}
		return true;
	}
	@Override
	public void onDismiss() {
	}
}
