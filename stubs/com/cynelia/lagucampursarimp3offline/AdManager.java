package com.cynelia.lagucampursarimp3offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service. It adds no ad: the content ad layout is left as it is, and a
 * refresh has nothing to reload.
 */
public class AdManager
{
	public static void setupAdLayout(Activity activity, LinearLayout contentAdLayout)
	{
	}

	public static void refresh()
	{
	}
}
