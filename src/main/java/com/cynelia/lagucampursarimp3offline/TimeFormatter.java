/*
 * Turns milliseconds into m:ss text, dropping partial seconds; minutes go past 59, so 3700000
 * gives 61:40.
 */
package com.cynelia.lagucampursarimp3offline;

/**
 * Formats a track time given in milliseconds as minutes and seconds, "m:ss".
 */
public class TimeFormatter
{
	public static String format(int milliseconds)
	{
		int totalSeconds = milliseconds / 1000;
		int seconds = totalSeconds % 60;
		return (totalSeconds / 60) + (seconds < 10 ? ":0" : ":") + seconds;
	}
}
