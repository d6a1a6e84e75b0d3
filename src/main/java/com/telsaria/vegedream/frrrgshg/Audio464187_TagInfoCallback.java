/*
 * Callback that shows loaded tag info for an audio item. It removes dialog 3, clears the old info,
 * takes the title and description from the item and the artist, album and year from the info, then
 * refreshes the views, updates the layout and shows dialog 2.
 */
package com.telsaria.vegedream.frrrgshg;

final class Audio464187_TagInfoCallback implements TrackInfoCallback {
			
	final Audio464187 owner;
    final AudioItem item;
	
	Audio464187_TagInfoCallback(Audio464187 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
    @Override
    public void onInfoLoaded(TrackInfo info) {
    		owner.removeDialog(3);
    		Audio464187.clearPreviousInfo(owner);
    		
    		owner.trackTitle = item.title;
        // A null info still shows the dialog, with artist, album and year left empty.
        if (info != null) {
        		owner.trackArtist = info.artist;
        		owner.trackAlbum = info.album;
    			owner.trackYear = info.year;
        }
        else {
        		owner.trackArtist = "";
    			owner.trackAlbum = "";
    			owner.trackYear = "";
        }
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
	    Audio464187.refreshInfoViews(owner);
	    owner.showingTrackInfo = true;
	    Audio464187.updateInfoLayout(owner);
	    owner.showDialog(2);
	}
			
}
