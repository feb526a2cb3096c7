/*
 * Takes the tag details for one list item and fills the activity's track-info fields from them,
 * blanking artist, album and year when the details are null. It then fills the description, closes
 * dialog 3 and shows dialog 2.
 */
package com.lanravex.zft;

final class TrackDetailsDialogCallback implements TrackInfoCallback {
    final Audio548608 audio;
    final AudioItem item;

    TrackDetailsDialogCallback(Audio548608 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void onDetails(TrackDetails trackDetails) {
	audio.removeDialog(3);
	audio.resetTrackInfoDetails();
	audio.trackInfoTitle = item.title;
	if (trackDetails != null) {
	    audio.trackInfoArtist = trackDetails.artist;
	    audio.trackInfoAlbum = trackDetails.album;
	    audio.trackInfoYear = trackDetails.year;
	}
	else {
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	}
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.prepareTrackInfoDescription();
	audio.showingTrackInfo = true;
	audio.clearKeepScreenOn();
	audio.showDialog(2);
    }
}
