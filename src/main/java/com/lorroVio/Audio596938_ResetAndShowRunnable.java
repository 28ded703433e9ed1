package com.lorroVio;

final class Audio596938_ResetAndShowRunnable implements Runnable {

	Audio596938_ResetAndShowRunnable(Audio596938 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Like onTrackInfoReady with no info, but the panel is refreshed before the fields are set.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoLookup();
		owner.resetTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final Audio596938 owner;

	private final AudioItem item;

}
