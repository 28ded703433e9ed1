package com.lorroVio;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info failed.
 */
final class Audio596879$19 implements Runnable
{
  final Audio596879 owner;

  Audio596879$19(Audio596879 paramChannel)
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
