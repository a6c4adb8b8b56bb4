/*
 * Each intent is handled on the IntentService worker thread. The handler reads the track, asset
 * folder and sound type from extras, then maps the type to a public directory and a MediaStore
 * flag. It copies the asset or remote stream into that directory, inserts a MediaStore row for the
 * copy and makes that row the default for the type. The result intent is created as ERROR and
 * becomes RINGTONE_SET only after both the insert and the settings write succeed, so every path
 * sends exactly one local broadcast.
 */
package com.fensanex.zouhair_bahaoui;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms directory, adds the copy to
 * MediaStore and makes it the default sound of the asked type. Answers with a RINGTONE_SET or,
 * when any step fails, an ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Senders must use these exact keys. A missing ringtone type reads as -1, which no case of the
	 * switch accepts.
	 */
	private static final String EXTRA_AUDIO_ITEM = "com.fensanex.zouhair_bahaoui.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.fensanex.zouhair_bahaoui.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.fensanex.zouhair_bahaoui.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * Both actions go out on the same result intent; only its action changes before sending.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.fensanex.zouhair_bahaoui.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.fensanex.zouhair_bahaoui.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This starts as ERROR so that an exception or a null insert needs no extra branch to
		// report failure.
		Intent resultIntent = new Intent(BROADCAST_ERROR);
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
			String directory;
			String flag;
			// For example, TYPE_NOTIFICATION selects the Notifications directory and sets
			// IS_NOTIFICATION to true on the new row.
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					directory = Environment.DIRECTORY_RINGTONES;
					flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					directory = Environment.DIRECTORY_NOTIFICATIONS;
					flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
					break;
				case RingtoneManager.TYPE_ALARM:
					directory = Environment.DIRECTORY_ALARMS;
					flag = MediaStore.Audio.AudioColumns.IS_ALARM;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			// The name is the uri's last path segment, so "tones/bell.mp3" becomes "bell.mp3". An
			// existing file of that name is overwritten. A uri with no path segment gives a null
			// child, which File rejects, so the request ends in ERROR.
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			// Opened before the copy, so an unreadable track leaves no file (try/finally: the app runs from API 16).
			InputStream in = item.isAsset()
					? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
					: new URL(item.uri).openStream();
			// The in stream comes from assets, at folder/uri or at uri alone when folder is null
			// or empty, or else from the uri opened as a URL. The nested finally blocks close out,
			// then in, on every path.
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					for (int count; (count = in.read(buffer)) != -1; ) {
						// Only count bytes are written, because the last read usually fills just
						// part of the buffer.
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The type is guessed from the file name's extension and is null when the extension is
			// unknown.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(flag, true);
			// A null uri means no row was added, so no default is set and ERROR is sent.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				// The action changes only after the settings write returns, so a throwing write
				// still reports ERROR.
				resultIntent.setAction(BROADCAST_RINGTONE_SET);
			}
		} catch (Exception e) {
			// Every failure, from a missing extra to a refused settings write, ends in ERROR.
		}
		// IntentFilter rejects an intent whose categories the filter lacks, so receivers must list
		// CATEGORY_DEFAULT.
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast stays inside this process and is sent once, outside the try.
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
