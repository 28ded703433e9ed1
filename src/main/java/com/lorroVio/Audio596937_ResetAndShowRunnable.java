package com.lorroVio;

/**
 * Shows the track-info dialog with only the item's title and description; the other fields are
 * blank.
 */
final class Audio596937_ResetAndShowRunnable implements Runnable
{
  final Audio596937 owner;

  final AudioItem item;

  Audio596937_ResetAndShowRunnable(Audio596937 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // The progress dialog is removed before the track-info dialog is shown.
    this.owner.removeDialog(Audio596937.ID_DIALOG_GETTING_TRACK_INFO);
    this.owner.clearTrackInfoLookup();
    this.owner.resetTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio596937.ID_DIALOG_TRACK_INFO);
  }
}
