package com.lanravex.zft;

/**
 * Receives track-info results for one item and forwards them to the activity.
 */
final class TrackInfoResultForwarder implements TrackInfoFetcher.ResultListener {
    final Audio548608 audio;
    final AudioItem item;

    TrackInfoResultForwarder(Audio548608 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	// Hands the info on for the item this listener was built for.
	audio.deliverTrackInfo(item, trackInfo);
    }

    @Override
    public final void onPathResult(String text, int resultCode) {
	// Only results -3 and -1 keep the returned text.
	switch (resultCode) {
	case -3:
	case -1:
	    audio.lastFailedStreamUrl = text;
	    break;
	}
    }
}
