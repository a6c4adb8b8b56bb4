package com.fensanex.zouhair_bahaoui;

/**
 * Passes load results for item i to owner; an error only records its text and shows nothing.
 */
final class PlaylistLoadListener implements PlaylistLoader.LoadCallback {
	
	final Audio537771 owner;
	final AudioItem i;
	
	PlaylistLoadListener(Audio537771 owner, AudioItem i) {
		this.owner = owner;
		this.i = i;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		owner.showTrackInfo(this.i, result);
	}
	
	@Override
	public final void onError(String html, int code) {
		if (code == -3 || code == -1) {
			// Remember the text only for these error codes
			owner.lastBadHtml = html;
		}
	}

}
