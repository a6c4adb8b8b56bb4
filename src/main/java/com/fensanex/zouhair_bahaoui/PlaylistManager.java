package com.fensanex.zouhair_bahaoui;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand, save and cancel requests one at a time on a worker thread.
 * It reports results as local broadcasts and writes each status to SharedPreferences, so
 * readStatus and the static checks below can see it.
 */
public class PlaylistManager extends IntentService
{
	/**
	 * Name of the SharedPreferences file. persistStatus and readStatus must use the same name.
	 */
	private static final String PREFS_KEY = "com.fensanex.zouhair_bahaoui.Audioplayer_1584376465_eacca21c75.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_FILENAME = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.STATUS";

	// Loading a file
	private static final String ACTION_LOAD = "com.fensanex.zouhair_bahaoui.Audioplayer_1584376465_eacca21c75.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.fensanex.zouhair_bahaoui.Audioplayer_1584376465_eacca21c75.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fensanex.zouhair_bahaoui.Audioplayer_1584376465_eacca21c75.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.fensanex.zouhair_bahaoui.Audioplayer_1584376465_eacca21c75.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fensanex.zouhair_bahaoui.Audioplayer_1584376465_eacca21c75.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Expanding a playlist
	private static final String ACTION_EXPAND = "com.fensanex.zouhair_bahaoui.Audioplayer_1584376465_eacca21c75.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fensanex.zouhair_bahaoui.Audioplayer_1584376465_eacca21c75.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// When errors occur
	private static final String BROADCAST_ERROR = "com.fensanex.zouhair_bahaoui.Audioplayer_1584376465_eacca21c75.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_CANCEL = "com.fensanex.zouhair_bahaoui.Audioplayer_1584376465_eacca21c75.PlaylistManager.action.CANCEL";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and can be reached through getCurrentPlaylist
	 * and setCurrentPlaylist without a running service.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Once set, nothing in this class clears it, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public PlaylistManager()
	{
		super("Audioplayer_1584376465_eacca21c75_PlaylistManager");
	}

	/**
	 * Matches the action and broadcast names, but not the EXTRA_ names, which use a shorter
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.fensanex.zouhair_bahaoui.Audioplayer_1584376465_eacca21c75.PlaylistManager.";
	}

	/**
	 * Creates an intent that starts this service to load a file.
	 *
	 * @param context
	 * 		The Context in which this method is called.
	 * @param filename
	 * 		The filepath of the file to be loaded.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent
				(
						ACTION_LOAD,
						null,
						context,
						PlaylistManager.class
				);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so the file loads whatever its
		// modification time. Without this extra, onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// When this service is being destroyed.
	@Override
	public void onDestroy()
	{
		// While saving, the file is left alone so the save is not marked cancelled. A load or save
		// in any other status is cancelled, and so is a running expansion.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist current;
		if (intent != null)
		{
			final String action = intent.getAction();
			// Each branch sets its in-progress status first, so readers of the stored status see
			// the work as underway.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 24 * 60 * 60 * 1000 = 86,400,000 ms, or one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result, so a cancelled load sends an
					// ERROR broadcast with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist == null)
					{
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
					else
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only when a load succeeds.
						currentPlaylist = loadedPlaylist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once into a local, so a concurrent setCurrentPlaylist
				// cannot swap the playlist during the expansion.
				current = currentPlaylist;
				if (current == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String id = current.id;
					Playlist expanded = null;
					// Missing ids default to 0. getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when asked and the filename is not empty. A null filename passes
					// this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.filesUrl = current.filesUrl;
								playlistExpander.extension = current.extension;
								playlistExpander.folder = current.folder;
								playlistExpander.owner = current.owner;
								expanded = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expanded == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told of the expanded playlist before the broadcast and
						// before currentPlaylist switches to it.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						// Saves the expanded playlist. The status moves on from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds right now. If it is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Loads the playlist for the given filename, but only if its date/time is not older than the given age.
	 *
	 * @param filename
	 * 		The file name of the playlist.
	 * @param maxAgeMillis
	 * 		The maximal age of the file (in milliseconds).
	 * @return The playlist or {@code null} if something went wrong.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Ends in STALE, FRESH, NOT_FOUND or ERROR_LOADING. If the file reports cancelled, the
		// status is left unchanged and null is returned.
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			// The time is taken before load, so the time spent loading does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			try
			{
				playlistFile.load(this, filename);
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed()))
				{
					long fileAge = now - playlistFile.lastModified;
					// A max age of 0 or less skips the check. A negative age, meaning the file is
					// dated in the future, counts as stale. Example: max 86,400,000 and a file
					// modified 25 hours ago gives an age of 90,000,000, which is STALE.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException extends IOException, so this catch must come before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Saves the given playlist with the given filename.
	 *
	 * @param p
	 * 		The playlist.
	 * @param filename
	 * 		The filename.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		// Every path ends either in SAVED plus a saved broadcast, or in ERROR_SAVING plus an error
		// broadcast. A null playlist or an empty filename counts as a failure.
		boolean saved = false;
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(p);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the playlist status of this playlist manager.
	 *
	 * @param status
	 * 		The status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set before persisting, and broadcastError reads it, so setStatus must come
		// before any broadcastError.
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcasts a playlist saved intent.
	 *
	 * @param filename
	 * 		The filename of this playlist.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Persists a playlist status to {@link android.content.SharedPreferences}.
	 *
	 * @param key
	 * 		The preference key to store the status under.
	 * @param status
	 * 		The playlist status.
	 */
	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (preferences !=  null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns. It blocks only the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error intent.
	 *
	 * @param filename
	 * 		The filename.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Sends the current status field. A null filename or playlist id is left out of the
		// extras.
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Gets the current playlist.
	 *
	 * @return The playlist, or {@code null} if there is none.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param p
	 * 		The playlist.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * Reads the status for this playlist manager from {@link android.content.SharedPreferences}.
	 *
	 * @param contextWrapper
	 * 		The {@link android.content.ContextWrapper} for access to this application.
	 * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences
				(
						PREFS_KEY,
						MODE_PRIVATE
				);
		if (preferences != null && preferences.contains(PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Checks whether this playlist manager is currently expanding the playlist.
	 *
	 * @param contextWrapper
	 * 		The {@link android.content.ContextWrapper} for access to this application.
	 * @return {@code true} if expanding is underway, {@code false} if not.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells whether this playlistmanager is loading or expanding the playlist.
	 *
	 * @param contextWrapper
	 * 		The {@link android.content.ContextWrapper} for access to this application.
	 * @return {@code true} if the playlist is either loading or expanding, {@code false} if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells whether this playlistmanager is saving or expanding the playlist.
	 *
	 * @param contextWrapper
	 * 		The {@link android.content.ContextWrapper} for access to this application.
	 * @return {@code true} if the playlist is either saving or expanding, {@code false} if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Cancel is handled here because IntentService queues intents, and onHandleIntent would only
	 * see the cancel after the running job ends. The intent is still passed to super, where the
	 * CANCEL branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
					playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service runs onDestroy, which cancels the same file and expander
				// again.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
