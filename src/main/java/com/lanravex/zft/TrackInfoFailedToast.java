/*
 * Closes dialog 3, the same dialog the details callback removes, and shows a long toast saying
 * track info could not be got.
 */
package com.lanravex.zft;

import android.widget.Toast;

final class TrackInfoFailedToast implements Runnable {
    final Audio548608 audio;

    TrackInfoFailedToast(Audio548608 audio) {
	this.audio = audio;
    }

    @Override
    public final void run() {
	audio.removeDialog(3);
	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
