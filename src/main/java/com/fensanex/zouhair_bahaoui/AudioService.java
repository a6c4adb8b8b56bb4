package com.fensanex.zouhair_bahaoui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is handed, one MediaPlayer per track, and tells bound screens of every
 * change through local broadcasts. Bound with action START; started with the play, pause, stop,
 * previous and next actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PLAY = "com.fensanex.zouhair_bahaoui.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.fensanex.zouhair_bahaoui.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.fensanex.zouhair_bahaoui.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.fensanex.zouhair_bahaoui.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.fensanex.zouhair_bahaoui.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.fensanex.zouhair_bahaoui.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.fensanex.zouhair_bahaoui.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.fensanex.zouhair_bahaoui.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fensanex.zouhair_bahaoui.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.fensanex.zouhair_bahaoui.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.fensanex.zouhair_bahaoui.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.fensanex.zouhair_bahaoui.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.fensanex.zouhair_bahaoui.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.fensanex.zouhair_bahaoui.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fensanex.zouhair_bahaoui.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.fensanex.zouhair_bahaoui.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.fensanex.zouhair_bahaoui.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.fensanex.zouhair_bahaoui.broadcast.ERROR";

	private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running instance, for the statics the playlist managers call from their worker threads.
	 */
	private static volatile AudioService instance;

	/**
	 * Where the next prepared track starts, in ms, when resumePlayback is set.
	 */
	public int startPosition;
	private boolean resumePlayback;
	private Playlist playlist;
	/**
	 * Set when the manager expanded the playlist held here, so a PLAY naming it loads it afresh.
	 */
	private boolean playlistExpanded;
	private AudioItem currentItem;
	/**
	 * Set while the current track plays from its downloaded file.
	 */
	private boolean cached;
	private MediaPlayer player;
	private State state = State.Stopped;
	private int playerType;
	/**
	 * The playlist id and track of a PLAY that waits for its playlist to be loaded.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * A manager read the playlist from its file. A PLAY waiting for it now plays.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && playlist != null && playlist.id != null
						&& playlist.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(playlist);
					service.play(service.pendingIndex);
				}
			}
		});
	}

	/**
	 * A manager expanded the playlist; it passes the expanded one, which keeps the original's id.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && service.playlist != null
						&& service.playlist.isSamePlaylist(expanded)) {
					service.playlistExpanded = true;
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
					.createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A play for a playlist not held here waits until the manager loads it.
			if (playlistId != null && loadIntent != null && (playlist == null
					|| playlistExpanded || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				int index = playlist.previous();
				if (index != -1) {
					playItem(playlist.getItem(index));
				}
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				int index = playlist.next(Playlist.Advance.MANUAL);
				if (index != -1) {
					playItem(playlist.getItem(index));
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * A negative index plays the current track, or the first. The current track resumes when
	 * paused and goes on when already playing. Any other start in shuffle mode makes a new order
	 * that begins with the track, so every track plays once from it.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index < 0) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		if (state != State.Stopped && AudioItem.same(item, currentItem)) {
			if (state == State.Paused) {
				player.start();
				setState(State.Playing);
			}
			return;
		}
		if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}
		playItem(item);
	}

	/**
	 * An asset track is read from the playlist's folder in the assets; any other from the file
	 * the running cache service downloaded it to, or else from its uri.
	 */
	private void playItem(AudioItem item) {
		releasePlayer();
		currentItem = item;
		cached = false;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist != null ? playlist.folder : null;
				AssetFileDescriptor afd = getAssets().openFd(
						folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				AudioCacheService cache = AudioCacheService.instance;
				String path = cache != null && cache.isItemReady(item.uri) ? cache.getItemPath(item.uri) : null;
				cached = path != null && new File(path).exists();
				player.setDataSource(cached ? path : item.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			fail(e.toString());
			return;
		}
		setState(State.Preparing);
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Stopped comes first, since the screens blank their title line on it.
	 */
	private void fail(String message) {
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State state) {
		this.state = state;
		if (playlist != null) {
			playlist.state = state;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Opens the app's launch screen, marked so it does not start playback of its own.
	 */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true)
				.setShowWhen(false);
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launchIntent != null) {
			launchIntent.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent,
					PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (resumePlayback && startPosition > 0) {
			mp.seekTo(startPosition);
		}
		resumePlayback = false;
		mp.start();
		setState(State.Playing);
	}

	/**
	 * Moves on as the playlist's repeat mode and order say; at the end of the list with repeat
	 * off it stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		int index = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
		if (index == -1) {
			stop();
		} else {
			playItem(playlist.getItem(index));
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		playlistExpanded = false;
	}

	public void setResumePlayback(boolean resumePlayback) {
		this.resumePlayback = resumePlayback;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPrepared() {
		return state == State.Playing || state == State.Paused;
	}

	public boolean isStreaming() {
		return player != null && currentItem != null && currentItem.isRemote() && !cached;
	}

	/**
	 * In ms; -1 until a track is prepared.
	 */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In ms; -1 until a track is prepared.
	 */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The title of the track last played, or "" before any.
	 */
	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
