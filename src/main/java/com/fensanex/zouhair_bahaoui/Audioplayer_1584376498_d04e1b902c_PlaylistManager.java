package com.fensanex.zouhair_bahaoui;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584376498_d04e1b902c_PlaylistManager extends IntentService {

    /**
     * Prefix of the actions and broadcasts used by this service.
     */
    private static final String ACTION_PREFIX =
            "com.fensanex.zouhair_bahaoui.Audioplayer_1584376498_d04e1b902c.PlaylistManager.";

    /**
     * Shared preferences file name for info on this service's current status.
     */
    private static final String SHARED_PREFS_FILE =
            "com.fensanex.zouhair_bahaoui.Audioplayer_1584376498_d04e1b902c.PlaylistManager";

    /**
     * Shared preferences key for playlist loading status.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Action to load a playlist. Takes two parameters: the file name of the playlist and the
     * maximum acceptable age for the data.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * A newly loaded playlist has been made available.
     */
    private static final String ACTION_BASE = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "PLAYLIST_LOADED";

    /**
     * The service was activated to load a new playlist, but was unable to complete the request.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "PLAYLIST_NOT_LOADED";

    /**
     * Action to expand the current playlist with tracks read from string-array resources.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * A playlist has been expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "PLAYLIST_EXPANDED";

    /**
     * Action to save a playlist.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * A playlist has been saved.
     */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "PLAYLIST_SAVED";

    /**
     * Action to cancel any ongoing playlist loading, expanding and/or saving processes.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * An error occurred: see status.
     */
    public static final String ACTION_ERROR = ACTION_BASE + "ERROR";

    /**
     * Parameter specifying which playlist to load.
     */
    public static final String EXTRA_FILENAME =
            "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.FILENAME";

    /**
     * Parameter specifying the maximum acceptable age for the playlist data.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Parameter specifying the file resource ID to read.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Parameter specifying the title resource ID to read.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Parameter specifying the description resource ID to read.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Parameter specifying the track type resource ID to read.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Parameter specifying the playlist id for the playlist.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Parameter supplying the status message.
     */
    public static final String EXTRA_STATUS =
            "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.STATUS";

    /**
     * Parameter saying whether to save current playlist instance after expanding.
     */
    private static final String EXTRA_SAVE =
            "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The currently loaded or expanded playlist.
     */
    private static Playlist sharedPlaylist = null;


    /**
     * Reference to the playlist file.
     */
    private volatile Playlist.PlaylistFile playlistStore;

    /**
     * Reference to the playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Used to broadcast intents.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    // LIFECYCLE

    public Audioplayer_1584376498_d04e1b902c_PlaylistManager() {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super("Audioplayer_1584376498_d04e1b902c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Set once a cancel request has been received.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because it is written on the worker thread and read on the main thread, in
     * onDestroy and the broadcast helpers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (Audioplayer_1584376498_d04e1b902c_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued; it reaches onHandleIntent, matches no branch there
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // If we're waiting for a file to load or save, set the flag to stop it
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
        }

        // If we're expanding a playlist, set the flag to stop that.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }



    // INTENTS


    /**
     * Creates an intent that loads the given playlist file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A maximum age of 0 means no age limit, so the file is accepted however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584376498_d04e1b902c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return Audioplayer_1584376498_d04e1b902c_PlaylistManager.ACTION_PREFIX;
    }



    // SERVICE


    @Override
    protected void onHandleIntent(Intent intent) {

        // If the calling intent is valid...
        if (intent != null) {
            String fileName = null;
            Playlist playlist = null;
            String action = intent.getAction();


            // LOAD
            if (Audioplayer_1584376498_d04e1b902c_PlaylistManager.ACTION_LOAD.equals(action)) {
                long maxAgeMillis;
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the limit defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
                // A null or empty name is reported as ERROR_LOADING without touching any file.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Notify interested parties of the outcome, unless loading was cancelled
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, fileName);
                    } else {
                        // Also reached for a stale file; the broadcast carries the status
                        // loadPlaylist left behind, such as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
            }


            // EXPAND
            else if (Audioplayer_1584376498_d04e1b902c_PlaylistManager.ACTION_EXPAND.equals(action)) {

                // Unpack the intent extras and use the resource IDs to load the lists of tracks
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the shared playlist, so a playlist must have been loaded or
                // set first; otherwise ERROR_EXPANDING is sent with no ID.
                Playlist listing = Audioplayer_1584376498_d04e1b902c_PlaylistManager.getSharedPlaylist();
                boolean save = false;
                String[] fileArray = null;
                String[] titleArray = null;
                String[] descriptionArray = null;
                String[] trackTypeArray = null;

                if (listing != null) {
                    String playlistId = listing.id;
                    // A missing extra gives resource ID 0, which getStringArray rejects by
                    // throwing, so all four array IDs must be supplied.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still counts as a request to save; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    save = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listing.id);
                        return;
                    } else if (listing != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(listing.id, listing.name);
                            if (expander != null) {
                                fileArray = resources.getStringArray(filesArrayResId);
                                titleArray = resources.getStringArray(titlesArrayResId);
                                descriptionArray = resources.getStringArray(descriptionsArrayResId);
                                trackTypeArray = resources.getStringArray(trackTypesArrayResId);
                                // Copies the listing's metadata so the expanded playlist keeps the
                                // same artist, genre, album and year.
                                expander.artist = listing.artist;
                                expander.genre = listing.genre;
                                expander.album = listing.album;
                                expander.year = listing.year;
                                playlist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast the expanded playlist
                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlist);
                        }

                        // Save
                        if (save) {
                            // Saving happens only after the EXPANDED broadcast, so receivers may
                            // see the expanded playlist before the file is written.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }


            // SAVE
            else if (Audioplayer_1584376498_d04e1b902c_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently shared; a null playlist or a null or empty
                // name ends in ERROR_SAVING.
                savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }



    // PLAYLIST LOADING


    /**
     * Reads a playlist data file and returns a Playlist listing. If the file is older than the
     * maximum acceptable age, a null value is returned.
     *
     * @param fileName the filename of the playlist
     * @param maxAgeMillis the maximum acceptable age in milliseconds, or 0 for no limit
     * @return the Playlist listing, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus unsuccessfulStatus = PlaylistStatus.ERROR_LOADING;
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // The time is read before loading, so a file modified during the load gets a
                // negative age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long playlistAge = now - playlistStore.lastModified;
                    // With a limit set, a negative age also counts as stale. Example: limit
                    // 86,400,000 and lastModified 90,000,000 ms before now gives STALE and null.
                    if (maxAgeMillis > 0 &&
                            (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistStore.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh playlist that has actually been read is passed on; a stale,
                    // cancelled or failed load is not.
                    com.fensanex.zouhair_bahaoui.AudioService.onPlaylistLoaded(playlist);
                } else if (playlistStore.hasFailed()) {
                    setStatus(unsuccessfulStatus);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file gets its own status; any other I/O error leaves ERROR_LOADING.
                unsuccessfulStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            setStatus(unsuccessfulStatus);
        }
        return playlist;
    }



    // STATUS


    /**
     * Returns the playlist loading status.
     *
     * @param context the wrapper requesting the status
     * @return the current playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusOut = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(Audioplayer_1584376498_d04e1b902c_PlaylistManager.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws if the stored text is not the name of a PlaylistStatus constant.
            statusOut = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return statusOut;
    }

    /**
     * Sets the current playlist status and stores it in the shared preferences.
     *
     * @param status the playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // Kept in a field because the broadcast helpers put status.name() into their intents, so
        // the status must be set before broadcasting.
        this.status = status;
        // Also persisted so that other components can read it through readStatus without a
        // reference to this service.
        storeStatus(PREF_STATUS, status);
    }



    // PLAYLIST SAVING

    /**
     * Writes the given playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the store so that cancel and onDestroy act on this save rather than on an
            // earlier load.
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                success = true;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A failed save is reported with the name as given, which can be null.
            broadcastError(filename, null);
        }
    }



    // BROADCASTING

    /**
     * Sends a broadcast indicating that a new playlist has been loaded.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before broadcasting so receivers that call getSharedPlaylist see the new playlist.
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sends a broadcast indicating that a playlist could not be loaded.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by the last step, such as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sends a broadcast indicating that the current playlist has been expanded.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before broadcasting so receivers that call getSharedPlaylist see the expanded
        // playlist.
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sends a broadcast indicating that the current playlist has been saved.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sends a broadcast indicating an asynchronous error.
     *
     * @param filename the name of the file being loaded or saved
     * @param playlistId the ID of the playlist concerned
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers must allow for a missing file name or playlist
        // ID.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }



    // PREFERENCES

    /**
     * Stores a status value in the shared preferences under the given key.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(Audioplayer_1584376498_d04e1b902c_PlaylistManager.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus called right after sees the new
                // value.
                editor.commit();
            }
        }
    }



    // ACCESS TO CURRENT PLAYLIST

    static Playlist getSharedPlaylist() {
        // Static, so the playlist is shared across service instances and outlives any one of them.
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they reflect the last value written by any
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
