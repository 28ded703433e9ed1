package com.lorroVio;

/**
 * Only error codes -3 and -1 record the URL on the owner. Other codes are ignored.
 */
final class Audio596938$16 implements TrackLoader.LoadListener {
	
	Audio596938$16(Audio596938 paramAudio596938, AudioItem paramTrackInfo) {
		owner = paramAudio596938;
		item = paramTrackInfo;
	}
	
	@Override
	public final void onTrackResolved(Track paramTrackReference) {
		owner.loadTrackInfo(item, paramTrackReference);
	}
	
	@Override
	public final void onSourceUpdated(String paramLastLoadedUrl, int paramErrorCode) {
		if ((paramErrorCode == -3) || (paramErrorCode == -1)) {
			owner.lastLoadedUrl = paramLastLoadedUrl;
		}
	}
	
	private final Audio596938 owner;
	
	private final AudioItem item;
	
}
