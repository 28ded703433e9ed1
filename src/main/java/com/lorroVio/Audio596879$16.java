package com.lorroVio;

/**
 * Passes the resolved track to the owner and keeps error text from source updates.
 */
final class Audio596879$16 implements TrackLoader.LoadListener
{
  final Audio596879 owner;

  final AudioItem item;

  Audio596879$16(Audio596879 paramChannel, AudioItem paramAudioItem)
  {
    this.owner = paramChannel;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackResolved(Track paramTrack)
  {
    this.owner.showTrackInfo(this.item, paramTrack);
  }

  @Override
  public final void onSourceUpdated(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.owner.lastBadHtml = paramString;
  }
}
