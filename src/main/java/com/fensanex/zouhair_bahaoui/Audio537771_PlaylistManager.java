package com.fensanex.zouhair_bahaoui;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Puts out broadcasts
 * - "com.fensanex.zouhair_bahaoui.Audio537771.PlaylistManager.broadcast.PLAYLIST_LOADED"
 *   When playlist loaded and ready
 * - "com.fensanex.zouhair_bahaoui.Audio537771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
 *   When playlist not loaded
 * - "com.fensanex.zouhair_bahaoui.Audio537771.PlaylistManager.broadcast.PLAYLIST_SAVED"
 *   When playlist saved
 * - "com.fensanex.zouhair_bahaoui.Audio537771.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
 *   When playlist expanded
 * - "com.fensanex.zouhair_bahaoui.Audio537771.PlaylistManager.broadcast.ERROR"
 *   When error
 */
public class Audio537771_PlaylistManager extends IntentService {

	/**
	 * Preference name under which this service keeps its status in a
	 * SharedPreferences object.
	 * The value stored is a PlaylistStatus, formatted to a string
	 */
	private static final String KEY_PLAYLIST_STATUS = "STATUS";
	
	/**
	 * Intent extra keys
	 */
	// Contains filename of the playlist file
	private static final String KEY_PLAYLIST_FILENAME = 
		"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.FILENAME";

	// Contains the unique identifier of the playlist
	private static final String KEY_PLAYLIST_ID = 
		"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.PLAYLIST_ID";

	// Contains the status of the playlist process
	private static final String KEY_PLAYLIST_STATUS_REASON = 
		"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.STATUS";

	// Contains max age in milliseconds of the saved playlist file 
	// for it to be considered valid for loading
	// 0 for no age checking
	private static final String KEY_MAX_AGE_MILLISECONDS = 
		"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Contains the resource ID of a string array resource
	// Holds the files for an expanded playlist
	private static final String KEY_FILES_RES_ID = 
		"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.FILES_RES_ID";

	// Contains the resource ID of a string array resource
	// Holds the set of titles for an expanded playlist
	private static final String KEY_TITLES_RES_ID = 
		"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.TITLES_RES_ID";

	// Contains the resource ID of a string array resource
	// Holds the set of descriptions for an expanded playlist
	private static final String KEY_DESCRIPTIONS_RES_ID = 
		"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// Contains the resource ID of a string array resource
	// Holds the set of track types for an expanded playlist
	private static final String KEY_TRACK_TYPES_RES_ID = 
		"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Contains a boolean flag that determines whether to save the expanded
	// playlist
	private static final String KEY_SAVE_AFTER_EXPANDING = 
			"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Actions
	 */
	// save the playlist using the given filename
	private final static String ACTION_SAVE = 
		actionPrefix() + "action.SAVE";
	// cancel playlist loading/saving
	private final static String ACTION_CANCEL = 
		actionPrefix() + "action.CANCEL";
	// load the playlist from the given filename
	private final static String ACTION_LOAD = 
		actionPrefix() + "action.LOAD";
	// expand a pre-arranged set of files into a playlist
	private final static String ACTION_EXPAND = 
		actionPrefix() + "action.EXPAND";

	/**
	 * Broadcast actions
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = 
		actionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = 
		actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = 
		actionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = 
		actionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR = 
		actionPrefix() + "broadcast.ERROR";
	

	/**
	 * The currently loaded playlist
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Cancelled flag
	 */
	private volatile boolean cancelled;

	/**
	 * Maintains playlist status
	 */
	private volatile PlaylistStatus status;

