package com.fensanex.zouhair_bahaoui;

/**
 * Passes load results for item i to owner; an error only records the uri and shows nothing.
 */
final class Audio537775PlaylistLoadListener implements TrackLoading.TrackLoadCallback {
	
	final Audio537775 owner;
	final AudioItem i;
	
	Audio537775PlaylistLoadListener(Audio537775 owner, AudioItem i) {
		this.owner = owner;
		this.i = i;
	}

	@Override
	public final void onLoaded(TrackData result) {
		owner.showTrackInfo(this.i, result);
	}
	
	@Override
	public final void onError(String uri, int code) {
		if (code == -3 || code == -1) {
			// Remember the uri only for these error codes
			owner.lastBadUri = uri;
		}
	}

}
