/*
 * Runs an Android screen that lists one audio playlist, plays it through a bound AudioService and
 * tracks per-track download state through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or, when it is expandable, loaded or expanded by the playlist
 * manager service. The manager's results come back as local broadcasts to PlaylistManagerReceiver
 * and are then pushed to the adapter and the audio service. Playback commands go to the service as
 * intents, while AudioServiceReceiver and a one-second seek poll keep the seek bar, times, title
 * and play/pause buttons in step, mostly only while the service holds this screen's playlist.
 * Services are bound and receivers registered in onStart and released in onStop, so the service
 * fields may be null at any point, and every use checks for that.
 */
package com.fensanex.zouhair_bahaoui;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as item and context-menu listener for
 * AudioListAdapter rows, so one instance routes every user action through onClick, onItemClick and
 * onContextItemSelected.
 */
public class Audio537775 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
		AudioListAdapter.OnItemContextMenuListener {

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share texts use it to
	 * name the station when no track text exists.
	 */
	int stationId = -1;
	private View trackInfoView;

	/**
	 * The trackInfo fields hold what track info dialog 2 displays; onSaveInstanceState writes them
	 * and onCreate reads them back, so the dialog can be refilled after recreation.
	 * trackInfoScrollY is the description's scroll offset, 0 for a newly filled dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Background pass started once the cache service connects; onStop cancels it and drops the
	 * reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Tone request waiting on a permission step. pendingType is 1 (ringtone), 2 (notification) or
	 * 3 (alarm), matching both the context-menu groups and the permission request codes, and
	 * pendingPosition is the playlist row; both are -1 when nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * True while the track info dialog is meant to be visible; set when it is filled and cleared
	 * by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	private boolean retainingConfig;
	/**
	 * Whether the playlist comes from the playlist manager (load or expand) rather than straight
	 * from resource arrays; it also gates saving in onStop and refreshing in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. The first track then
	 * starts once both the playlist and the audio service are present, and the flag is cleared
	 * after that attempt.
	 */
	private boolean autoPlayFirst;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The list this screen shows. It may be swapped for the service's own instance on connect or
	 * for a newly loaded one from the playlist manager, and it stays null until one of the load
	 * paths finishes.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheEventListener.StatusListener cacheEventListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	private int swatchColor;
	/**
	 * activeColor tints the transport controls and texts, inactiveColor the shuffle and repeat
	 * indicators when off; both start equal and are recomputed by applyColors from the toolbar
	 * theme or accent.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
	 * soon as bindService is called, so onStart does not bind again while the connection is
	 * pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the blink runnable applies on its next tick; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted here run on the UI
	 * thread; it defers dialog work out of prepare callbacks and task callbacks.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item; null before the menu is built or when the refresh action has been
	 * removed from it.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress is requested before refreshItem exists; onCreateOptionsMenu starts
	 * the progress once it finds the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text given to setTrackTitle. It is kept so it survives recreation, and so
	 * updateControls and the receivers can tell whether the no_track placeholder is showing.
	 */
	private String statusText;
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It takes precedence
	 * over autoPlayFirst and is cleared once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * AudioService binding callbacks. The connection is where a playlist built before the service
	 * existed gets handed to it and where deferred auto-play happens.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName,
											 final IBinder iBinder) {
			// The binder carries a reference to the in-process service object, so the calls below
			// go straight to it.
			audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
			serviceBound = true;
			updateControls();
			// A paused track from this playlist is signalled by blinking the elapsed time.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes this screen's playlist, starting at position 0
				// with no resume.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else {
					// If the service already holds the same playlist, this screen adopts the
					// service's instance, so both share one current index and order, and the
					// adapter is pointed at it too.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						AudioListAdapter adapter =
								(AudioListAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Deferred auto-play: an explicit AutoPlayTrack index wins over starting at track
				// 0, and both flags are cleared so a later reconnect does not start playback
				// again. Nothing here runs while playlist is still null; refreshAdapter makes the
				// attempt instead when the playlist arrives.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else {
					if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}
			// The icons follow the saved modes, which getShuffleMode and getRepeatMode read from
			// preferences first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(
				final ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {
				@Override
				public final void onServiceConnected(
						final ComponentName componentName,
						final IBinder iBinder) {
					audioCacheService = (AudioCacheService) ((LocalBinder)
							iBinder).serviceReference.get();
					cacheBound = true;
					// The cache service is switched to the shared cache data file, and the entries
					// of this screen's own older file are merged into it before the sync pass over
					// the playlist starts.
					audioCacheService.setCurrentKey("audio_cache.dat");
					audioCacheService.mergeAndDelete("Audio537775_cache.dat");
					// The task reads activity fields from its background thread, so the activity
					// reference is set before execute.
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.activity = Audio537775.this;
					cacheSyncTask.execute();
				}

				@Override
				public final void onServiceDisconnected(
						final ComponentName componentName) {
					cacheBound = false;
					cacheEventListener = null;
				}
			};
	/**
	 * Blinks the elapsed-time text while playback is paused: start is called on Paused, and
	 * stopBlink stops it and forces the text visible again.
	 */
	private BlinkController blinkController =
			new BlinkController(
					new Runnable() {
						@Override
						public final void run() {
							if (currentTimeView != null) {
								currentTimeView.setVisibility(blinkVisible
										? View.VISIBLE : View.INVISIBLE);
								blinkVisible = !blinkVisible;
							}
						}
					});
	/**
	 * Polls the service once per second for the position. It reschedules itself only while the
	 * service is playing, so a pause or stop ends the loop, and updateControls starts it again.
	 */
	private Runnable seekRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getCurrentPosition();
					// -1 is the unknown-position value; the label then falls back to 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(
								currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000);
					}
				}
			}
		}
	};
	/**
	 * Item whose info is being fetched for dialog 3, null when no fetch runs. It is saved as a
	 * parcelable, so onCreate can tell that a fetch was interrupted.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile so a write from a loader thread is seen by the UI thread; restored from
	 * the LastBad7Html key.
	 */
	volatile String lastBadUri;
	private static boolean flagEnabled = true;
	/**
	 * One checker shared by every instance, used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Returns false for null or for the uri held in lastBadUri, and true otherwise. For example,
	 * lastBadUri "x" with uri "y" gives true, and with "x" gives false. Live items start a new
	 * metadata load only when this is true.
	 */
	private boolean isNewBadUri(String uri) {
		if (uri == null || uri.equals(lastBadUri)) {
			return false;
		}

		return true;
	}

	/**
	 * removeDialog drops the managed dialog, so the next showDialog(2) builds a fresh one through
	 * onCreateDialog.
	 */
	void closeTrackInfoDialog() {
		removeDialog(2);
	}

	void closeOverflowMenu() {
		closeOptionsMenu();
	}

	/**
	 * A new track info dialog starts scrolled to the top, as on the activity's own paths.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or absent storage makes tone setting stop with a toast.
	 */
	private static boolean isStorageMounted() {
		boolean isMounted;
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isMounted = true;
		} else {
			isMounted = false;
		}
		return isMounted;
	}

	/**
	 * False unless the cache service is bound and a non-empty name is given; the service maps the
	 * name to a path, and the check is whether that file exists.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Expanding the refresh item's action view shows the progress. With no menu yet, the request
	 * is parked in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a parked request, so a later menu build does not start the progress.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist
	 * carrying only key, kind, modes and owner is placed in the manager's current-playlist slot
	 * before startService, and the intent carries resource ids and a file name. The result comes
	 * back as PLAYLIST_EXPANDED or an ERROR broadcast, which stop the progress started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio537775_PlaylistManager.class);

		final Playlist.PlaylistExpander playlistExpander =
				new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio537775/playlist_3";
		playlistExpander.kind =
				Playlist.Kind.AUTOMATIC;
		playlistExpander
				.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		final Playlist newPlaylist = playlistExpander.build();
		Audio537775_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra(
				"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio537775_track_files);
		intent.putExtra(
				"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio537775_track_titles);
		intent.putExtra(
				"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio537775_track_descriptions);
		intent.putExtra(
				"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio537775_track_types);
		intent.putExtra(
				"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.FILENAME",
				"Audio537775_playlist.json");
		// The manager is told to save after expanding; accordingly, the PLAYLIST_EXPANDED handler
		// does not call savePlaylist, unlike the PLAYLIST_LOADED one.
		intent.putExtra(
				"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * The playlist to write travels through the manager's current-playlist slot, set right before
	 * the SAVE intent starts, not through the intent's extras.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.action.SAVE",
				null, this,
				Audio537775_PlaylistManager.class);
		intent.putExtra(
				"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.FILENAME",
				"Audio537775_playlist.json");
		Audio537775_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * From API 23, writing system settings needs the special WRITE_SETTINGS grant checked by
	 * Settings.System.canWrite; on older levels the manifest permission is enough, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission;
		if (Build.VERSION.SDK_INT >= 23) {
			hasPermission = Settings.System.canWrite(this);
		} else {
			hasPermission = true;
		}

		return hasPermission;
	}

	/**
	 * Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE, as on a device
	 * without telephony, makes it false, which hides and refuses the ringtone option.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;
		TelephonyManager tm =
				(TelephonyManager) getSystemService(
						Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}

		return hasPhone;
	}

	/**
	 * Second permission step for setting a tone. The pending type and row are stored first, then
	 * WRITE_EXTERNAL_STORAGE is checked. The request code passed to requestPermissions is the type
	 * itself (1, 2 or 3), so onRequestPermissionsResult can map it back to a RingtoneManager type.
	 */
	private void requestSetAs(int which, int position) {
		pendingType = which;
		pendingPosition = position;

		int permissionCheck =
				android.support.v4.content.ContextCompat.checkSelfPermission(this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, a confirm dialog explains the need first,
			// and only its OK button sends the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialog,
									final int which) {
								// Inside this listener, which is the dialog button, not the tone
								// type; the type is read back from pendingType.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio537775.
														this,
												new String[]{
														android.Manifest.
																permission.
																		WRITE_EXTERNAL_STORAGE
												},
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog) {
								pendingType = -1;
								pendingPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{
								android.Manifest.permission.
										WRITE_EXTERNAL_STORAGE
						},
						which);
			}
		} else {
			// Permission already held: 1, 2 and 3 map to ringtone, notification and alarm, other
			// values do nothing, and the pending request is cleared either way.
			switch (which) {
				case 1:
					setAs(position,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAs(position,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAs(position,
							RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult then retries requestSetAs with the stored values if the grant was given.
	 * Declining or cancelling the prompt clears the pending request.
	 */
	private void requestWriteSettings(int which, int position) {
		pendingType = which;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
											  int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" +
										"com.fensanex.zouhair_bahaoui"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, a non-live track and,
	 * for ringtones only, a phone radio; each failure shows its own toast. On success, the item,
	 * the playlist folder and the RingtoneManager type go to SetRingtoneService.
	 */
	private void setAs(int position, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem =
						playlist.isValidIndex(position)
								? playlist.getItem(position) : null;
				if (audioItem != null) {
					// Live streams have no file to copy, so they are refused with the tone name in
					// the message.
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() &&
							type ==
									RingtoneManager.
											TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent =
								new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.fensanex.zouhair_bahaoui.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.fensanex.zouhair_bahaoui.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.fensanex.zouhair_bahaoui.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts a track. The playlist index is set first, the item is looked up through the adapter,
	 * and only with a service present is the playlist handed over and a PLAY intent with
	 * TRACK_INDEX sent. Without a service, only the index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = null;
		AudioListAdapter adapter =
				(AudioListAdapter) recycler.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// A track picked by the user starts from 0 and does not resume a saved position.
				audioService.startPosition = 0;
				audioService.setResumePlayback(
						false);
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null, this,
						audioService.getClass());
				intent.putExtra("com.fensanex.zouhair_bahaoui.extra.TRACK_INDEX",
						position);
				startService(intent);
				// Dropping the title view makes the next updateControls rewrite the title from the
				// service's now-playing text.
				trackTitleView = null;
				// If the service is not bound yet, the same intent is used to bind, and
				// onServiceConnected updates the controls when the connection arrives.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * Both buttons share onClickListener, which tells them apart by the button value; back or an
	 * outside touch goes to onCancelListener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener
										   onClickListener,
								   DialogInterface.OnCancelListener
										   onCancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(
				onCancelListener).create().show();
	}

	/**
	 * SEQUENTIAL and unknown modes reset the shuffle drawable and tint it inactive; SHUFFLE only
	 * retints the drawable already set to the active colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		final ImageButton indicator =
				findViewById(
						R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets shuffle on the local playlist and on the service's playlist, updates the icon and
	 * stores the mode under PLAYLIST_MODE, with a toast only for a non-empty message. Turning
	 * shuffle on reorders the local list at once.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled only when its order differs from the local one. A list
			// that already matches, including the same object adopted in onServiceConnected, is
			// not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive colour; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the active colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		final ImageView indicator =
				findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.getColor(this,
							R.attr.colorPrimary);
					indicator.setColorFilter(colorPrimary);
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, updates the icon and stores
	 * it under REPEAT_MODE. Menu callers pass a null message, so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * showPlay is true only when playing is passed and the service holds this playlist; then play
	 * is GONE and pause VISIBLE, otherwise the reverse.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPlay;
		if (playing && isPlayingThisPlaylist()) {
			showPlay = true;
		} else {
			showPlay = false;
		}

		if (playButton == null) {
			playButton = findViewById(
					R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(
					R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A single Toast is created lazily and reused, so repeated taps replace its text instead of
	 * queueing toasts; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio537775_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Names the tone type for messages. Only the three RingtoneManager types are accepted, and
	 * anything else throws IllegalArgumentException; setAs passes only those three.
	 */
	private String getTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + String.valueOf(type));
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared ParentChecker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen from requestWriteSettings. If the grant is now
	 * present, requestSetAs resumes with the stored type and row and moves on to the storage
	 * permission; otherwise the pending request is dropped. Every result is still passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingPosition != -1) {
						requestSetAs(pendingType, pendingPosition);
					}
				} else {
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes control clicks by view id: play, pause, stop, prev, next, shuffle and repeat.
	 * Transport actions are sent as service intents, so without a bound service play, pause and
	 * stop do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				// Play hands the service this playlist and starts at the playlist's current index
				// (0 if there is no playlist) with player type 0; unlike playTrack, it leaves the
				// service's resume flag as it is.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null, this,
							audioService.getClass());
					intent.putExtra("com.fensanex.zouhair_bahaoui.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fensanex.zouhair_bahaoui.extra.PLAYER_TYPE",
							0);
					startService(intent);
					getEventName();

					getActivityTitleForAnalytics();
				}
			} else {
				if (id == R.id.pause) {
					if (audioService != null) {
						Intent intent =
								new Intent(audioService.getPauseAction(),
										null, this,
										audioService.getClass());
						startService(intent);
					}
				} else {
					if (id == R.id.stop) {
						if (audioService != null) {
							Intent intent =
									new Intent(audioService.getStopAction(),
											null, this,
											audioService.getClass());
							startService(intent);
						}
					} else {
						// Prev and next go to the service only when it holds this playlist.
						// Otherwise only the local index moves and the list redraws, so the
						// highlighted row changes without starting playback.
						if (id == R.id.prev) {
							if (isPlayingThisPlaylist()) {
								Intent intent =
										new Intent(
												audioService.getPreviousAction(),
												null, this,
												audioService.getClass());
								startService(intent);
							} else {
								if (playlist != null) {
									playlist.previous();
									RecyclerView.Adapter adapter =
											recycler.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
											.show();
								}
							}
						} else {
							if (id == R.id.next) {
								if (isPlayingThisPlaylist()) {
									Intent intent =
											new Intent(
													audioService.getNextAction(),
													null, this,
													audioService.getClass());
									startService(intent);
								} else {
									if (playlist != null) {
										playlist.next(Playlist.Advance.MANUAL);
										RecyclerView.Adapter adapter =
												recycler.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(this, R.string.error_no_playlist,
												Toast.LENGTH_LONG).show();
									}
								}
							} else {
								// Toggles between SEQUENTIAL and SHUFFLE; any mode other than
								// SEQUENTIAL turns shuffle off.
								if (id == R.id.indicator_shuffle) {
									Playlist.ShuffleMode shuffleMode = getShuffleMode();
									if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
										setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									} else {
										setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								} else {
									if (id == R.id.indicator_repeat) {
										Playlist.RepeatMode repeatMode = getRepeatMode();
										// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
										// For example, a tap while repeating one song switches to
										// repeating all songs.
										switch (repeatMode) {
											case OFF:
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
												break;
											case ONE_TRACK:
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
												break;
											case ALL_TRACKS:
												setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
												break;
											default:
												break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Negative positions, such as a row no longer bound to the adapter, are ignored; any other
	 * tapped row is played.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the row position, which
	 * onContextItemSelected decodes. Invalid rows get no entries, and the ringtone entry needs a
	 * phone radio as well as ringtoneEnabled.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(
							R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (hasPhoneService()) {
						menu.add(1, position, 0,
								R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Decodes the row from the item id and the action from the group id. Groups 1 to 4 and 6 match
	 * the entries added in onCreateItemContextMenu; the others handle download, playback and cache
	 * actions on a row. An id of -1 or an unknown group goes to super, and every handled group
	 * returns true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Info: the item is remembered and progress dialog 3 is shown; its onPrepareDialog
				// starts the actual lookup.
				case 6:
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(position);
						if (audioItem != null) {
							gettingTrackInfo =
									audioItem;
							showDialog(3);
						}
					}
					break;
				case 1:
					// Each tone entry takes the write-settings step first when it is needed, then
					// the storage-permission step in requestSetAs.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSetAs(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSetAs(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSetAs(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent =
								null;
						if (playlist != null) {
							AudioItem audioItem =
									playlist.getItem(position);
							if (audioItem != null) {
								String nowPlayingText =
										buildNowPlayingText(
												audioItem);
								// An item that yields no text, such as one with neither title nor
								// uri, is shared as the station name instead.
								if (nowPlayingText.length() == 0) {
									nowPlayingText =
											getString(
													R.string.listening_to,
													AppInfo.getStationName(this, stationId));
								}
								intent =
										new Intent(
												Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT,
										nowPlayingText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG)
									.show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Download and play: a play intent for this row (index, player type 0, playlist
				// id, manager prefix, title) is wrapped in a PendingIntent and passed along with
				// the download request for the item's uri.
				case 11:
					if (playlist != null) {
						final AudioItem audioItem =
								playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isCacheable()) {
								if (!audioItem.type.isLive()) {
									PendingIntent playPendingIntent =
											null;
									// Separate RequestCodes.next() values keep the play and load
									// PendingIntents distinct, since the system treats
									// PendingIntents whose intents differ only in extras as the
									// same one.
									int requestCode = RequestCodes.next();
									final String title =
											audioItem.title;

									Intent playIntent =
											new Intent(
													"com.fensanex.zouhair_bahaoui.audio.action.PLAY",
													null, this,
													AudioService.class);
									playIntent.putExtra(
											"com.fensanex.zouhair_bahaoui.extra.TRACK_INDEX",
											position);
									playIntent.putExtra(
											"com.fensanex.zouhair_bahaoui.extra.PLAYER_TYPE",
											0);
									if (playlist != null) {
										playIntent
												.putExtra(
														"com.fensanex.zouhair_bahaoui.extra.PLAYLIST_ID",
														playlist.id);
									}
									playIntent.putExtra(
											"com.fensanex.zouhair_bahaoui.extra.PLAYLIST_MANAGER_PREFIX",
											Audio537775_PlaylistManager.getPrefix());
									if (title != null && !title.isEmpty()) {
										playIntent.putExtra(
												"com.fensanex.zouhair_bahaoui.extra.TITLE",
												title);
									}
									// The play intent also carries a PendingIntent that asks the
									// playlist manager to load the saved playlist file.
									Intent loadIntent =
											Audio537775_PlaylistManager.createLoadIntent(
													this,
													"Audio537775_playlist.json");
									playIntent.putExtra(
											"com.fensanex.zouhair_bahaoui.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent
													.getService(this,
															RequestCodes.next(),
															loadIntent, 0));

									playPendingIntent =
											PendingIntent.getService(this,
													requestCode,
													playIntent, 0);

									if (playPendingIntent != null) {
										// A bound cache service is called directly; otherwise a
										// DOWNLOAD intent with the uri, AUTOPLAY true and the same
										// play PendingIntent starts the service.
										if (audioCacheService != null) {
											audioCacheService.download(
													audioItem.uri,
													false, true, playPendingIntent);
										} else {
											Intent downloadIntent =
													new Intent(
															"com.fensanex.zouhair_bahaoui.AudioCache.action.DOWNLOAD",
															null,
															getApplicationContext(),
															AudioCacheService.class);
											downloadIntent
													.putExtra(
															"com.fensanex.zouhair_bahaoui.extra.FROM_URI",
															audioItem.uri);
											downloadIntent.putExtra(
													"com.fensanex.zouhair_bahaoui.extra.AUTOPLAY",
													true);

											downloadIntent.putExtra(
													"com.fensanex.zouhair_bahaoui.extra.AUTOPLAY_INTENT",
													playPendingIntent);

											startService(downloadIntent);
										}

										getEventName();
										getActivityTitleForAnalytics();
									} else {
										Toast.makeText(this,
												R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG)
												.show();
									}
								}
							}
						}
					}
					break;
				// Download only: the same two routes as above, but with AUTOPLAY false and no play
				// intent.
				case 12:
					if (playlist != null) {
						final AudioItem audioItem =
								playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isCacheable()) {
								if (!audioItem.type.isLive()) {
									Intent serviceIntent =
											null;
									if (audioCacheService != null) {
										audioCacheService.startDownload(
												audioItem.uri);
									} else {
										serviceIntent =
												new Intent(
														"com.fensanex.zouhair_bahaoui.AudioCache.action.DOWNLOAD",
														null,
														getApplicationContext(),
														AudioCacheService.class);
										serviceIntent.putExtra(
												"com.fensanex.zouhair_bahaoui.extra.FROM_URI",
												audioItem.uri);
										serviceIntent.putExtra(
												"com.fensanex.zouhair_bahaoui.extra.AUTOPLAY",
												false);
										startService(serviceIntent);
									}
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; unlike download and delete, there is
				// no intent fallback.
				case 13:
					if (playlist != null) {
						if (audioCacheService != null) {
							final AudioItem audioItem =
									playlist.getItem(position);
							if (audioItem != null) {
								audioCacheService.cancelDownload(
										audioItem.uri);
							}
						}
					}
					break;
				// Restart from the beginning. For the row the service is on, it seeks to 0 and
				// drops resume; for any row, the cached progress is set to 0 when the cache
				// service is bound. The list redraws only if something changed.
				case 18:
					if (audioService != null) {
						if (playlist != null) {
							boolean playingThisTrack =
									(playlist.isSamePlaylist(audioService.getPlaylist()) &&
											playlist.isCurrentIndex(position));

							boolean changed = false;
							if (playingThisTrack) {
								audioService.startPosition = 0;
								audioService.setResumePlayback(false);
								audioService.seekTo(0);

								if (audioCacheService != null) {
									audioCacheService
											.setItemProgress(
													playlist.getUri(position),
													0);
								}

								changed = true;
							} else {
								if (audioCacheService != null) {
									audioCacheService
											.setItemProgress(
													playlist.getUri(position),
													0);
									changed = true;
								}
							}
							if (changed) {
								RecyclerView.Adapter adapter =
										recycler.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Both groups play the row the same way a tap does.
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the row is the current track of the service's copy
				// of this playlist; other rows are ignored.
				case 16:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(
									audioService.getPlaylist()) &&
									playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setResumePlayback(
										false);
								Intent intent =
										new Intent(
												audioService.getPauseAction(),
												null, this,
												audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(
									audioService.getPlaylist()) &&
									playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setResumePlayback(
										false);
								Intent intent =
										new Intent(
												audioService.getStopAction(),
												null, this,
												audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				// Delete the cached copy: a direct call on the bound cache service, or a DELETE
				// intent for the same uri otherwise.
				case 19:
					if (playlist != null) {
						final AudioItem audioItem =
								playlist.getItem(position);
						if (audioItem != null) {
							Intent serviceIntent = null;
							if (audioCacheService != null) {
								audioCacheService.deleteItem(
										audioItem.uri);
							} else {
								serviceIntent =
										new Intent(
												"com.fensanex.zouhair_bahaoui.AudioCache.action.DELETE",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								serviceIntent.putExtra(
										"com.fensanex.zouhair_bahaoui.extra.FROM_URI",
										audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the screen and decides where the playlist comes from. The controls are inflated from
	 * a view stub and wired to onClick, saved state refills the dialog and title fields, and the
	 * launch intent supplies auto-play data. The playlist is then requested from the playlist
	 * manager, built from resource arrays, or left to arrive by broadcast when the manager is
	 * already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager =
				LocalBroadcastManager.getInstance(this);

		setToolbarTitle(
				R.string.Audio537775_activity_title);

		ViewStub stub =
				findViewById(
						R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);

			// The inflated root keeps the id from the music_controls layout.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(
					R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(
					R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton =
				findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton =
				findViewById(
						R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(
					this);
		}
		imageButton =
				findViewById(
						R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(
					this);
		}
		recycler =
				findViewById(R.id.recycler);

		// The RecyclerView's own size does not depend on adapter contents, which lets it skip a
		// relayout on adapter updates.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AppInfo.getStationId(this);
		}

		// Set when a track info lookup was in progress at recreation; read once by the playlist
		// load below.
		boolean wasGettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			lastBadUri = savedInstanceState.getString(
					"LastBad7Html");
			gettingTrackInfo =
					savedInstanceState.getParcelable(
							"GettingTrackInfo");
			if (gettingTrackInfo != null) {
				wasGettingTrackInfo = true;
			}
			trackInfoTitle =
					savedInstanceState.getString(
							"TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString(
							"TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString(
							"TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString(
							"TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString(
							"TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString(
							"TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt(
							"TrackInfoScrollY", 0);
			statusText =
					savedInstanceState.getString("StatusText");
			// The saved title is shown before the service connects, so the control bar shows the
			// last text at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean(
							"StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean(
							"NeedRefreshAction");
			playlistIsExpandable =
					savedInstanceState.getBoolean(
							"PlaylistIsExpandable");
		}

		boolean restoreStoredList = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack =
					intent.getIntExtra("AutoPlayTrack", -1);
			restoreStoredList =
					intent.getBooleanExtra("fromNotification", false);
		}

		// A first launch from the launcher gives true; recreation with saved state, or a launch
		// whose intent has fromNotification true, gives false.
		autoPlayFirst =
				(savedInstanceState == null && !restoreStoredList);

		// While the manager is not already loading or expanding, an expandable playlist is loaded
		// from its saved file, and a fixed one is built on the spot from the four resource arrays
		// and shown at once.
		if (!Audio537775_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable =
					Playlist.isExpandable(this,
							R.array.Audio537775_track_types,
							R.array.Audio537775_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Reload right away while track info is being shown or fetched; otherwise allow a day-old copy.
				final long maxAgeMs =
						(showingTrackInfo || wasGettingTrackInfo)
								? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMs);
			} else {
				final Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio537775/playlist_3";
				final Playlist.PlaylistExpander trackExpander =
						playlistExpander.loadTracks(this,
								R.array.Audio537775_track_files,
								R.array.Audio537775_track_titles,
								R.array.Audio537775_track_descriptions,
								R.array.Audio537775_track_types);
				trackExpander.kind = Playlist.Kind.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshAdapter();
			}
		} else {
			// The manager is busy with an earlier request, so its broadcast delivers the playlist.
			// On a fresh start only the flags are worked out here, and the progress is resumed if
			// an expansion is running.
			if (savedInstanceState == null) {
				playlistIsExpandable =
						Playlist.isExpandable(this,
								R.array.Audio537775_track_types,
								R.array.Audio537775_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if (Audio537775_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// onDelayedAdLoad repeats this call into the same layout.
		AdManager.loadContentAd(this, findViewById(
				R.id.contentAdLayout));

		Display display =
				((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no toolbar accent yet, so colours come from the toolbar theme;
		// onToolbarSwatchReady repeats this with the real accent.
		applyColors(-1);
	}

	/**
	 * Managed dialogs: 2 is the track info dialog, whose fields are filled in onPrepareDialog, and
	 * 3 is the indeterminate progress shown while info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);

				final android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(
						R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface
															  dialog,
													  int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface
															   dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				final ProgressDialog progressDialog =
						new ProgressDialog(this);
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling dialog 3 cancels the running task and clears its state; removeDialog
				// makes the next lookup build a new progress dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Share is forced to an action icon when enabled. Refresh stays only when needRefreshAction is
	 * set, and its item is kept so progress can be shown, including progress requested before the
	 * menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, findViewById(
				R.id.contentAdLayout));
	}

	/**
	 * Stops any info lookup and drops the service and item references; the services were already
	 * unbound in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Share builds its text from the service's prepared track when there is one, adding the uri
	 * for remote items; otherwise from the playlist's current item; and finally from the station
	 * name. The shuffle entries leave handled false, so the item also reaches super. Refresh saves
	 * the scroll index and re-expands the playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.isPrepared()) {
					String text = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (text != null && text.length() > 0 &&
							!text.equals(
									getString(R.string.no_track))) {
						nowPlayingText = getString(
								R.string.listening_to, text);
					}
					AudioItem audioItem =
							audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					nowPlayingText =
							buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(
							R.string.listening_to,
							AppInfo.getStationName(this, stationId));
				}
				Intent intent =
						new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
						nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent =
							new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll position and playlist state are saved on every pause, so restoreListIndex can
	 * return to them.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListIndex();
		retainingConfig = false;
	}

	/**
	 * Fills managed dialogs just before they show. For dialog 2, each section (artist, album,
	 * year, stream status, description) shows its heading, divider and text only when its value is
	 * non-empty; otherwise all three are GONE. For dialog 3, it starts the lookup that fits the
	 * item: metadata loading for live streams, and asset or uri tag reading otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = trackInfoView.findViewById(
							R.id.title_text);
					if (textView != null) {
						textView.setText(
								(trackInfoTitle != null &&
										trackInfoTitle.length() > 0)
										? trackInfoTitle
										: getString(R.string.track_has_no_title));
					}

					View headingView = trackInfoView.findViewById(
							R.id.artist_heading);
					View lineView = trackInfoView.findViewById(
							R.id.artist_line);
					textView =
							trackInfoView.findViewById(
									R.id.artist_text);
					if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(
							R.id.album_heading);
					lineView =
							trackInfoView.findViewById(
									R.id.album_line);
					textView =
							trackInfoView.findViewById(
									R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(
							R.id.year_heading);
					lineView =
							trackInfoView.findViewById(R.id.year_line);
					textView =
							trackInfoView.findViewById(
									R.id.year_text);
					if (trackInfoYear != null &&
							trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					lineView =
							trackInfoView.findViewById(
									R.id.shoutcast_line);
					textView =
							trackInfoView.findViewById(
									R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView =
							trackInfoView.findViewById(
									R.id.description_heading);
					lineView =
							trackInfoView.findViewById(
									R.id.description_line);
					textView =
							trackInfoView.findViewById(
									R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									trackInfoView.findViewById(
											R.id.scrollview);
							if (scrollView != null) {
								// The saved offset is applied in a post, so it runs after the new
								// text has been laid out and there is content to scroll.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: {
				final AudioItem audioItem = gettingTrackInfo;
				if (audioItem != null) {
					// A live item starts TrackLoading only for a uri other than lastBadUri; the
					// known one goes straight to an empty result.
					if (audioItem.type.isLive()) {
						if (isNewBadUri(audioItem.uri)) {
							gettingTrackInfo = audioItem;
							TrackLoading loading = new TrackLoading(
									new Audio537775PlaylistLoadListener(this, audioItem));
							trackInfoTask = loading;
							loading.execute(new String[]{audioItem.uri});
						} else {
							showTrackInfo(audioItem,
									TrackData.empty());
						}
					} else {
						gettingTrackInfo = audioItem;

						// Tag lookups end here: the progress dialog is removed and dialog 2 is
						// filled from the returned item, or from the original one when null. The
						// description always comes from the playlist item, and the stream-status
						// section is blank.
						TrackInfoTask.Listener callback =
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(AudioItem info) {
										trackInfoTask = null;
										gettingTrackInfo = null;
										removeDialog(3);
										AudioItem source = info != null ? info : audioItem;
										trackInfoTitle = source.title;
										trackInfoArtist = source.artist;
										trackInfoAlbum = source.album;
										trackInfoYear = source.year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								};
						if (audioItem.isAsset()) {
							AssetTrackInfoTask trackTask =
									new AssetTrackInfoTask(callback);
							trackInfoTask = trackTask;
							try {
								final String uri = audioItem.uri;
								final String folder = playlist.folder;
								// Assets sit under the playlist folder when one is set; for
								// example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
								String assetPath =
										(folder != null && !"".equals(folder))
												? folder + "/" + uri : uri;
								trackTask.execute(new AssetFileDescriptor[]{
										getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, null);
										}
									});
								}
							}
						} else {
							UriTrackInfoTask task =
									new UriTrackInfoTask(
											callback);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					// No item to look up: the progress dialog is removed in a post, which runs
					// after the current show has finished.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the radio entries that match the current modes before the menu shows; any mode other
	 * than SEQUENTIAL counts as shuffle on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.shuffle_mode_off;
				if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
					checkedId = R.id.shuffle_mode_on;
				}
				item = subMenu.findItem(checkedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				repeatItem = subMenu.findItem(checkedId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the tone types sent from requestSetAs, and a grant sets that tone
	 * for pendingPosition. The pending values are cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Only expandable playlists are refreshed. An EXPANDED status re-expands; SAVED reloads the
	 * file if it is at most a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus =
					Audio537775_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus ==
					PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the dialog is showing; otherwise the
	 * key is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo",
					gettingTrackInfo);
		}

		// Written even when null, so a restore clears any earlier value.
		outState.putString("LastBad7Html", lastBadUri);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService (with a START action and player type 0) and AudioCacheService, and
	 * registers the three local receivers. onStop tears each of these down, so a start after a
	 * stop binds and registers again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlaybackMode(this);

		// Guarded by serviceBindRequested, so a second onStart before the connection arrives does
		// not bind twice.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
					"com.fensanex.zouhair_bahaoui.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.fensanex.zouhair_bahaoui.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(
					"com.fensanex.zouhair_bahaoui.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.fensanex.zouhair_bahaoui.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
					"com.fensanex.zouhair_bahaoui.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
					"com.fensanex.zouhair_bahaoui.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
					"com.fensanex.zouhair_bahaoui.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager
						.registerReceiver(audioServiceReceiver,
								intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(
					"com.fensanex.zouhair_bahaoui.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
					"com.fensanex.zouhair_bahaoui.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager
						.registerReceiver(setRingtoneReceiver,
								intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(
					"com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager
						.registerReceiver(playlistManagerReceiver,
								intentFilter);
			}
		}

		updateControls();
	}

	/**
	 * A swatch of -1 leaves the control bar background alone; the accent is still passed on.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int accent) {
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyColors(accent);
	}

	/**
	 * Works out the active and inactive colours and tints every control. With accent -1 the active
	 * colour comes from the toolbar theme's text colour; otherwise the accent is used. The
	 * inactive colour starts equal to the active one and is derived from both when a toolbar theme
	 * exists. Shuffle and repeat start inactive until their icon updates retint them.
	 */
	private void applyColors(int accent) {
		if (accent == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int textColor = ThemeUtils.getTextColor(this, theme);
				activeColor = ThemeUtils.getActiveColor(textColor);
			}
		} else {
			activeColor = accent;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int textColor = ThemeUtils.getTextColor(this, theme);
			inactiveColor = ThemeUtils.getInactiveColor(textColor, activeColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves an expandable playlist unless the manager already reports it SAVED. It then cancels
	 * the sync pass, unbinds both services, unregisters the receivers and drops cached views, so
	 * the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistIsExpandable &&
				Audio537775_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Named preferences file for the shuffle and repeat modes, separate from getPreferences, which
	 * holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.fensanex.zouhair_bahaoui.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference comes first; the playlist, then the service, then SEQUENTIAL are used
	 * only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode =
				getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Defaults to SEQUENTIAL when nothing is stored; valueOf throws IllegalArgumentException if
	 * the stored string is not an enum constant name.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = getPrefs();
		return (settings != null) ? Playlist.ShuffleMode.valueOf(
				settings.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Same fallback order as getShuffleMode, ending at OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getPrefs();
		return (settings != null) ? Playlist.RepeatMode.valueOf(settings.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Scrolls to the row saved by saveListIndex, or to 0 if nothing was saved.
	 */
	private void restoreListIndex() {
		int index = 0;
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * in an empty list, and that is stored as 0. The playlist state name and current track are
	 * saved alongside it.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.state.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Attaches or updates the adapter, restores the scroll position and makes the pending
	 * auto-play attempt. Playback starts only if the service is stopped, or paused on another
	 * playlist. With no service yet, the flags stay set for onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			recycler.setAdapter(
					new AudioListAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio537775));
		} else {
			AudioListAdapter adapter =
					(AudioListAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads as stopped, or paused on another
				// playlist; a service paused on this same playlist stays paused.
				if (audioService.isStopped() ||
						audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (autoPlayFirst) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							audioService.isPaused() && !samePlaylist) {
						playTrack(0);
					}
				} else {
					// Nothing is pending, so autoPlayFirst needs no clearing.
					return;
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * True when the service holds this playlist, whether or not anything is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, carrying over the
	 * position of the track the service is currently on.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service's list does not match the current local one and is not the same
				// playlist as the loaded one, the service keeps its own list. Otherwise the
				// service's current track is located in the loaded list: its own index when that
				// still points at the item it plays, else by the item, else by uri.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int servicePlayingIndex = servicePlaylist.getCurrentIndex();
					if (servicePlayingIndex == -1 ||
							!AudioItem.same(
									servicePlaylist.getItem(servicePlayingIndex),
									audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						servicePlayingIndex = -1;
						if (audioItem != null) {
							servicePlayingIndex = loadedPlaylist.indexOf(audioItem);
							if (servicePlayingIndex == -1) {
								servicePlayingIndex = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						}
					}
					if (loadedPlaylist.isValidIndex(servicePlayingIndex)) {
						loadedPlaylist.setCurrentIndex(servicePlayingIndex);
					}
				}
				// The service state is copied onto the loaded list; with no service playlist at
				// all, the loaded list is handed over as it is.
				loadedPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A remote item adds
	 * a space and its uri. Without a title, only the uri is used. The result is wrapped in the
	 * listening_to string; with neither it is empty, and the callers name the station instead.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += (", " + year);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += (", " + year);
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				nowPlaying = title;
			} else {
				title = audioItem.uri;
				if (title != null && title.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Sends the file name and maxAgeMilliSecs to the manager. The answer arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		final Intent intent = new Intent(
				"com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.action.LOAD",
				null, this,
				Audio537775_PlaylistManager.class);
		intent.putExtra(
				"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.FILENAME",
				"Audio537775_playlist.json");
		intent.putExtra(
				"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Shows dialog 2 for a live item from stream metadata. Task state is cleared at once, and the
	 * dialog work is posted to the UI thread through handler. With data, the title gains a blank
	 * line and the stream title, e.g. "Radio" and "Song" give "Radio", two line breaks, "Song",
	 * and a status block lists online state, listeners, peak, maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackData trackData) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String shoutcast = "";
					if (trackData != null &&
							trackData != TrackData.empty()) {
						String eol =
								System.getProperty("line.separator");
						if (trackData.getStreamTitle().length() > 0) {
							trackInfoTitle = audioItem.title +
									eol + eol + trackData.getStreamTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						shoutcast =
								getString(trackData.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline) +
										eol +
										getString(R.string.metadata_current_listeners,
												Integer.valueOf(trackData.currentListeners),
												Integer.valueOf(trackData.uniqueListeners)) +
										eol +
										getString(R.string.metadata_peak_listeners,
												Integer.valueOf(trackData.peakListeners)) +
										eol +
										getString(R.string.metadata_max_listeners,
												Integer.valueOf(trackData.maxListeners)) +
										eol +
										getString(R.string.metadata_bitrate,
												Integer.valueOf(trackData.bitrate));
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadUri(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Re-reads the seek bar and syncs the control bar with the service. While the service holds
	 * this playlist and is prepared, the maximum, position, total time and, when needed, the title
	 * come from it, and polling starts if it is playing. Otherwise everything resets to 0:00 and
	 * no_track, and blinking stops.
	 */
	private void updateControls() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten when the view was dropped (by playTrack or onStop),
					// when nothing is recorded, or when the placeholder is showing, so other
					// status text is kept.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(
									getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String time;
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						time = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					int duration = audioService.getDuration();
					if (duration != -1) {
						time = TimeFormatter.format(duration);
					} else {
						time = "0:00";
					}
					setTotalTime(time);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on each call. Only user drags act: they seek the
				// service while it still holds this playlist and update the elapsed time either
				// way.
				seekBar.
						setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(
									final SeekBar seekBar,
									final int progress,
									final boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(
												progress);
									}
									setCurrentTime(TimeFormatter.format(
											progress));
								}
							}

							@Override
							public final void onStartTrackingTouch(
									SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(
									SeekBar seekBar) {

							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the text still reaches saved
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(
					R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(
					R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(
					R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Reacts to service broadcasts only while the service holds this playlist, so playback of
	 * another list leaves this screen as it is.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.fensanex.zouhair_bahaoui.broadcast.STATE_CHANGED".equals(action)) {
					String stateText =
							intent.getStringExtra("com.fensanex.zouhair_bahaoui.extra.STATE");
					intent.getIntExtra("com.fensanex.zouhair_bahaoui.extra.PLAYER_TYPE", 0);
					// The state extra must name an AudioService.State constant; valueOf throws
					// otherwise.
					AudioService.State audioState =
							AudioService.State.valueOf(stateText);
					switch (audioState) {
						case Playing:
							updateControls();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						// Paused blinks the elapsed time; Playing, Stopped and Preparing stop the
						// blink.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkController != null) {
								blinkController.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = findViewById(
										R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlink();
							// Stopping blanks the title unless the no_track placeholder is already
							// shown.
							if (statusText != null &&
									!statusText.equals(
											getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(
										audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						default:
							break;
					}
					// Rows are redrawn after every state change, so each row's state follows the
					// service.
					RecyclerView.Adapter adapter =
							recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.fensanex.zouhair_bahaoui.broadcast.POSITION_CHANGED".equals(
						action)) {
					if (seekBar != null) {
						int currentPosition =
								intent.getIntExtra("com.fensanex.zouhair_bahaoui.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(
								currentPosition));
					}
				} else if ("com.fensanex.zouhair_bahaoui.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text =
							intent.getStringExtra("com.fensanex.zouhair_bahaoui.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; non-empty text arriving after a stop is blanked
					// unless no_track is showing, in line with the Stopped branch.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if ((audioService != null &&
								audioService.getState() ==
										AudioService.State.Stopped)
								&& (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if (!"com.fensanex.zouhair_bahaoui.broadcast.TRACK_CHANGED".equals(action)
						&& "com.fensanex.zouhair_bahaoui.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.fensanex.zouhair_bahaoui.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Captured before playlist is replaced, because it compares against the old list.
				// The service gets the new list afterwards if it had none or was on the old one.
				boolean playingThisPlaylist =
						(audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Audio537775_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The saved modes override whatever the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();

					if (audioService != null &&
							isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.State.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist =
						(audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Audio537775_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Progress stops whether or not a playlist arrived.
				stopRefreshProgress();
			} else if (!"com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.fensanex.zouhair_bahaoui.Audio537775.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName =
						intent.getStringExtra(
								"com.fensanex.zouhair_bahaoui.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.fensanex.zouhair_bahaoui.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fensanex.zouhair_bahaoui.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}


	/**
	 * Background pass that reconciles cache entries with files on disk and with the player's
	 * state. With a service, each playlist item is checked: cached flags without a file are
	 * cleared, and DOWNLOADED entries get the flag or revert to NONE. QUEUED ones start
	 * downloading when auto-queue is allowed, PLAYING or STREAMING entries not actually playing
	 * become STOPPED, and the playing item gets STREAMING, PLAYING or PAUSED. Returns whether
	 * anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio537775 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean statusChanged = false;
			if (activity.playlist != null &&
					activity.audioCacheService != null) {
				// With autoCache false, every fileExists below is false, so cached flags are
				// cleared and DOWNLOADED entries revert to NONE.
				boolean autoCache = NetworkUtils.canAutoCache();
				boolean autoQueue =
						NetworkUtils.canAutoQueue();
				if (activity.audioService != null) {
					boolean playingThisPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// When the service is on another playlist, playingThisPlaylist is false, so
					// the current-item block below never runs.
					AudioItem playingItem = playingThisPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount =
							activity.playlist.size();
					// The loop stops early once the task is cancelled from onStop.
					for (int i = 0; i < itemCount &&
							!isCancelled(); ++i) {
						AudioItem audioItem =
								activity.playlist.getItem(i);
						if (audioItem != null) {
							boolean changed = false;
							String uri =
									audioItem.uri;
							boolean itemIsPlaying =
									audioItem.isSameTrack(playingItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean fileExists =
											(autoCache && activity.cacheFileExists(cacheItem.fileName));
									if (!fileExists) {
										activity.audioCacheService.
												setItemFlag(uri,
														false);
										changed = true;
									}
								} else {
									if (cacheItem.status ==
											CacheItem.Status.DOWNLOADED) {
										boolean fileExists = (autoCache && activity.cacheFileExists(cacheItem.fileName));
										if (fileExists) {
											activity.audioCacheService.
													setItemFlag(uri,
															true);
										} else {
											activity.audioCacheService.
													setItemStatus(uri,
															CacheItem.Status.NONE);
										}
										changed = true;
									}
								}
								// status is read from the CacheItem fetched before the changes
								// above, not re-read after them.
								CacheItem.Status status =
										cacheItem.status;
								if (autoQueue &&
										status ==
												CacheItem.Status.QUEUED) {
									if (audioItem.isCacheable() &&
											!audioItem.type.isLive()) {
										activity.audioCacheService.
												startDownload(audioItem.uri);
									}
								} else {
									if (status ==
											CacheItem.Status.PLAYING ||
											status ==
													CacheItem.Status.STREAMING) {
										if (!playingThisPlaylist ||
												!itemIsPlaying) {
											activity.audioCacheService.
													setItemStatus(uri,
															CacheItem.Status.STOPPED);
											changed = true;
										}
									}
								}
							}
							if (playingThisPlaylist &&
									itemIsPlaying) {
								CacheItem.Status status;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status =
												CacheItem.Status.STREAMING;
									} else {
										status =
												CacheItem.Status.PLAYING;
									}
								} else {
									if (activity.audioService.
											isPaused()) {
										status =
												CacheItem.Status.PAUSED;
									} else {
										// A service that is neither playing nor paused leaves the
										// item's status as it is; continue skips the shared
										// changed check, so it is applied here first.
										if (changed) {
											statusChanged = true;
										}
										continue;
									}
								}
								activity.audioCacheService.
										setItemStatus(uri, status);
								changed = true;
							}
							if (changed) {
								statusChanged = true;
							}
						}
					}
				} else {
					// Without a service, only file reconciliation runs, and entries that need no
					// change continue early without being counted.
					int itemCount =
							activity.playlist.size();
					for (int i = 0; i < itemCount &&
							!isCancelled(); ++i) {
						AudioItem audioItem =
								activity.playlist.getItem(i);
						if (audioItem != null) {
							boolean changed = false;
							String uri =
									audioItem.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean fileExists =
											(autoCache && activity.cacheFileExists(cacheItem.fileName));
									if (!fileExists) {
										activity.audioCacheService.
												setItemFlag(uri,
														false);
									} else {
										continue;
									}
								} else {
									if (cacheItem.status ==
											CacheItem.Status.DOWNLOADED) {
										boolean fileExists =
												(autoCache && activity.cacheFileExists(cacheItem.fileName));
										if (fileExists) {
											activity.audioCacheService.
													setItemFlag(uri,
															true);
										} else {
											activity.audioCacheService.
													setItemStatus(uri,
															CacheItem.Status.NONE);
										}
									} else {
										continue;
									}
								}
								changed = true;
							}
							if (changed) {
								statusChanged = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(statusChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only if the pass changed something and was not cancelled; onPostExecute
		 * runs on the UI thread.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean stateChanged = (Boolean) result;
			if (!isCancelled() && stateChanged) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter =
							activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}
}
