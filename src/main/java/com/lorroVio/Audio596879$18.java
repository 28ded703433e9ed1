package com.lorroVio;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are blank.
 */
final class Audio596879$18 implements Runnable
{
  final Audio596879 owner;

  final AudioItem item;

  Audio596879$18(Audio596879 paramChannel, AudioItem paramAudioItem)
  {
    this.owner = paramChannel;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.owner.removeDialog(3);
    this.owner.cancelTrackInfoTimeout();
    this.owner.initTrackInfoTimeout();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.setTrackInfoMessage();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
