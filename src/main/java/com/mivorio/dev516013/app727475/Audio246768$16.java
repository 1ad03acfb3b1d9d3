package com.mivorio.dev516013.app727475;

/**
 * Received info goes to the owner for display. In onError, only codes -3 and -1 store the status
 * text. Other codes are ignored.
 */
final class RemoteTrackInfoListener implements RemoteTrackInfoTask.Listener {
	RemoteTrackInfoListener(Audio246768 audio246768, AudioItem item) {
		super();
		owner = audio246768;
		this.item = item;
	}
	@Override
	public final void onTrackInfoReceived(RemoteTrackInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String status, int statusCode) {
		switch(statusCode) {
		case -3:
		case -1:
			owner.lastStatusHtml = status;
			break;
		default:
			break;
		}
	}
	
	final AudioItem item;
	final Audio246768 owner;
}
