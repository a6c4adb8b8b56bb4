/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread.
 * Results go to in-app listeners through local broadcasts and to AudioService through its static
 * callbacks. A load reads a file into the static current playlist, an expand builds a new playlist
 * from four string-array resources plus the current playlist's metadata and may save it, and a
 * save writes the current playlist to a named file. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so static helpers can check progress from any
 * component. A cancel intent is handled at once in onStartCommand on the main thread, setting
 * flags that the worker checks after each stage.
 */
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
 * As an IntentService it queues incoming intents and hands each one to onHandleIntent on a single
 * worker thread, so a LOAD, an EXPAND and a SAVE never run at the same time.
 */
public class Audio537775_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
     * read them on the main thread to cancel them; each new load, save or expand replaces the
     * previous one.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * put this field into their intent, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand writes this flag, setting it to true; the worker reads it after a load
     * and before an expand.
     */
    private volatile boolean cancelled;
    /**
     * Shared across service instances; EXPAND and SAVE work on this playlist, and it is replaced
     * by a successful load, a successful expand or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    private static final String ACTION_LOAD = "com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the action and broadcast strings, without the
     * Audio537775 segment, so they cannot be built from getPrefix.
     */
    private static final String EXTRA_STATUS = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.STATUS", EXTRA_FILE_NAME = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.PLAYLIST_ID", EXTRA_MAX_AGE_MILLISECS = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.TITLES_RES_ID", EXTRA_DESCRIPTIONS_RES_ID = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.TRACK_TYPES_RES_ID", EXTRA_SAVE_AFTER_EXPANDING = "com.fensanex.zouhair_bahaoui.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The name passed to IntentService is used to name its worker thread.
     */
    public Audio537775_PlaylistManager() {
        super("Audio537775_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist ignore the file's age; an intent without this extra would
     * get the 86,400,000 ms (24 hour) default read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio537775_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads a playlist from a local file, and returns it if it's not older than maxAgeMilliseconds.
    // If maxAgeMilliseconds is not positive, the age is ignored (the playlist will load regardless of its age).
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        // Stored in the field rather than a local so that a cancel from onStartCommand or
        // onDestroy reaches the load in progress.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The current time is taken before loading, and lastModified is subtracted only after
            // load has set it. For example, now 10,000 minus lastModified 4,000 gives an age of
            // 6,000 ms.
            long millisecsSinceFileModified = System.currentTimeMillis();
            playlistFile.load(this, fileName);
            // On cancel the method returns null while the status is still LOADING; onHandleIntent
            // then sees isCancelled and records CANCELLED_LOADING.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            millisecsSinceFileModified -= playlistFile.lastModified;

            if (maxAgeMilliseconds > 0) {
                // A negative age means lastModified lies after the current time, and that is also
                // treated as stale. For example, with max age 86,400,000 and an age of 90,000,000
                // the status becomes STALE, the playlist stays null, and the caller broadcasts
                // NOT_LOADED carrying STALE.
                if (millisecsSinceFileModified < 0 || millisecsSinceFileModified > maxAgeMilliseconds) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent stores it in
                    // currentPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else {
                playlist = playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its handler must come first
            // for a missing file to be recorded as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status so any component can check progress without a reference to the
     * service; it returns UNKNOWN when nothing is stored. The stored text must be a PlaylistStatus
     * constant name, as saveStatus writes it, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well as in isLoadingOrExpanding because an expand can end with a
     * save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the common start of the action and broadcast strings, which is also the preference
     * file name followed by a dot.
     */
    public static String getPrefix() {
        return "com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.";
    }

    /**
     * A null playlist or a null or empty file name skips the save and goes straight to
     * ERROR_SAVING and an error broadcast carrying the file name, which may be null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, fileName);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An IOException leaves success false, so control falls into the failure block below.
            if (success) {
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set first for in-process readers and then persisted for the static getStatus
     * helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String statusFieldName, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences("com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(statusFieldName, status.name());
                // commit writes synchronously, so once setStatus returns, a getStatus call on
                // another thread sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILE_NAME, fileName);
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this manager; onCreate runs before any intent reaches
        // onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a load in progress is aborted. A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) // Stop loading playlist
            playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
        // The expander is cancelled only while it is pending or running.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) // Stop expanding playlist
            playlistExpander.cancel();
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent i) {
        if (i != null) {
            final String action = i.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = i.getStringExtra(EXTRA_FILE_NAME);
                // The 24 hour default applies only when the caller omitted the extra.
                long maxAgeMilliseconds = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // playlistExpander keeps the last expander this instance created, so a load
                    // that follows a cancelled expand in the same instance is also reported as
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // A null result covers STALE, NOT_FOUND and ERROR_LOADING; the status extra
                    // tells receivers which one happened.
                    if (playlist == null) {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILE_NAME, fileName);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    else {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the playlist just loaded.
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_FILE_NAME, fileName);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intent);
                    }

                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on whatever playlist a previous load or expand left here, so a
                // LOAD must have succeeded first or the request ends in ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing, and 0 is not a
                    // valid resource id, so callers must pass all four arrays.
                    int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = i.getStringExtra(EXTRA_FILE_NAME);
                    // An empty name disables the save, but a null name passes this test;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander gets the source playlist's id and name, and the four
                            // metadata fields are copied so the built playlist keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.genre = playlist.genre;
                                playlistExpander.artwork = playlist.artwork;
                                expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel arriving from onStartCommand during expand or build is reported
                    // as CANCELLED_EXPANDING, even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // After a save the final status becomes SAVED or ERROR_SAVING rather than
                    // EXPANDED.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                                Intent intent = new Intent();
                                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing currentPlaylist before the broadcast means a later
                                // SAVE writes the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(intent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded before the arguments are checked; savePlaylist overwrites it
                // with ERROR_SAVING if the playlist or name is unusable.
                setStatus(PlaylistStatus.SAVING);
                String fileName = i.getStringExtra(EXTRA_FILE_NAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, for onHandleIntent, which ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
