package com.lorroVio;

/**
 * Shows the track info dialog for one item, filling artist, album and year from the lookup result.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback
{
    final Audio596950 parentActivity;
    final AudioItem audioItem; 

    TrackInfoCallbackImpl(Audio596950 parent, AudioItem item)
    {
        parentActivity = parent;
        audioItem = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo result)
    {
        // The lookup's task and item are forgotten. Before the dialog is shown, its scroll offset
        // is reset and the track-info dialog is removed, so it is built afresh.
        parentActivity.removeDialog(Audio596950.DIALOG_GETTING_TRACK_INFO);    // track info progress dialog
        parentActivity.clearTrackInfoLookup();
        parentActivity.trackInfoTitle = audioItem.title;
        // A null result blanks these fields so values from an earlier track are not shown.
        if (result != null)
        {
            parentActivity.trackInfoArtist = result.artist;
            parentActivity.trackInfoAlbum = result.album;
            parentActivity.trackInfoYear = result.year;
        }
        else
        {
            parentActivity.trackInfoArtist = "";
            parentActivity.trackInfoAlbum = "";
            parentActivity.trackInfoYear = "";
        }
        parentActivity.trackInfoShoutcast = "";
        parentActivity.trackInfoDescription = audioItem.description;
        parentActivity.resetTrackInfoScroll();
        parentActivity.showingTrackInfo = true;
        parentActivity.resetTrackInfoDialog();
        parentActivity.showDialog(Audio596950.DIALOG_TRACK_INFO);    // track info dialog
    }
}
