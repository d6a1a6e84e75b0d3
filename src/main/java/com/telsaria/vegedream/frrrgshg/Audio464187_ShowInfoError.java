/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.telsaria.vegedream.frrrgshg;

import android.widget.Toast;

final class Audio464187_ShowInfoError implements Runnable {
			
	final Audio464187 owner;
	
	Audio464187_ShowInfoError(Audio464187 audio) {
		owner = audio;
	}
	
	public void run() {
	    owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
			
}
