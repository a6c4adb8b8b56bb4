package com.fensanex.zouhair_bahaoui;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface OnDeleteListener {
		void onDeleted(boolean success);
	}

	private final OnDeleteListener listener;

	public FileDeleteTask(OnDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onDeleted(success);
	}
}
