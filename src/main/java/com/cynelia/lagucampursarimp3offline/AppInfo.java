/*
 * Turns the app label into text for the share intents: getAppNameResId reads the label's resource
 * id from the application info, and getAppName resolves any string id.
 */
package com.cynelia.lagucampursarimp3offline;

import android.content.Context;

/**
 * The app's name as the source of what is being listened to: getAppNameResId gives the resource
 * id of the app's label and getAppName the label it names.
 */
public class AppInfo
{
	public static int getAppNameResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int appNameResId)
	{
		return context.getString(appNameResId);
	}
}
