package com.lorroVio;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info failed.
 */
final class Audio596879_ToastErrorRunnable implements Runnable
{
  final Audio596879 owner;

  Audio596879_ToastErrorRunnable(Audio596879 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio596879.DIALOG_GETTING_METADATA);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
