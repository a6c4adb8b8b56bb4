package com.fensanex.zouhair_bahaoui;

/**
 * A {@link TrackInfoTask.Listener} that shows the info dialog for an
 * {@link com.fensanex.zouhair_bahaoui.AudioItem} with the received track info.
 */
final class AudioItemTrackInfoCallback implements TrackInfoTask.Listener
{
	final Audio537775 player;
	final AudioItem item;

	/**
	 * Initializes this track info callback to use the given audio item.
	 *
	 * @param player
	 * 		The app's main player.
	 * @param item
	 * 		The audio item.
	 */
	AudioItemTrackInfoCallback(Audio537775 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	/**
	 * Reports to the user with the info from the given {@link com.fensanex.zouhair_bahaoui.AudioItem}.
	 *
	 * @param trackInfo
	 * 		The track info to be reported. Can be {@code null}.
	 */
	@Override
	public final void onTrackInfo(AudioItem trackInfo)
	{
		// The old dialogs are removed before the info fields are filled. showDialog comes last so
		// the dialog shows the values set here.
		this.player.removeDialog(3);
		this.player.closeTrackInfoDialog();
		this.player.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.player.trackInfoArtist = trackInfo.artist;
			this.player.trackInfoAlbum = trackInfo.album;
			this.player.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Null track info gives empty strings, so no field keeps null or a value from the
			// previous item.
			this.player.trackInfoArtist = "";
			this.player.trackInfoAlbum = "";
			this.player.trackInfoYear = "";
		}
		// The Shoutcast text is always cleared, whatever trackInfo holds.
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.item.description;
		this.player.resetTrackInfoScroll();
		this.player.showingTrackInfo = true;
		this.player.closeOverflowMenu();
		this.player.showDialog(2);
	}
}
