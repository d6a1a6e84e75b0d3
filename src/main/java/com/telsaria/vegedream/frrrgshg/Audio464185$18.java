package com.telsaria.vegedream.frrrgshg;

final class Audio464185$18 implements Runnable {
			
	final Audio464185 owner;
    final AudioItem item;
		
	Audio464185$18(Audio464185 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
		
	/**
	 * Used when no track info is available: only the item's title and description are shown.
	 */
	public void run() {
		owner.removeDialog(3);
	   
		Audio464185.clearPreviousInfo(owner);
		owner.trackInfoTitle = item.title;
   		owner.trackInfoArtist = "";
   		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
	    Audio464185.refreshInfoViews(owner);
	    owner.showingTrackInfo = true;
	    // Runs after showingTrackInfo is set, so the layout sees the flag.
	    Audio464185.updateInfoLayout(owner);
	    owner.showDialog(2);
	}
			
}
