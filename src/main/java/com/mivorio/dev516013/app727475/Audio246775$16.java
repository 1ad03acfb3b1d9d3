package com.mivorio.dev516013.app727475;

/**
 * Listener for when remote track info is available
 *
 */
final class Audio246775$16 implements RemoteTrackInfoTask.Listener
{
	final Audio246775 activity;
	final AudioItem item;
	
	/**
	 * @param activity
	 * @param item
	 */
	Audio246775$16(Audio246775 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev516013.app727475.RemoteTrackInfoTask.Listener#onRemoteTrackInfoAvailable(com.mivorio.dev516013.app727475.RemoteTrackInfo)
	 */
	@Override
	public final void onRemoteTrackInfoAvailable(RemoteTrackInfo trackInfo)
	{
		// Switch to common code with local track info
		Audio246775.access$3100(activity, item, trackInfo);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev516013.app727475.RemoteTrackInfoTask.Listener#onRemoteTrackInfoError(java.lang.String, int)
	 */
	@Override
	public final void onRemoteTrackInfoError(String error, int statusCode)
	{
		// Keep the response text for these status codes
		switch (statusCode)
		{
		// Only status codes -3 and -1 keep the error text. Any other code is dropped without
		// further action.
		case -3:
		case -1:
			// Overwritten, not appended, so it holds only the latest such text.
			activity.lastBadHtml = error;
			break;
		default:
			break;
		}
	}
}
