package com.fensanex.zouhair_bahaoui;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast saying no track info could be obtained.
 */
final class TrackInfoFailureRunnable implements Runnable
{
	final Audio537775 player;

	/**
	 * Initializes this Runnable with a player.
	 *
	 * @param player
	 * 		The player that is to be notified of the failure.
	 */
	TrackInfoFailureRunnable(Audio537775 player)
	{
		this.player = player;
	}

	/**
	 * This Runnable's action. It removes dialog 3 and tells the user via a toast
	 * that no track info could be obtained.
	 */
	@Override
	public final void run()
	{
		this.player.removeDialog(3);
		// The player serves as the toast's Context. Toast.show needs a thread with a Looper, so
		// this runnable must be posted to one.
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
