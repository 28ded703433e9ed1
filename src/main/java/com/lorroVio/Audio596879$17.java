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
    this.owner.clearTrackInfo();
    this.owner.infoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and genre left blank.
    if (paramTrackInfo != null)
    {
      this.owner.infoArtist = paramTrackInfo.artist;
      this.owner.infoAlbum = paramTrackInfo.album;
      this.owner.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    this.owner.infoComment = "";
    this.owner.infoLocation = this.item.location;
    this.owner.updateTrackInfoFields();
    // This is set before the dialog is prepared and shown.
    this.owner.infoLoaded = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
