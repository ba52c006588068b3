/*
 * Turns a tap on a playlist entry into a browse request. The tapped position picks an item from
 * the held load result, and that item's key and title go to the service, which opens the
 * playlist's items. If no service instance exists, the tap does nothing but still counts as
 * handled. Every item stays enabled.
 */
package com.torlalor.macroon;

import android.view.View;

// menu click listener for "Playlists"
public final class PlaylistMenuClickListener implements MenuPopup.MenuListener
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
		
		// item_position must be a valid index into loadResult.items, or the array access throws.
		final String item_key = loadResult.items[item_position].item_key;
		final String playlist_name = loadResult.items[item_position].title;
		
		// browse into the selected playlist
		RoonExtService service = RoonExtService.instance;
		if (service != null)
		{
			RoonObj.BrowseOptionsItemKey key = new RoonObj.BrowseOptionsItemKey();
			key.hierarchy = "playlists";
			key.item_key = item_key;
			// The tag is a fixed prefix and the title joined by a bar, e.g.
			// "menu_library_playlist_items|Jazz".
			service.browseAndLoad(key, "menu_library_playlist_items|" + playlist_name);
		}
		return true;
	}
	
	public PlaylistMenuClickListener(MainActivity activity, RoonObj.LoadResult loadResult)
	{
		this.activity = activity;
		this.loadResult = loadResult;
	}
	
	public final MainActivity activity;
	public final RoonObj.LoadResult loadResult;
}
