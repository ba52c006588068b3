/*
 * Opens the queue item menu for a tapped queue row, anchored to that row's album-art frame.
 */
package com.torlalor.macroon;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

public final class QueueItemClickListener implements AdapterView.OnItemClickListener {
    public final QueueFragment fragment;
    public QueueItemClickListener(QueueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        QueueFragment fragment = this.fragment;
        DebugLog.log("QueueFragment", "showQueueItemMenu: position = " + position + ", id = " + id);
        // Show the item menu next to the album art
        View albumArt = view.findViewById(R.id.frame_album_art);
        // Colours 0 and null labels, icons and header mean that only menu_queue's own children
        // form the menu. PlayFromHereListener receives the row position and id. TOP|LEFT places
        // the popup below and to the right of the art, shifted 7 dp right.
        new MenuPopup(fragment.getContext(), R.layout.menu_queue, new PlayFromHereListener(fragment, position, id), 0, 0, null, null, null)
                .show(albumArt, Gravity.TOP | Gravity.LEFT, 7);
    }
}
