/*
 * Opens the "Track info" entry, group 6 of an Audio537775 row's context menu, and reads the
 * dialog's text views for asset, remote and live-stream tracks, covering the live stream's status
 * page, failures remembered per track, cancellation through the progress dialog, and recreation.
 * ShadowManagedDialogs sends showDialog and removeDialog to Android's own Activity code through a
 * direct reflector, so managed dialogs are prepared, dismissed and saved as on a device. Tags are
 * planted in ShadowMediaMetadataRetriever; status pages come from a local HttpServer that serves
 * the volatile page field and counts its hits. AsyncTask work runs at once on the calling thread
 * unless a test redirects it to a list to hold it back.
 */
package com.fensanex.zouhair_bahaoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The "Track info" entry of a row's context menu, read back from the dialog's views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ShadowManagedDialogs.class)
public class TrackInfoTest {

	/**
	 * The host's part: Robolectric's Activity shadow keeps showDialog's dialogs apart from Android's, preparing a
	 * dialog only when it is created, not dismissing on removeDialog and not saving them with the state. This one
	 * lets Android's own Activity code run.
	 */
	@Implements(Activity.class)
	public static class ShadowManagedDialogs extends ShadowActivity {
		/**
		 * The activity this shadow stands for, the target of the reflector calls.
		 */
		@RealObject
		private Activity real;

		@Implementation
		protected void showDialog(int id) {
			showDialog(id, null);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// The direct reflector invokes Activity's real method without going back through this
			// shadow, so it does not call itself.
			return reflector(ManagedDialogs.class, real).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(ManagedDialogs.class, real).removeDialog(id);
		}
	}

	/**
	 * direct = true is what makes the calls below skip the shadows and reach the framework code.
	 */
	@ForType(value = Activity.class, direct = true)
	public interface ManagedDialogs {
		boolean showDialog(int id, Bundle args);

		void removeDialog(int id);
	}

	private HttpServer server;
	/** The body of /7.html; null answers 404. */
	private volatile String page;
	/**
	 * Counts hits on /7.html across the handler thread and the test.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private ActivityController<Audio537775> controller;
	private Audio537775 activity;

	@Before
	public void setUp() throws Exception {
		// The fetches run at once, on the calling thread; their results still come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Host.bindServices();
		controller = Robolectric.buildActivity(Audio537775.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves body as the status page of the host; returns the uri of a stream on it. */
	private String serve(String body, String stream) throws Exception {
		// The server is created once per test and reused; later calls only replace the page.
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// Only /7.html is served; the stream path never answers, since it only goes into the
			// uri the caller gets back.
			server.createContext("/7.html", exchange -> {
				requests.incrementAndGet();
				String body7 = page;
				byte[] bytes = body7 == null ? new byte[0] : body7.getBytes(StandardCharsets.UTF_8);
				// A null page answers 404 with no body.
				exchange.sendResponseHeaders(body7 == null ? 404 : 200, body7 == null ? -1 : bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			});
			server.start();
		}
		page = body;
		return "http://127.0.0.1:" + server.getAddress().getPort() + stream;
	}

