package com.fensanex.zouhair_bahaoui;

/**
 * A {@linkplain Runnable} that shows the info dialog for an audio item
 * without further track info.
 */
final class AudioItemRunnable implements Runnable
{
	final Audio537775 player;
	final AudioItem item;

	/**
	 * Initializes a runnable with an audio item and a reference to the player.
	 *
	 * @param player
	 * 		The player.
	 * @param item
	 * 		The audio item.
	 */
	AudioItemRunnable(Audio537775 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	/**
	 * This runnable's action: shows the info dialog for the audio item.
	 */
	@Override
	public final void run()
	{
		// Fills the same fields as AudioItemTrackInfoCallback with every tag left empty. Here
		// closeOverflowMenu runs before the fields are set. showDialog stays last so the
		// dialog shows these values.
		this.player.removeDialog(3);
		this.player.closeTrackInfoDialog();
		this.player.closeOverflowMenu();
		this.player.trackInfoTitle = this.item.title;
		this.player.trackInfoArtist = "";
		this.player.trackInfoAlbum = "";
		this.player.trackInfoYear = "";
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.item.description;
		this.player.resetTrackInfoScroll();
		this.player.showingTrackInfo = true;
		this.player.showDialog(2);
	}
}
