/*
 * Runs one of two jobs, chosen by kind. With kind 0, target is a websocket client and payload is
 * an incoming message. The message's command string selects a handler that updates state on the
 * RoonExtService (zones, current zone, album art, queue, extension version) and pushes changes to
 * the UI through the static MainActivity.instance. With any other kind, target is the activity and
 * payload is a zone ID, and the service is asked to switch to that output. A message that reaches
 * a handler first cancels the connection-check alarm and command timer, and afterwards re-arms the
 * alarm when the extension version allows it.
 */
package com.torlalor.macroon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Gravity;
import android.widget.AbsListView;

import com.google.gson.Gson;
import com.torlalor.macroon.RoonObj.BrowseOptionsItemKey;
import com.torlalor.macroon.RoonObj.LoadItem;
import com.torlalor.macroon.RoonObj.LoadResult;
import com.torlalor.macroon.RoonObj.Macro;
import com.torlalor.macroon.RoonObj.Output;
import com.torlalor.macroon.RoonObj.Zone;
import com.torlalor.macroon.RoonObj.ZoneSeek;
import com.torlalor.macroon.RoonWebSocketThread.RoonWebSocketClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public final class RoonMessageTask implements Runnable
{
	private static final String TAG = "RoonExtService";

	/**
	 * Selects the branch in run(); it also decides how target and payload are cast.
	 */
	public final int kind;
	public final Object target;
	public final Object payload;

	/**
	 * The arguments are ordered target, payload, kind, which differs from the field order.
	 */
	public RoonMessageTask(Object target, Object payload, int kind)
	{
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}

	@Override
	public final void run()
	{
		// 0 handles a socket message; every other value takes the output-switch branch.
		switch (this.kind) {

			case 0:
				RoonWebSocketClient roonWebSocketClient= (RoonWebSocketClient) this.target;
				SocketMessageIn msgIn= (SocketMessageIn) this.payload;
				RoonExtService roon= roonWebSocketClient.thread.service;
				// With no service there is no state to update, so the message is dropped.
				if (roon == null)
					return;

				DebugLog.log(TAG, "onMessage...");
				// A message with no command disconnects with code -101. It returns before the
				// alarm is re-armed at the end, so no connection check stays scheduled.
				if (msgIn == null || msgIn.command == null) {
					roon.disconnectCode = -101;
					roon.disconnectReason = "Invalid Protocol";
					roon.disconnect();
					return;
				}
				// Any valid message proves the link is alive, so the pending connection check and
				// command timeout are cancelled here. The check is re-armed after the handler
				// runs.
				AlarmToDo.cancelAlarm(roon, "ACTION_CHECK_CONNECTION");
				roon.cancelCommandTimer();

				DebugLog.log(TAG, "onMessage: command = " + msgIn.command);
				if (msgIn.command.equals("welcome")) {
					// A welcome without a zones array is ignored without disconnecting.
					if (msgIn.zones != null) {
						DebugLog.log(TAG, "onWelcome: xid = " + msgIn.extension_id + ", version = " + msgIn.version);
						if (msgIn.extension_id == null || msgIn.extension_id.isEmpty()
								|| !msgIn.extension_id.startsWith("com.example.macroon")
								|| msgIn.version == null || msgIn.version.isEmpty())	{
							roon.disconnectCode = -101;
							roon.disconnectReason = "Invalid Protocol";
							roon.disconnect();
						}
						else {
							String[] v;

							int c = 0x00000000;

							// Example: "1.5.2" splits into three parts, and c becomes 0x01, then
							// 0x0105, then 0x010502. A two-part version such as "1.5" leaves valid
							// false.
							v = msgIn.version.split("\\.");

							DebugLog.log(TAG, "v = " + Arrays.toString(v));
							// pack major.minor.patch into one byte each
							boolean valid = false;
							if (v.length == 3) {
								valid = true;
								for (String s : v) {
									try {
										c <<= 8;
										int n = Integer.parseInt(s);
										c += n;
									} catch (NumberFormatException ne) {
										valid = false;
										break;
									}
								}
							}

							// This is assigned before the validity check. On a non-numeric part,
							// the service keeps whatever was packed up to that point.
							roon.extensionVersion = c;

							if (!valid) {
								roon.disconnectCode = -101;
								roon.disconnectReason = "Invalid Protocol";
								roon.disconnect();
							}
							else {
								DebugLog.log(TAG, "roonextversion = 0x" + String.format(Locale.getDefault(), "%08x", roon.extensionVersion));
								// The accepted version is saved in the private "AppData"
								// preferences under "roonextversion".
								SharedPreferences.Editor editor= roon.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit();
								editor.putInt("roonextversion", roon.extensionVersion);
								editor.apply();

								ReconnectWorker.onConnected(roon);

								// An exception report is stored only when its timestamp differs
								// from the saved one, so the same report is not rewritten on every
								// welcome.
								if (msgIn.exception != null && msgIn.exception.timestamp > 0 && msgIn.exception.stack != null) {
									DebugLog.log(TAG, "onWelcome: exception = " + msgIn.exception.stack);

									SharedPreferences sp= roon.getSharedPreferences("AppData", Context.MODE_PRIVATE);
									if (sp.getLong("exception_timestamp", 0) != msgIn.exception.timestamp) {
										editor = sp.edit();
										editor.putLong("exception_timestamp", msgIn.exception.timestamp);
										editor.putString("exception_stack", msgIn.exception.stack);

										editor.apply();
									}
								}

								roon.zones = msgIn.zones;
								// All zones share one receive time, which the seek handling later
								// refreshes per zone.
								long timestamp= System.currentTimeMillis();
								for (Zone z : roon.zones) {
									z.timestamp = timestamp;
								}

								String zoneID= roon.outputId;
								// With an output already chosen, the service is marked dirty and
								// switched to it. Otherwise the user is offered the output
								// selector and the connection is dropped, whether or not an
								// activity exists.
								if (zoneID != null) {
									roon.dirtyFlag = true;
									roon.switchToOutput(zoneID);
								}
								else {
									MainActivity activity= MainActivity.instance;
									if (activity != null) {
										HashMap<String, Output> zones= roon.getOutputMap();

										NowPlayingFragment fragment= activity.findPrimaryFragment();
										if (fragment != null) {
											boolean dialogOpen= false;
											// While the connection dialog is open, no selector is
											// shown. If at least one output is known, the dialog
											// is flagged as dismissed instead.
											if (fragment.connectionDialog != null) {
												dialogOpen = true;

												if (zones.size() > 0) {
													fragment.connectionDialogDismissed = true;
												}
											}
											if (!dialogOpen)
												activity.showOutputSelector(zones);
										}
										else {
											activity.showOutputSelector(zones);
										}
									}

									roon.disconnect();
								}
							}
						}
					}
				}
				else if (msgIn.command.equals("set_image")) {
					// The image key and body are both required; the tag defaults to an empty
					// string for the log and the tag checks.
					if (msgIn.image != null && msgIn.image.image_key != null && msgIn.image.body != null) {

						String s = (msgIn.image.image_tag != null) ? msgIn.image.image_tag : "";
						byte[] artBytes = msgIn.image.body.data;
						// An empty body clears the current album art and its key.
						if (artBytes == null || artBytes.length == 0) {
							roon.albumArt = null;
							roon.albumArtKey = null;
						}
						else {
							boolean unscaled = false;
							// When unscaled data is present, it replaces the body, and the
							// original bitmap is later passed to the activity as b0.
							if (msgIn.image.unscaled != null && msgIn.image.unscaled.data != null && msgIn.image.unscaled.data.length > 0) {
								DebugLog.log(TAG, "onSetImage[" + s + "]: using unscaled");
								artBytes = msgIn.image.unscaled.data;
								unscaled = true;
							}
							Bitmap b = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length);
							if (b == null) {
								DebugLog.log(TAG, "onSetImage[" + s + "]: image could not be decoded");
							}
							else {
								int w = b.getWidth();
								int h = b.getHeight();
								DebugLog.log(TAG, "onSetImage[" + s + "]: w = " + w + ", h = " + h);

								// b0 keeps the unscaled bitmap, b the one used for the notification
								Bitmap b0 = null;
								if (unscaled) {
									b0 = b;
									// Only an unscaled notification image larger than 256 px is
									// shrunk, keeping its aspect ratio. For example, 1000x500
									// becomes 256x128, and 300x600 becomes 128x256, using integer
									// division.
									if ("notification".equals(s) && (h > 256 || w > 256)) {
										if (w >= h) {
											h = h * 256 / w;
											w = 256;
										}
										else {
											w = w * 256 / h;
											h = 256;
										}
										DebugLog.log(TAG, "onSetImage[" + s + "]: scaling notification image: w = " + w + ", h = " + h);
										b = Bitmap.createScaledBitmap(b0, w, h, true);
									}
								}

								MainActivity activity= MainActivity.instance;
								String key = msgIn.image.image_key;
								if (activity != null) {
									QueueFragment fragment= activity.findSecondaryFragment();
									if (fragment != null) {
										// Queue images are queued on the secondary fragment with
										// their key, so it can match them to rows.
										if ("queue_image".equals(s)) {
											QueueFragment.AlbumArtEntry entry= new QueueFragment.AlbumArtEntry();
											entry.bitmap = b;
											entry.imageKey = key;
											fragment.itemEntries.add(entry);
											// The fragment is refreshed only while its list is not
											// scrolling. Otherwise the entry just waits in itemEntries.
											if (fragment.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
												fragment.scheduleDelayedUpdate();
											}
										}
									}
								}

								// Queue images go into the shared cache. When the queue view has
								// asked for images, the service is asked for more.
								if ("queue_image".equals(s)) {
									RoonExtService.imageCache.put(msgIn.image.image_key, b);
									if (roon.queueRequested) {
										roon.requestQueueImages(1);
									}
								}
								else {
									// pendingArt takes only images that fit within 256 px and
									// answer the outstanding notification request.
									if (w <= 256 && h <= 256 && msgIn.image.image_key.equals(roon.pendingImageKey)) {
										roon.pendingArt = b;
									}
									// An image for the current track updates albumArt only when it
									// fits within 256 px. The notification is rebuilt here only
									// when no poll is pending, while the activity gets the image
									// in any case.
									if (roon.currentZone != null && roon.currentZone.now_playing != null && msgIn.image.image_key.equals(roon.currentZone.now_playing.image_key)) {
										boolean benotification = false;
										if (w <= 256 && h <= 256) {
											roon.albumArt = b;
											roon.albumArtKey = msgIn.image.image_key;
											benotification = true;
										}
										if (benotification && roon.pollHandler == null) {
											roon.buildNotification();
										}
										activity = MainActivity.instance;
										if (activity != null) {
											activity.updateAlbumArt(b, msgIn.image.image_key, b0);
										}
									}
									else if (roon.pollHandler != null) {
										roon.cancelPollTimer();
										roon.onZonesChanged();
									}
								}
							}
						}
					}
				}
				else if (msgIn.command.equals("zones_changed")) {
					if (msgIn.zones != null) {
						DebugLog.log(TAG, "onZonesChanged...");

						boolean currentZoneChange= false;
						// Removed zones are cut from the array by copying around index j. For
						// example, with length 4 and j 1, elements 0 and 2..3 form a new array of
						// length 3. Removing the current zone flags a change.
						if (msgIn.zones_removed != null) {
							for (String zoneId : msgIn.zones_removed) {
								if (zoneId.equals(roon.currentZone.zone_id)) {
									currentZoneChange = true;
								}

								for (int j = 0; j < roon.zones.length; j++) {
									if (roon.zones[j].zone_id.equals(zoneId)) {
										DebugLog.log(TAG, "onZonesChanged: removing zone: " + roon.zones[j].display_name);
										Zone[] zones = new Zone[roon.zones.length - 1];
										System.arraycopy(roon.zones, 0, zones, 0, j);
										System.arraycopy(roon.zones, j + 1, zones, j, roon.zones.length - j - 1);
										roon.zones = zones;
										break;
									}
								}
							}
						}

						long timestamp= System.currentTimeMillis();
						// Each incoming zone replaces every entry with the same ID, or is appended
						// when none matches. Touching the current zone flags a change.
						for (Zone z : msgIn.zones) {
							z.timestamp = timestamp;

							boolean found = false;
							for (int j = 0; j < roon.zones.length; j++) {
								if (roon.zones[j].zone_id.equals(z.zone_id)) {
									roon.zones[j] = z;
									found = true;
								}
							}

							if (!found) {
								DebugLog.log(TAG, "onZonesChanged: adding zone: " + z.display_name);
								roon.zones = Arrays.copyOf(roon.zones, roon.zones.length + 1);
								roon.zones[roon.zones.length - 1] = z;
							}

							if (z.zone_id.equals(roon.currentZone.zone_id)) {
								currentZoneChange = true;
							}
						}

						if (currentZoneChange) {
							// The current zone is looked up again by outputId. If that output has
							// vanished, the service disconnects.
							Zone z = roon.findZone(roon.zones, roon.outputId);
							if (z != null) {
								String oldImageKey = "";
								if (roon.currentZone.now_playing != null && roon.currentZone.now_playing.image_key != null) {
									oldImageKey = roon.currentZone.now_playing.image_key;
								}
								String newImageKey = "";
								if (z.now_playing != null && z.now_playing.image_key != null) {
									newImageKey = z.now_playing.image_key;
								}
								boolean changed = !oldImageKey.equals(newImageKey);

								// The poll task is restarted 300 ms out on each change, so a burst
								// of zone updates leads to one delayed update.
								roon.cancelPollTimer();
								roon.pollHandler = new Handler();
								roon.pollTask = new ServiceActionTask(roon, 4);
								roon.pollHandler.postDelayed(roon.pollTask, 300);

								if (changed) {
									if (roon.socketClient != null) {
										// A new artwork key triggers one 256-px notification image
										// request. Recording pendingImageKey stops repeated
										// changes from asking for the same key again, and clearing
										// pendingArt drops art for the previous key.
										if (z.now_playing != null && z.now_playing.image_key != null && !z.now_playing.image_key.equals(roon.pendingImageKey)) {
											SocketMessageOut msgOut= new SocketMessageOut();
											msgOut.command = "get_image";
											msgOut.image_key = z.now_playing.image_key;
											msgOut.image_size = 256;
											msgOut.image_tag = "notification";
											roon.socketClient.send(msgOut);
											roon.pendingImageKey = z.now_playing.image_key;
											roon.pendingArt = null;
										}
									}
								}
							}
							else {
								roon.disconnect();
							}
						}
					}
				}
				else if (msgIn.command.equals("zones_seek_changed")) {
					DebugLog.log(TAG, "onZonesSeekChanged...");
					DebugLog.log(TAG, "msgIn = " + new Gson().toJson(msgIn));

					// Seek position and remaining queue time are written both into the zone list
					// and into currentZone, each with a fresh timestamp. Only the current zone
					// rebuilds the notification.
					if (msgIn.zones_seek_changed != null) {
						for (ZoneSeek zs : msgIn.zones_seek_changed) {
							for (Zone z : roon.zones) {
								if (z.zone_id.equals(zs.zone_id)) {
									if (z.now_playing != null) {
										z.now_playing.seek_position = zs.seek_position;
									}
									z.queue_time_remaining = zs.queue_time_remaining;
									// The position is extrapolated from this time on.
									z.timestamp = System.currentTimeMillis();
								}
							}

							if (roon.currentZone.zone_id.equals(zs.zone_id)) {
								if (roon.currentZone.now_playing != null) {
									roon.currentZone.now_playing.seek_position = zs.seek_position;
								}
								roon.currentZone.queue_time_remaining = zs.queue_time_remaining;
								roon.currentZone.timestamp = System.currentTimeMillis();

								roon.buildNotification();
							}
						}
					}
				}
				else if (msgIn.command.equals("keep_alive")) {
					DebugLog.log(TAG, "onKeepAlive...");
				}
				else if (msgIn.command.equals("queue_changed")) {
					// Queue changes for zones other than the current one are ignored.
					if (msgIn.queue_zone_id != null && msgIn.queue_zone_id.length() != 0) {
						if (roon.currentZone != null && msgIn.queue_zone_id.equals(roon.currentZone.zone_id)) {
							// A change notice without items only asks for the full queue. The
							// reply carries the items and takes the else branch.
							if (msgIn.queue_items == null) {
								DebugLog.log(TAG, "onQueueChanged: queue changed, queue_zone_id = " + msgIn.queue_zone_id);
								RoonWebSocketThread socketClient = roon.socketClient;
								if (socketClient != null) {
									SocketMessageOut msgOut= new SocketMessageOut();
									msgOut.command = "get_queue";
									msgOut.zone_id = roon.currentZone.zone_id;
									socketClient.send(msgOut);
								}
							}
							else {
								// The stored queue and its limit are replaced together before the
								// fragment redraws from them.
								roon.queue = msgIn.queue_items;
								roon.maxQueueItems = msgIn.max_queue_items;

								MainActivity activity= MainActivity.instance;
								if (activity != null) {
									QueueFragment fragment= activity.findSecondaryFragment();
									if (fragment != null) {
										fragment.updateQueue(false);
									}
								}

								if (roon.queueRequested) {
									roon.requestQueueImages(3);
								}
							}
						}
					}
				}
				else if (msgIn.command.equals("load_result")) {
					// The tag from the request decides which menu the loaded items fill.
					if (msgIn.load_result != null && msgIn.load_result.items != null && msgIn.tag != null) {
						String json= new Gson().toJson(msgIn.load_result);
						DebugLog.log(TAG, "onLoadResult: tag = " + msgIn.tag + ", result = " + json);

						MainActivity activity= MainActivity.instance;
						if (activity != null) {
							String tag= msgIn.tag;
							LoadResult loadResult= msgIn.load_result;
							LoadItem[] items= loadResult.items;
							// An empty item list shows nothing, which also guarantees that
							// items[0] exists below.
							if (items != null && items.length != 0) {
								String[] titles= new String[items.length];
								int j= 0;
								for (LoadItem item : items)
									titles[j++] = item.title;
								MenuPopup menu;

								if (tag.equals("menu_library_iradio")) {
									menu = new MenuPopup(activity, R.layout.menu_iradio,
											new InternetRadioMenuListener(activity, loadResult),
											0,
											0,
											titles,
											null,
											null);
									menu.show(activity.radioButton, Gravity.BOTTOM|Gravity.LEFT, 0);
								}
								else if (tag.equals("menu_library_playlists")) {
									menu = new MenuPopup(activity, R.layout.menu_playlists,
											new PlaylistMenuClickListener(activity, loadResult),
											0,
											0,
											titles,
											null,
											null);
									menu.show(activity.radioButton, Gravity.BOTTOM|Gravity.LEFT, 0);
								}
								else if (tag.startsWith("menu_library_playlist_items|")) {
									tag = tag.substring(tag.indexOf('|') + 1);
									String itemKey = loadResult.items[0].item_key;
									RoonExtService roonExtService = RoonExtService.instance;
									if (roonExtService != null) {
										BrowseOptionsItemKey options = new BrowseOptionsItemKey();
										options.hierarchy = "playlists";
										options.item_key = itemKey;

										roonExtService.browseAndLoad(options, "menu_library_playlist_actions|" + tag);
									}
								}
								else if (tag.startsWith("menu_library_playlist_actions|")) {
									// The last loaded action is left out of the menu, and the
									// playlist name from the tag is passed to the popup.
									titles = Arrays.copyOf(titles, titles.length - 1);
									String playlist = tag.substring(tag.indexOf('|') + 1);
									menu = new MenuPopup(activity, R.layout.menu_play_actions,
											new PlaylistPlayClickListener(activity, loadResult),
											0,
											0,
											titles,
											null,
											playlist);
									menu.show(activity.radioButton, Gravity.BOTTOM|Gravity.LEFT, 0);
								}
							}
						}
					}
				}
				else if (msgIn.command.equals("get_macros_result")) {
					// An empty or missing macro list shows no menu.
					if (msgIn.get_macro_result != null && msgIn.get_macro_result.length != 0) {
						MainActivity activity= MainActivity.instance;
						if (activity != null) {
							Macro[] macros= msgIn.get_macro_result;
							String[] names= new String[macros.length];
							for (int i = 0; i < macros.length; i++)
								names[i] = macros[i].display_name;
							MenuPopup menu= new MenuPopup(activity, R.layout.menu_macros,
									new MacroMenuListener(activity, macros),
									0,
									0,
									names,
									null,
									null);
							menu.show(activity.macrosButton, Gravity.BOTTOM|Gravity.RIGHT, 0);
						}
					}
				}

				// 0x00000500 is version 0.5.0 in the packed form. From that version on, a
				// connection check is scheduled 60 s after each handled message.
				if (roon.extensionVersion >= 0x00000500)
					AlarmToDo.scheduleAlarm(roon, 60000, "ACTION_CHECK_CONNECTION");

				break;

			default:
				MainActivity mainActivity= (MainActivity) this.target;
				String zoneID= (String) this.payload;
				// The activity is recorded as the current instance before the switch. Without a
				// running service, nothing more happens.
				MainActivity.instance= mainActivity;
				RoonExtService roonExtService= RoonExtService.instance;
				if (roonExtService != null) {
					roonExtService.switchToOutput(zoneID);
				}
				break;
		}
	}
}
