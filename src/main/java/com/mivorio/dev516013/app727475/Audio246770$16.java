package com.mivorio.dev516013.app727475;

final class Audio246770$16
  implements RemoteTrackInfoTask.Listener
{
  final Audio246770 owner;
  final AudioItem item;

  Audio246770$16(Audio246770 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo2 trackInfo)
  {
    Audio246770.access$3100(this.owner, this.item, trackInfo);
  }

  @Override
  public final void onLoadError(String html, int code)
  {
    // Only codes -3 and -1 fall through to keep the returned page in lastBadHtml; every other code
    // is ignored.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = html;
  }
}
