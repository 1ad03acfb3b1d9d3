package com.mivorio.dev516013.app727475;

import android.widget.Toast;

/**
 * Listener for when local track info is not available
 *
 */
final class Audio246775$19 implements Runnable {

	final Audio246775 activity;

	/**
	 * @param activity
	 */
	Audio246775$19(Audio246775 activity)
	{
		this.activity = activity;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// Only the waiting dialog is closed; no track info field changes and dialog 2 is not
		// shown.
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
