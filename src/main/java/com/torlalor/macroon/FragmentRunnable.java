/*
 * Runnable bound to a QueueFragment whose action picks one of two self-rescheduling jobs. Action 0
 * advances the playback times once a second. Any other action takes one pending album-art entry
 * from the fragment's queue every 10 ms and shows it in the matching list rows. That chain ends by
 * nulling delayHandler and delayedTask once the queue is empty. QueueScrollListener also cancels
 * and nulls those two fields when scrolling starts.
 */
package com.torlalor.macroon;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;

public final class FragmentRunnable implements Runnable {
    public final int action;
    public final QueueFragment fragment;

    public FragmentRunnable(QueueFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        QueueFragment fragment = this.fragment;
        switch(this.action) {
            // Progress tick, which re-posts fragment.progressTask every 1000 ms.
            case(0): {
long curTime = System.currentTimeMillis();
// Whole seconds since progressStartTime, rounded up when within 100 ms: 1900 ms gives 2, 1850 ms gives
// 1.
long tmElapsed = ((curTime - fragment.progressStartTime + 100) / 1000);
// Position grows and remaining queue time shrinks by the same elapsed seconds: with position 30,
// queue time 300 and 2 s elapsed, the times shown are 32 and 298.
fragment.updateTimes(
fragment.progressPosition + tmElapsed,
fragment.progressLength,
fragment.progressQueueTime - tmElapsed);
fragment.progressHandler.postDelayed(fragment.progressTask, 1000);
            } break;
            default: {
                QueueFragment.AlbumArtEntry entry = fragment.itemEntries.pollFirst();
                // An empty queue stops the chain, and the nulled fields tell the fragment that no
                // art task is pending.
                if(entry == null) {
                    fragment.delayHandler = null;
                    fragment.delayedTask = null;
                } else {
                    String imageKey = entry.imageKey;
                    Bitmap bitmap = entry.bitmap;
                    // Every row whose pending key equals this entry's image key gets the bitmap,
                    // so rows sharing one cover are all filled from a single entry.
                    for(Map.Entry<String, String> iter : fragment.queueAdapter.pendingImageKeys.entrySet()) {
                        if(iter.getValue().equals(imageKey)) {
							ImageView imgAlbumArtHorizontal = fragment.queueAdapter.artViewsHorizontal.get(iter.getKey());
							ImageView imgAlbumArtVertical = fragment.queueAdapter.artViewsVertical.get(iter.getKey());
// Square or landscape art goes to the horizontal view, portrait art to the vertical one; the other
// view is cleared and hidden.
if(bitmap.getWidth() >= bitmap.getHeight()) {
								imgAlbumArtHorizontal.setImageBitmap(bitmap);
								imgAlbumArtVertical.setImageBitmap(null);
								imgAlbumArtHorizontal.setVisibility(View.VISIBLE);
								imgAlbumArtVertical.setVisibility(View.INVISIBLE);
							} else {
								imgAlbumArtVertical.setImageBitmap(bitmap);
								imgAlbumArtHorizontal.setImageBitmap(null);
								imgAlbumArtVertical.setVisibility(View.VISIBLE);
								imgAlbumArtHorizontal.setVisibility(View.INVISIBLE);
							}
                        }
                    }
                    // One entry per 10 ms spreads the image updates over many frames instead of
                    // setting them all at once.
                    fragment.delayHandler.postDelayed(fragment.delayedTask, 10);
                }
            }
        }
    }
}
