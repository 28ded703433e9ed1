package com.lorroVio;

/**
 * Replaces the progress dialog with the track-info dialog, filled from the track info and the
 * item.
 */
final class Audio596937_TrackInfoCallback implements TrackInfoCallback
{
  final Audio596937 owner;

  final AudioItem item;

  Audio596937_TrackInfoCallback(Audio596937 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo trackInfo)
  {
    this.owner.removeDialog(Audio596937.ID_DIALOG_GETTING_TRACK_INFO);
    this.owner.clearTrackInfoLookup();
    this.owner.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    // This is set before the dialog is prepared and shown.
    this.owner.showingTrackInfo = true;
    this.owner.resetTrackInfoDialog();
    this.owner.showDialog(Audio596937.ID_DIALOG_TRACK_INFO);
  }
}
