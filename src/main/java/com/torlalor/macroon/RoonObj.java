package com.torlalor.macroon;

// Represents Roon objects used by the client
final class RoonObj {
// Object - Macro
public static class Macro {
	/**
	 * Plain holders for the values the client exchanges; fields never assigned stay null, 0 or
	 * false.
	 */
	public String id; // macro id - string
	public String display_name; // macro display name - string
}

	// Object - Load result
public static class LoadResult {
	/**
	 * list describes the container as a whole, items holds the loaded entries.
	 */
	public LoadList list; // Container
	public LoadItem[] items; // Collection
	public long offset;
}

	// Object - Load (List)
public static class LoadList {
	public String title;
	public String subtitle;
	public String image_key;
	public long level;
	public long count;
}

	// Object - Load (Collection)
public static class LoadItem {
	public String title;
	public String subtitle;
	public String image_key;
	public String item_key;
	public String hint;
}

	// Object - Browse options
public static class BrowseOptions {
	/**
	 * Carries every browse option in one class; unset ints stay 0 and booleans false.
	 */
	public String hierarchy;
	public String multi_session_key;
	public String item_key;
	public String zone_or_output_id;
	public String input;
	public int set_display_offset;
	public boolean pop_all;
	public int pop_levels;
	public boolean refresh_list;
}

/**
 * Shared fields for browse requests; SocketMessageOut.browse_options has this type, so either
 * subclass below can be sent through it.
 */
public static class BrowseOptionsBase {
	public String zone_or_output_id;
	public String hierarchy;
}

public static class BrowseOptionsItemKey extends BrowseOptionsBase {
	public String item_key;
}

public static class BrowseOptionsPopAll extends BrowseOptionsBase {
	public boolean pop_all;
}

public static class Image {
	/**
	 * body and unscaled share the Body type, a type string plus raw bytes.
	 */
	public Body body;
	public String content_type;
	public String image_key;
	public String image_tag;
	public Body unscaled;
}
	// Object - App exception
public static class ExtException {
	public String stack; // stack trace
	public long timestamp; // timestamp
}

	// Object - Sleep Timer
public static class SleepTimer {
	public long time;
	public boolean standby;
	public boolean fadeout;
}

	// Object - Queue item
public static class QueueItem {
	/**
	 * one_line, two_line and three_line all use Lines; any line field not set stays null.
	 */
	public long queue_item_id; // queue item id
	public Lines one_line; // 1-line info
	public Lines two_line; // 2-line info
	public Lines three_line; // 3-line info
	public String image_key; // cover image
	public long length;
}

	// Object - Zone seek
public static class ZoneSeek {
	public String zone_id; // zone id
	public long queue_time_remaining; // queue time remaining
	public long seek_position; // raw seek position
}

	public static class Body {
		public String type;
		public byte[] data;
	}

	// Object - Zone
public static class Zone {
	public String zone_id; // zone id
	public String display_name; // display name
	public String state; // state
	public boolean is_next_allowed; // is next allowed
	public boolean is_pause_allowed; // is pause allowed
	public boolean is_previous_allowed; // is previous allowed
	public Output[] outputs; // outputs
	public NowPlaying now_playing; // now playing
	public Settings settings; // settings
	public long queue_time_remaining; // queue time remaining
	public long timestamp;
}

	// Object - Settings - radio
public static class SettingsRadio {
	public boolean auto_radio;
}

	// Object - Settings - loop
public static class SettingsLoop {
	public String loop;
}

	// Object - Settings - shuffle
public static class SettingsShuffle {
	public boolean shuffle;
}
	// Object - Settings
public static class Settings {
	/**
	 * Holds all three settings together inside Zone; SettingsRadio, SettingsLoop and
	 * SettingsShuffle each carry one of them separately in SocketMessageOut.
	 */
	public boolean auto_radio;
	public String loop;
	public boolean shuffle;
}

	// Object - Output
public static class Output {
	public String output_id; // ID
	public String zone_id; // Zone ID
	public String display_name; // Display name
	public Volume volume; // Volume info
	public SleepTimer sleep_timer; // Sleep timer info
	public String[] can_group_with_output_ids; // IDs of outputs that this can group
	public SourceControl[] source_controls;
}

	// Object - Source Control
public static class SourceControl {
	public String control_key;
	public String display_name;
	public String status;
	public boolean supports_standby;
}

	// Object - Set volume
public static class SetVolume {
	public String output_id; // id of output
	public float value; // volume value
	public boolean absolute; // absolute
}
	// Object - Volume
public static class Volume {
	public String type; // volume type
	public float min; // minimum
	public float max; // maximum
	public float value; // volume value
	public float step; // step value
	public boolean is_muted; // is muted
	public float hard_limit_min;
	public float hard_limit_max;
	public float soft_limit;
}

	// Object - Now playing
public static class NowPlaying {
	public long length;
	public long seek_position; // raw seek position
	public Lines one_line; // 1-line title
	public Lines two_line; // 2-line title
	public Lines three_line; // 3-line title
	public String image_key; // cover image
	public String[] artist_image_keys; // artist images
}

	// Object - Lines
public static class Lines {
	public String line1;
	public String line2;
	public String line3;
}
}
