/*
 * Drives the Audio537775 screen through Robolectric against an AudioService instance whose binder
 * is registered with the shadow application, so the screen's bind reaches the same object the
 * assertions read. Each step that acts on the screen ends in pump(), which idles the main looper
 * and hands every started AudioService intent to that service's onStartCommand. setUp gives every
 * media source a 10000 ms duration, so idleFor(10000) plays one track to its end. restart and
 * newService together model a process restart, and tearDown calls restart so no screen or service
 * outlives a test. Rows 0, 1 and 2 hold Tone A, Tone C and Tone E.
 */
package com.fensanex.zouhair_bahaoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Audio537775's controls, list and menus with AudioService bound. Every started intent for
 * AudioService is handed to the test's service instance; each track lasts 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Action for a direct start of AudioService with a track and playlist, sent only by the last
	 * test.
	 */
	private static final String PLAY = "com.fensanex.zouhair_bahaoui.audio.action.PLAY";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replaced by newService and destroyed by restart.
	 */
	private ServiceController<AudioService> serviceController;
	private AudioService service;
	/**
	 * Null while no screen is up; restart checks it before ending the screen.
	 */
	private ActivityController<Audio537775> controller;
	private Audio537775 activity;

	@Before
	public void setUp() {
		// MediaInfo(10000, 0): a 10 s duration and no preparation delay, so a track is prepared as
		// soon as the looper idles.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(10000, 0);
			}
		});
		newService();
	}

	/** LocalBroadcastManager outlives a test, so its screen and service end with it. */
	@After
	public void tearDown() {
		restart();
	}

	/** Ends the screen and the service, as when the process goes. */
	private void restart() {
		// Skipped when no screen was launched since the last restart.
		if (controller != null) {
			// The same order the platform uses when a screen goes: pause, stop, then destroy.
			controller.pause().stop().destroy();
			controller = null;
		}
		// The service ends even when no screen was launched.
		serviceController.destroy();
	}

	/** A fresh service, as after the process was restarted; the cache service binds too. */
	private void newService() {
		// Created but not started; its starts come only through pump.
		serviceController = Robolectric.buildService(AudioService.class).create();
		service = serviceController.get();
		// The START intent carries this instance's binder, so the screen binds to the service the
		// test inspects and not to another one.
		Host.bind(new Intent("com.fensanex.zouhair_bahaoui.audio.action.START", null, app, AudioService.class), service);
		Host.bind(new Intent(app, AudioCacheService.class), Robolectric.setupService(AudioCacheService.class));
	}

	private void launch(Intent intent) {
		// setup() runs the screen through create, start and resume; pump then delivers the service
		// starts that the launch caused.
		controller = Robolectric.buildActivity(Audio537775.class, intent).setup();
		activity = controller.get();
		pump();
	}

	/** A launch that plays nothing of its own, as one from the notification. */
	private void launch() {
		launch(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
	}

	/** Idles the main looper and hands AudioService's started intents to the service. */
	private void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// getNextStartedService removes each intent it returns, so the loop ends once no start is
		// left; starts for other services are dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				// Flags 0 and start id 1 for every intent.
				service.onStartCommand(intent, 0, 1);
			}
			// Idled again because handling one start can post work that starts the service once
			// more.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void idleFor(long ms) {
		// Moves the looper clock forward, which runs the delayed callbacks and lets the shadow
		// player's position and track ends follow that clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		pump();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		pump();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		pump();
	}

	private View row(int position) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// Throws if that position has no bound view holder; all three rows are bound after launch.
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String playing() {
		// For example "Playing Tone A", or "Stopped " when no track text is set.
		return service.getState() + " " + service.getNowPlayingText();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void launchesPlayTheFirstOrTheAskedTrackButNotFromTheNotification() {
		launch(new Intent(Intent.ACTION_MAIN));
		assertEquals("Playing Tone A", playing());
		row(2).performClick();
		pump();
		// The screen goes while the service plays on; its notification brings the screen back.
		controller.pause().stop().destroy();
		// The notification's contentIntent is a PendingIntent; its saved intent is what a tap
		// would launch, and it must not replace Tone E.
		launch(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent());
		assertEquals("Playing Tone E", playing());

		// A fresh service, so nothing from the earlier playback carries into the AutoPlayTrack
		// launch.
		restart();
		newService();
		// Index 1 is Tone C.
		launch(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1));
		assertEquals("Playing Tone C", playing());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		launch();
		// The notification-style launch plays nothing, so the title line shows the no-track
		// string.
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
		row(1).performClick();
		pump();
		assertEquals("Playing Tone C", playing());
		assertEquals("Tone C", text(R.id.track_title));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// The tapped row is selected, and row 0 is not activated.
		assertTrue(row(1).isSelected() && !row(0).isActivated());
		// The controls poll the position once a second.
		idleFor(3500);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The maximum is the 10000 ms duration from setUp.
		assertEquals(10000, seekBar.getMax());
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("0:10", text(R.id.time_total));
		assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() < 3500);
	}

	@Test
	public void buttonsAndStopMenuReachTheService() {
		launch(new Intent(Intent.ACTION_MAIN));
		idleFor(2000);
		click(R.id.pause);
		assertEquals("Paused Tone A", playing());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// The paused time blinks.
		boolean before = shown(R.id.time_current);
		// Half a second is enough for the blink to flip the visibility at least once.
		idleFor(500);
		assertTrue(before != shown(R.id.time_current));
		click(R.id.play);
		assertEquals("Playing Tone A", playing());
		// Resumed where it paused.
		assertTrue(service.getCurrentPosition() >= 2000 && service.getCurrentPosition() < 2500);
		assertTrue(shown(R.id.time_current));
		click(R.id.next);
		assertEquals("Playing Tone C", playing());
		assertEquals("Tone C", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Playing Tone A", playing());
		idleFor(4000);
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		// Stopping resets the shown time to the start.
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
		launch();
		row(2).performClick();
		pump();
		// With repeat off, next on the last track stays on Tone E.
		click(R.id.next);
		assertEquals("Playing Tone E", playing());
		menu(R.id.repeat_mode_all);
		// Repeat all wraps from Tone E to Tone A, and previous wraps back.
		click(R.id.next);
		assertEquals("Playing Tone A", playing());
		click(R.id.prev);
		assertEquals("Playing Tone E", playing());
		menu(R.id.repeat_mode_off);
		row(0).performClick();
		pump();
		// With repeat off, previous on the first track stays on Tone A.
		click(R.id.prev);
		assertEquals("Playing Tone A", playing());
	}

	@Test
	public void aTracksEndMovesOnAsTheRepeatModeSays() {
		launch();
		row(1).performClick();
		pump();
		// Repeat off: Tone C ends into Tone E, then Tone E's end stops playback.
		idleFor(10000);
		assertEquals("Playing Tone E", playing());
		idleFor(10000);
		assertEquals(AudioService.State.Stopped, service.getState());

		menu(R.id.repeat_mode_single);
		row(0).performClick();
		pump();
		idleFor(10000);
		assertEquals("Playing Tone A", playing());
		// Below 1 s, so Tone A started over rather than carrying on.
		assertTrue(service.getCurrentPosition() < 1000);

		menu(R.id.repeat_mode_all);
		row(2).performClick();
		pump();
		// Repeat all: Tone E's end wraps to Tone A.
		idleFor(10000);
		assertEquals("Playing Tone A", playing());
	}

	@Test
	public void shuffleFromATappedRowPlaysEveryTrackOnceThenStops() {
		launch(new Intent(Intent.ACTION_MAIN));
		// Turned on while Tone A plays, the order starts with Tone A, so Tone E is not first in it.
		click(R.id.indicator_shuffle);
		row(2).performClick();
		pump();
		Set<String> played = new HashSet<>();
		// Three 10 s tracks: each pass checks a track plays, records it and plays it out; after
		// the third the order is used up.
		for (int i = 0; i < 3; i++) {
			assertEquals(AudioService.State.Playing, service.getState());
			played.add(service.getNowPlayingText());
			idleFor(10000);
		}
		assertEquals(new HashSet<>(Arrays.asList("Tone A", "Tone C", "Tone E")), played);
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	@Test
	public void shuffleAndRepeatAreToggledAndKeptAcrossARestart() {
		launch();
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// Repeat cycles off, current song, all songs and back to off, one toast each.
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		// Both modes must survive a fresh service instance, so they are kept outside it.
		restart();
		newService();
		launch();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// The indicator toggles shuffle off; the menu entry sets it on again.
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		launch(new Intent(Intent.ACTION_MAIN));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calls the listener as a drag would, with fromUser true; 7000 ms reads "0:07".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		pump();
		assertEquals(7000, service.getCurrentPosition());
		assertEquals("0:07", text(R.id.time_current));
	}

	@Test
	public void shareMenuAndContextShareSendTheTrack() {
		launch(new Intent(Intent.ACTION_MAIN));
		menu(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is "Listening to " followed by the current title.
		assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));

		// A long press raises the row's context menu; its share entry sends that row's track.
		assertTrue(row(2).performLongClick());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		int share = -1;
		// The share entry is found by its label, so the context menu's entry order does not
		// matter.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (app.getString(R.string.audio_context_menu_share).equals(list.getAdapter().getItem(i).toString())) {
				share = i;
			}
		}
		shadowOf(dialog).clickOnItem(share);
		pump();
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone E", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		launch();
		menu(R.id.goto_current_track);
		// Nothing plays after a notification launch, so the no-current-track toast shows.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSourceThatCannotBeOpenedEndsInAnErrorOnTheTitleLine() {
		launch();
		// The service's playlist item is changed in place before the tap, so the player is given a
		// source it cannot open.
		service.getPlaylist().getItem(1).uri = "missing.wav";
		row(1).performClick();
		pump();
		assertEquals(AudioService.State.Stopped, service.getState());
		// The first argument is the failure message, so a failing run shows the actual title line.
		assertTrue(text(R.id.track_title), text(R.id.track_title).contains("missing.wav"));
	}

	@Test
	public void aPlayForAPlaylistNotHeldWaitsUntilTheManagerLoadsIt() throws Exception {
		launch();
		// Asks for track 1 of a playlist with id "other", with a PendingIntent that starts the
		// manager's LOAD of other.json.
		Intent play = new Intent(PLAY, null, app, AudioService.class)
				.putExtra("com.fensanex.zouhair_bahaoui.extra.TRACK_INDEX", 1)
				.putExtra("com.fensanex.zouhair_bahaoui.extra.PLAYLIST_ID", "other")
				.putExtra("com.fensanex.zouhair_bahaoui.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
						Audio537775_PlaylistManager.createLoadIntent(app, "other.json"), 0));
		service.onStartCommand(play, 0, 1);
		assertEquals(Audio537775_PlaylistManager.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The service only starts the load and stays stopped, with empty track text.
		assertEquals("Stopped ", playing());

		// The playlist the manager would load is built here instead of read from a file.
		final Playlist other = new Playlist.PlaylistExpander("other", "Other").expand(
				new String[]{"audio/tone1.wav", "audio/tone3.wav"}, new String[]{"One", "Two"},
				new String[]{"", ""}, new String[]{"asset", "asset"}).build();
		// Delivered from another thread, as a manager's worker would; join, then pump runs what it
		// posted to the main looper.
		Thread manager = new Thread(new Runnable() {
			@Override
			public void run() {
				AudioService.onPlaylistLoaded(other);
			}
		});
		manager.start();
		manager.join();
		pump();
		// Track index 1 of the loaded playlist is "Two".
		assertEquals("Playing Two", playing());
		assertTrue(service.getPlaylist() == other);

		// Held and not expanded since, the playlist plays at once; once expanded, it is loaded again.
		service.onStartCommand(play.putExtra("com.fensanex.zouhair_bahaoui.extra.TRACK_INDEX", 0), 0, 2);
		// No start of the manager: the held playlist is played at once.
		assertNull(shadowOf(app).getNextStartedService());
		pump();
		assertEquals("Playing One", playing());
		// Marks the held playlist as expanded, so the next PLAY for it loads it again.
		AudioService.onPlaylistExpanded(other);
		pump();
		service.onStartCommand(play, 0, 3);
		assertEquals(Audio537775_PlaylistManager.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
