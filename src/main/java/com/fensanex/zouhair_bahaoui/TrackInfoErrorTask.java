/*
 * Runnable that drops owner's dialog 3 and then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.fensanex.zouhair_bahaoui;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audio537775 owner;
	
	TrackInfoErrorTask(Audio537775 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
			owner, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG
		).show();
	}
	
}
