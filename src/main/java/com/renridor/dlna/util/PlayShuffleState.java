/*
 * Six playback modes, which combine a repeat setting with shuffle on or off, plus the transitions
 * between them.
 */
package com.renridor.dlna.util;

public enum PlayShuffleState {
	NORMAL, 
	REPEAT_ALL, 
	REPEAT_ONE, 
	SHUFFLE, 
	SHUFFLE_ALL, 
	SHUFFLE_ONE;
	
	/**
	 * isShuffle false cycles the repeat setting and keeps shuffle as it is:
	 * NORMAL→REPEAT_ALL→REPEAT_ONE→NORMAL, and SHUFFLE→SHUFFLE_ALL→SHUFFLE_ONE→SHUFFLE. isShuffle
	 * true toggles shuffle and keeps the repeat setting, for example REPEAT_ALL↔SHUFFLE_ALL.
	 */
	public static PlayShuffleState getNextState(PlayShuffleState state, boolean isShuffle) {
		PlayShuffleState rtn = getDefaultState();
		switch (state) {
		case NORMAL:
			if (isShuffle) {
				rtn = SHUFFLE;
			} else {
				rtn = REPEAT_ALL;
			}
			break;
		case REPEAT_ALL:
			if (isShuffle) {
				rtn = SHUFFLE_ALL;
			} else {
				rtn = REPEAT_ONE;
			}
			break;
		case REPEAT_ONE:
			if (isShuffle) {
				rtn = SHUFFLE_ONE;
			} else {
				rtn = NORMAL;
			}
			break;
		case SHUFFLE:
			if (isShuffle) {
				rtn = NORMAL; 
			} else {
				rtn = SHUFFLE_ALL;
			}
			break;
		case SHUFFLE_ALL:
			if (isShuffle) {
				rtn = REPEAT_ALL;
			} else {
				rtn = SHUFFLE_ONE;
			}
			break;
		case SHUFFLE_ONE:
			if (isShuffle) {
				rtn = REPEAT_ONE;
			} else {
				rtn = SHUFFLE;
			}
			break;
			
		default:
			rtn = getDefaultState();
			break;
		}
		return rtn;
	}
	
	public static PlayShuffleState getDefaultState() {
		return NORMAL;
	}
}
