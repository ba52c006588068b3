/*
 * Records the queue list's scroll state on the fragment and starts the delayed album-art update
 * only while the list is idle.
 */
package com.torlalor.macroon;

import android.widget.AbsListView;

public final class QueueScrollListener implements AbsListView.OnScrollListener {
    public final QueueFragment fragment;
public QueueScrollListener(QueueFragment fragment) {
this.fragment = fragment;
}
	@Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
	@Override
public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Stored on the fragment so that code outside this listener can tell whether the list is
		// moving.
		this.fragment.scrollState = scrollState;
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			this.fragment.scheduleDelayedUpdate();
		}
		else {
			// Cancel pending delayed task
			if(this.fragment.delayHandler != null) {
				// Removing the callback and nulling both fields stops the art chain; the next idle
				// state schedules a new one through scheduleDelayedUpdate.
				this.fragment.delayHandler.removeCallbacks(this.fragment.delayedTask);
				this.fragment.delayHandler = null;
				this.fragment.delayedTask = null;
			}
		}
    }
}
