/*
 * Hands a remote metadata result and its audio item to the owner's fetchTrackInfo; for progress
 * codes -3 or -1 it stores the status text in owner.lastBadHtml.
 */
package com.telsaria.vegedream.frrrgshg;

final class Audio464187_RemoteInfoListener implements RemoteMetadataTask.Listener {
			
	final Audio464187 owner;
	final AudioItem item;
	
	Audio464187_RemoteInfoListener(Audio464187 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public void onResult(ShoutcastInfo result) {
		owner.fetchTrackInfo(item, result);

	}

	@Override
	public void onProgressStatus(String status, int errorOrProgress) {
		if (errorOrProgress == -3 || errorOrProgress == -1) {
			owner.lastBadHtml = status;
		}

	}
			
}
