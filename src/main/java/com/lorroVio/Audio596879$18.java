package com.lorroVio;

/**
 * Shows dialog 2 with only the item's title and location; the other fields are blank.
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
    this.owner.clearTrackInfo();
    this.owner.prepareTrackInfoDialog();
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoLocation = this.item.location;
    this.owner.updateTrackInfoFields();
    this.owner.infoLoaded = true;
    this.owner.showDialog(2);
  }
}
