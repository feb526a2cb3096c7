/*
 * A Runnable that fills the screen's track-info fields from the AudioItem alone. It keeps the
 * title and description, blanks the other fields, removes dialog 3 and then shows dialog 2.
 */
package com.lanravex.zft;

final class ShowBasicTrackInfo implements Runnable {
    final Audio548608 audio;
    final AudioItem item;

    ShowBasicTrackInfo(Audio548608 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void run() {
	audio.removeDialog(3);
	audio.resetTrackInfoDetails();
	audio.clearKeepScreenOn();
	audio.trackInfoTitle = item.title;
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	// This runs after the description is set, so it works on this item's text.
	audio.prepareTrackInfoDescription();
	audio.showingTrackInfo = true;
	audio.showDialog(2);
    }
}
