/*
 * Holds one incoming socket message: a command with tag, extension id, timestamp and version, plus
 * payload fields for zones, seek changes, queue items, browse results, images, exceptions and
 * macros.
 */
package com.torlalor.macroon;

final class SocketMessageIn {
	public String command;
	public String extension_id;
	public String tag;
	public long timestamp;
	public String[] zones_removed;
	public String version;
	public int max_queue_items;
	public String queue_zone_id;
	public RoonObj.Image image;
	public RoonObj.ZoneSeek[] zones_seek_changed;
	public RoonObj.QueueItem[] queue_items;
	public RoonObj.LoadResult load_result;
	public RoonObj.ExtException exception;
public RoonObj.Macro[] get_macro_result;

	public RoonObj.Zone[] zones;
}
