// Stand-in for the real extension, for runs and tests; not part of the app. A plain JVM server
// (Java-WebSocket + Gson, no Android) that speaks the app's JSON protocol over one WebSocket: it keeps
// the zones, queues, radio stations, playlists and macros of extension-data.json in memory, applies
// each command the app sends to them and answers from them. It also answers SOOD discovery over UDP.
package extension;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

public final class ExtensionServer {

	// ---- Data model. Field names are the JSON names the app reads (its RoonObj). ----
	static final class Lines { String line1, line2, line3; }
	static final class Volume {
		String type; float min, max, value, step; boolean is_muted;
		float hard_limit_min, hard_limit_max, soft_limit;
	}
	static final class SourceControl { String control_key, display_name, status; boolean supports_standby; }
	static final class SleepTimer { long time; boolean standby, fadeout; }
	static final class Output {
		String output_id, zone_id, display_name; Volume volume; SleepTimer sleep_timer;
		List<String> can_group_with_output_ids; List<SourceControl> source_controls;
	}
	static final class Settings { Boolean shuffle; String loop; Boolean auto_radio; }
	static final class Item { long queue_item_id; Lines one_line, two_line, three_line; String image_key; long length; }
	static final class NowPlaying { Lines one_line, two_line, three_line; String image_key; long length, seek_position; }
	static final class Zone {
		String zone_id, display_name, state;
		boolean is_next_allowed, is_previous_allowed, is_pause_allowed, is_play_allowed;
		List<Output> outputs; NowPlaying now_playing; Settings settings;
		long queue_time_remaining; int queue_items_remaining;
		transient List<Item> queue = new ArrayList<>();   // queue.get(0) is the track now playing
		transient List<Item> history = new ArrayList<>(); // the tracks played before it, for "prev"
	}
	static final class Station { String id, title, subtitle, image_key; }
	static final class Playlist { String id, title, image_key; List<String> actions; List<Item> tracks; }
	static final class Macro { String id, display_name; List<JsonObject> commands; }
	static final class Data {
		String extension_id, version, display_name; int max_queue_items;
		List<Zone> zones; Map<String, List<Item>> queues; List<Station> radio_stations;
		List<Playlist> playlists; List<Macro> macros; Map<String, String> images;
	}
	// Every incoming command (the app's SocketMessageOut); absent fields stay null or 0.
	static final class Cmd {
		String command, tag, zone_id, zone_id_dest, output_id, image_key, image_tag, macro_id;
		int image_size; long queue_item_id; List<SetVolume> set_volumes; SleepTimer sleep_timer;
		Options browse_options; Settings settings_shuffle, settings_loop, settings_radio;
	}
	static final class SetVolume { String output_id; float value; boolean absolute; }
	static final class Options { String hierarchy, item_key, zone_or_output_id; boolean pop_all; }

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final String DEFAULT_DATA = "stubs/extension/extension-data.json";
	private static final List<String> LOOPS = List.of("disabled", "loop", "loop_one");

	private final Data data;
	private final InetSocketAddress address;
	private final int udpPortWanted;
	private final Ws ws;
	private DatagramSocket udp;
	private ScheduledExecutorService ticker;
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Exception startError;
	private final List<String> received = new CopyOnWriteArrayList<>();
	private final Set<Zone> dirtyZones = new LinkedHashSet<>();
	private final Set<String> dirtyQueues = new LinkedHashSet<>();
	private final Random random = new Random(7);
	private long nextItemId = 1;

	/** address: where the WebSocket listens (port 0: any free one); udpPort: SOOD port on the same
	 *  host (0: any free one, -1: no discovery); data: the JSON data (read and closed here). */
	public ExtensionServer(InetSocketAddress address, int udpPort, InputStream data) throws IOException {
		try (Reader r = new InputStreamReader(data, StandardCharsets.UTF_8)) {
			this.data = GSON.fromJson(r, Data.class);
		}
		this.address = address;
		this.udpPortWanted = udpPort;
		this.ws = new Ws(address);
		load();
	}

	/** dataFile null: the default data ({@link #openDefaultData()}). */
	public ExtensionServer(InetSocketAddress address, int udpPort, Path dataFile) throws IOException {
		this(address, udpPort, dataFile != null ? Files.newInputStream(dataFile) : openDefaultData());
	}

