/*
 * Exercises the playlist managers, IntentServices that load, save, expand and cancel a playlist
 * under actions built from a per-manager prefix and report each outcome as a local broadcast.
 * listen records every broadcast for a prefix as its last action segment plus any STATUS extra,
 * and handle runs one intent synchronously on a freshly built manager, then idles the main looper
 * so posted broadcasts arrive before the assertions. Playlists are compared through describe, a
 * string of every playlist and track field; richPlaylist supplies one with all fields set. The
 * Audio537775 manager's current playlist is static, so setUp clears it and tearDown unregisters
 * the receivers.
 */
package com.fensanex.zouhair_bahaoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The four playlist managers driven by their own intents: Audio537775's (the one the app uses)
 * case by case, the three others once each for their own strings and names.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Prefix of the Audio537775 manager's actions and broadcasts, as in A75 + "action.LOAD" or A75
	 * + "broadcast.PLAYLIST_SAVED".
	 */
	static final String A75 = "com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.";
	/**
	 * One extras prefix used with each manager's actions.
	 */
	static final String EXTRA = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.";

	/**
	 * Static so that the static listen can register and tearDown can unregister every receiver of
	 * a test.
	 */
	private static final List<BroadcastReceiver> receivers = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Without this, one test's playlist would still be current in the next.
		Audio537775_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		unlisten();
	}

	static void unlisten() {
		for (BroadcastReceiver receiver : receivers)
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
		receivers.clear();
	}

	/** What a manager with this prefix broadcasts: "PLAYLIST_SAVED", "ERROR:ERROR_SAVING", ... */
	static List<String> listen(String prefix) {
		final List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + b);
		// Lets broadcasts that carry the default category match as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// For example, A75 + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
				// "PLAYLIST_NOT_LOADED:STALE"; without a STATUS only the name is kept.
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
						+ (status != null ? ":" + status : ""));
			}
		};
		receivers.add(receiver);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
		return heard;
	}

	static Intent intent(String prefix, String action, String fileName) {
		return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
	}

	/** EXPAND of the four shipped arrays, saved after expanding when fileName is set. */
	static Intent expand(String prefix, String fileName) {
		// Passing a null fileName expands without saving.
		return intent(prefix, "EXPAND", fileName)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio537775_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio537775_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio537775_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio537775_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", fileName != null);
	}

	static <T extends IntentService> void handle(Class<T> manager, Intent intent) {
		// handleIntent runs the intent on the calling thread, so the work is done when this
		// returns.
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		// Delivers the broadcasts the manager posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every field of a playlist and its tracks, the play order by its walk. */
	static String describe(Playlist p) {
		// Includes the shuffle and repeat modes, state and current index, so a load that lost any
		// of them fails the comparison.
		StringBuilder s = new StringBuilder(Arrays.asList(p.id, p.name, p.folder, p.owner, p.uri, p.extras,
				p.description, p.author, p.genre, p.artwork, p.artist, p.album, p.year, p.filesUrl, p.extension,
				p.kind, p.ownerClassName, p.shuffleMode, p.repeatMode, p.state, p.getCurrentIndex()).toString());
		for (int i = 0; i < p.size(); i++) {
			AudioItem t = p.getItem(i);
			s.append(Arrays.asList(t.title, t.description, t.uri, t.artist, t.album, t.year, t.type));
		}
		return s.toString();
	}

	/** A playlist with every field set, three tracks, a shuffled order and a current track. */
	static Playlist richPlaylist() {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("Audio537775/playlist_3", "Tones");
		e.kind = Playlist.Kind.AUTOMATIC;
		e.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		e.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		e.ownerClassName = "Owner";
		e.folder = "audio"; e.owner = "o"; e.uri = "u"; e.extras = "x"; e.description = "d"; e.author = "au";
		e.genre = "g"; e.artwork = "aw"; e.artist = "ar"; e.album = "al"; e.year = "2020"; e.filesUrl = "f";
		e.extension = "mp3";
		// Three tracks of the asset, remote and live types.
		Playlist p = e.expand(new String[]{"tone1.wav", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live"},
				new String[]{"A", "B", "C"}, new String[]{"a", "b", "c"}, new String[]{"asset", "remote", "live"}).build();
		// Track-level fields are set after building, since expand takes only the four arrays.
		p.getItem(1).artist = "Artist";
		p.getItem(1).year = "1999";
		// Set after build, so the saved file must carry the current index too.
		p.setCurrentIndex(2);
		p.state = AudioService.State.Paused;
		return p;
	}

	@Test
	public void loadReportsFreshStaleMissingAndUnreadableFiles() throws Exception {
		List<String> heard = listen(A75);
		Playlist saved = richPlaylist();
		Audio537775_PlaylistManager.setCurrentPlaylist(saved);
		handle(Audio537775_PlaylistManager.class, intent(A75, "SAVE", "p.json"));
		Audio537775_PlaylistManager.setCurrentPlaylist(null);

		// Fresh within the default day: the same playlist, every field and the play order.
		handle(Audio537775_PlaylistManager.class, intent(A75, "LOAD", "p.json"));
		Playlist loaded = Audio537775_PlaylistManager.getCurrentPlaylist();
		// Not the same object: the loaded playlist was read back from p.json.
		assertNotSame(saved, loaded);
		assertEquals(describe(saved), describe(loaded));
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals(PlaylistStatus.FRESH, Audio537775_PlaylistManager.getStatus(app));

		// Two hours old against one hour: stale, not read.
		app.getFileStreamPath("p.json").setLastModified(System.currentTimeMillis() - 7200000L);
		handle(Audio537775_PlaylistManager.class, intent(A75, "LOAD", "p.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L));
		handle(Audio537775_PlaylistManager.class, intent(A75, "LOAD", "none.json"));
		handle(Audio537775_PlaylistManager.class, intent(A75, "LOAD", ""));
		OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("not json".getBytes("UTF-8"));
		out.close();
		handle(Audio537775_PlaylistManager.class, intent(A75, "LOAD", "bad.json"));
		// Broadcasts of all six handled intents, in order.
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE",
				"PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_LOADING", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), heard);
		// The failed loads leave the playlist read from p.json current.
		assertEquals(describe(saved), describe(Audio537775_PlaylistManager.getCurrentPlaylist()));
	}

	/** The manager with the four arrays the test gives in place of the shipped ones. */
	public static class LinkManager extends Audio537775_PlaylistManager {
		static String[][] arrays;

		@Override
		public Resources getResources() {
			Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					// Each known id picks its row of arrays: files, titles, descriptions, then
					// types.
					return arrays[Arrays.asList(R.array.Audio537775_track_files, R.array.Audio537775_track_titles,
							R.array.Audio537775_track_descriptions, R.array.Audio537775_track_types).indexOf(id)];
				}
			};
		}
	}

	@Test
	public void expandFetchesPlaylistLinksAndFailsOnOneThatCannotBeRead() throws Exception {
		// Port 0 lets the system choose a free port, read back for base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// Entries: "/one.mp3" titled "First entry" by its EXTINF line, a blank and a
				// comment line to skip, and "two.mp3" without a title.
				byte[] body = "#EXTM3U\n#EXTINF:61,First entry\n/one.mp3\n\n# a comment\ntwo.mp3\n".getBytes("UTF-8");
				boolean found = exchange.getRequestURI().getPath().equals("/list.m3u");
				// Any path other than /list.m3u answers 404 with no body.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				if (found)
					exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// A second playlist link, given to the manager as a file: URI.
			File local = new File(app.getCacheDir(), "local.m3u");
			FileOutputStream out = new FileOutputStream(local);
			out.write("#EXTINF:5,Local\nhttp://127.0.0.1/three.mp3\n".getBytes("UTF-8"));
			out.close();
			List<String> heard = listen(A75);
			Playlist.PlaylistExpander activity = new Playlist.PlaylistExpander(app);
			// The key becomes the expanded playlist's id.
			activity.key = "Audio537775/playlist_3";
			Audio537775_PlaylistManager.setCurrentPlaylist(activity.build());

			// One asset row and two playlist rows, remote and local; each playlist row is replaced
			// by the tracks it lists.
			LinkManager.arrays = new String[][]{{"tone1.wav", base + "list.m3u", local.toURI().toString()},
					{"Tone", "Radio", "File"}, {"t", "r", "f"}, {"asset", "playlist", "playlist"}};
			handle(LinkManager.class, expand(A75, null));
			Playlist expanded = Audio537775_PlaylistManager.getCurrentPlaylist();
			assertEquals("Audio537775/playlist_3", expanded.id);
			// Three rows give four tracks: "/one.mp3" resolves against the server root and
			// "two.mp3" takes its link row's title, "Radio".
			assertEquals(Arrays.asList("Tone tone1.wav ASSET", "First entry " + base + "one.mp3 REMOTE",
					"Radio " + base + "two.mp3 REMOTE", "Local http://127.0.0.1/three.mp3 REMOTE"), tracks(expanded));

			// The server answers 404 for this path.
			LinkManager.arrays[0][1] = base + "missing.m3u";
			handle(LinkManager.class, expand(A75, null));
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "ERROR:ERROR_EXPANDING"), heard);
			// The failed expand leaves the earlier result current.
			assertEquals(expanded, Audio537775_PlaylistManager.getCurrentPlaylist());
		} finally {
			// Stopped even when an assertion fails.
			server.stop(0);
		}
	}

	static List<String> tracks(Playlist p) {
		List<String> tracks = new ArrayList<>();
		for (int i = 0; i < p.size(); i++)
			tracks.add(p.getItem(i).title + " " + p.getItem(i).uri + " " + p.getItem(i).type);
		return tracks;
	}

	@Test
	public void saveWithoutAPlaylistFailsAndACancelledSaveWritesNothing() throws Exception {
		List<String> heard = listen(A75);
		// No current playlist is set, so SAVE has nothing to write.
		handle(Audio537775_PlaylistManager.class, intent(A75, "SAVE", "p.json"));
		assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), heard);
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio537775_PlaylistManager.getStatus(app));

		Playlist.PlaylistFile file = new Playlist.PlaylistFile(richPlaylist());
		// With a cancelled load mode the save throws InterruptedIOException and leaves no file.
		file.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
		try {
			file.save(app, "c.json");
			fail();
		} catch (InterruptedIOException expected) {
		}
		assertFalse(app.getFileStreamPath("c.json").exists());
	}

	@Test
	public void cancelDuringALoadReportsCancelledLoadingAndALaterExpandCancelledOnce() throws Exception {
		List<String> heard = listen(A75);
		// The file is a pipe: the manager's load waits on it until the test writes.
		final File pipe = app.getFileStreamPath("pipe.json");
		pipe.getParentFile().mkdirs();
		// A named pipe: opening it for reading blocks until a writer opens it; the mkfifo command
		// must exit with 0.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		Audio537775_PlaylistManager manager =
				Robolectric.buildIntentService(Audio537775_PlaylistManager.class).create().get();
		// onStartCommand queues the LOAD for the service's worker thread, where it blocks on the
		// pipe while this thread goes on.
		manager.onStartCommand(intent(A75, "LOAD", "pipe.json"), 0, 1);
		// Cancelling once the status shows LOADING puts the cancel in the middle of the load.
		waitForLoading();
		manager.onStartCommand(new Intent(A75 + "action.CANCEL"), 0, 2);
		// Writing "{}" unblocks the reader; as a daemon thread the writer cannot keep the JVM
		// alive.
		Thread writer = new Thread() {
			@Override
			public void run() {
				try {
					FileOutputStream out = new FileOutputStream(pipe);
					out.write("{}".getBytes("UTF-8"));
					out.close();
				} catch (java.io.IOException e) {
					throw new RuntimeException(e);
				}
			}
		};
		writer.setDaemon(true);
		writer.start();
		// At most 200 × 50 ms = 10 s; each turn idles the main looper so the worker's broadcasts
		// are delivered.
		for (int i = 0; i < 200 && heard.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), heard);
		// A cancelled load leaves no current playlist.
		assertEquals(null, Audio537775_PlaylistManager.getCurrentPlaylist());

		// The cancel holds for an expand the same manager handles after it: one error.
		heard.clear();
		Audio537775_PlaylistManager.setCurrentPlaylist(original());
		// Called directly on the same instance, so the expand runs now on this thread.
		manager.onHandleIntent(expand(A75, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), heard);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio537775_PlaylistManager.getStatus(app));
	}

	void waitForLoading() throws InterruptedException {
		// Gives up after 10 s without failing; the assertions that follow then fail.
		for (int i = 0; i < 200 && Audio537775_PlaylistManager.getStatus(app) != PlaylistStatus.LOADING; i++)
			Thread.sleep(50);
	}

	/** EXPAND with SAVE_AFTER_EXPANDING, then LOAD of the saved file: the same playlist. */
	void expandSaveAndLoad(Class<? extends IntentService> manager, String prefix) {
		List<String> heard = listen(prefix);
		// EXPAND with a file name also saves to m.json, which the LOAD then reads back.
		handle(manager, expand(prefix, "m.json"));
		handle(manager, intent(prefix, "LOAD", "m.json"));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
	}

	static Playlist original() {
		Playlist p = richPlaylist();
		// A second id distinct from the expand key's form.
		p.id = "screen/playlist";
		return p;
	}

	@Test
	public void audio537771ManagerExpandsSavesAndLoads() {
		Playlist original = original();
		Audio537771_PlaylistManager.setCurrentPlaylist(original);
		expandSaveAndLoad(Audio537771_PlaylistManager.class, "com.fensanex.zouhair_bahaoui.Audio537771.PlaylistManager.");
		Playlist loaded = Audio537771_PlaylistManager.getCurrentPlaylist();
		// The shipped arrays expand to three tracks; these fields keep the values set before
		// expanding.
		assertEquals(Arrays.asList("screen/playlist", "Tones", "audio", "o", "u", "x", 3),
				Arrays.asList(loaded.id, loaded.name, loaded.folder, loaded.owner, loaded.uri, loaded.extras, loaded.size()));
	}

	@Test
	public void audioplayerManagerExpandsSavesAndLoads() {
		// This manager holds its playlist as the shared playlist.
		Audioplayer_1584376498_d04e1b902c_PlaylistManager.setSharedPlaylist(original());
		expandSaveAndLoad(Audioplayer_1584376498_d04e1b902c_PlaylistManager.class,
				"com.fensanex.zouhair_bahaoui.Audioplayer_1584376498_d04e1b902c.PlaylistManager.");
		Playlist loaded = Audioplayer_1584376498_d04e1b902c_PlaylistManager.getSharedPlaylist();
		assertEquals(Arrays.asList("screen/playlist", "Tones", "ar", "g", "al", "2020", 3),
				Arrays.asList(loaded.id, loaded.name, loaded.artist, loaded.genre, loaded.album, loaded.year, loaded.size()));
	}

	@Test
	public void playlistManagerExpandsSavesAndLoads() {
		PlaylistManager.setCurrentPlaylist(original());
		// This manager's actions use the Audioplayer_1584376465_eacca21c75 prefix.
		expandSaveAndLoad(PlaylistManager.class,
				"com.fensanex.zouhair_bahaoui.Audioplayer_1584376465_eacca21c75.PlaylistManager.");
		Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals(Arrays.asList("screen/playlist", "Tones", "f", "mp3", "audio", "o", 3),
				Arrays.asList(loaded.id, loaded.name, loaded.filesUrl, loaded.extension, loaded.folder, loaded.owner, loaded.size()));
	}
}
