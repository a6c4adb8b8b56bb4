package com.fensanex.zouhair_bahaoui;

final class Audio537775TrackInfoCallback implements TrackInfoTask.Listener {
	
	final Audio537775 owner;
	final AudioItem i;
	
	Audio537775TrackInfoCallback(Audio537775 owner, AudioItem i) {
		this.owner = owner;
		this.i = i;
	}

	@Override
	public final void onTrackInfo(AudioItem ti) {
		owner.removeDialog(3);
		owner.closeTrackInfoDialog();
		owner.trackInfoTitle = this.i.title;
		// A null ti still opens the dialog, with artist, album and year empty.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.i.description;
		// Every track info field is set before calculateTrackInfoData and showDialog(2) run.
		owner.calculateTrackInfoData();
		owner.showingTrackInfo = true;
		owner.undisplayOverflowMenu();
		owner.showDialog(2);
	}
	
}
