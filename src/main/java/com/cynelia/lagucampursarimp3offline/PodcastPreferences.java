/*
 * A stored name that matches no PlayerType makes valueOf throw IllegalArgumentException; a missing
 * one falls back to STREAM.
 */
package com.cynelia.lagucampursarimp3offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The playback settings kept in the app's default preferences: the player type, stored under
 * "player_type" as a PlayerType name, STREAM when not set.
 */
public class PodcastPreferences
{
	public static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