	/** Hands the activity a playlist the way the manager does: current playlist, then PLAYLIST_LOADED. */
	private void loadPlaylist(String[] uris, String[] titles, String[] types) {
		String[] descriptions = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			// Each description reads "About " plus the title, so tests can tell it came from the
			// playlist.
			descriptions[i] = "About " + titles[i];
		}
		Audio537775_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("test", "Test")
				.expand(uris, titles, descriptions, types).build());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
				"com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses row position's context menu and picks "Track info" (group 6). */
	private void trackInfo(int position) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		View row = recycler.getLayoutManager().findViewByPosition(position);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row.createContextMenu(menu);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++) {
			// The last item of group 6 wins; with none, item stays null and onContextItemSelected
			// gets null.
			if (menu.getItem(i).getGroupId() == 6) {
				item = menu.getItem(i);
			}
		}
		assertTrue(activity.onContextItemSelected(item));
		idle();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden field reads as null, so assertNull means the dialog hides it.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static Dialog infoDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Not being a ProgressDialog means the fetch finished and the info dialog replaced the
		// progress.
		assertFalse(dialog instanceof ProgressDialog);
		return dialog;
	}

	@Test
	public void assetTrackShowsItsTagsAndATrackWithoutTagsHidesThem() {
		// The retriever keys every file descriptor by one name, so the test can give the asset its tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		trackInfo(1);
		Dialog dialog = infoDialog();
		// With no tags the title falls back to the row's own, the tag fields are hidden, and the
		// description comes from the playlist.
		assertEquals("Tone C", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.album_text));
		assertNull(text(dialog, R.id.year_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertEquals("A plain 523 Hz tone", text(dialog, R.id.description_text));
		dialog.cancel();

		DataSource source = DataSource.toDataSource("asset");
		// The tags are keyed by the "asset" source that every file descriptor now maps to.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Middle C");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		trackInfo(1);
		dialog = infoDialog();
		assertEquals("Middle C", text(dialog, R.id.title_text));
		assertEquals("Tuner", text(dialog, R.id.artist_text));
		assertEquals("Tones", text(dialog, R.id.album_text));
		assertEquals("2020", text(dialog, R.id.year_text));
		assertNull(text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void remoteFileReadsItsTagsFromTheUri() {
		String uri = "http://127.0.0.1:9/song.mp3";
		// Tags are keyed by the uri string that the remote item carries.
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		loadPlaylist(new String[]{uri}, new String[]{"Remote"}, new String[]{"remote"});
		trackInfo(0);
		Dialog dialog = infoDialog();
		assertEquals("Song", text(dialog, R.id.title_text));
		assertEquals("Singer", text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.album_text));
		assertEquals("About Remote", text(dialog, R.id.description_text));
	}

	@Test
	public void liveStreamShowsTheStatusPage() throws Exception {
		// Inside the body, 12 and 9 fill the current-listeners line, 40 the peak, 100 the maximum
		// and 128 the bitrate, while the field after 12, here 1, reads as online; the rest, commas
		// and all, is the song.
		String uri = serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,9,128,Band, The - Song, Part 2</body></html>", "/live");
		loadPlaylist(new String[]{uri}, new String[]{"Live One"}, new String[]{"live"});
		trackInfo(0);
		Dialog dialog = infoDialog();
		String eol = System.getProperty("line.separator");
		assertEquals("Live One" + eol + eol + "Band, The - Song, Part 2", text(dialog, R.id.title_text));
		assertEquals(activity.getString(R.string.metadata_status_online) + eol
				+ activity.getString(R.string.metadata_current_listeners, 12, 9) + eol
				+ activity.getString(R.string.metadata_peak_listeners, 40) + eol
				+ activity.getString(R.string.metadata_max_listeners, 100) + eol
				+ activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
		assertNull(text(dialog, R.id.artist_text));
		dialog.cancel();

		// A bare line works too, and status 0 reads offline.
		serve("0,0,40,100,0,64,", "/live");
		trackInfo(0);
		dialog = infoDialog();
		assertEquals("Live One", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith(
				activity.getString(R.string.metadata_status_offline) + eol));
		// One request per dialog: a page that parses is fetched again each time.
		assertEquals(2, requests.get());
	}

	@Test
	public void aFailedStatusPageIsRememberedAndNotAskedAgain() throws Exception {
		// -3: the page is no status page; -1: the server answers with an error.
		String[] pages = {"<html><body>Not here</body></html>", null};
		for (int n = 0; n < pages.length; n++) {
			requests.set(0);
			// Each pass resets the counter and uses its own stream path; two openings must hit the
			// server only once.
			String uri = serve(pages[n], "/live" + n);
			loadPlaylist(new String[]{uri}, new String[]{"Live"}, new String[]{"live"});
			for (int i = 0; i < 2; i++) {
				trackInfo(0);
				Dialog dialog = infoDialog();
				assertEquals("Live", text(dialog, R.id.title_text));
				assertNull(text(dialog, R.id.shoutcast_text));
				assertEquals("About Live", text(dialog, R.id.description_text));
				dialog.cancel();
				assertEquals(1, requests.get());
			}
		}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
		List<Runnable> pending = new ArrayList<>();
		// Task runnables are queued instead of run, so the progress dialog stays up.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		String uri = serve("1,1,1,1,1,128,Song", "/live");
		loadPlaylist(new String[]{uri}, new String[]{"Live"}, new String[]{"live"});
		trackInfo(0);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Read before the cancel so the test still holds the task after the dialog is gone.
		TrackInfoTask task = activity.trackInfoTask;
		progress.cancel();
		idle();
		assertTrue(task.isCancelled());
		assertFalse(progress.isShowing());
		// Running the held work after the cancel must make no request and show no dialog beyond
		// the progress one.
		for (Runnable runnable : pending) {
			runnable.run();
		}
		idle();
		assertEquals(0, requests.get());
		assertTrue(ShadowDialog.getLatestDialog() == progress);
	}

	@Test
	public void theDialogSurvivesRecreation() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
		trackInfo(0);
		// Recreation restores the shown info dialog, with its content, in the new activity.
		controller.recreate();
		activity = controller.get();
		idle();
		Dialog dialog = infoDialog();
		assertEquals("Tuner", text(dialog, R.id.artist_text));
		assertEquals("A plain 440 Hz tone", text(dialog, R.id.description_text));

		// A fetch under way at the time starts again in the new activity.
		dialog.cancel();
		List<Runnable> pending = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		// The fetch for row 2 is held and never run, and the executor is reset so the new
		// activity's fetch completes at once.
		trackInfo(2);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.recreate();
		activity = controller.get();
		idle();
		dialog = infoDialog();
		assertEquals("Tuner", text(dialog, R.id.artist_text));
		assertEquals("A plain 659 Hz tone", text(dialog, R.id.description_text));
	}
}
