package com.lorroVio;

/**
 * Passes the lookup result for one item to the activity; status callbacks only keep the returned
 * URL for certain codes.
 */
final class TrackLookupCallbackImpl implements TrackLoader.LoadListener
{
    final Audio596950 parentActivity;
    final AudioItem currentItem;
    
    TrackLookupCallbackImpl(Audio596950 parent, AudioItem item)
    {
        parentActivity = parent;
        currentItem = item;
    }
    
    @Override
    public final void onTrackResolved(Track track)
    {
        parentActivity.fetchTrackInfo(currentItem, track);
    }

    @Override
    public final void onSourceUpdated(String url, int code)
    {
        // only these two result codes keep the returned URL
        switch (code)
        {
            case TrackLoader.SOURCE_NOT_STATUS_PAGE:
            case TrackLoader.SOURCE_UNREACHABLE:
            {
                parentActivity.badStatusPageUrl = url;
                break;
            }
        }
    }
}
