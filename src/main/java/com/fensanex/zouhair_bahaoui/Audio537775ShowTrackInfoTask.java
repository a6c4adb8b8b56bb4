/*
 * Runnable that opens dialog 2 with track info taken from item alone: its title and description,
 * with artist, album, year and shoutcast left empty.
 */
package com.fensanex.zouhair_bahaoui;

final class Audio537775ShowTrackInfoTask implements Runnable {
	
	final Audio537775 owner;
	final AudioItem item;
	
	Audio537775ShowTrackInfoTask(Audio537775 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.closeTrackInfoDialog();
		owner.closeOverflowMenu();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Every field is already set at this point, so dialog 2 shows this item's values.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
