package com.cynelia.lagucampursarimp3offline;

import android.content.Context;

/**
 * The app's name as the source of what is being listened to: getSourceIndex gives the resource id
 * of the app's label and getSourceName the label it names.
 */
public class AppInfo
{
	public static int getSourceIndex(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getSourceName(Context context, int sourceIndex)
	{
		return context.getString(sourceIndex);
	}
}
