package com.fensanex.zouhair_bahaoui;

final class Audio537775TrackInfoCallback implements TrackInfoTask.Listener {
	
	final Audio537775 owner;
	final AudioItem item;
	
	Audio537775TrackInfoCallback(Audio537775 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioItem trackInfo) {
		owner.removeDialog(3);
		owner.closeTrackInfoDialog();
		owner.trackInfoTitle = this.item.title;
		// A null trackInfo still opens the dialog, with artist, album and year empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		// Every track info field is set before resetTrackInfoScroll and showDialog(2) run.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.closeOverflowMenu();
		owner.showDialog(2);
	}
	
}
