package com.mivorio.dev516013.app727475;

final class Audio246770$18
  implements Runnable
{
  final Audio246770 owner;
  final AudioItem item;

  Audio246770$18(Audio246770 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Opens dialog 2 with only the item's own title and description; artist, album, year and
    // shoutcast are always blank.
    this.owner.removeDialog(3);
    Audio246770.access$5100(this.owner);
    Audio246770.access$5300(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio246770.access$4900(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
