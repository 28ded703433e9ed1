package com.lorroVio;

/**
 * Passes the resolved track to the owner and keeps the stream url whose status page failed.
 */
final class Audio596937_TrackLookupCallback implements TrackLoader.LoadListener
{
  final Audio596937 owner;

  final AudioItem item;

  Audio596937_TrackLookupCallback(Audio596937 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackResolved(Track track)
  {
    this.owner.loadTrackInfo(this.item, track);
  }

  @Override
  public final void onSourceUpdated(String url, int code)
  {
    // Only SOURCE_NOT_STATUS_PAGE and SOURCE_UNREACHABLE store the url; other codes are ignored.
    if ((code == TrackLoader.SOURCE_NOT_STATUS_PAGE) || (code == TrackLoader.SOURCE_UNREACHABLE))
      this.owner.badStatusPageUrl = url;
  }
}
