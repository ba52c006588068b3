/*
 * Holds one outgoing socket message: a command and tag plus the arguments that command needs, such
 * as zone, output, image, volume, sleep-timer, browse, macro or playback-setting values.
 */
package com.torlalor.macroon;

final class SocketMessageOut {
	/*
	 * 所有string field初始为null
	 */
	public String command;
	public String tag;
public String image_key;
	public int image_size;
public String image_tag;
	public String zone_id;
	public String zone_id_dest;
	public String output_id;
public RoonObj.SleepTimer sleep_timer;
	public long queue_item_id;

	public RoonObj.SetVolume[] set_volumes;
	/**
	 * Declared as the base type, so BrowseOptionsItemKey or BrowseOptionsPopAll instances can be
	 * assigned here.
	 */
	public RoonObj.BrowseOptionsBase browse_options;
public String macro_id;


public RoonObj.SettingsRadio settings_radio;
public RoonObj.SettingsLoop settings_loop;
public RoonObj.SettingsShuffle settings_shuffle;
}