	/**
	 * Sends the local broadcasts
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Loads and saves the playlist file
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	
	/**
	 * Expands playlist
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Status starts UNKNOWN in memory only; preferences keep the last written status until
	 * setStatus runs.
	 */
	public Audio537771_PlaylistManager() {
		super("Audio537771_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the status stored in the service's preferences
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preference file name is actionPrefix without its trailing dot; saveStatus must use
		// the same name.
		SharedPreferences prefs = context.getSharedPreferences(
			actionPrefix().substring(0, 
				actionPrefix().length() - 1), 
			Context.MODE_PRIVATE
		);
		if (prefs != null && prefs.contains(KEY_PLAYLIST_STATUS)) {
			// A stored string that names no PlaylistStatus makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(
				prefs.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * True if now expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True if now loading/expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		// EXPANDING counts here and in isSaving, since an expansion can end in a save.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True if now saving/expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds an intent that loads the given playlist file
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, 
			Audio537771_PlaylistManager.class);
		result.putExtra(KEY_PLAYLIST_FILENAME, filename);
		// 0 turns off the age check; without this extra onHandleIntent uses one day.
		result.putExtra(KEY_MAX_AGE_MILLISECONDS, 0L); // no checking
		return result;
	}

	/**
	 * Returns the prefix for actions and broadcasts
	 */
	public static String actionPrefix() {
		return "com.fensanex.zouhair_bahaoui.Audio537771.PlaylistManager.";
	}
	
	/**
	 * Returns the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the currently loaded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio537771_PlaylistManager.currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Set flag to indicate that file load/save should cancel
		if (status != PlaylistStatus.SAVING
			&& playlistFile != null
			&& (playlistFile.isLoading() || playlistFile.isSaving())) {
			// A load is flagged cancelled on destroy, but a running save is left to finish.
			playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
		}
		// Cancel any running expander process
		if (expander != null
		&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread, because onHandleIntent runs intents one at a
		// time on a worker thread and would reach it only after the current job.
		if (intent != null 
		&& ACTION_CANCEL.equals(intent.getAction())) {
			// cancelled is never reset, so every later LOAD or EXPAND in this instance reports
			// cancellation.
			cancelled = true;
			// Cancel current load/save process
			if (playlistFile != null) {
				playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
			}
			// Stop currently running expander
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The intent is still queued, so onHandleIntent receives it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads a playlist, returning any loaded playlist
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisec) {
		// Returns null for stale, cancelled, failed, missing or unreadable files; only FRESH
		// yields a playlist.
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Current time, for the age check
				long loadTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
				if (!playlistFile.isCancelled()
				&& !playlistFile.hasFailed()) {
					long lastModified = playlistFile.lastModified;
					// Age counts from before the load began; e.g. a file saved 25 hours earlier
					// with a one-day limit has age 90000000 > 86400000 and is STALE.
					long age = (loadTime - lastModified);
					// A save time in the future (negative age) is stale too; a limit of 0 or less
					// skips the check.
					if (maxAgeMillisec > 0 
					&& (age < 0 || age > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller sets it as current
						// and broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Saves the playlist to a file
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename takes the same error path as an IOException.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(p);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning skips the error status and broadcast below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the playlist status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the preference change together so the static is* checks see the same
		// status.
		saveStatus(KEY_PLAYLIST_STATUS, status);
	}
	
	/**
	 * Saves a status to the service's preferences
	 */
	private void saveStatus(String dataKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
			actionPrefix().substring(0, actionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(dataKey, status.name());
				// commit writes synchronously, so the status is stored before the next broadcast
				// goes out.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts that the playlist was saved
	 */
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(KEY_PLAYLIST_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts that the playlist was expanded
	 */
	private void broadcastExpanded(String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(KEY_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts error
	 */
	private void broadcastError(String filename, String expandedPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The reason is the current status, so setStatus must run before this.
		broadcast.putExtra(KEY_PLAYLIST_STATUS_REASON, status.name());
		if (filename != null) {
			broadcast.putExtra(KEY_PLAYLIST_FILENAME, filename);
		}
		if (expandedPlaylistId != null) {
			broadcast.putExtra(KEY_PLAYLIST_ID, expandedPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(KEY_PLAYLIST_FILENAME);
			long maxAge = intent.getLongExtra(
				KEY_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
			// A null or empty filename is reported as ERROR_LOADING without touching any file.
			if (filename != null && !"".equals(filename)) {
				Playlist p = loadPlaylistFile(filename, maxAge);
				// Cancellation may come from the flag, the file, or an expander left by an earlier
				// EXPAND in this instance.
				if (!cancelled 
				&& (playlistFile == null || !playlistFile.isCancelled())
				&& (this.expander == null || !this.expander.isCancelled())) {
					if (p != null) {
						// sets the current playlist, then broadcasts successful load
						broadcastLoaded(filename, p);
					} else {
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist original = getCurrentPlaylist();
			if (original != null) {
				String originalId = original.id;
				int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
				String playlistFilename = intent.getStringExtra(KEY_PLAYLIST_FILENAME);
				// A null filename passes this test, so savePlaylist later reports ERROR_SAVING
				// when doSave is set.
				boolean doSave = !"".equals(playlistFilename) 
					&& intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
				Playlist p;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					p = null;
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(original.id, original.name);
						if (expander != null) {
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descsResId);
							String[] typesArray = resources.getStringArray(typesResId);
							// The expanded playlist inherits folder, owner, uri and extras from
							// the original.
							expander.folder = original.folder;
							expander.owner = original.owner;
							expander.uri = original.uri;
							expander.extras = original.extras;
							p = expander.expand(
								filesArray, titlesArray, descriptionsArray, typesArray)
								.build();
						} else {
							p = null;
						}
					} else {
						p = null;
					}
				}
				// Cancellation wins over a built playlist, so a cancel arriving during expand
				// discards the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
				} else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, before the current playlist is
					// replaced.
					AudioService.onPlaylistExpanded(p);
					// Set playlist first, then broadcast successful expansion
					setCurrentPlaylist(p);
					broadcastExpanded(p.id);
					if (doSave) {
						// Saving runs after the expanded broadcast, so listeners hear EXPANDED
						// before SAVED or ERROR.
						savePlaylist(p, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set before savePlaylist so onDestroy leaves this save running.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(),
				intent.getStringExtra(KEY_PLAYLIST_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}
	
	/**
	 * Sets the current playlist and broadcasts that it was loaded
	 */
	private void broadcastLoaded(String filename, Playlist p) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// set playlist before putting out a broadcast
		setCurrentPlaylist(p);
		broadcast.putExtra(KEY_PLAYLIST_FILENAME, filename);
		broadcast.putExtra(KEY_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Broadcasts that the playlist was not loaded
	 */
	private void broadcastNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The reason carries the status left by loadPlaylistFile, e.g. STALE or NOT_FOUND.
		broadcast.putExtra(KEY_PLAYLIST_STATUS_REASON, status.name());
		broadcast.putExtra(KEY_PLAYLIST_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
}
