package com.mivorio.dev516013.app727475;

/**
 * Listener for when local track info is available
 *
 */
final class Audio246775$17 implements
		TrackInfoListener
{
	final Audio246775 activity;
	final AudioItem item;
	
	/**
	 * @param activity
	 * @param item
	 */
	Audio246775$17(Audio246775 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoAvailable(TrackInfo trackInfo)
	{
		// Dialog 3 waits for the track info, dialog 2 shows it
		activity.removeDialog(3);
		Audio246775.access$5100(activity);
		
		// Title and description always come from the item. Only artist, album and year depend on
		// trackInfo.
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null trackInfo blanks these with empty strings, not null.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
			
		// Always cleared for local track info.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription =  item.description;
		
		Audio246775.access$4900(activity);
		
		activity.showingTrackInfo = true;
		
		Audio246775.access$5300(activity);
		activity.showDialog(2);
	}
}
