package com.fensanex.zouhair_bahaoui;

/**
 * Passes load results for item to owner; an error only records the uri and shows nothing.
 */
final class Audio537775PlaylistLoadListener implements TrackLoading.TrackLoadCallback {
	
	final Audio537775 owner;
	final AudioItem item;
	
	Audio537775PlaylistLoadListener(Audio537775 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackData result) {
		owner.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String uri, int code) {
		if (code == -3 || code == -1) {
			// Remember the uri only for these error codes
			owner.lastBadUri = uri;
		}
	}

}
