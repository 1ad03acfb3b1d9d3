package com.mivorio.dev516013.app727475;

/**
 * Shows track info with only the title and description of the item
 *
 */
final class Audio246775$18 implements Runnable
{
	final Audio246775 activity;
	final AudioItem item;
	
	/**
	 * @param activity
	 * @param item
	 */
	Audio246775$18(Audio246775 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// Dialog 3 waits for the track info, dialog 2 shows it
		activity.removeDialog(3);
		Audio246775.access$5100(activity);
		Audio246775.access$5300(activity);
		
		activity.trackInfoTitle = item.title;
		// These are the same fields the local listener fills for a null trackInfo. Only the title
		// and description come from the item; the rest are blank.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription =  item.description;
		
		Audio246775.access$4900(activity);
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
