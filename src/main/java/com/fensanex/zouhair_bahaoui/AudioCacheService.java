/*
 * Keeps one current audio cache map, tied to a cache file name in currentKey, and drives four
 * background workers (downloader, saver, loader, updater) by starting them with intents and
 * hearing their results as local broadcasts on four inner receivers. Commands arrive through
 * onStartCommand or as direct calls on the bound instance. Item status changes come back from the
 * map through statusListener, which stamps lastChangeTime and rebroadcasts them. Saves and loads
 * run one at a time per file name, tracked in savingFileName and loadingFileName. Each started
 * download raises foregroundCount under a foreground notification, and each result lowers it; at
 * zero the service saves pending changes and leaves the foreground.
 */
package com.fensanex.zouhair_bahaoui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started for commands and bound for direct calls; every result from a worker comes back
 * asynchronously on the main-thread receivers below, so state changes here happen in arrival
 * order, not in the order the workers were started.
 */
public class AudioCacheService extends Service implements CacheEventListener {

    /**
     * Name of the private SharedPreferences file that holds only the "notfound_" flags written by
     * setNotFound and read by isNotFound.
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";

    /**
     * Null while not registered: onCreate registers each receiver only when its field is null, and
     * onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File name that currentMap belongs to; empty means no key has been chosen yet, which
     * setCurrentKey treats as a first selection that merges instead of saving.
     */
    private String currentKey = "";
    /**
     * File name of the save in flight, or empty when none; startSaving refuses a second save under
     * the same name, and the saver receiver only acts on results that carry this name.
     */
    private String savingFileName;
    /**
     * File name of the load in flight, or empty; loadFile skips a request for this name, and the
     * loader receiver clears it once that load ends.
     */
    private String loadingFileName;
    /**
     * A load to start once the running save ends; the saver receiver runs it on any outcome, and
     * loadFile clears it whenever it starts that same file.
     */
    private String pendingLoadKey = "";
    private AudioCacheMap currentMap;
    /**
     * Paired with lastSaveTime: the cache counts as unsaved only while lastChangeTime is strictly
     * greater. Example: a change at 1000 ms and a confirmed save started at 1500 ms means nothing to
     * save; a new status change at 1600 ms makes it unsaved again.
     */
    private long lastChangeTime;
    /**
     * Starts at zero like lastChangeTime, so a fresh service reports no unsaved changes until the
     * first status change stamps lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * When the save in flight started; lastSaveTime takes it once the saver confirms.
     */
    private long savingStartTime;
    /**
     * Extra receiver of status changes, called after the broadcast in statusListener when it is
     * non-null.
     */
    private CacheEventListener.StatusListener listener;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes the same
     * builder and the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads still holding the service in the foreground; raised only by download()
     * and lowered by each download result, never below zero.
     */
    private int foregroundCount;
    /**
     * Download keys with a result still outstanding; created on first use and set back to null
     * whenever it empties, so null and empty mean the same here.
     */
    private Set<String> pendingDownloads;

