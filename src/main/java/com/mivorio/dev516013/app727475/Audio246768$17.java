package com.mivorio.dev516013.app727475;

/**
 * A null info still opens dialog 2, with artist, album and year blank. The title and description
 * always come from the item.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.setTimeDisplay();
		owner.trackInfoTitle = item.title;
		if(info == null) {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} else {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are refreshed before showDialog(2), so the dialog shows this track.
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.stopLongTimer();
		owner.showDialog(2);
	}
	
	TrackInfoLoadListener(Audio246768 audio246768, AudioItem item) {
		super();
		owner = audio246768;
		this.item = item;
	}
	
	final AudioItem item;
	final Audio246768 owner;
}
