/*
 * Turns a popup menu choice into a browse request that plays an internet radio entry on the
 * service's current output. The entry is found by using the menu position as an index into the
 * loaded result.
 */
package com.torlalor.macroon;

import android.view.View;

public final class InternetRadioMenuListener implements MenuPopup.MenuListener {
	public final MainActivity activity;
	public final RoonObj.LoadResult result;
	public InternetRadioMenuListener(final MainActivity activity, final RoonObj.LoadResult result) {
		this.activity = activity;
		this.result = result;
	}
	@Override
	public boolean isItemEnabled(final int menuItem, final View view) {
		return true;
	}
	@Override
	public boolean onItemSelected(final int menuItem, final View view) {
		DebugLog.log("MainActivity", "clicked on: item = " + menuItem);
		// Menu positions must follow the order of result.items, or a different entry is played.
		String item_key = result.items[menuItem].item_key;
		RoonExtService service = RoonExtService.instance;
		if (service != null) {
			RoonObj.BrowseOptionsItemKey browse = new RoonObj.BrowseOptionsItemKey();
			browse.hierarchy = "internet_radio";
			browse.zone_or_output_id = service.outputId;
			browse.item_key = item_key;
			service.browse(browse, "menu_library_iradio_play");
			return true;
		}
		return true;
	}
	@Override
	public void onDismiss() {
	}
}
