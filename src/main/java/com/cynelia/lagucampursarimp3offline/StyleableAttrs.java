package com.cynelia.lagucampursarimp3offline;

/**
 * The app's styleable attribute arrays, taken from R, for views that read their XML settings
 * by index.
 */
public final class StyleableAttrs {

	/** AspectRatioImageView: 0 fit flags, 1 height ratio, 2 relativeTo, 3 width ratio. */
	public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

	private StyleableAttrs() {
	}
}
