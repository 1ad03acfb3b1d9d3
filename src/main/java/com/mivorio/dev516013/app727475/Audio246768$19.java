package com.mivorio.dev516013.app727475;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	TrackInfoErrorRunnable(Audio246768 audio246768) {
		super();
		owner = audio246768;
	}
	
	final Audio246768 owner;
}
