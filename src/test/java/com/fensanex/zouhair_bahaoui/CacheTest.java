/*
 * Robolectric tests drive the activity's context menu and AudioCacheService's intents against a
 * local HttpServer, then check cache items, files, notifications and AudioService playback. setUp
 * clears static state left by earlier tests, serves five paths and creates and binds both
 * services; start() opens the activity and gives it a five-track remote playlist. Robolectric only
 * records started services, so runServices() drains them in order, delivering each intent and
 * idling the main looper after each. AsyncTasks run inline on the calling thread, so each result
 * is ready when the call returns.
 */
package com.fensanex.zouhair_bahaoui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The offline cache, driven from Audio537775's context-menu groups 11-19 and
 * AudioCacheService's intents. The tracks are served by the test on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * setUp fills this with (byte) i, so a copy that drops or shifts any byte fails
	 * assertArrayEquals.
	 */
	private static final byte[] AUDIO = new byte[20000];
	/**
	 * runServices builds a fresh instance of each of these classes per intent.
	 */
	private static final List<Class<? extends IntentService>> WORKERS = Arrays.asList(
			FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

	/**
	 * slowStarted signals that slow.mp3 has sent its first half; slowRelease lets it send the
	 * second. tearDown releases it so a waiting handler finishes before the server stops.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	/** a.mp3, b.mp3 (audio), page.mp3 (an HTML page), missing.mp3 (404), slow.mp3 (waits for slowRelease halfway). */
	private String[] uris;
	private Application app;
	private ServiceController<AudioCacheService> cacheController;
	private ServiceController<AudioService> audioController;
	private AudioCacheService cacheService;
	private AudioService audioService;
	private ActivityController<Audio537775> controller;
	private Audio537775 activity;
	/** What the last MediaPlayer was given to play. */
	private DataSource lastSource;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
		// LocalBroadcastManager's instance outlives a test, and with it every receiver an earlier
		// test left registered (another AudioCacheService would take this test's results).
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Background work now runs immediately on the thread that executes the task.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every MediaPlayer source is recorded and reported as 100000 ms long with no preparation
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			lastSource = source;
			return new ShadowMediaPlayer.MediaInfo(100000, 0);
		});
		// The maps outlive a test in AudioCacheService's static registry.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService.putCacheMap("Audio537775_cache.dat", null);
		// Port 0 lets the system choose a free port, which is read back when the uris are built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/a.mp3", 200, "audio/mpeg");
		serve("/b.mp3", 200, "audio/mpeg");
		serve("/page.mp3", 200, "text/html; charset=utf-8");
		serve("/missing.mp3", 404, "audio/mpeg");
		// The declared length is 40000 bytes, twice AUDIO, so the client sees an unfinished body
		// until slowRelease opens. If nobody releases it, the second half follows after 10 s.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length * 2);
			OutputStream out = exchange.getResponseBody();
			out.write(AUDIO);
			out.flush();
			slowStarted.countDown();
			try {
				slowRelease.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			out.write(AUDIO);
			out.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		uris = new String[] {base + "/a.mp3", base + "/b.mp3", base + "/page.mp3", base + "/missing.mp3",
				base + "/slow.mp3"};

		// The activity's two bindings reach these instances, as the system would hand them over.
		app = RuntimeEnvironment.getApplication();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		cacheService = cacheController.get();
		Intent audioIntent = new Intent("com.fensanex.zouhair_bahaoui.audio.action.START", null, app,
				AudioService.class);
		audioController = Robolectric.buildService(AudioService.class, audioIntent).create();
		audioService = audioController.get();
		Host.bind(audioIntent, audioService);
		Host.bind(new Intent(app, AudioCacheService.class), cacheService);
	}

	/** What registered with LocalBroadcastManager goes away, as it would outlive the test. */
	@After
	public void tearDown() {
		// controller is null in tests that never call start(), such as the map test.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		cacheController.destroy();
		audioController.destroy();
		slowRelease.countDown();
		server.stop(0);
	}

	private void serve(String path, int code, String type) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The 404 and the HTML page send the same 20000 bytes as the tracks, so only the
			// status or the Content-Type sets them apart.
			exchange.sendResponseHeaders(code, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
			}
		});
	}

	/** Starts the activity, lets the bindings settle, then hands it the remote playlist as the manager does. */
	private void start() {
		controller = Robolectric.buildActivity(Audio537775.class).setup();
		activity = controller.get();
		runServices();
		// The same array serves as uri, title and path, so menu position i refers to uris[i]
		// throughout.
		String[] types = {"remote", "remote", "remote", "remote", "remote"};
		Audio537775_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio537775/playlist_3", "Test")
				.expand(uris, uris, uris, types).build());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
				"com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		idle();
		// Intents started in reaction to the playlist broadcast are dropped unrun, so each test
		// sees only the services it triggers.
		shadowOf(app).clearStartedServices();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Delivers every started service intent as the system would: to the bound AudioService and
	 * AudioCacheService, or to a fresh IntentService that handles it and ends.
	 */
	private void runServices() {
		idle();
		Intent intent;
		// An intent handled here may start more, and the same loop picks those up too.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
				cacheService.onStartCommand(intent, 0, 1);
			}
			for (Class<? extends IntentService> worker : WORKERS) {
				if (name.equals(worker.getName())) {
					// handleIntent runs the work on the test thread, and destroy ends the worker
					// as the system would after its queue empties.
					Robolectric.buildIntentService(worker, intent).create().handleIntent().destroy();
				}
			}
			idle();
		}
	}

	private void select(int group, int position) {
		// The group id and item id become the menu item's group and id; assertTrue fails when the
		// activity does not handle the item.
		assertTrue(activity.onContextItemSelected(new ContextMenuBuilder(activity).add(group, position, 0, "")));
		runServices();
	}

	private CacheItem item(int position) {
		return cacheService.getItem(uris[position]);
	}

	private File file(int position) {
		return new File(cacheService.getItemPath(uris[position]));
	}

	@Test
	public void downloadFromTheMenuAndTheIntentLeavesTheFlaggedFileAndSavesTheCache() throws Exception {
		// Track 0 is downloaded through the menu and track 1 through ACTION_DOWNLOAD, and both
		// must end the same way.
		start();
		select(12, 0);
		app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uris[1]));
		runServices();
		for (int i = 0; i < 2; i++) {
			assertEquals(CacheItem.Status.DOWNLOADED, item(i).status);
			assertTrue(item(i).cached);
			assertArrayEquals(AUDIO, Files.readAllBytes(file(i).toPath()));
			assertFalse(new File(file(i) + ".tmp").exists());
		}
		// Asked again for a file it holds, the service answers at once and leaves the foreground as it was.
		app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uris[0]));
		runServices();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		// Reading the file back from disk shows that the map was saved, not just updated in
		// memory.
		assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").getItem(uris[0]).cached);
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFileOnceItIsThere() {
		start();
		select(11, 1);
		assertTrue(item(1).cached);
		assertEquals(uris[1], audioService.getCurrentItem().uri);
		assertTrue(audioService.isPlaying());
		// The player received the local file path, not the uri.
		assertEquals(DataSource.toDataSource(file(1).getPath()), lastSource);
		assertFalse(audioService.isStreaming());
	}

	@Test
	public void anHtmlPageOrAnHttpErrorEndsInErrorWithoutAFile() {
		start();
		select(12, 2);
		select(12, 3);
		for (int i = 2; i < 4; i++) {
			assertEquals(CacheItem.Status.ERROR, item(i).status);
			assertFalse(item(i).cached);
			assertFalse(file(i).exists());
			assertFalse(new File(file(i) + ".tmp").exists());
		}
		// A download that fails after a switch to another cache file ends all the same.
		assertTrue(activity.onContextItemSelected(new ContextMenuBuilder(activity).add(12, 3, 0, "")));
		// The key changes after the menu request but before the worker runs, so the failure
		// arrives under another cache file.
		cacheService.setCurrentKey("switched_cache.dat");
		runServices();
		assertFalse(cacheService.isPendingDownload(uris[3]));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void aCacheFileLoadedWhileAnotherIsCurrentLoadsAgainOnRequest() throws Exception {
		start();
		// Capacity 10, with no deletion callback.
		AudioCacheMap other = new AudioCacheMap(10, null);
		for (int i = 0; i < 2; i++) {
			other.setDownloaded("http://127.0.0.1/" + i + ".mp3", true);
			// The first pass writes one entry and the second writes two, so the second load must
			// read the file again rather than reuse the map from the first.
			AudioCacheSaver.write(app, "other_cache.dat", other);
			app.startService(new Intent("com.fensanex.zouhair_bahaoui.AudioCache.action.LOAD_CACHE", null, app,
					AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FILENAME, "other_cache.dat"));
			runServices();
			assertTrue(AudioCacheService.getCacheMap("other_cache.dat").isDownloaded("http://127.0.0.1/" + i + ".mp3"));
		}
	}

	@Test
	public void cancelDuringADownloadEndsInCancelledWithNoFileLeft() throws Exception {
		start();
		// The request is left queued so the test can hand it to a service instance of its own.
		assertTrue(activity.onContextItemSelected(new ContextMenuBuilder(activity).add(12, 4, 0, "")));
		// The download runs on the service's own worker thread, so the cancel that arrives while it
		// runs would wait behind it in the service's queue.
		Intent request = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
		// Unlike handleIntent in runServices, onStartCommand queues the intent on the service's
		// worker thread, leaving the test thread free to send the cancel.
		downloader.onStartCommand(request, 0, 1);
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		idle();
		assertTrue(activity.onContextItemSelected(new ContextMenuBuilder(activity).add(13, 4, 0, "")));
		// Start id 2 is the cancel's, so stopSelf with id 2 shows that both intents are done.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// The download can now read the rest and see the cancel.
		slowRelease.countDown();
		// The service stops itself with the last start id once its queue is done.
		for (int i = 0; i < 1000 && shadowOf(downloader).getStopSelfId() != 2; i++) {
			// This polls for up to 1000 × 10 ms, which is 10 s.
			Thread.sleep(10);
		}
		// Whatever the finished worker started is now delivered, so the item's final status can be
		// read.
		runServices();
		assertEquals(CacheItem.Status.CANCELLED, item(4).status);
		assertFalse(item(4).cached);
		assertFalse(file(4).exists());
		assertFalse(new File(file(4) + ".tmp").exists());
	}

	@Test
	public void deleteFromTheMenuAndTheIntentRemovesTheFileAndResetsTheItem() {
		start();
		select(12, 0);
		select(12, 1);
		// The paths are taken while both items are downloaded and are checked after the deletes.
		File[] files = {file(0), file(1)};
		// Track 0 is deleted through the menu and track 1 through ACTION_DELETE.
		select(19, 0);
		app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uris[1]));
		runServices();
		for (int i = 0; i < 2; i++) {
			assertFalse(files[i].exists());
			assertFalse(item(i).cached);
			assertEquals(CacheItem.Status.READY, item(i).status);
		}
	}

	@Test
	public void resetProgressZeroesTheItemAndSeeksOnlyThePlayingTrack() {
		start();
		select(14, 1);
		// Five seconds of main-looper time let the player of track 1 reach at least 5000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		cacheService.setItemProgress(uris[0], 700);
		cacheService.setItemProgress(uris[1], 700);
		select(18, 0);
		assertEquals(0, item(0).progress);
		// Track 0 is not playing, so its reset leaves the player's position untouched.
		assertTrue(audioService.getCurrentPosition() >= 5000);
		select(18, 1);
		assertEquals(0, item(1).progress);
		assertEquals(0, audioService.getCurrentPosition());
	}

	@Test
	public void playPauseAndStopReachTheServiceForTheCurrentTrackOnly() {
		start();
		select(14, 1);
		assertEquals(uris[1], audioService.getCurrentItem().uri);
		assertTrue(audioService.isPlaying());
		// Not downloaded, so it streams.
		assertEquals(DataSource.toDataSource(uris[1]), lastSource);
		assertTrue(audioService.isStreaming());
		// Pause and stop aimed at track 0, which is not current, leave track 1 playing.
		select(16, 0);
		select(17, 0);
		assertTrue(audioService.isPlaying());
		select(16, 1);
		assertTrue(audioService.isPaused());
		select(15, 1);
		assertTrue(audioService.isPlaying());
		select(17, 1);
		assertTrue(audioService.isStopped());
	}

	@Test
	public void bindingLoadsTheCacheAndMergesAndDeletesTheOldOne() throws Exception {
		AudioCacheMap current = new AudioCacheMap(10, null);
		current.setDownloaded("http://127.0.0.1/current.mp3", true);
		// The current file and the old one each hold one entry before the first binding.
		AudioCacheSaver.write(app, "audio_cache.dat", current);
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setDownloaded("http://127.0.0.1/old.mp3", true);
		AudioCacheSaver.write(app, "Audio537775_cache.dat", old);
		start();
		assertTrue(cacheService.getItem("http://127.0.0.1/current.mp3").cached);
		assertTrue(cacheService.getItem("http://127.0.0.1/old.mp3").cached);
		assertFalse(app.getFileStreamPath("Audio537775_cache.dat").exists());
	}

	@Test
	public void cacheSyncClearsTheFlagOfAnItemWhoseFileIsGone() {
		start();
		select(12, 0);
		select(12, 1);
		// The file goes behind the service's back, so only the sync can notice that it is missing.
		assertTrue(file(0).delete());
		// A new binding starts the sync.
		controller.stop().restart();
		runServices();
		assertFalse(item(0).cached);
		assertTrue(item(1).cached);
	}

	@Test
	public void theMapKeepsAtMostItsSizeAndDeletesTheOldestFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 2; the listener records each deletion as key, path and success.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
		new File(map.getDirectory()).mkdirs();
		File[] files = new File[3];
		for (int i = 0; i < 3; i++) {
			files[i] = new File(map.generatePath(uris[i]));
			assertTrue(files[i].createNewFile());
			map.setLocalPath(uris[i], files[i].getPath());
			map.setDownloaded(uris[i], true);
		}
		idle();
		// The third insert pushed out uris[0], the oldest entry, and its file went with it.
		assertFalse(map.contains(uris[0]));
		assertTrue(map.contains(uris[1]) && map.contains(uris[2]));
		assertFalse(files[0].exists());
		assertTrue(files[1].exists() && files[2].exists());
		assertEquals(Arrays.asList(uris[0] + " " + files[0].getPath() + " true"), deleted);
	}
}
