package com.lorroVio;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info failed.
 */
final class Audio596937$19 implements Runnable
{
  final Audio596937 owner;

  Audio596937$19(Audio596937 paramChannel)
  {
    this.owner = paramChannel;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
