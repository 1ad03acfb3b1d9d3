package com.mivorio.dev516013.app727475;

/**
 * Shows the item's own title and description with every other field cleared. This matches
 * TrackInfoLoadListener when info is null.
 */
final class ShowTrackInfoRunnable implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.setTimeDisplay();
		owner.stopLongTimer();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	ShowTrackInfoRunnable(Audio246768 audio246768, AudioItem item) {
		super();
		owner = audio246768;
		this.item = item;
	}
	
	final AudioItem item;
	final Audio246768 owner;
}
