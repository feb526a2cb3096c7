/*
 * Receives a track's tag details; implementers here also accept null.
 */
package com.lanravex.zft;

public interface TrackInfoCallback {
	void onDetails(TrackDetails trackDetails);
}