    // заредени кеш карти по име на файл
    private static Map<String, AudioCacheMap> caches;
    // The running service, for AudioService to play a downloaded track from its file.
    static AudioCacheService instance;
    /**
     * Carries all traffic with the workers and the rest of the app inside this process; set in
     * onCreate, so nothing here may broadcast before that.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Empty on purpose: all setup needs a Context and happens in onCreate.
     */
    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is handed out on each bind, so bound callers call the
        // public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Order matters: the static instance, the broadcaster and the static paths are set before
        // the map is built, and the channel exists before any foreground notification is posted.
        super.onCreate();

        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.context = getApplicationContext();
        // Static cache folder under the app's private files dir, set here before any map in this
        // service is created.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // канал за известията (API 26+)
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Channel kept quiet: hidden on the lock screen, with no badge, lights or vibration;
            // creating it again with the same id on a later onCreate does not add a second
            // channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A fresh instance has no map, so a default-sized one is made; the EMPTY sentinel is also
        // replaced so the service never works on the shared empty map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // Without this, status changes on the map would neither stamp lastChangeTime nor reach the
        // app as broadcasts.
        currentMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Filter for everything the downloader reports; listing the default category lets
            // broadcasts that carry it still match.
            IntentFilter filter = new IntentFilter(
                    DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save in flight yet, so the first startSaving for any name proceeds.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // No load in flight yet, so the first loadFile for any name proceeds.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no worker result can change state while the service is torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-flight name here means the saveIfChanged below is not skipped even
            // if a save of the same file was still running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before currentMap is cleared; startSaving puts the map into the static table under
        // currentKey, so it stays reachable after this instance drops it.
        saveIfChanged();

        if (currentMap != null) {
            // The map may live on in the static table, so its callbacks into this destroyed
            // service are removed.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        // Only cleared if it still points here, so an instance created in the meantime keeps its
        // reference.
        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename;
        // START_NOT_STICKY below means the system does not restart the service with a null intent,
        // so every intent here comes from a caller.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // нищо за правене
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing file name falls back to the current key; with neither,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED set, the save runs only while lastChangeTime is past
            // lastSaveTime; without it, it always runs.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback to currentKey as for saving; loadFile ignores an empty name and a name
            // already loading.
            filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            loadFile(filename);
        } else if (!action.equals(ACTION_SET_ITEM)) {
            if (action.equals(ACTION_DOWNLOAD)) {
                String downloadKey = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                download(downloadKey, overwrite, autoplay, autoplayIntent);
            } else if (action.equals(ACTION_DELETE)) {
                String deleteKey = intent.getStringExtra(EXTRA_FROM_URI);
                deleteItem(deleteKey);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        return true;
    }

    static int getDefaultCacheSize() {
        // Size argument for every new map created by this service.
        return 1024;
    }

    private void showForegroundNotification(Notification notification) {
        // Every call uses the same notification id, so a second download replaces the notification
        // rather than adding one.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores the AudioCacheMap for a specific key, or removes it when the map is null.
     *
     * @param key   cache file name
     * @param cache map to store, or null to remove
     */
    public static void putCacheMap(String key, AudioCacheMap cache) {
        // An empty key is ignored, so a map can never be stored under the empty currentKey of an
        // unselected cache.
        if (key == null || key.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            // ConcurrentHashMap rejects null values, which is why a null map means removal instead
            // of a put.
            if (cache != null) {
                caches.put(key, cache);
            } else {
                caches.remove(key);
            }
        }
    }

    /**
     * Get an AudioCacheMap for a specific key.
     *
     * @param key cache file name
     * @return Returns the cache map for the requested key, or null if there is none
     */
    public static AudioCacheMap getCacheMap(String key) {
        // Null for an empty key and before any map was ever stored.
        AudioCacheMap result = null;
        if (key != null && key.length() > 0) {
            if (caches != null) {
                result = caches.get(key);
            }
        }
        return result;
    }

    /**
     * Marks a cache file as gone so mergeAndDelete skips it later; for example, the name "old" is
     * stored as the boolean key "notfound_old".
     */
    private static void setNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        String key = "notfound_".concat(String.valueOf(filename));
        editor.putBoolean(key, true);
        // apply writes to disk in the background; the in-memory value is visible to isNotFound at
        // once.
        editor.apply();
    }

    /**
     * False for an empty name or a name never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean flag = false;
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = "notfound_".concat(String.valueOf(filename));
            flag = prefs.getBoolean(key, false);
        }
        return flag;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves under currentKey; while no key is chosen startSaving ignores the empty name,
            // so changes made before selection are not written.
            startSaving(currentKey, currentMap);
        }
    }

    private void saveCurrent() {
        // Stored in the table first so the map stays reachable under its name even when
        // startSaving returns early because a save of that file is already running.
        putCacheMap(currentKey, currentMap);
        saveCache(currentKey);
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once; download() resets the content text to empty before each start, while
            // progress updates set it to the file name.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("") // ticker
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String key) {
        // Always writes currentMap, under whatever name is given; a SAVE_CACHE with an explicit
        // name "backup" stores the current map as "backup".
        startSaving(key, currentMap);
    }

    private void startSaving(String filename, AudioCacheMap map) {
        // Requires a non-empty name and a map; otherwise nothing starts and no state changes.
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        }

        // One save per name at a time; a request for another name replaces savingFileName, so only
        // results for the newest name are acted on.
        if (filename.equals(savingFileName)) {
            return;
        }

        Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
        // The map is placed in the static table under the file name before the saver starts.
        putCacheMap(filename, map);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        savingFileName = filename;
        // Taken before the saver starts, so a change stamped while it runs is later than
        // lastSaveTime and still counts as unsaved.
        savingStartTime = System.currentTimeMillis();
        // On newer Android versions a service started this way must enter the foreground promptly
        // after it starts.
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    private void addPendingDownload(String downloadKey) {
        if (pendingDownloads == null) {
            // ArraySet ignores duplicates, so a key is held once however many times it is added.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(downloadKey);
    }

    final boolean isPendingDownload(String downloadKey) {
        return (pendingDownloads != null) && (downloadKey != null) &&
                (pendingDownloads.contains(downloadKey));
    }

    /**
     * Makes the map stored for filename current. With none stored, a fresh map is stored under
     * that name and a load starts; the loader receiver later calls this again with isSaved true.
     * With one stored, its listeners are reattached, since onDestroy may have cleared them, and
     * when isSaved is set, mergeFrom is called on it with the previous map.
     */
    private void selectFile(String filename, boolean isSaved) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentMap.statusListener = statusListener;
            putCacheMap(filename, currentMap);
            loadFile(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (isSaved && (currentMap != null) && (map != currentMap)) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        // Set after the switch, so currentKey and currentMap always change together.
        currentKey = filename;
    }

    void loadFile(String filename) {
        // Skips empty names and a file already loading, so repeated requests start one loader.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName)) {
            return;
        }
        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        loadingFileName = filename;
        // Plain startService: unlike the saver, the loader is not started as a foreground service.
        startService(serviceIntent);
        if (filename.equals(pendingLoadKey)) {
            pendingLoadKey = "";
        }
    }

    public void setItemProgress(String id, int progress) {
        // Each setter is a no-op without a map; status changes made through the map return via
        // statusListener, which stamps lastChangeTime.
        if (this.currentMap != null) {
            this.currentMap.setProgress(id, progress);
        }
    }

    public void setItemProgressAndStatus(String id, int progress, CacheItem.Status status) {
        if (this.currentMap != null) {
            this.currentMap.setProgressAndStatus(id, progress, status);
        }
    }

    public void setItemStatus(String id, CacheItem.Status status) {
        if (this.currentMap != null) {
            this.currentMap.setStatus(id, status);
        }
    }

    public void setItemFlag(String id, boolean isFlagged) {
        if (this.currentMap != null) {
            // The flag given here is stored as the item's downloaded state.
            this.currentMap.setDownloaded(id, isFlagged);
        }
    }

    public void setCurrentKey(String filename) {
        // The name must be non-null, since length() is called on it; an empty name is ignored.
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentKey)) {
                    return;
                }
                // First selection: the map built before any key existed is merged into the one for
                // filename instead of being saved under an empty name. Example: currentKey "" and
                // a call with "main" calls selectFile("main", true).
                if (currentKey == null || currentKey.length() <= 0) {
                    selectFile(filename, true);
                    return;
                }
                // Switching keys: the old map is saved under the old key before the new one is
                // selected without merging.
                saveCurrent();
            }
            selectFile(filename, false);
        }
    }

    public boolean download(String downloadKey, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        // A key already in flight counts as success, so repeated calls start one download.
        if (isPendingDownload(downloadKey)) {
            return true;
        }
        if ((currentMap != null) && (downloadKey != null)) {
            if (downloadKey.length() > 0) {
                String localPath;
                // Skipped when overwrite is set; otherwise a flagged item whose file still exists
                // is marked READY and reported as already cached without any network use.
                if (!overwrite && currentMap.isDownloaded(downloadKey)) {
                    localPath = currentMap.getPath(downloadKey);
                    File f = new File(localPath);
                    if (f.exists()) {
                        currentMap.setStatus(downloadKey, CacheItem.Status.READY);
                        broadcastAlreadyInCache(downloadKey, localPath);
                        return true; // no error, already downloaded
                    }
                }
                // Offline: false is returned and the status is left unchanged, since QUEUED is
                // only set after this check.
                if (!NetworkUtils.isConnected()) {
                    return false;
                }
                currentMap.setStatus(downloadKey, CacheItem.Status.QUEUED);
                File dir = new File(currentMap.getDirectory());
                dir.mkdirs();
                // The generated path is stored in the map and then read back, so the downloader
                // gets the path the map will report for this key.
                localPath = currentMap.generatePath(downloadKey);
                currentMap.setLocalPath(downloadKey, localPath);

                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra(EXTRA_FROM_URI, downloadKey);
                localPath = currentMap.getPath(downloadKey);
                serviceIntent.putExtra(EXTRA_TO_PATH, localPath);
                serviceIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                serviceIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current cache file name; result broadcasts carry it
                // back, and the receiver compares it with currentKey then.
                serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentKey);
                serviceIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                serviceIntent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html"); // не искаме да получим HTML вместо аудио
                serviceIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                // Only a download that starts raises foregroundCount, which its result lowers.
                Notification initialNotification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Foreground is entered before the downloader starts, so the service holds the
                // notification for the whole download.
                showForegroundNotification(initialNotification);
                startService(serviceIntent);

                // Added after starting, so the check at the top of this method blocks a second
                // start until a result arrives.
                addPendingDownload(downloadKey);
                return true; // no error, downloading
            }
        }
        // False when there is no map or the key is null or empty.
        return false;
    }

    public void mergeAndDelete(String filename) {
        // Skips an empty name, a file already marked not found, and the current file; the name
        // must be non-null.
        if (filename.length() <= 0 || isNotFound(this, filename) || filename.equals(currentKey)) {
            return;
        }
        // Started without setting loadingFileName; the loader receiver handles its result by the
        // merge flag instead.
        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(serviceIntent);
    }

    public boolean startDownload(String downloadKey) {
        return download(downloadKey, false, false, null);
    }

    public void cancelDownload(String downloadKey) {
        // Only a QUEUED or DOWNLOADING item is cancelled; the CANCELLED status arrives later from
        // the downloader's broadcast.
        if ((currentMap != null) && (downloadKey != null) &&
                (downloadKey.length() > 0)) {
            CacheItem.Status status = currentMap.getStatus(downloadKey);
            if ((status == CacheItem.Status.QUEUED) ||
                    (status == CacheItem.Status.DOWNLOADING)) {
                Intent cancelIntent = new Intent(DOWNLOADER_ACTION_CANCEL,
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, downloadKey);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentKey);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Works offline, since it only touches local files. Returns true whenever the item is flagged
     * as downloaded; the actual outcome of the asynchronous delete is reported
     * later through broadcastDeleted or broadcastErrorMessage.
     */
    public boolean deleteItem(String downloadKey) {
        // False without a map, for an empty key, or for an item not flagged as downloaded.
        if ((currentMap != null) && (downloadKey != null) && (downloadKey.length() > 0)) {
            if (currentMap.isDownloaded(downloadKey)) {
                // Captured as final so the delete callback reports the same path that was deleted.
                final String path = currentMap.getPath(downloadKey);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(
                                new FileDeleteTask.OnDeleteListener() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        if (success) {
                                            currentMap.setDownloaded(downloadKey, false);
                                            currentMap.setStatus(downloadKey, CacheItem.Status.READY);
                                            broadcastDeleted(downloadKey, path);
                                        } else {
                                            broadcastErrorMessage(downloadKey, getString(
                                                    R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                    } else { // файлът липсва
                        // The file is already gone, so the item is updated at once and nothing is
                        // broadcast about a deletion.
                        currentMap.setDownloaded(downloadKey, false);
                        currentMap.setStatus(downloadKey, CacheItem.Status.READY);
                    }
                }
                return true; // no error
            }
        }
        return false;
    }

    public CacheItem getItem(String id) {
        CacheItem result;
        if (this.currentMap != null) {
            result = this.currentMap.getItem(id);
        } else {
            // Without a map, an empty item is returned instead of null.
            result = CacheItem.empty();
        }
        return result;
    }

    public boolean containsItem(String id) {
        boolean result = false;
        // False whenever there is no map.
        if (this.currentMap != null) {
            result = this.currentMap.contains(id);
        }
        return result;
    }

    public boolean isItemReady(String id) {
        boolean result = false;
        if (this.currentMap != null) {
            result = this.currentMap.isDownloaded(id);
        }
        return result;
    }

    /**
     * Returns an empty string when no map exists.
     */
    public String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    public String getFilePath(String fileName) {
        // With no map the parent is empty, so File resolves the name against its default
        // directory, not the cache folder.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public String getItemPath(String downloadKey) {
        String result = "";
        if (currentMap != null) {
            result = currentMap.getPath(downloadKey);
        }
        return result;
    }

    public String getItemTempPath(String downloadKey) {
        String result = "";

        if (currentMap != null) {
            result = currentMap.getTempPath(downloadKey);
        }

        return result;
    }

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Actions accepted by onStartCommand.
     */
    private static final String ACTION_START =
            "com.fensanex.zouhair_bahaoui.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE =
            "com.fensanex.zouhair_bahaoui.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE =
            "com.fensanex.zouhair_bahaoui.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SET_ITEM =
            "com.fensanex.zouhair_bahaoui.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD =
            "com.fensanex.zouhair_bahaoui.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
            "com.fensanex.zouhair_bahaoui.AudioCache.action.DELETE";
    /**
     * Broadcasts this service sends to the rest of the app over the local broadcaster.
     */
    public static final String BROADCAST_LOADED =
            "com.fensanex.zouhair_bahaoui.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED =
            "com.fensanex.zouhair_bahaoui.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DOWNLOADING =
            "com.fensanex.zouhair_bahaoui.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.fensanex.zouhair_bahaoui.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DELETED =
            "com.fensanex.zouhair_bahaoui.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR =
            "com.fensanex.zouhair_bahaoui.AudioCache.broadcast.ERROR";
    static final String BROADCAST_ALREADY_IN_CACHE =
            "com.fensanex.zouhair_bahaoui.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_CANCELLED =
            "com.fensanex.zouhair_bahaoui.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE =
            "com.fensanex.zouhair_bahaoui.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Intent extras shared by the commands, the worker intents and the broadcasts.
     */
    public static final String EXTRA_FILENAME =
            "com.fensanex.zouhair_bahaoui.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.fensanex.zouhair_bahaoui.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.fensanex.zouhair_bahaoui.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.fensanex.zouhair_bahaoui.extra.ERROR_MESSAGE";
    private static final String EXTRA_ONLY_IF_CHANGED =
            "com.fensanex.zouhair_bahaoui.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI =
            "com.fensanex.zouhair_bahaoui.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.fensanex.zouhair_bahaoui.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE =
            "com.fensanex.zouhair_bahaoui.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY =
            "com.fensanex.zouhair_bahaoui.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT =
            "com.fensanex.zouhair_bahaoui.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_STATUS =
            "com.fensanex.zouhair_bahaoui.extra.STATUS";
    public static final String EXTRA_FILE =
            "com.fensanex.zouhair_bahaoui.extra.FILE";
    public static final String EXTRA_PATH =
            "com.fensanex.zouhair_bahaoui.extra.PATH";
    public static final String EXTRA_KEY =
            "com.fensanex.zouhair_bahaoui.extra.KEY";
    private static final String EXTRA_ACCEPT_HEADER =
            "com.fensanex.zouhair_bahaoui.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP =
            "com.fensanex.zouhair_bahaoui.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.fensanex.zouhair_bahaoui.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.fensanex.zouhair_bahaoui.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.fensanex.zouhair_bahaoui.extra.TOTAL_BYTES";

    /**
     * Actions exchanged with the workers; the filters registered in onCreate only match broadcasts
     * whose action equals these strings.
     */
    private static final String DOWNLOADER_ACTION_CANCEL =
            "com.fensanex.zouhair_bahaoui.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED =
            "com.fensanex.zouhair_bahaoui.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING =
            "com.fensanex.zouhair_bahaoui.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS =
            "com.fensanex.zouhair_bahaoui.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED =
            "com.fensanex.zouhair_bahaoui.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR =
            "com.fensanex.zouhair_bahaoui.FileDownloader.broadcast.ERROR";
    private static final String SAVER_BROADCAST_SAVED =
            "com.fensanex.zouhair_bahaoui.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED =
            "com.fensanex.zouhair_bahaoui.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR =
            "com.fensanex.zouhair_bahaoui.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_BROADCAST_LOADED =
            "com.fensanex.zouhair_bahaoui.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND =
            "com.fensanex.zouhair_bahaoui.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED =
            "com.fensanex.zouhair_bahaoui.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR =
            "com.fensanex.zouhair_bahaoui.AudioCacheLoader.broadcast.ERROR";
    /**
     * Sent to the updater for a download that finished under a cache file other than the current
     * one.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED =
            "com.fensanex.zouhair_bahaoui.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED =
            "com.fensanex.zouhair_bahaoui.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED =
            "com.fensanex.zouhair_bahaoui.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR =
            "com.fensanex.zouhair_bahaoui.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Handles the downloader's reports. Each branch acts only for a non-empty key, and only
     * updates currentMap when the result is tagged with the current cache file or the key is
     * already in the map; currentMap is set from onCreate until after this receiver is
     * unregistered, so it is read without a null check.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String downloadKey;
            String filename;
            String action = intent.getAction();

            // A result tagged with another cache file name can still update currentMap when the
            // key is in it.
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentCache = (audioCacheFilename != null)
                    && audioCacheFilename.equals(currentKey);

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                downloadKey = intent.getStringExtra(EXTRA_FROM_URI);
                if ((downloadKey != null) && (downloadKey.length() > 0)) {
                    if (isCurrentCache || currentMap.contains(downloadKey)) {
                        filename = intent.getStringExtra(EXTRA_TO_PATH);
                        currentMap.setStatus(downloadKey, CacheItem.Status.DOWNLOADING);
                        // This can add a key download() never counted; the clamp at zero in the
                        // result branches keeps foregroundCount from going negative when its
                        // result arrives.
                        addPendingDownload(downloadKey);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, downloadKey);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, filename);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                downloadKey = intent.getStringExtra(EXTRA_FROM_URI);
                if ((downloadKey != null) && (downloadKey.length() > 0)) {
                    if (isCurrentCache || currentMap.contains(downloadKey)) {
                        filename = intent.getStringExtra(EXTRA_TO_PATH);
                        // Flag and status both change, so the item reads as downloaded whichever
                        // one a caller checks.
                        currentMap.setDownloaded(downloadKey, true);
                        currentMap.setStatus(downloadKey, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is skipped; the download still
                                    // counts as done.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // Read before the key is removed below, since removing it first would
                        // always make this false and leave foregroundCount raised.
                        boolean isPendingDownload = isCurrentCache || isPendingDownload(downloadKey);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(downloadKey, filename);
                        if (isPendingDownload) {
                            foregroundCount--;
                            // Last download finished: unsaved changes are written and the
                            // foreground notification is removed along with the foreground state.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result for another cache file is forwarded to the updater so that file
                    // records the download; its reply comes to AudioCacheUpdaterReceiver. When the
                    // key is also in currentMap, both paths run, but the key is already out of
                    // pendingDownloads, so the count drops once.
                    if (!isCurrentCache) {
                        String localPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((audioCacheFilename != null) && (!audioCacheFilename.isEmpty()) &&
                                (downloadKey != null) && (!downloadKey.isEmpty()) && (localPath != null) &&
                                (!localPath.isEmpty())) {
                            Intent newIntent = new Intent(
                                    UPDATER_ACTION_SET_DOWNLOADED,
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the downloader's extras are copied, including the autoplay
                                // flag and intent, before the key and path are set under the
                                // updater's own extra names.
                                newIntent.putExtras(intent.getExtras());
                            }
                            newIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                                    audioCacheFilename);
                            newIntent.putExtra(EXTRA_KEY, downloadKey);
                            newIntent.putExtra(EXTRA_PATH, localPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
            }

            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                downloadKey = intent.getStringExtra(EXTRA_FROM_URI);
                if ((downloadKey != null) && (downloadKey.length() > 0)) {
                    if (isCurrentCache || currentMap.contains(downloadKey)) {
                        long downloadedBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Keeps only the part after the last '/' or, failing that, the last '\':
                        // "/x/audio_cache/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3", and a
                        // name with neither stays whole.
                        String filenameOnly = "";
                        if (path != null) {
                            final char SLASH = '/';
                            final char REVERSE_SLASH = '\\';
                            filenameOnly = path;
                            int startIndex = path.lastIndexOf(SLASH);
                            if (startIndex < 0) {
                                startIndex = path.lastIndexOf(REVERSE_SLASH);
                            }
                            if (startIndex >= 0) {
                                startIndex++;
                                filenameOnly = path.substring(startIndex);
                            }
                        }
                        // Byte counts are cast to int for the progress bar, so totals above
                        // 2147483647 bytes do not fit.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filenameOnly)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                .build();
                        // Same id as startForeground, so this updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                downloadKey = intent.getStringExtra(EXTRA_FROM_URI);
                if ((downloadKey != null) && (downloadKey.length() > 0)) {
                    if (isCurrentCache || currentMap.contains(downloadKey)) {
                        // CANCELLED is stored only for keys the current map tracks.
                        currentMap.setStatus(downloadKey, CacheItem.Status.CANCELLED);
                    }
                    // Also for a download started for a cache file switched away from since.
                    boolean isPendingDownload = isCurrentCache || isPendingDownload(downloadKey);
                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // The error status is stored and a message from the downloader is forwarded; without
            // one, the bare error broadcast is sent.
            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                downloadKey = intent.getStringExtra(EXTRA_FROM_URI);
                if ((downloadKey != null) && (downloadKey.length() > 0)) {
                    if (isCurrentCache || currentMap.contains(downloadKey)) {
                        currentMap.setStatus(downloadKey, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in broadcastErrorMessage: the message under EXTRA_ERROR_MESSAGE
                            // and the key under EXTRA_FILE.
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(EXTRA_FILE, downloadKey);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // As for cancellation, any result of a counted download lowers foregroundCount
                    // even when the key is not in the current map.
                    boolean isPendingDownload = isCurrentCache || isPendingDownload(downloadKey);
                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's results only when the file name matches savingFileName. All three
     * outcomes clear it so the next save can start, and all three run a deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)) {
                // Успешно запазване
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFileName)) {
                    // lastSaveTime is the time the save started, so changes stamped after that
                    // still count as unsaved.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        // Cleared again after loadFile because loadFile returns early for a file
                        // already loading, and the deferred key must not run twice.
                        loadFile(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }

            if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                // Запазването е отменено
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFileName)) {
                    // Cancellation and error leave lastSaveTime unchanged, so the changes stay
                    // unsaved and the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        loadFile(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }

            if (SAVER_BROADCAST_ERROR.equals(action)) {
                // Грешка при запазването
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        loadFile(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results, split by EXTRA_MERGE_AND_DELETE: merge loads come from
     * mergeAndDelete and never touch loadingFileName, while normal loads are matched against
     * currentKey and loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                // Зареждането е успешно
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean isDeleted = false;
                        // Checked again because the current key may have changed to this file
                        // since mergeAndDelete started.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentKey)) {
                            // Сливане на кешовете; изтриване на файла от устройството; отбелязване в SharedPreferences
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = statusListener;
                                    if (map != currentMap && currentMap != null) {
                                        // Example: with currentKey "main" and a merge of "old",
                                        // the map loaded for "old" has mergeFrom called with the
                                        // "main" map, becomes current, and is stored as "main",
                                        // while "old" is removed from the table.
                                        map.mergeFrom(currentMap);
                                    }
                                    currentMap = map;
                                    AudioCacheService.putCacheMap(currentKey, currentMap);
                                }
                                // getFileStreamPath points into the app's private files dir; the
                                // outcome of the delete is ignored.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.OnDeleteListener() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                }
                                            }
                                    ).execute(path);
                                }
                                // Marked so mergeAndDelete never starts this file again.
                                AudioCacheService.setNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                                isDeleted = true;
                            }
                        }
                        if (isDeleted) {
                            // Stamped so the merged map is written under the current key by the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentKey)) {
                        // Сливане на текущия кеш със заредения
                        selectFile(filename, true);
                        if (filename.equals(pendingLoadKey)) {
                            pendingLoadKey = "";
                        }
                        // Stamped so the merged result counts as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        // The key moved on meanwhile: the data is dropped, and a later load runs.
                        loadingFileName = "";
                    }
                }
            }

            if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                // Зареждането е отменено
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a cancel for the file that is loading is reported.
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                // Файлът не е намерен
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing file for a merge is only marked so it is not tried again; nothing is
                // broadcast.
                if (mergeAndDelete) {
                    AudioCacheService.setNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if (LOADER_BROADCAST_ERROR.equals(action)) {
                // Грешка при зареждането
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are silent and leave no mark, so a later mergeAndDelete
                // may try that file again.
                if (!mergeAndDelete && (filename != null) && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads forwarded to another cache file. A key still in
     * pendingDownloads is removed and lowers foregroundCount; a key already removed in the
     * downloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                // The key and path come under EXTRA_KEY and EXTRA_PATH, as the downloader receiver
                // set them when forwarding.
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    boolean isPendingDownload = isPendingDownload(key);
                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The app hears about the download in both cases; only the foreground
                        // count depends on the key still being pending.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    // A cancelled or failed update is not broadcast to the app; only the pending
                    // set and the count change.
                    boolean isPendingDownload = isPendingDownload(key);
                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    boolean isPendingDownload = isPendingDownload(key);
                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each broadcast below stays inside the app through the local broadcaster and carries the
     * default category.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String downloadKey, String localPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, downloadKey);
        intent.putExtra(EXTRA_TO_PATH, localPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String downloadKey, String localPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, downloadKey);
        intent.putExtra(EXTRA_TO_PATH, localPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String downloadKey, String localPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, downloadKey);
        intent.putExtra(EXTRA_TO_PATH, localPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries no message and an empty EXTRA_FILE.
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Passed to maps as their deleteListener; deletions a map performs itself are reported through
     * the same broadcasts deleteItem uses.
     */
    private AudioCacheMap.FileDeleteListener mapListener =
            new AudioCacheMap.FileDeleteListener() {
                @Override
                public void onFileDeleted(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, AudioCacheService.this.
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // This stamp is what makes hasUnsavedChanges true, and the time every save is measured
            // against.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels by enum name, so receivers must turn it back with valueOf.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };
}
