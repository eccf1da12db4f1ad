/*
 * Sizes an image view to its drawable's intrinsic aspect ratio. The constructor reads the fit
 * mode, an optional ancestor id and two ratios from XML attributes once. onMeasure takes the space
 * the parent offers, less padding, and may cap it by a fraction of that ancestor's size. It then
 * scales the drawable into that space and gives ImageView exact specs for the fitted sides. With
 * no drawable, no fit flag or no usable bound, ImageView measures unchanged.
 */
package com.cynelia.lagucampursarimp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 
 * Utility class to fit width, height, etc. 
 *
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// defStyle is the default style attribute here, and the TypedArray must be recycled only
		// after the last read below.
		TypedArray array = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// the fit flags: bit 1 = fit width, bit 2 = fit height
		this.fitWidth = (array.getInt( R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		this.fitHeight = (array.getInt( R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// NO_ID means no ancestor is named, which turns off the size cap in onMeasure.
		this.relativeToId = array.getResourceId( R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		this.widthRatio = array.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = array.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		array.recycle();
	}
	
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Padding is taken off the space here and added back to the exact specs below, so the
		// fitted sizes cover only the content area.
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// An UNSPECIFIED spec, as a scrolling parent gives, sets no limit on its side.
		double max_width = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - horizontalPadding;
		double max_height = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - verticalPadding;
		
		// The ancestor walk runs only when an id is set and at least one ratio differs from 1.0;
		// with both ratios at 1.0 the id is ignored.
		if (this.relativeToId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			ViewParent parent = getParent();
			// Walks up from the direct parent and stops at the first ancestor with the id, or at
			// the first parent that is not a View.
			while (parent != null) {
				if (parent instanceof View) {
					View layout = (View) parent;
					if (layout.getId() == this.relativeToId) {
						ViewGroup.LayoutParams params = layout.getLayoutParams();
						if (params != null) {
							// A fixed layout size wins over the measured one; e.g. ancestor width
							// 1000, widthRatio 0.5 and padding 20 give layout_width 480, which
							// lowers a max_width of 700 to 480.
							double width = params.width > 0 ? params.width : layout.getMeasuredWidth();
							double layout_width = width * this.widthRatio - horizontalPadding;
							double layout_height = params.height > 0 ? params.height * this.heightRatio - verticalPadding : layout.getMeasuredHeight() * this.heightRatio - verticalPadding ;
							// The cap can only shrink a bound, and only a positive result counts,
							// so zero or negative leaves the parent's limit in place.
							if (layout_width > 0 && max_width > layout_width) {
								max_width = layout_width;
							}
							if (layout_height > 0 && max_height > layout_height) {
								max_height = layout_height;
							}
						}
						break;
					} else {
						parent = layout.getParent();
					}
				} else {
					break;
				}
			}
		}
		
		Drawable drawable = this.getDrawable();
			
		if (drawable != null) {
			if (this.fitWidth && this.fitHeight) {
				final double drawable_intrinsic_width = drawable.getIntrinsicWidth();
				final double drawable_intrinsic_height = drawable.getIntrinsicHeight();
				// A drawable with no intrinsic size reports -1, so measuring falls back to the
				// incoming specs, as it does when neither side has a limit.
				if (drawable_intrinsic_width > 0 && drawable_intrinsic_height > 0 && (max_width < Double.POSITIVE_INFINITY || max_height < Double.POSITIVE_INFINITY)) {
					// The smaller ratio makes the drawable fit both bounds; e.g. bounds 400x300
					// and a 200x100 drawable give min(2, 3) = 2, so 400x200 plus padding. An
					// infinite side gives an infinite ratio, so the other side decides.
					final double ratio = Math.min( Math.abs(max_width / drawable_intrinsic_width), Math.abs(max_height / drawable_intrinsic_height));
					super.onMeasure(
						MeasureSpec.makeMeasureSpec( (int) (ratio * drawable_intrinsic_width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec( (int) (ratio * drawable_intrinsic_height + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.fitWidth) {
				final double drawable_intrinsic_width = drawable.getIntrinsicWidth();
				if (drawable_intrinsic_width > 0 && max_width < Double.POSITIVE_INFINITY) {
					// The width spec passes through and the height becomes exact; e.g. max_width
					// 300 and a 600x400 drawable give 200 plus vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + max_width * drawable.getIntrinsicHeight() / drawable_intrinsic_width) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.fitHeight) {
				final double drawable_intrinsic_height = drawable.getIntrinsicHeight();
				if (drawable_intrinsic_height > 0 && max_height < Double.POSITIVE_INFINITY) {
					// The mirror of fit-width: the height spec is kept, and the width is
					// max_height times the intrinsic width over height, rounded, plus horizontal
					// padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + max_height * drawable.getIntrinsicWidth() / drawable_intrinsic_height) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);				
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
