/*
 * Picks the next track index for a playlist according to the current PlayShuffleState. In NORMAL
 * and the two repeat modes the result comes from the caller's current position. In the three
 * shuffle modes it walks shuffleIndexArray, a permutation built by shuffle(), with shuffleIndex as
 * the cursor. shuffle() must run with a non-empty source before nextPlayPosition, so that total
 * and, for shuffle modes, the array are set. A result of Integer.MAX_VALUE means there is no next
 * track.
 */
package com.renridor.dlna.util;

import java.util.Random;

public class PlayShuffleHelper {

	private int shuffleIndex = 0;
	private int total = 0;

	private static final int PREVIOUS_ENABLE_SECOND = 5;
	private PlayShuffleState playShuffleState;

	private int[] shuffleIndexArray;

	public PlayShuffleHelper() {
		shuffleIndex = 0;
		total = 0;
		playShuffleState = PlayShuffleState.getDefaultState();
	}

	public int nextPlayPosition(boolean fromUser, boolean isNext,
			int currPosition, int relTime) {
		// Integer.MAX_VALUE stays the "no next position" marker, which nextNormal and nextShuffle
		// also produce past the last track.
		int nextPosition = Integer.MAX_VALUE;

		switch (playShuffleState) {
		case NORMAL:
			nextPosition = nextNormal(isNext, currPosition, relTime);
			break;
		case REPEAT_ALL:
			nextPosition = nextRepeatAll(isNext, currPosition);
			break;
		case REPEAT_ONE:
			nextPosition = nextRepeatOne(fromUser, isNext, currPosition);
			break;
		case SHUFFLE:
			nextPosition = nextShuffle(isNext);
			break;
		case SHUFFLE_ALL:
			nextPosition = nextShuffleAll(isNext);
			break;
		case SHUFFLE_ONE:
			nextPosition = nextShuffleOne(fromUser, isNext);
			break;
		}
		return nextPosition;
	}

	/**
	 * The current shuffled track repeats unless the user asked for next, which moves the cursor
	 * one slot with wrap; for example, total 4, shuffleIndex 3, user next gives (4+4)%4 = 0.
	 */
	private int nextShuffleOne(boolean fromUser, boolean isNext) {
		int i;
		if (fromUser && isNext) {
			i = shuffleIndex + 1;
		} else {
			i = shuffleIndex;
		}
		shuffleIndex = (total + i) % total;
		int next = shuffleIndexArray[shuffleIndex];

		return next;
	}

	private int nextShuffleAll(boolean isNext) {
		int i;
		if (isNext) {
			i = shuffleIndex + 1;
		} else {
			i = shuffleIndex - 1;
		}
		// Adding total before the modulo lets a step back from slot 0 wrap: with total 4, i = -1
		// gives (4-1)%4 = 3, the last slot.
		shuffleIndex = (total + i) % total;
		int next = shuffleIndexArray[shuffleIndex];

		return next;
	}

	/**
	 * Unlike SHUFFLE_ALL this stops at both ends. Stepping past the last slot returns
	 * Integer.MAX_VALUE and leaves the cursor where it was, while stepping before slot 0 stays on
	 * slot 0.
	 */
	private int nextShuffle(boolean isNext) {
		int next;
		int x;
		if (isNext) {
			x = shuffleIndex + 1;
			if (x >= total) {
				x = Integer.MAX_VALUE;
			}
		} else {
			x = shuffleIndex - 1;
			if (x < 0) {
				x = 0;
			}
		}

		if (x == Integer.MAX_VALUE) {
			next = Integer.MAX_VALUE;
		} else {
			shuffleIndex = x;
			next = shuffleIndexArray[shuffleIndex];
		}

		return next;
	}

	/**
	 * Only a user-requested next advances, with wrap; automatic completion and previous replay
	 * currPosition. For example, total 3, currPosition 2, user next gives (3+3)%3 = 0.
	 */
	private int nextRepeatOne(boolean fromUser, boolean isNext,
			int currPosition) {
		int i;
		if (fromUser && isNext) {
			i = currPosition + 1;
		} else {
			i = currPosition;
		}
		int next = (total + i) % total;

		return next;
	}

	private int nextRepeatAll(boolean isNext, int currPosition) {
		int i;
		if (isNext) {
			i = currPosition + 1;
		} else {
			i = currPosition - 1;
		}
		int next = (total + i) % total;

		return next;
	}

	/**
	 * Previous restarts the current track once more than PREVIOUS_ENABLE_SECOND has elapsed, and
	 * otherwise goes back one track. For example, currPosition 3 gives 3 at relTime 8 and 2 at
	 * relTime 2. From position 0 the result clamps to 0.
	 */
	private int nextNormal(boolean isNext, int currPosition, int relTime) {
		int i;
		if (isNext) {
			int x = currPosition + 1;
			if (x >= total) {
				x = Integer.MAX_VALUE;
			}
			i = x;
		} else {
			int x;
			if (relTime > PREVIOUS_ENABLE_SECOND) {
				x = currPosition;
			} else {
				x = currPosition - 1;
			}
			if (x < 0) {
				x = 0;
			}
			i = x;
		}
		return i;
	}

	public PlayShuffleState getPlayShuffleState() {
		return playShuffleState;
	}

	public void setPlayShuffleState(PlayShuffleState playShuffleState) {
		this.playShuffleState = playShuffleState;
	}

	/**
	 * total is refreshed for every mode, but the permutation is only rebuilt for the shuffle
	 * modes, so callers set the mode first.
	 */
	public void shuffle(BaseBrowseHelper dmsHelper) {

		if (dmsHelper == null || dmsHelper.getSongCount() == 0) {
			return;
		}

		total = dmsHelper.getSongCount();

		switch (playShuffleState) {
		case NORMAL:
		case REPEAT_ALL:
		case REPEAT_ONE:
			break;
		default:

			Random random = new Random();

			// The current track starts the order; with none chosen yet, the first track does.
			int currPos = dmsHelper.getPlayPosition() == Integer.MAX_VALUE ? 0 : dmsHelper.getPlayPosition();

			shuffleIndexArray = new int[total];

			for (int i = 0; i < total; i++) {
				shuffleIndexArray[i] = i;
			}
			// The current track swaps into slot 0; for example, total 4 and currPos 2 give
			// [2,1,0,3].
			shuffleIndexArray[0] = currPos;
			shuffleIndexArray[currPos] = 0;

			// Each later slot swaps with a random slot, and r == 0 is skipped so slot 0 keeps the
			// current track.
			for (int i = 1; i < total; i++) {
				int r = random.nextInt(total);
				if (r == 0) {
					continue;
				}
				int temp = shuffleIndexArray[i];
				shuffleIndexArray[i] = shuffleIndexArray[r];
				shuffleIndexArray[r] = temp;
			}

			// The cursor starts on the current track, so the first next goes to slot 1.
			shuffleIndex = 0;
			break;
		}
	}
}
