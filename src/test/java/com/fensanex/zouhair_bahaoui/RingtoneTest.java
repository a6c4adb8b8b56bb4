/*
 * Checks the Ringtone, Notification sound and Alarm sound entries of an Audio537775 row's context
 * menu and the SetRingtoneService that performs the copy: which intent the activity starts, how
 * the write-settings screen and the storage permission gate it, which toasts stop it, and what the
 * service writes. setUp mounts external storage, grants write storage, installs a minimal
 * MediaStore provider, records the service's RINGTONE_SET and ERROR broadcasts by their action
 * suffix, and only then starts the activity. A test selects an entry with choose or pick, reads
 * the resulting intent with nextRingtoneIntent and runs it synchronously with run. assertDefault
 * then follows the system default uri to its provider row and the copied file on disk.
 */
package com.fensanex.zouhair_bahaoui;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ringtone, Notification sound and Alarm sound from a row's context menu, and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Prefix of the service's extra keys and broadcast actions; the receiver strips it, so
	 * broadcasts holds only the suffix.
	 */
	private static final String SERVICE = "com.fensanex.zouhair_bahaoui.SetRingtoneService.";
	/**
	 * Permission names for the result intent that answer builds.
	 */
	private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};

	private Application app;
	private Audio537775 activity;
	private MediaProvider media;
	/**
	 * Filled in arrival order; tests compare the whole list, so an unexpected extra broadcast
	 * fails them.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private HttpServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// The host's MediaStore: Robolectric's own (FakeMediaProvider) follows scoped storage and refuses
		// the _data column a target-28 app writes, so a plain one stands in for it.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered through LocalBroadcastManager, so only broadcasts sent through it in this app
		// are recorded.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction().substring(SERVICE.length()));
			}
		}, filter);
		Host.bindServices();
		// Built only after storage, the provider, the receiver and the services are in place, so
		// the activity starts against them.
		activity = Robolectric.buildActivity(Audio537775.class).setup().get();
		idle();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void eachSoundFromTheContextMenuBecomesTheDefaultOfItsType() throws Exception {
		// Each case is the menu group, the RingtoneManager type the intent must carry, the public
		// directory the copy must land in, and the MediaStore flag column that must read true.
		Object[][] cases = {
				{1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
				{2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
				{3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
		for (Object[] c : cases) {
			int group = (Integer) c[0];
			// Row group-1 holds audio/tone<group>.wav.
			choose(group, group - 1);
			// The intent is checked for its type before it is run, so a wrong type fails here
			// rather than in the file checks.
			Intent intent = nextRingtoneIntent();
			assertEquals(c[1], intent.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
			run(intent);
			// Case 2, for instance, must become the notification default: a row for
			// Notifications/tone2.wav holding the same bytes as audio/tone2.wav.
			ContentValues row = assertDefault((Integer) c[1], (String) c[2], "tone" + group + ".wav",
					asset("audio/tone" + group + ".wav"));
			assertTrue(row.getAsBoolean((String) c[3]));
		}
		// Three successful copies and not a single ERROR.
		assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
	}

	@Test
	public void withoutWriteSettingsTheSystemScreenDecides() {
		// Write settings denied: choosing an entry shows a dialog whose OK opens the system
		// screen, and nothing is started until it returns.
		canWriteSettings(false);
		choose(2, 1);
		ShadowActivity.IntentForResult screen = confirmAndGetSettingsScreen();
		// The screen is opened for this app's own package.
		assertEquals("package:com.fensanex.zouhair_bahaoui", screen.intent.getDataString());
		assertNull(nextRingtoneIntent());
		// The grant is given before the return, so RESULT_OK starts the notification intent for
		// row 1, Tone C.
		canWriteSettings(true);
		back(screen, Activity.RESULT_OK);
		assertRingtoneIntent(RingtoneManager.TYPE_NOTIFICATION, "Tone C");

		// Coming back without the grant drops the choice: a later return with it starts nothing.
		canWriteSettings(false);
		choose(3, 2);
		screen = confirmAndGetSettingsScreen();
		// The same screen intent is returned twice; only the first, cancelled, return counts, and
		// the second finds no choice left.
		back(screen, Activity.RESULT_CANCELED);
		canWriteSettings(true);
		back(screen, Activity.RESULT_OK);
		assertNull(nextRingtoneIntent());
	}

	@Test
	public void withoutStorageTheRequestCodeIsTheChoiceAndTheAnswerDecides() {
		// With storage denied the activity requests it, using the chosen group as the request
		// code: 3 for the alarm.
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		choose(3, 2);
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertNull(nextRingtoneIntent());
		// A grant starts the pending choice, the alarm on row 2, Tone E.
		answer(PackageManager.PERMISSION_GRANTED);
		assertRingtoneIntent(RingtoneManager.TYPE_ALARM, "Tone E");

		choose(1, 0);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		// A denial starts nothing.
		answer(PackageManager.PERMISSION_DENIED);
		assertNull(nextRingtoneIntent());

		// After an earlier refusal the reason is shown first; OK asks with the choice's code, not the button's.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		choose(2, 1);
		positive();
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		answer(PackageManager.PERMISSION_GRANTED);
		assertRingtoneIntent(RingtoneManager.TYPE_NOTIFICATION, "Tone C");
	}

	@Test
	public void eachCheckShowsItsToastAndStartsNothing() {
		// No mounted storage yields a toast naming the sound type; storage is mounted again so the
		// later checks reach their own cases.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(2, 0);
		assertToastAndNothingStarted(activity.getString(R.string.unable_to_set_no_external_storage,
				activity.getString(R.string.notification_sound)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Item id 9 matches no row of the three shipped ones, which shows the could-not-get-item
		// toast.
		pick(2, 9);
		assertToastAndNothingStarted(activity.getString(R.string.error_could_not_get_selected_item));

		// Without a phone, row 0's menu has no ringtone entry, and picking one anyway gives the
		// wifi toast.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(groupItem(menu(0), 1));
		pick(1, 0);
		assertToastAndNothingStarted(activity.getString(R.string.unable_to_set_ringtone_on_wifi));

		// A one-track playlist of type live, handed over the way the manager does it, so the alarm
		// entry meets a live stream.
		Audio537775_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("test", "Test")
				.expand(new String[]{"http://127.0.0.1:1/live"}, new String[]{"Radio"}, new String[]{""},
						new String[]{"live"}).build());
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
				"com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		idle();
		choose(3, 0);
		assertToastAndNothingStarted(activity.getString(R.string.unable_to_set_live_stream,
				activity.getString(R.string.alarm_sound)));
	}

	@Test
	public void remoteAndFolderTracksAreCopiedAndAnUnreadableOneEndsInErrorLeavingTheDefault() throws Exception {
		// The server listens on a free local port; only /sounds/ring.mp3 answers 200 with these
		// five bytes, and any other path gets 404 with no body.
		byte[] remote = {1, 2, 3, 4, 5};
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/sounds/ring.mp3");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? remote.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(found ? remote : new byte[0]);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/";
		// The query string is dropped from the copy's name, since assertDefault expects ring.mp3.
		run(intent(new AudioItem("Ring", "", base + "ring.mp3?v=2", AudioItem.Type.REMOTE), null,
				RingtoneManager.TYPE_RINGTONE));
		assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "ring.mp3", remote);
		// An asset path is relative to the playlist's folder.
		run(intent(new AudioItem("Tone", "", "tone2.wav", AudioItem.Type.ASSET), "audio",
				RingtoneManager.TYPE_ALARM));
		assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone2.wav",
				asset("audio/tone2.wav"));

		// Read before the failing runs so the check below proves they left the ringtone default
		// untouched.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// A 404 download and a missing asset each end in ERROR.
		run(intent(new AudioItem("Gone", "", base + "gone.mp3", AudioItem.Type.REMOTE), null,
				RingtoneManager.TYPE_RINGTONE));
		run(intent(new AudioItem("None", "", "none.wav", AudioItem.Type.ASSET), "audio",
				RingtoneManager.TYPE_RINGTONE));
		assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "ERROR", "ERROR"), broadcasts);
		assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		// Only the two successful copies inserted rows, so a failed copy adds nothing to the
		// provider.
		assertEquals(2, media.rows.size());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void canWriteSettings(boolean allowed) {
		// Sets the WRITE_SETTINGS app op for this uid and package; MODE_ERRORED denies it, and the
		// assert confirms that Settings.System.canWrite follows.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		assertEquals(allowed, Settings.System.canWrite(app));
	}

	/** Long-presses row position and returns the context menu it builds. */
	private ContextMenuBuilder menu(int position) {
		// The row must already be laid out, or findViewByPosition returns null and this throws.
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		recycler.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
		return menu;
	}

	/**
	 * Returns the first item of the group, or null when the menu has none.
	 */
	private static android.view.MenuItem groupItem(Menu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Picks group's entry (1 ringtone, 2 notification, 3 alarm) from row position's context menu. */
	private void choose(int group, int position) {
		android.view.MenuItem item = groupItem(menu(position), group);
		if (item == null) {
			fail("no entry of group " + group);
		}
		// The activity must report that it handled the item.
		assertTrue(activity.onContextItemSelected(item));
		idle();
	}

	/** Selects an entry the menu did not offer, as a stale menu would. */
	private void pick(int group, int position) {
		// The item's id is position; its return value is not checked, since the menu never offered
		// it.
		activity.onContextItemSelected(new ContextMenuBuilder(activity).add(group, position, 0, ""));
		idle();
	}

	private void positive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private ShadowActivity.IntentForResult confirmAndGetSettingsScreen() {
		positive();
		// The settings screen is expected under request code 50.
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
		assertEquals(50, screen.requestCode);
		return screen;
	}

	/** Returns from the system settings screen. */
	private void back(ShadowActivity.IntentForResult screen, int resultCode) {
		// Passing the started intent lets the shadow route the result to the request that opened
		// it.
		shadowOf(activity).receiveResult(screen.intent, resultCode, null);
		idle();
	}

	/** Answers the system's permission request for storage, the way the framework delivers it. */
	private void answer(int result) {
		// The pending permission request shows up as the next activity started for result; its
		// reply carries the names and one result for WRITE_EXTERNAL_STORAGE.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent()
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
		idle();
	}

	/** The next SetRingtoneService intent the app started, or null; other services are passed over. */
	private Intent nextRingtoneIntent() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	private void assertRingtoneIntent(int type, String title) {
		Intent intent = nextRingtoneIntent();
		assertNotNull(intent);
		assertEquals(type, intent.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
		assertEquals(title, ((AudioItem) intent.getParcelableExtra(SERVICE + "AUDIO_ITEM")).title);
	}

	private void assertToastAndNothingStarted(String toast) {
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertNull(nextRingtoneIntent());
	}

	private Intent intent(AudioItem item, String folder, int type) {
		// The folder is null for a remote item; for an asset it is the folder the path is resolved
		// against.
		return new Intent(app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
				.putExtra(SERVICE + "AUDIO_FOLDER", folder).putExtra(SERVICE + "RINGTONE_TYPE", type);
	}

	private static void run(Intent intent) {
		// handleIntent runs the service's work synchronously on the test thread, and the idle then
		// lets its broadcasts reach the receiver.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		idle();
	}

	/** The default of type is a MediaStore row for the copy named name in directory, holding bytes. */
	private ContentValues assertDefault(int type, String directory, String name, byte[] bytes) throws Exception {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// The uri must sit under the external audio content uri, whose trailing id selects the
		// provider row.
		assertTrue(String.valueOf(uri), uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
		ContentValues row = media.row(uri);
		File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		// The DATA column must name the file in the public directory of the type, and the file on
		// disk must hold exactly the expected bytes.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(directory), name), file);
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
		return row;
	}

	private byte[] asset(String path) throws Exception {
		// Reads the whole asset, 8192 bytes at a time, until read returns -1.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = app.getAssets().open(path)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}
		return out.toByteArray();
	}

	/** The host's MediaStore: keeps the rows inserted, numbered from 1, and answers their type. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Index i holds the row with id i + 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		ContentValues row(Uri uri) {
			// Ids start at 1, hence the minus one; an id past the list's size throws
			// IndexOutOfBoundsException.
			return rows.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id is the size after the add, so the first insert gets 1, the second 2.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// The type comes from the row's MIME_TYPE column.
			return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only insert and getType do anything here; query returns null, and update and delete
			// change nothing.
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}
}
