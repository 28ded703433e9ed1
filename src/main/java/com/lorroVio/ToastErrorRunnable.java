/*
 * A Runnable that closes the activity's track-info progress dialog and shows a long toast saying
 * the track info could not be obtained.
 */
package com.lorroVio;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable
{
    final Audio596950 parentActivity;

    ToastErrorRunnable(Audio596950 parent)
    {
        parentActivity = parent;
    }
    @Override
    public final void run()
    {
        parentActivity.removeDialog(Audio596950.DIALOG_GETTING_TRACK_INFO);    // track info progress dialog
        Toast.makeText(parentActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
    }
}
