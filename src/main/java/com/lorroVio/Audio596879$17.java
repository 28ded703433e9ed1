package com.lorroVio;

/**
 * Replaces dialog 3 with dialog 2, filled from the track info and the item.
 */
final class Audio596879$17 implements TrackInfoCallback
{
  final Audio596879 owner;

  final AudioItem item;

  Audio596879$17(Audio596879 paramChannel, AudioItem paramAudioItem)
  {
    this.owner = paramChannel;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.cancelTrackInfoTimeout();
    this.owner.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.setTrackInfoMessage();
    // This is set before the dialog is prepared and shown.
    this.owner.showingTrackInfo = true;
    this.owner.initTrackInfoTimeout();
    this.owner.showDialog(2);
  }
}
