package com.lorroVio;

/**
 * Shows the track info dialog with only the item's title and description, clearing the other
 * fields.
 */
final class ResetAndShowRunnable implements Runnable
{
    final Audio596950 parentActivity;
    final AudioItem audioItem; 

    ResetAndShowRunnable(Audio596950 parent, AudioItem item)
    {
        parentActivity = parent;
        audioItem = item;
    }
    
    @Override
    public final void run()
    {
        parentActivity.removeDialog(Audio596950.DIALOG_GETTING_TRACK_INFO);    // track info progress dialog
        // The lookup's task and item are forgotten, and the track-info dialog is removed so it is
        // built afresh.
        parentActivity.clearTrackInfoLookup();
        parentActivity.resetTrackInfoDialog();
        parentActivity.trackInfoTitle = audioItem.title;
        parentActivity.trackInfoArtist = "";
        parentActivity.trackInfoAlbum = "";
        parentActivity.trackInfoYear = "";
        parentActivity.trackInfoShoutcast = "";
        parentActivity.trackInfoDescription = audioItem.description;
        parentActivity.resetTrackInfoScroll();
        parentActivity.showingTrackInfo = true;
        parentActivity.showDialog(Audio596950.DIALOG_TRACK_INFO);    // track info dialog
    }
}
