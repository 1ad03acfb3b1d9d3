package com.mivorio.dev516013.app727475;

import android.widget.Toast;

final class Audio246770$19
  implements Runnable
{
  final Audio246770 owner;

  Audio246770$19(Audio246770 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed first, then a long toast (duration 1) reports the failure.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
