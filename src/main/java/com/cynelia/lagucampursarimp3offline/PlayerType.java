/*
 * Lists the player kinds; STREAM is the only one, so its ordinal is 0.
 */
package com.cynelia.lagucampursarimp3offline;

/**
 * The kind of player a screen drives. Intents to and from AudioService carry it as its ordinal in
 * the PLAYER_TYPE extra.
 */
public enum PlayerType {
	STREAM
}
