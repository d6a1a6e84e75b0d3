/*
 * Runnable that clears the owner's previous track info, fills in only the title and description
 * from the item with the other fields left empty, refreshes and re-lays out the info views, and
 * then shows dialog 2.
 */
package com.telsaria.vegedream.frrrgshg;

final class Audio464187_ShowTitleAndDescription implements Runnable {
			
	final Audio464187 owner;
	final AudioItem item;
		
	Audio464187_ShowTitleAndDescription(Audio464187 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
		
	public void run() {
		owner.removeDialog(3);
	   
		Audio464187.clearPreviousInfo(owner);
		owner.trackTitle = item.title;
   		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
    	Audio464187.refreshInfoViews(owner);
	    owner.showingTrackInfo = true;
	    Audio464187.updateInfoLayout(owner);
	    owner.showDialog(2);
	}
			
}
