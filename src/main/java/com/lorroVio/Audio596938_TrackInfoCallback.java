/*
 * Takes a track-info lookup result and clears the owner's lookup. It fills the owner's track-info
 * fields from the item and the result, with empty artist, album and year when the result is null.
 * It then resets the scroll and the dialog before showing dialog 2.
 */
package com.lorroVio;

final class Audio596938_TrackInfoCallback implements TrackInfoCallback {

	Audio596938_TrackInfoCallback(Audio596938 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoDialog();
		owner.showDialog(2);
	}
	
	private final Audio596938 owner;
	
	private final AudioItem item;
	
}
