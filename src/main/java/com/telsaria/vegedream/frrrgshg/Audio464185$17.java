package com.telsaria.vegedream.frrrgshg;

final class Audio464185$17 implements TrackInfoCallback {
			
	final Audio464185 owner;
    final AudioItem item;
	
	Audio464185$17(Audio464185 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
    @Override
    public void onInfoLoaded(TrackInfo info) {
    		// Dialog 3 is dismissed before dialog 2 is shown.
    		owner.removeDialog(3);

    		// Old values are cleared first; a null info leaves artist, album and year as empty
    		// strings, never null.
    		Audio464185.clearPreviousInfo(owner);
    		
    		owner.trackInfoTitle = item.title;
        if (info != null) {
        		owner.trackInfoArtist = info.artist;
        		owner.trackInfoAlbum = info.album;
    			owner.trackInfoYear = info.year;
        }
        else {
        		owner.trackInfoArtist = "";
        		owner.trackInfoAlbum = "";
    			owner.trackInfoYear = "";
        }
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
	    Audio464185.refreshInfoViews(owner);
	    owner.showingTrackInfo = true;
	    // Runs after showingTrackInfo is set, so the layout sees the flag.
	    Audio464185.updateInfoLayout(owner);
	    owner.showDialog(2);
	}
			
}
