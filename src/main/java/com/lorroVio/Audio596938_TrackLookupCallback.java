/*
 * Relays a TrackLoader lookup to its Audio596938 screen: the resolved track goes to loadTrackInfo
 * with the item it was looked up for.
 */
package com.lorroVio;

final class Audio596938_TrackLookupCallback implements TrackLoader.LoadListener {
	
	Audio596938_TrackLookupCallback(Audio596938 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackResolved(Track track) {
		owner.loadTrackInfo(item, track);
	}
	
	@Override
	public final void onSourceUpdated(String url, int code) {
		// Only these two codes record the url in the owner's badStatusPageUrl; any other code
		// leaves it unchanged.
		if ((code == TrackLoader.SOURCE_NOT_STATUS_PAGE) || (code == TrackLoader.SOURCE_UNREACHABLE)) {
			owner.badStatusPageUrl = url;
		}
	}
	
	private final Audio596938 owner;
	
	private final AudioItem item;
	
}
