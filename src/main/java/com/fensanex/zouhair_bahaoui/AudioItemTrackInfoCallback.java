package com.fensanex.zouhair_bahaoui;

/**
 * A {@link TrackInfoCallback} that shows the info dialog for an
 * {@link com.fensanex.zouhair_bahaoui.AudioItem} with the received track info.
 */
final class AudioItemTrackInfoCallback implements TrackInfoCallback
{
	final Audioplayer outer;
	final AudioItem item;

	/**
	 * Initializes this track info callback to use the given audio item.
	 *
	 * @param player
	 * 		The app's main player.
	 * @param item
	 * 		The audio item.
	 */
	AudioItemTrackInfoCallback(Audioplayer player, AudioItem item)
	{
		this.outer = player;
		this.item = item;
	}

	/**
	 * Reports to the user with the info from the given {@link com.fensanex.zouhair_bahaoui.TrackInfo}.
	 *
	 * @param trackInfo
	 * 		The track info to be reported. Can be {@code null}.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The old dialogs are removed before the info fields are filled. showDialog comes last so
		// the dialog shows the values set here.
		this.outer.removeDialog(3);
		this.outer.dismisstrackInfoDialog();
		this.outer.infoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoGenre = trackInfo.genre;
		}
		else
		{
			// Null track info gives empty strings, so no field keeps null or a value from the
			// previous item.
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		// The comment is always cleared, whatever trackInfo holds.
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		this.outer.closeSlideOutDrawer();
		this.outer.showingTrackInfo = true;
		this.outer.directlyplayLibraryItem();
		this.outer.showDialog(2);
	}
}
