package com.lorroVio;

import android.widget.Toast;

final class Audio596938$19 implements Runnable {

	Audio596938$19(Audio596938 paramAudio596938) {
		owner = paramAudio596938;
	}

	/**
	 * This closes dialog 3 and shows a long toast. The track info fields are left unchanged.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

	private final Audio596938 owner;

}
