/*
 * Builds AspectRatioImageView from an attribute set as inflation would and gives it a 100x50
 * drawable, so every expected size follows a 2:1 ratio. It measures the view under various fit
 * flags and height specs, and, with relativeTo, inside a parent whose width sets the cap.
 */
package com.cynelia.lagucampursarimp3offline;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AspectRatioImageView built from XML attributes (the app's declare-styleable) and measured.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** The view with a 100x50 drawable, built from an attribute set as a layout inflater would. */
	private AspectRatioImageView build(AttributeSet attrs) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		return view;
	}

	/** Measures with 300x300 inside a padding of 5 on each side; returns "width x height". */
	private String measure(String fit) {
		// The width spec is always exactly 310; only the height spec varies.
		return measure(fit, MeasureSpec.makeMeasureSpec(310, MeasureSpec.EXACTLY));
	}

	private String measure(String fit, int heightSpec) {
		// The fit value is the flag text as XML spells it, such as fitWidth|fitHeight.
		AspectRatioImageView view = build(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fit, fit)
				.build());
		view.setPadding(5, 5, 5, 5);
		// Measured sizes include padding, so each expected size is the content size plus 10 in
		// each direction.
		view.measure(MeasureSpec.makeMeasureSpec(310, MeasureSpec.EXACTLY), heightSpec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void fitFlagsKeepTheDrawableAspectRatio() {
		// Both: the largest 2:1 box inside 300x300 is 300x150, plus padding 10 each way.
		assertEquals("310x160", measure("fitWidth|fitHeight"));
		// Width alone keeps the width spec and derives the height from the width 300.
		assertEquals("310x160", measure("fitWidth"));
		// Height alone keeps the height spec and derives the width from the height 300.
		assertEquals("610x310", measure("fitHeight"));
		// A height left open, as a scrolling parent leaves it, limits nothing: the width decides.
		assertEquals("310x160", measure("fitWidth|fitHeight", MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
	}

	@Test
	public void relativeToAncestorCapsTheWidth() {
		AspectRatioImageView view = build(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fit, "fitWidth|fitHeight")
				.addAttribute(R.attr.relativeTo, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build());
		// Only horizontal padding, 20 in all, so the expected height of 90 has no padding in it.
		view.setPadding(10, 0, 10, 0);
		FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
		// The frame takes the id that relativeTo names, making it the ancestor whose width sets
		// the cap.
		frame.setId(android.R.id.content);
		frame.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.addView(view);

		// Measuring the frame measures its child, as a layout pass would.
		frame.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));

		// 400 * 0.5 less 20 padding = 180 wide, so 90 high; the padding comes on top.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(90, view.getMeasuredHeight());
	}
}
