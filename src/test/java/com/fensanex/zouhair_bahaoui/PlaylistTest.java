/*
 * Drives the Audio537775 activity under Robolectric to check how its playlist is listed, expanded
 * through the playlist manager service, saved on stop and updated by local broadcasts, and
 * separately walks Playlist's next and previous order under each repeat mode and under shuffle.
 * setUp clears the static current playlist and binds the host services, and start builds the
 * activity, optionally from a saved Bundle, then drains the main looper. Manager intents are
 * pulled from the application's started-service queue by class name and only run when a test hands
 * them to PlaylistManagersTest.handle, so no manager work happens on its own.
 */
package com.fensanex.zouhair_bahaoui;

import static com.fensanex.zouhair_bahaoui.PlaylistManagersTest.A75;
import static com.fensanex.zouhair_bahaoui.PlaylistManagersTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist as Audio537775 builds, refreshes, saves and receives it, and the play order rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private Application app;
	/**
	 * Held so tearDown can pause, stop and destroy whichever activity a test started; a test that
	 * destroys it itself must set it to null so tearDown skips it.
	 */
	private ActivityController<Audio537775> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The current playlist is static, so it is cleared here to keep one test's playlist out of
		// the next.
		Audio537775_PlaylistManager.setCurrentPlaylist(null);
		Host.bindServices();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		PlaylistManagersTest.unlisten();
	}

	private Audio537775 start(Bundle state) {
		controller = Robolectric.buildActivity(Audio537775.class);
		// With a bundle the activity is created as if restored from that saved state; with null it
		// starts fresh.
		controller = state != null ? controller.setup(state) : controller.setup();
		// Drains messages posted during creation so the caller sees the views and menu in their
		// settled state.
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> rowTitles(Audio537775 activity) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// A fixed 480 by 2000 layout makes the recycler bind a holder for each row that fits; a
		// row past 2000 pixels would have no holder, and the loop below would fail on null.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 2000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
			RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
			titles.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	private static MenuItem refreshItem(Audio537775 activity) {
		return menuItem(activity, R.id.refresh);
	}

	private static MenuItem menuItem(Audio537775 activity, int id) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** The next service the activity started for its playlist manager. */
	private Intent nextManagerIntent() {
		// Each call consumes the intents it reads, dropping those for other services, so a second
		// call returns the next manager intent or null once the queue is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			if (Audio537775_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()))
				return intent;
		return null;
	}

	private void broadcast(String name, String status) {
		// The action is A75 plus "broadcast." plus the name, sent with the default category and a
		// STATUS extra; the idle lets the activity's receiver run before the caller checks.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(A75 + "broadcast." + name)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "STATUS", status));
		idle();
	}

	@Test
	public void shippedArraysBuildTheListAtOnceWithNoRefreshItem() {
		// The shipped arrays give three rows at once, so the menu has a stop item but no refresh
		// item, and the activity starts no manager service.
		Audio537775 activity = start(null);
		assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E"), rowTitles(activity));
		assertNull(refreshItem(activity));
		assertNotNull(menuItem(activity, R.id.stop));
		assertNull(nextManagerIntent());
	}

	@Test
	public void refreshExpandsAndSavesAndALaterLoadGivesTheSamePlaylist() {
		Audio537775 activity = start(null);
		List<String> heard = PlaylistManagersTest.listen(A75);
		// Cleared first so nextManagerIntent sees only what the refresh selection starts.
		shadowOf(app).clearStartedServices();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		Intent expand = nextManagerIntent();
		assertEquals(A75 + "action.EXPAND", expand.getAction());
		// Running EXPAND by hand makes the manager broadcast PLAYLIST_EXPANDED and then
		// PLAYLIST_SAVED, in that order.
		PlaylistManagersTest.handle(Audio537775_PlaylistManager.class, expand);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		Playlist expanded = Audio537775_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio537775/playlist_3", expanded.id);
		assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E"), rowTitles(activity));
		// assertSame checks that the adapter shows the expanded playlist's own item objects rather
		// than equal copies.
		assertSame(expanded.getItem(0), ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
				.getAdapter()).getItem(0));

		// Loading the file just saved adds a third broadcast, PLAYLIST_LOADED, and must describe
		// the same playlist as the expanded one.
		PlaylistManagersTest.handle(Audio537775_PlaylistManager.class,
				Audio537775_PlaylistManager.createLoadIntent(app, "Audio537775_playlist.json"));
		assertEquals("PLAYLIST_LOADED", heard.get(2));
		assertEquals(PlaylistManagersTest.describe(expanded),
				PlaylistManagersTest.describe(Audio537775_PlaylistManager.getCurrentPlaylist()));
	}

	/**
	 * The activity recreated while its manager expands: the restored state says the playlist is
	 * expandable (the shipped arrays are not), and the refresh item shows the progress.
	 */
	private Audio537775 startExpandable() {
		// The preferences are named by A75 without its final character; storing EXPANDING there
		// before start makes the restored activity find an expansion under way.
		app.getSharedPreferences(A75.substring(0, A75.length() - 1), 0).edit()
				.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		Bundle state = new Bundle();
		state.putBoolean("PlaylistIsExpandable", true);
		state.putBoolean("NeedRefreshAction", true);
		Audio537775 activity = start(state);
		// An expanded action view on the refresh item is how the activity shows progress.
		assertTrue(refreshItem(activity).isActionViewExpanded());
		return activity;
	}

	@Test
	public void onlyAnExpandingErrorStopsTheProgressAndNotLoadedExpands() {
		Audio537775 activity = startExpandable();
		// A saving error leaves the progress running; only ERROR_EXPANDING collapses it.
		broadcast("ERROR", PlaylistStatus.ERROR_SAVING.name());
		assertTrue(refreshItem(activity).isActionViewExpanded());
		broadcast("ERROR", PlaylistStatus.ERROR_EXPANDING.name());
		assertFalse(refreshItem(activity).isActionViewExpanded());

		shadowOf(app).clearStartedServices();
		// PLAYLIST_NOT_LOADED with STALE makes the activity start EXPAND again and show progress
		// once more.
		broadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE.name());
		Intent expand = nextManagerIntent();
		assertEquals(A75 + "action.EXPAND", expand.getAction());
		assertTrue(refreshItem(activity).isActionViewExpanded());
	}

	@Test
	public void onStopSavesAnExpandedPlaylistUntilItIsSaved() {
		Audio537775 activity = startExpandable();
		Playlist expanded = PlaylistManagersTest.richPlaylist();
		// The playlist and the EXPANDED status are both in place before the broadcast, which
		// itself carries a null status.
		Audio537775_PlaylistManager.setCurrentPlaylist(expanded);
		app.getSharedPreferences(A75.substring(0, A75.length() - 1), 0).edit()
				.putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
		broadcast("PLAYLIST_EXPANDED", null);
		assertFalse(refreshItem(activity).isActionViewExpanded());
		assertEquals(Arrays.asList("A", "B", "C"), rowTitles(activity));

		shadowOf(app).clearStartedServices();
		// Stopping with an expanded, unsaved playlist starts SAVE, and the current playlist stays
		// the same object until that intent is handled.
		controller.pause().stop();
		Intent save = nextManagerIntent();
		assertEquals(A75 + "action.SAVE", save.getAction());
		assertSame(expanded, Audio537775_PlaylistManager.getCurrentPlaylist());
		PlaylistManagersTest.handle(Audio537775_PlaylistManager.class, save);
		assertTrue(app.getFileStreamPath("Audio537775_playlist.json").exists());

		// Saved: the next stop saves nothing.
		controller.restart().start().resume();
		idle();
		shadowOf(app).clearStartedServices();
		controller.pause().stop();
		Intent next = nextManagerIntent();
		assertTrue(next == null || !next.getAction().endsWith("SAVE"));
		// Destroyed here and nulled so tearDown does not drive the controller a second time.
		controller.destroy();
		controller = null;
	}

	@Test
	public void nextAndPreviousFollowThePlayOrderAndTheRepeatMode() {
		// Four asset tracks; the descriptions array holds four nulls.
		Playlist p = new Playlist.PlaylistExpander("id", "name").expand(new String[]{"a", "b", "c", "d"},
				new String[]{"A", "B", "C", "D"}, new String[4], new String[]{"asset", "asset", "asset", "asset"}).build();
		Playlist.Advance manual = Playlist.Advance.MANUAL;
		// Arguments run left to right: with repeat off, MANUAL steps 0, 1, 2, 3, then returns -1
		// past the end while the current index stays at 3.
		assertEquals(Arrays.asList(0, 1, 2, 3, -1, 3), Arrays.asList(p.next(manual), p.next(manual), p.next(manual),
				p.next(manual), p.next(manual), p.getCurrentIndex()));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, next from 3 wraps to 0, previous from 0 wraps to 3, and another
		// previous gives 2.
		assertEquals(Arrays.asList(0, 3, 2), Arrays.asList(p.next(manual), p.previous(), p.previous()));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With ONE_TRACK, AUTOMATIC stays on 2, while MANUAL still moves to 3 and previous returns
		// to 2.
		assertEquals(Arrays.asList(2, 3, 2), Arrays.asList(p.next(Playlist.Advance.AUTOMATIC), p.next(manual), p.previous()));
		p.repeatMode = Playlist.RepeatMode.OFF;
		// With repeat off, previous goes 2 to 1 to 0, then gives -1 at the start and leaves the
		// index at 0.
		assertEquals(Arrays.asList(1, 0, -1, 0), Arrays.asList(p.previous(), p.previous(), p.previous(), p.getCurrentIndex()));

		// Shuffled: from the current track every other track comes once, then the end.
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(2);
		p.shuffle();
		// The walk starts with the current track 2, since next only returns the tracks after it; a
		// set of all four indices plus a size of 4 means each appears exactly once.
		List<Integer> walk = new ArrayList<>(Arrays.asList(2));
		for (int i; (i = p.next(manual)) != -1; )
			walk.add(i);
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(walk));
		assertEquals(4, walk.size());
	}
}
