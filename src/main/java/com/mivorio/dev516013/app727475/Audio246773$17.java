package com.mivorio.dev516013.app727475;

final class Audio246773$17
  implements TrackInfoListener
{
  final Audio246773 owner;
  final AudioItem item;

  Audio246773$17(Audio246773 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audio246773.access$5100(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked instead of kept
    // from an earlier track.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio246773.access$4900(this.owner);
    this.owner.showingTrackInfo = true;
    Audio246773.access$5300(this.owner);
    // Dialog 2 opens only after every trackInfo field and showingTrackInfo are set.
    this.owner.showDialog(2);
  }
}
