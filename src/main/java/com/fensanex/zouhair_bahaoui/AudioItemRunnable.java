package com.fensanex.zouhair_bahaoui;

/**
 * A {@linkplain Runnable} that shows the info dialog for an audio item
 * without further track info.
 */
final class AudioItemRunnable implements Runnable
{
	final Audioplayer outer;
	final AudioItem item;

	/**
	 * Initializes a runnable with an audio item and a reference to the player.
	 *
	 * @param player
	 * 		The player.
	 * @param item
	 * 		The audio item.
	 */
	AudioItemRunnable(Audioplayer player, AudioItem item)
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
		// directlyplayLibraryItem runs before the fields are set. showDialog stays last so the
		// dialog shows these values.
		this.outer.removeDialog(3);
		this.outer.dismisstrackInfoDialog();
		this.outer.directlyplayLibraryItem();
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		this.outer.closeSlideOutDrawer();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
