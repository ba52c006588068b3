/*
 * Starts playback of a tapped playlist. The position picks an item from the held load result, and
 * its key goes to the service as a browse request aimed at the service's current zone or output.
 * If no service exists, the tap is a no-op that still reports the click as handled.
 */
package com.torlalor.macroon;

import android.view.View;

// menu click listener for "Playlist" play
public final class PlaylistPlayClickListener implements MenuPopup.MenuListener
{
	@Override
	public void onDismiss()
	{
	}
	
	@Override
	public boolean isItemEnabled(int item_position, View view)
	{
		return true;
	}
	
	@Override
	public boolean onItemSelected(int item_position, View view)
	{
		DebugLog.log("MainActivity", "clicked on: item = " + item_position);
		final String item_key = loadResult.items[item_position].item_key;
		
		// play the selected playlist in the current zone or output
		RoonExtService service = RoonExtService.instance;
		if (service != null)
		{
			RoonObj.BrowseOptionsItemKey key = new RoonObj.BrowseOptionsItemKey();
			key.hierarchy = "playlists";
			// The target is read when the tap happens, so it follows whatever output the service
			// holds at that moment.
			key.zone_or_output_id = service.outputId;
			key.item_key = item_key;
			service.browse(key, "menu_library_playlist_play");
		}
		return true;
	}
	
	public PlaylistPlayClickListener(MainActivity activity, RoonObj.LoadResult loadResult)
	{
		this.activity = activity;
		this.loadResult = loadResult;
	}
	
	public final MainActivity activity;
	public final RoonObj.LoadResult loadResult;
}
