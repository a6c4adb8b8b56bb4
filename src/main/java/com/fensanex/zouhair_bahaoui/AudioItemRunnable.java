package com.fensanex.zouhair_bahaoui;

/**
 * A {@linkplain Runnable} that shows the info dialog for an audio item
 * without further track info.
 */
final class AudioItemRunnable implements Runnable
{
	final Audio537775 outer;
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
		this.outer = player;
		this.item = item;
	}

	/**
	 * This runnable's action: shows the info dialog for the audio item.
	 */
	@Override
	public final void run()
	{
		// Fills the same fields as AudioItemTrackInfoCallback with every tag left empty. Here
		// undisplayOverflowMenu runs before the fields are set. showDialog stays last so the
		// dialog shows these values.
		this.outer.removeDialog(3);
		this.outer.closeTrackInfoDialog();
		this.outer.undisplayOverflowMenu();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.calculateTrackInfoData();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