	/** Default data, SOOD on any free UDP port. */
	public ExtensionServer(InetSocketAddress address) throws IOException {
		this(address, 0, (Path) null);
	}

	/** -Dextension.data=PATH, else the class path resource extension/extension-data.json, else
	 *  stubs/extension/extension-data.json under the working dir or the project (target/x/..). */
	public static InputStream openDefaultData() throws IOException {
		String prop = System.getProperty("extension.data");
		if (prop != null) return Files.newInputStream(Paths.get(prop));
		InputStream in = ExtensionServer.class.getResourceAsStream("extension-data.json");
		if (in != null) return in;
		Path p = Paths.get(DEFAULT_DATA);
		if (!Files.exists(p)) {
			try {
				Path classes = Paths.get(ExtensionServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				p = classes.getParent().getParent().resolve(DEFAULT_DATA);
			} catch (Exception ignored) { }
		}
		return Files.newInputStream(p);
	}

	// ---- Life cycle and what tests may look at ----

	/** Binds the WebSocket and the SOOD socket; returns once both listen. */
	public void start() throws IOException {
		ws.start();
		try {
			if (!started.await(10, TimeUnit.SECONDS)) throw new IOException("WebSocket server did not start");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		if (startError != null) throw new IOException("WebSocket server failed to start", startError);
		if (udpPortWanted >= 0) {
			udp = new DatagramSocket(new InetSocketAddress(address.getAddress(), udpPortWanted));
			Thread t = new Thread(this::soodLoop, "extension-sood");
			t.setDaemon(true);
			t.start();
		}
		ticker = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "extension-ticker");
			t.setDaemon(true);
			return t;
		});
		ticker.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
		log("listening on ws://" + address.getHostString() + ":" + getPort() + ", SOOD on udp " + getUdpPort());
	}

	public void stop() {
		if (ticker != null) ticker.shutdownNow();
		if (udp != null) udp.close();
		try {
			ws.stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The WebSocket port (the bound one once started, also after asking for port 0). */
	public int getPort() { return ws.getPort(); }

	/** The bound SOOD port, or -1 without discovery. */
	public int getUdpPort() { return udp != null ? udp.getLocalPort() : -1; }

	/** Every text message the clients sent, as received, in order. */
	public List<String> getReceived() { return received; }

	/** The zone (by zone or output id) as the app would get it, or null. */
	public synchronized String zoneJson(String zoneOrOutputId) {
		Zone z = zone(zoneOrOutputId);
		return z == null ? null : GSON.toJson(z);
	}

	/** Closes every client connection (what "restart" does). */
	public void closeConnections() {
		for (WebSocket c : ws.getConnections()) c.close(1001, "extension restarting");
	}

	private final class Ws extends WebSocketServer {
		Ws(InetSocketAddress a) {
			super(a);
			setReuseAddr(true);
		}
		@Override public void onStart() { started.countDown(); }
		@Override public void onOpen(WebSocket c, ClientHandshake h) {
			log("client connected: " + c.getRemoteSocketAddress());
			synchronized (ExtensionServer.this) {
				c.send(msg("welcome", "extension_id", data.extension_id, "version", data.version, "zones", data.zones));
			}
		}
		@Override public void onMessage(WebSocket c, String text) {
			received.add(text);
			onText(c, text);
		}
		@Override public void onClose(WebSocket c, int code, String reason, boolean remote) {
			log("client closed: " + code + " " + reason);
		}
		@Override public void onError(WebSocket c, Exception e) {
			log("error: " + e);
			if (c == null && started.getCount() > 0) {
				startError = e;
				started.countDown();
			}
		}
	}

	// ---- Loading ----

	private void load() {
		if (data.max_queue_items <= 0) data.max_queue_items = 100;
		if (data.queues == null) data.queues = new HashMap<>();
		if (data.radio_stations == null) data.radio_stations = new ArrayList<>();
		if (data.playlists == null) data.playlists = new ArrayList<>();
		if (data.macros == null) data.macros = new ArrayList<>();
		if (data.images == null) data.images = new HashMap<>();
		for (List<Item> q : data.queues.values())
			for (Item i : q) nextItemId = Math.max(nextItemId, i.queue_item_id + 1);
		List<String> allOutputs = new ArrayList<>();
		for (Zone z : data.zones) for (Output o : z.outputs) allOutputs.add(o.output_id);
		for (Zone z : data.zones) {
			if (z.settings == null) z.settings = new Settings();
			if (z.settings.shuffle == null) z.settings.shuffle = false;
			if (z.settings.auto_radio == null) z.settings.auto_radio = false;
			if (!LOOPS.contains(z.settings.loop)) z.settings.loop = "disabled";
			for (Output o : z.outputs) {
				o.zone_id = z.zone_id;
				if (o.can_group_with_output_ids == null) o.can_group_with_output_ids = allOutputs;
				if (o.source_controls == null) o.source_controls = new ArrayList<>();
				if (o.volume != null && o.volume.hard_limit_min == 0 && o.volume.hard_limit_max == 0) {
					o.volume.hard_limit_min = o.volume.min;
					o.volume.hard_limit_max = o.volume.max;
				}
			}
			for (Item i : data.queues.getOrDefault(z.zone_id, List.of())) z.queue.add(lines(i));
			NowPlaying np = z.now_playing;
			if (np != null && (z.queue.isEmpty() || z.queue.get(0).length != np.length
					|| !Objects.equals(z.queue.get(0).image_key, np.image_key))) {
				Item i = convert(np, Item.class); // now playing is not the queue's head: make it so
				i.queue_item_id = nextItemId++;
				z.queue.add(0, lines(i));
			}
			setHead(z);
			if (np != null && z.now_playing != null) z.now_playing.seek_position = np.seek_position;
			if (z.state == null || z.now_playing == null) z.state = "stopped";
			refresh(z);
		}
		for (Playlist p : data.playlists) for (Item i : p.tracks) lines(i);
	}

	/** Fills one_line and two_line from three_line. */
	private static Item lines(Item i) {
		if (i.three_line == null) i.three_line = new Lines();
		Lines l = i.three_line;
		if (i.two_line == null) i.two_line = convert(map("line1", l.line1, "line2", l.line2), Lines.class);
		if (i.one_line == null) i.one_line = convert(map("line1", l.line2 == null ? l.line1 : l.line1 + " - " + l.line2), Lines.class);
		return i;
	}

	private Item copy(Item src) {
		Item i = convert(src, Item.class);
		i.queue_item_id = nextItemId++;
		return i;
	}

	private static <T> T convert(Object o, Class<T> type) {
		return GSON.fromJson(GSON.toJson(o), type);
	}

	// ---- Zone state ----

	private Zone zone(String zoneOrOutputId) {
		for (Zone z : data.zones) {
			if (z.zone_id.equals(zoneOrOutputId)) return z;
			for (Output o : z.outputs) if (o.output_id.equals(zoneOrOutputId)) return z;
		}
		return null;
	}

	private Output output(String outputId) {
		for (Zone z : data.zones) for (Output o : z.outputs) if (o.output_id.equals(outputId)) return o;
		return null;
	}

	/** now_playing is the queue's head, from its start; an empty queue stops the zone. */
	private static void setHead(Zone z) {
		z.now_playing = z.queue.isEmpty() ? null : convert(z.queue.get(0), NowPlaying.class);
		if (z.now_playing == null) z.state = "stopped";
	}

	/** Recomputes what the app reads but the data does not state. */
	private static void refresh(Zone z) {
		boolean has = !z.queue.isEmpty(), playing = "playing".equals(z.state);
		z.is_play_allowed = has && !playing;
		z.is_pause_allowed = has && playing;
		z.is_previous_allowed = has;
		z.is_next_allowed = z.queue.size() > 1 || (has && z.queue.get(0).length > 0 && "loop".equals(z.settings.loop));
		long total = 0;
		for (Item i : z.queue) total += i.length;
		z.queue_time_remaining = Math.max(0, total - (z.now_playing != null ? z.now_playing.seek_position : 0));
		z.queue_items_remaining = z.queue.size();
	}

	private void changed(Zone z, boolean queueChanged) {
		refresh(z);
		dirtyZones.add(z);
		if (queueChanged) dirtyQueues.add(z.zone_id);
	}

	/** Broadcasts zones_changed with the zones changed since the last flush, and a queue_changed
	 *  without items (the app then asks with get_queue) for each changed queue. */
	private void flush() {
		if (!dirtyZones.isEmpty())
			ws.broadcast(msg("zones_changed", "zones", new ArrayList<>(dirtyZones), "zones_removed", new String[0]));
		for (String id : dirtyQueues) ws.broadcast(msg("queue_changed", "queue_zone_id", id));
		dirtyZones.clear();
		dirtyQueues.clear();
	}

	/** Plays what is at the queue's head; wakes outputs from standby. */
	private void play(Zone z) {
		if (z.now_playing == null) return;
		z.state = "playing";
		for (Output o : z.outputs)
			for (SourceControl sc : o.source_controls) if ("standby".equals(sc.status)) sc.status = "selected";
		changed(z, false);
	}

	private void pause(Zone z) {
		if ("playing".equals(z.state)) z.state = "paused";
		changed(z, false);
	}

	/** Next track; with loop "loop" the played tracks come round again. */
	private void advance(Zone z) {
		z.history.add(z.queue.remove(0));
		if (z.queue.isEmpty() && "loop".equals(z.settings.loop)) {
			z.queue.addAll(z.history);
			z.history.clear();
		}
		setHead(z);
		changed(z, true);
		play(z);
	}

	/** Back to the track's start, or (within its first 3 s) to the track before. */
	private void previous(Zone z) {
		if (z.now_playing == null) return;
		if (z.now_playing.seek_position > 3 || z.history.isEmpty()) {
			z.now_playing.seek_position = 0;
			changed(z, false);
		} else {
			z.queue.add(0, z.history.remove(z.history.size() - 1));
			setHead(z);
			changed(z, true);
			play(z);
		}
	}

	/** Replaces the zone's queue with items and plays the first. */
	private void playNow(Zone z, List<Item> items) {
		z.queue = new ArrayList<>(items);
		z.history = new ArrayList<>();
		setHead(z);
		changed(z, true);
		play(z);
	}

	/** Source controls that support it go to standby and the zone stops; without any, it pauses. */
	private void standby(Output o) {
		Zone z = zone(o.output_id);
		if (o.source_controls.stream().noneMatch(sc -> sc.supports_standby)) {
			pause(z);
			return;
		}
		for (SourceControl sc : o.source_controls) if (sc.supports_standby) sc.status = "standby";
		if (z.now_playing != null) z.state = "stopped";
		changed(z, false);
	}

	/** Every second: moves playing zones on, ends tracks, fires sleep timers. */
	private synchronized void tick() {
		try {
			long now = System.currentTimeMillis();
			List<Map<String, Object>> seeks = new ArrayList<>();
			for (Zone z : data.zones) {
				for (Output o : z.outputs) {
					SleepTimer t = o.sleep_timer; // with fadeout the app sends the time the fade starts
					if (t == null || now < Math.abs(t.time) + (t.fadeout ? 30000 : 0)) continue;
					log("sleep timer ends on " + o.output_id);
					o.sleep_timer = null;
					if (t.standby) standby(o); else pause(z);
				}
				NowPlaying np = z.now_playing;
				if (!"playing".equals(z.state) || np == null) continue;
				if (++np.seek_position < np.length || np.length == 0) {
					refresh(z);
					seeks.add(map("zone_id", z.zone_id, "seek_position", np.seek_position, "queue_time_remaining", z.queue_time_remaining));
				} else if (!"loop_one".equals(z.settings.loop) && z.is_next_allowed) {
					advance(z);
				} else {
					np.seek_position = 0;
					if (!"loop_one".equals(z.settings.loop)) z.state = "stopped";
					changed(z, false);
				}
			}
			if (!seeks.isEmpty()) ws.broadcast(msg("zones_seek_changed", "zones_seek_changed", seeks));
			flush();
		} catch (RuntimeException e) {
			log("tick failed: " + e);
		}
	}

	// ---- Commands ----

	private synchronized void onText(WebSocket conn, String text) {
		try {
			Cmd c = GSON.fromJson(text, Cmd.class);
			if (c == null || c.command == null) {
				log("message without command: " + text);
				return;
			}
			log("<- " + (c.command.equals("get_image") ? "get_image " + c.image_key + " " + c.image_size : text));
			handle(conn, c);
		} catch (RuntimeException e) {
			log("failed: " + text + ": " + e);
		}
		flush();
	}

	/** conn is null for the commands of a macro (no direct answers then). */
	private void handle(WebSocket conn, Cmd c) {
		Zone z = zone(c.zone_id);
		Output out = output(c.output_id);
		switch (c.command) {
			case "keep_alive":
				send(conn, msg("keep_alive"));
				break;
			case "get_zone":
				if (z != null) send(conn, msg("zones_changed", "zones", List.of(z), "zones_removed", new String[0]));
				break;
			case "get_queue":
				if (z != null) send(conn, msg("queue_changed", "queue_zone_id", z.zone_id, "queue_items",
						z.queue.subList(0, Math.min(z.queue.size(), data.max_queue_items)), "max_queue_items", data.max_queue_items));
				break;
			case "get_image":
				byte[] image = png(c.image_key, c.image_size > 0 ? Math.min(c.image_size, 2048) : 256);
				send(conn, msg("set_image", "image", map("image_key", c.image_key, "image_tag", c.image_tag,
						"content_type", "image/png", "body", map("type", "image/png", "data", image))));
				break;
			case "play": if (z != null) play(z); break;
			case "pause": if (z != null) pause(z); break;
			case "next": if (z != null && z.is_next_allowed) advance(z); break;
			case "prev": if (z != null) previous(z); break;
			case "set_volumes":
				if (c.set_volumes != null) for (SetVolume sv : c.set_volumes) setVolume(sv);
				break;
			case "change_settings":
				if (z == null) break;
				if (c.settings_shuffle != null && c.settings_shuffle.shuffle != null) z.settings.shuffle = c.settings_shuffle.shuffle;
				if (c.settings_radio != null && c.settings_radio.auto_radio != null) z.settings.auto_radio = c.settings_radio.auto_radio;
				if (c.settings_loop != null && "next".equals(c.settings_loop.loop))
					z.settings.loop = LOOPS.get((LOOPS.indexOf(z.settings.loop) + 1) % LOOPS.size());
				else if (c.settings_loop != null && LOOPS.contains(c.settings_loop.loop))
					z.settings.loop = c.settings_loop.loop;
				changed(z, false);
				break;
			case "set_timer": // time: when it ends, in ms since the epoch; 0 cancels
				if (out == null) break;
				out.sleep_timer = c.sleep_timer == null || c.sleep_timer.time == 0 ? null : c.sleep_timer;
				changed(zone(out.output_id), false);
				break;
			case "standby":
				if (out != null) standby(out);
				break;
			case "transfer_zone": { // the queue (and where it is) moves over; the source zone stops
				Zone dest = zone(c.zone_id_dest);
				if (z == null || dest == null || z == dest) break;
				dest.queue = z.queue;
				dest.history = z.history;
				dest.now_playing = z.now_playing;
				dest.state = z.state;
				z.queue = new ArrayList<>();
				z.history = new ArrayList<>();
				setHead(z);
				changed(z, true);
				changed(dest, true);
				break;
			}
			case "play_from_here": { // the item plays; the items before it go to the history
				if (z == null || z.queue.stream().noneMatch(i -> i.queue_item_id == c.queue_item_id)) break;
				while (z.queue.get(0).queue_item_id != c.queue_item_id) z.history.add(z.queue.remove(0));
				setHead(z);
				changed(z, true);
				play(z);
				break;
			}
			case "browse": case "browse_and_load":
				send(conn, msg("load_result", "tag", c.tag, "load_result", browse(c.browse_options)));
				break;
			case "get_macros": {
				List<Map<String, Object>> list = new ArrayList<>();
				for (Macro m : data.macros) list.add(map("id", m.id, "display_name", m.display_name));
				send(conn, msg("get_macros_result", "get_macro_result", list));
				break;
			}
			case "run_macro": // a macro is a list of commands in the app's own format
				for (Macro m : data.macros) {
					if (!m.id.equals(c.macro_id) || m.commands == null) continue;
					log("running macro " + m.display_name);
					for (JsonObject step : m.commands) handle(null, GSON.fromJson(step, Cmd.class));
				}
				break;
			case "restart":
				log("restart: closing connections");
				closeConnections();
				break;
			default:
				log("unknown command " + c.command);
		}
	}

	/** Absolute sets the value, relative adds to it; kept on the step grid, within min..max and the
	 *  hard limits. Outputs with fixed or no volume ignore it. */
	private void setVolume(SetVolume sv) {
		Output o = output(sv.output_id);
		if (o == null || o.volume == null || "fixed".equals(o.volume.type)) return;
		Volume v = o.volume;
		float value = sv.absolute ? sv.value : v.value + sv.value;
		if (v.max > v.min) {
			if (v.step > 0) value = v.min + Math.round((value - v.min) / v.step) * v.step;
			value = Math.max(Math.max(v.min, v.hard_limit_min), Math.min(value, Math.min(v.max, v.hard_limit_max)));
		}
		v.value = value;
		changed(zone(o.output_id), false);
	}

	/** Item keys: radio:ID, playlist:ID, playlist:ID:actions, playlist:ID:action:N and
	 *  playlist:ID:track:N. Choosing a station, an action or a track plays in the zone of
	 *  zone_or_output_id (and lists nothing). */
	private Map<String, Object> browse(Options o) {
		String h = o != null ? o.hierarchy : null, key = o == null || o.pop_all ? null : o.item_key;
		Zone z = o != null ? zone(o.zone_or_output_id) : null;
		List<Map<String, Object>> items = new ArrayList<>();
		String title = "Not found";
		String[] k = key == null ? new String[0] : key.split(":");
		int level = k.length == 0 ? 0 : k.length == 2 ? 1 : 2;
		if ("internet_radio".equals(h)) {
			if (key == null) title = "My Live Radio";
			for (Station s : data.radio_stations) {
				if (key == null) {
					items.add(map("title", s.title, "subtitle", s.subtitle, "image_key", s.image_key,
							"item_key", "radio:" + s.id, "hint", "action"));
				} else if (key.equals("radio:" + s.id)) {
					title = s.title;
					Map<String, Object> lines = map("line1", s.title, "line2", s.subtitle, "line3", "Live Radio");
					Item i = convert(map("queue_item_id", nextItemId++, "three_line", lines, "image_key", s.image_key), Item.class);
					if (z != null) playNow(z, List.of(lines(i)));
				}
			}
		} else if ("playlists".equals(h)) {
			if (key == null) title = "Playlists";
			for (Playlist p : data.playlists) {
				String pk = "playlist:" + p.id;
				if (key == null) {
					items.add(map("title", p.title, "subtitle", p.tracks.size() + " tracks", "image_key", p.image_key,
							"item_key", pk, "hint", "list"));
					continue;
				}
				if (k.length < 2 || !pk.equals(k[0] + ":" + k[1])) continue;
				title = p.title;
				if (k.length == 2) {
					items.add(map("title", "Play Playlist", "item_key", pk + ":actions", "hint", "action_list"));
					for (int n = 0; n < p.tracks.size(); n++) {
						Item t = p.tracks.get(n);
						items.add(map("title", t.three_line.line1, "subtitle", t.three_line.line2, "image_key", t.image_key,
								"item_key", pk + ":track:" + n, "hint", "action"));
					}
				} else if (k[2].equals("actions")) {
					for (int n = 0; n < p.actions.size(); n++)
						items.add(map("title", p.actions.get(n), "item_key", pk + ":action:" + n, "hint", "action"));
				} else if (k.length == 4 && z != null) {
					int n = Integer.parseInt(k[3]);
					if (k[2].equals("track")) playNow(z, List.of(copy(p.tracks.get(n))));
					else if (k[2].equals("action")) playlistAction(z, p, p.actions.get(n));
				}
			}
		}
		return map("list", map("title", title, "level", level, "count", items.size()), "items", items, "offset", 0);
	}

	private void playlistAction(Zone z, Playlist p, String action) {
		log("playlist " + p.title + ": " + action + " in " + z.zone_id);
		List<Item> items = new ArrayList<>();
		for (Item t : p.tracks) items.add(copy(t));
		if (action.equals("Shuffle")) Collections.shuffle(items, random);
		if (action.equals("Start Radio")) z.settings.auto_radio = true;
		if ((action.equals("Add Next") || action.equals("Queue")) && !z.queue.isEmpty()) {
			z.queue.addAll(action.equals("Queue") ? z.queue.size() : 1, items);
			changed(z, true);
		} else {
			playNow(z, items); // "Play Now", "Shuffle", "Start Radio", or adding to an empty queue
		}
	}

	/** A square PNG in the image's colour (unknown keys: a colour made from the key), its lower
	 *  quarter darker. */
	private byte[] png(String key, int size) {
		String hex = data.images.get(key);
		int rgb = hex != null ? Integer.parseInt(hex.substring(1), 16) : (String.valueOf(key).hashCode() & 0x7f7f7f) | 0x303030;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) img.setRGB(x, y, y < size * 3 / 4 ? rgb : (rgb >> 1) & 0x7f7f7f);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	// ---- Messages ----

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A message: command, the given fields, timestamp. Gson writes byte[] as an array of numbers. */
	private static String msg(String command, Object... kv) {
		Map<String, Object> m = map("command", command);
		m.putAll(map(kv));
		m.put("timestamp", System.currentTimeMillis());
		return GSON.toJson(m);
	}

	private static void send(WebSocket conn, String json) {
		if (conn != null && conn.isOpen()) conn.send(json);
	}

	// ---- Discovery: SOOD over UDP. "SOOD", 2, 'Q' or 'R', then properties: a 1-byte key length,
	// the key, a 2-byte big-endian value length, the value. A query gets one reply to its sender. ----

	private void soodLoop() {
		byte[] buf = new byte[2048];
		while (!udp.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
			} catch (IOException e) {
				break;
			}
			int len = p.getLength();
			if (len < 6 || !new String(buf, 0, 6, StandardCharsets.ISO_8859_1).equals("SOOD\u0002Q")) continue;
			Map<String, String> query = new LinkedHashMap<>();
			int ofs = 6;
			while (ofs < len) {
				int kl = buf[ofs++] & 0xff;
				if (ofs + kl + 2 > len) break;
				String key = new String(buf, ofs, kl, StandardCharsets.UTF_8);
				ofs += kl;
				int vl = ((buf[ofs] & 0xff) << 8) | (buf[ofs + 1] & 0xff);
				ofs += 2;
				if (vl == 0xffff) continue; // a key without value
				if (ofs + vl > len) break;
				query.put(key, new String(buf, ofs, vl, StandardCharsets.UTF_8));
				ofs += vl;
			}
			log("SOOD query from " + p.getSocketAddress() + ": " + query);
			Map<String, String> reply = new LinkedHashMap<>();
			reply.put("service_id", query.getOrDefault("query_service_id", "macroon-stand-in"));
			reply.put("name", data.display_name != null ? data.display_name : "Macroon stand-in");
			reply.put("display_version", data.version);
			reply.put("unique_id", data.extension_id);
			reply.put("http_port", String.valueOf(getPort()));
			if (query.containsKey("_tid")) reply.put("_tid", query.get("_tid"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes("SOOD\u0002R".getBytes(StandardCharsets.ISO_8859_1));
			for (Map.Entry<String, String> e : reply.entrySet()) {
				byte[] k = e.getKey().getBytes(StandardCharsets.UTF_8), v = e.getValue().getBytes(StandardCharsets.UTF_8);
				out.write(k.length);
				out.writeBytes(k);
				out.write(v.length >> 8);
				out.write(v.length);
				out.writeBytes(v);
			}
			try {
				udp.send(new DatagramPacket(out.toByteArray(), out.size(), p.getSocketAddress()));
			} catch (IOException e) {
				log("SOOD reply failed: " + e);
			}
		}
	}

	static void log(String s) {
		if (!Boolean.getBoolean("extension.quiet")) System.out.println("[extension] " + s);
	}

	/** ExtensionServer [port (8090)] [udpPort (9003; 0: any, -1: off)] [dataFile]; listens on
	 *  -Dextension.host (127.0.0.1). A second argument that is not a number is the data file. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090, udpPort = 9003;
		Path dataFile = null;
		for (int i = 1; i < args.length; i++) {
			if (i == 1 && args[i].matches("-?\\d+")) udpPort = Integer.parseInt(args[i]);
			else dataFile = Paths.get(args[i]);
		}
		String host = System.getProperty("extension.host", "127.0.0.1");
		ExtensionServer server = new ExtensionServer(new InetSocketAddress(host, port), udpPort, dataFile);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
	}
}
