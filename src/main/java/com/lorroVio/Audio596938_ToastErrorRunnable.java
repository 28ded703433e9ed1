/*
 * Removes dialog 3 from its owner and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.lorroVio;

import android.widget.Toast;

final class Audio596938_ToastErrorRunnable implements Runnable {

	Audio596938_ToastErrorRunnable(Audio596938 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

	private final Audio596938 owner;

}
