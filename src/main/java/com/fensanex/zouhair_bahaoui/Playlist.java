package com.fensanex.zouhair_bahaoui;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current index (-1 = none) and the play order. The order is
 * followed while shuffleMode is SHUFFLE; SEQUENTIAL plays the tracks as listed.
 */
public class Playlist {

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum Kind {AUTOMATIC}

	/**
	 * MANUAL is the user's next; AUTOMATIC is the end of a track.
	 */
	public enum Advance {MANUAL, AUTOMATIC}

	public String id;
	public String name;
	/**
	 * Asset tracks' paths are relative to this folder; null or "" means the assets root.
	 */
	public String folder;
	// Metadata the managers copy from a playlist to the expander of its expanded form.
	public String owner, uri, extras, description, author, genre, artwork, artist, album, year,
			filesUrl, extension;
	public Kind kind;
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State state = AudioService.State.Stopped;

	private final List<AudioItem> items;
	private int[] order;
	private int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Null for an index out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return currentIndex == index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves on along the play order and returns the new current index, or returns -1 and leaves
	 * the index as it was at the end of the order unless repeatMode is ALL_TRACKS, which wraps.
	 * With ONE_TRACK the end of a track (AUTOMATIC) stays on the same track.
	 */
	public int next(Advance advance) {
		if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex))
			return currentIndex;
		return move(1);
	}

	/**
	 * Moves back along the play order, as next does.
	 */
	public int previous() {
		return move(-1);
	}

	// With no current track, next starts at the first position of the order and previous is at
	// the start.
	private int move(int step) {
		if (items.isEmpty())
			return -1;
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + step : (step > 0 ? 0 : -1);
		if (position < 0 || position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return -1;
			position = position < 0 ? items.size() - 1 : 0;
		}
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
		return currentIndex;
	}

	private int positionOf(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return index;
		for (int position = 0; position < order.length; position++)
			if (order[position] == index)
				return position;
		return -1;
	}

	/**
	 * Makes a new random play order that starts with the current track, so the rest of the
	 * tracks all follow it.
	 */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			if (i != currentIndex)
				indexes.add(i);
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex))
			indexes.add(0, currentIndex);
		for (int i = 0; i < order.length; i++)
			order[i] = indexes.get(i);
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * Same id; other may be null.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && AudioItem.equal(id, other.id);
	}

	/**
	 * The same playlist with the same tracks in the same places.
	 */
	public boolean matches(Playlist other) {
		if (!isSamePlaylist(other) || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameTrack(other.items.get(i)))
				return false;
		return true;
	}

	/**
	 * Called before matches. matches compares the tracks as they are, so nothing needs
	 * preparing.
	 */
	public static void prepareComparison() {
	}

	/**
	 * The first index holding the same track, or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameTrack(item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (AudioItem.equal(items.get(i).uri, uri))
				return i;
		return -1;
	}

	/**
	 * True when the arrays hold a playlist link, which only the managers' EXPAND turns into
	 * tracks.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PLAYLIST)
				return true;
		return false;
	}

	/**
	 * Builds a Playlist from the four parallel arrays (files, titles, descriptions, track types).
	 * expand runs on a manager's worker thread; cancel comes from the main thread and stops it
	 * between entries.
	 */
	public static class PlaylistExpander {
		/**
		 * Gives the playlist's id when set.
		 */
		public String key;
		public Kind kind;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String folder, owner, uri, extras, description, author, genre, artwork, artist,
				album, year, filesUrl, extension;

		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean started, finished, cancelled, failed;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * The activity's expander, whose id comes from key. Nothing is taken from the context.
		 */
		public PlaylistExpander(Context context) {
			this(null, null);
		}

		/**
		 * Adds the tracks of the four string-array resources, as expand does.
		 */
		public PlaylistExpander loadTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/**
		 * Adds one track per entry; a playlist link is fetched (an M3U over http, https or file
		 * url) and adds one track per entry it lists. A link that cannot be read ends the
		 * expansion, and build then gives no playlist.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			started = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Type type = AudioItem.Type.fromString(types[i]);
					if (type == AudioItem.Type.PLAYLIST)
						addLinkedTracks(files[i], titles[i], descriptions[i]);
					else
						items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
				}
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
			finished = true;
			return this;
		}

		// An "#EXTINF:seconds,title" line names the entry after it; entries without one take the
		// link's title. Relative entries are resolved against the link.
		private void addLinkedTracks(String link, String title, String description) throws IOException {
			URL base = new URL(link);
			BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"));
			try {
				String entryTitle = null;
				String line;
				while (!cancelled && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						items.add(new AudioItem(entryTitle != null && entryTitle.length() > 0 ? entryTitle : title,
								description, new URL(base, line).toString(), AudioItem.Type.REMOTE));
						entryTitle = null;
					}
				}
			} finally {
				reader.close();
			}
		}

		/**
		 * Null when the expansion failed or was cancelled.
		 */
		public Playlist build() {
			if (cancelled || failed)
				return null;
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = key != null ? key : id;
			playlist.name = name;
			playlist.kind = kind;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.folder = folder;
			playlist.owner = owner;
			playlist.uri = uri;
			playlist.extras = extras;
			playlist.description = description;
			playlist.author = author;
			playlist.genre = genre;
			playlist.artwork = artwork;
			playlist.artist = artist;
			playlist.album = album;
			playlist.year = year;
			playlist.filesUrl = filesUrl;
			playlist.extension = extension;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Made but not yet expanding.
		 */
		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return started && !finished;
		}
	}

	/**
	 * Keeps a playlist as a JSON file in the app's files directory. The managers run load, read
	 * and save on their worker thread and set loadMode to CANCELLED from the main thread, which
	 * stops a read or save between tracks.
	 */
	public static class PlaylistFile {
		public enum LoadMode {IDLE, LOADING, SAVING, CANCELLED, FAILED}

		public volatile LoadMode loadMode = LoadMode.IDLE;
		/**
		 * The loaded file's time, in ms.
		 */
		public long lastModified;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistFile() {
			this(null);
		}

		/**
		 * The playlist to save.
		 */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return loadMode == LoadMode.LOADING;
		}

		public boolean isSaving() {
			return loadMode == LoadMode.SAVING;
		}

		public boolean isCancelled() {
			return loadMode == LoadMode.CANCELLED;
		}

		public boolean hasFailed() {
			return loadMode == LoadMode.FAILED;
		}

		// Sets the mode unless a cancel came first.
		private synchronized void setMode(LoadMode mode) {
			if (loadMode != LoadMode.CANCELLED)
				loadMode = mode;
		}

		/**
		 * Opens the file and takes its text; FileNotFoundException when there is none.
		 */
		public void load(Context context, String fileName) throws IOException {
			setMode(LoadMode.LOADING);
			InputStream in = context.openFileInput(fileName);
			try {
				lastModified = context.getFileStreamPath(fileName).lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					bytes.write(buffer, 0, n);
				json = new JSONObject(bytes.toString("UTF-8"));
				setMode(LoadMode.IDLE);
			} catch (JSONException e) {
				setMode(LoadMode.FAILED);
				throw new IOException(e);
			} finally {
				in.close();
			}
		}

		/**
		 * The loaded playlist, or null when cancelled.
		 */
		public Playlist read(Context context) throws IOException {
			setMode(LoadMode.LOADING);
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					if (isCancelled())
						return null;
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(string(track, "title"), string(track, "description"),
							string(track, "uri"), AudioItem.Type.valueOf(track.getString("type")));
					item.artist = string(track, "artist");
					item.album = string(track, "album");
					item.year = string(track, "year");
					items.add(item);
				}
				Playlist p = new Playlist(items);
				JSONArray order = json.getJSONArray("order");
				for (int i = 0; i < p.order.length; i++)
					p.order[i] = order.getInt(i);
				p.currentIndex = json.getInt("currentIndex");
				p.id = string(json, "id");
				p.name = string(json, "name");
				p.folder = string(json, "folder");
				p.owner = string(json, "owner");
				p.uri = string(json, "uri");
				p.extras = string(json, "extras");
				p.description = string(json, "description");
				p.author = string(json, "author");
				p.genre = string(json, "genre");
				p.artwork = string(json, "artwork");
				p.artist = string(json, "artist");
				p.album = string(json, "album");
				p.year = string(json, "year");
				p.filesUrl = string(json, "filesUrl");
				p.extension = string(json, "extension");
				p.ownerClassName = string(json, "ownerClassName");
				p.kind = json.isNull("kind") ? null : Kind.valueOf(json.getString("kind"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.state = AudioService.State.valueOf(json.getString("state"));
				setMode(LoadMode.IDLE);
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				setMode(LoadMode.FAILED);
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist given to the constructor. A cancelled save writes nothing and
		 * throws InterruptedIOException.
		 */
		public void save(Context context, String fileName) throws IOException {
			setMode(LoadMode.SAVING);
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					if (isCancelled())
						throw new InterruptedIOException("Saving " + fileName + " cancelled");
					tracks.put(new JSONObject()
							.put("title", value(item.title))
							.put("description", value(item.description))
							.put("uri", value(item.uri))
							.put("artist", value(item.artist))
							.put("album", value(item.album))
							.put("year", value(item.year))
							.put("type", item.type.name()));
				}
				JSONObject json = new JSONObject()
						.put("tracks", tracks)
						.put("order", new JSONArray(playlist.order))
						.put("currentIndex", playlist.currentIndex)
						.put("id", value(playlist.id))
						.put("name", value(playlist.name))
						.put("folder", value(playlist.folder))
						.put("owner", value(playlist.owner))
						.put("uri", value(playlist.uri))
						.put("extras", value(playlist.extras))
						.put("description", value(playlist.description))
						.put("author", value(playlist.author))
						.put("genre", value(playlist.genre))
						.put("artwork", value(playlist.artwork))
						.put("artist", value(playlist.artist))
						.put("album", value(playlist.album))
						.put("year", value(playlist.year))
						.put("filesUrl", value(playlist.filesUrl))
						.put("extension", value(playlist.extension))
						.put("ownerClassName", value(playlist.ownerClassName))
						.put("kind", playlist.kind != null ? playlist.kind.name() : JSONObject.NULL)
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name())
						.put("state", playlist.state.name());
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				setMode(LoadMode.IDLE);
			} catch (JSONException e) {
				setMode(LoadMode.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setMode(LoadMode.FAILED);
				throw e;
			}
		}

		private static Object value(String s) {
			return s != null ? s : JSONObject.NULL;
		}

		private static String string(JSONObject o, String name) throws JSONException {
			return o.isNull(name) ? null : o.getString(name);
		}
	}
}
