package com.lorroVio;

final class Audio596938$17 implements TrackInfoCallback {

	Audio596938$17(Audio596938 paramAudio596938, AudioItem paramTrackInfo) {
		owner = paramAudio596938;
		item = paramTrackInfo;
	}
	
	/**
	 * Dialog 3 is removed before the fields are filled and dialog 2 is shown. A null info blanks
	 * artist, album and year.
	 */
	@Override
	public final void onTrackInfoReady(TrackInfo paramTrackInfo) {
		owner.removeDialog(3);
		owner.cancelTrackInfoTimeout();
		owner.trackInfoTitle = item.title;
		if (paramTrackInfo != null) {
			owner.trackInfoArtist = paramTrackInfo.artist;
			owner.trackInfoAlbum = paramTrackInfo.album;
			owner.trackInfoYear = paramTrackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoMessage();
		owner.showingTrackInfo = true;
		owner.initTrackInfoTimeout();
		owner.showDialog(2);
	}
	
	private final Audio596938 owner;
	
	private final AudioItem item;
	
}
