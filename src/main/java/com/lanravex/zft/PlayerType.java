package com.lanravex.zft;

/**
 * How the audio is played: streamed from its source.
 */
public enum PlayerType {
	STREAM
}
