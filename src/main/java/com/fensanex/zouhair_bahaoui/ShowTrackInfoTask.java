package com.fensanex.zouhair_bahaoui;

/**
 * Shows the track info dialog from the item alone, so artist, album and year are always empty.
 */
final class ShowTrackInfoTask implements Runnable {
	
	final Audio537775 owner;
	final AudioItem i;
	
	ShowTrackInfoTask(Audio537775 owner, AudioItem i) {
		this.owner = owner;
		this.i = i;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.closeTrackInfoDialog();
		owner.undisplayOverflowMenu();
		owner.trackInfoTitle = i.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = i.description;
		owner.calculateTrackInfoData();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
