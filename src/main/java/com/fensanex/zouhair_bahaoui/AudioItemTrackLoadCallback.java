package com.fensanex.zouhair_bahaoui;

/**
 * A {@link com.fensanex.zouhair_bahaoui.TrackLoading.TrackLoadCallback} for an
 * {@link com.fensanex.zouhair_bahaoui.AudioItem} that hands the loaded track data to the player,
 * or keeps the error message for error codes -1 and -3.
 */
final class AudioItemTrackLoadCallback implements TrackLoading.TrackLoadCallback
{
	final Audio537775 player;
	final AudioItem item;

	/**
	 * Initializes this track load callback for the given audio item.
	 *
	 * @param player
	 * 		The app's player.
	 * @param item
	 * 		The item to be loaded.
	 */
	AudioItemTrackLoadCallback(Audio537775 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	/**
	 * Defines actions to be taken when a track is loaded successfully.
	 *
	 * @param trackData
	 * 		The loaded track data.
	 */
	@Override
	public final void onLoaded(TrackData trackData)
	{
		// Passes the item along with the data, so the player knows which item the track belongs
		// to.
		player.showTrackInfo(item, trackData);
	}

	/**
	 * Defines what actions are taken when a track could not be loaded successfully.
	 *
	 * @param errorMessage
	 * 		An error message.
	 * @param errorCode
	 * 		An error code.
	 */
	@Override
	public final void onError(String errorMessage, int errorCode)
	{
		// Only codes -1 and -3 store the message. Any other code is ignored and leaves the
		// previous lastBadUri in place.
		switch (errorCode)
		{
			case -1:
				player.lastBadUri = errorMessage;
				break;
			case -3:
				player.lastBadUri = errorMessage;
				break;
		}
	}
}
