/*
 * Reads one theme attribute at a time from a context through a one-entry TypedArray, with a
 * fallback when the theme leaves it unset, and builds a ContextThemeWrapper so the same readers
 * can query another theme. Each reader recycles its array once it has the value.
 */
package com.cynelia.lagucampursarimp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme, and wraps a context in another theme
 * (the toolbar theme) to read that theme's colours.
 */
public class ThemeUtils
{
	/**
	 * The colour the theme attribute names, or 0 when the theme does not set it.
	 */
	public static int resolveColor(Context context, int attr)
	{
		// The attribute array has one entry, so index 0 in each read below is that attribute.
		TypedArray array = context.obtainStyledAttributes(new int[]{attr});
		int color = array.getColor(0, 0);
		// The value is read before recycle, since a recycled TypedArray must not be read.
		array.recycle();
		return color;
	}

	/**
	 * The resource id the theme attribute names, or 0 when the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedArray array = context.obtainStyledAttributes(new int[]{attr});
		int resourceId = array.getResourceId(0, 0);
		array.recycle();
		return resourceId;
	}

	/**
	 * Attributes resolved through the returned context come from themeId.
	 */
	public static Context wrapTheme(Context context, int themeId)
	{
		return new ContextThemeWrapper(context, themeId);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getTextColor(Context context)
	{
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The colour of icons that are switched off: the theme's secondary text colour, or
	 * defaultColor when the theme has none.
	 */
	public static int getIconColor(Context context, int defaultColor)
	{
		TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
		int color = array.getColor(0, defaultColor);
		array.recycle();
		return color;
	}
}
