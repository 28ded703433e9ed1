package com.lorroVio;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info failed.
 */
final class Audio596937_ToastErrorRunnable implements Runnable
{
  final Audio596937 owner;

  Audio596937_ToastErrorRunnable(Audio596937 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio596937.ID_DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
