package com.fensanex.zouhair_bahaoui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that permits specifying the following :
 * - Width and height ratio
 * - Whether its width/height is tethered to its parent's width/height
 * - The ratios with which to relate the view's size to its parent's size
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean useWidth;
	private final boolean useHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, 
			R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFrom holds flags: bit 0 sets useWidth and bit 1 sets useHeight, so 3 sets both
		// and 0 leaves measuring to ImageView.
		useWidth  = (a.getInt(R.styleable.AspectRatioImageView_aspectFrom, 0) & 1) == 1;
		useHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFrom, 0) & (1 << 1)) == (1 << 1);
		// View.NO_ID means no tethering ancestor, which onMeasure tests for.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int currentWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int currentHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int currentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int currentHeight = MeasureSpec.getSize(heightMeasureSpec);
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// Available content size is the spec size less padding; the spec mode is not consulted.
		double w = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double h = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		if (parentId != View.NO_ID) {
			// With both ratios at 1.0 no ancestor is looked up, even when parentId is set.
			if (widthRatio != 1.0 || heightRatio != 1.0) {
				View p = (View)getParent();
				while (p != null) {
					if (p.getId() == parentId) {
						break;
					}
					// The root's parent is no View (in a window, ViewRootImpl), and ends the walk.
					p = p.getParent() instanceof View ? (View)p.getParent() : null;
				}
				// p is null when no ancestor has parentId, and then no cap applies.
				if (p != null) {
					// Got the view to which this view is tethered
					double parentW = 0;
					double parentH = 0;
					ViewGroup.LayoutParams lp = p.getLayoutParams();
					if (lp != null) {
						// Only a positive layout size is fixed; MATCH_PARENT and WRAP_CONTENT are
						// negative, so the measured size is used.
						if (lp.width > 0) {
							parentW = lp.width;
						} else {
							parentW = p.getMeasuredWidth();
						}
						parentW *= widthRatio;
						parentW -= hPadding; // assume same padding as we
						if (lp.height > 0) {
							parentH = lp.height;
						} else {
							parentH = p.getMeasuredHeight();
						}
						parentH *= heightRatio;
						parentH -= vPadding; // assume same padding as we
						// The ancestor only caps the size, and only while positive; e.g. parent
						// 400 wide, ratio 0.5, padding 20 caps width at 180.
						if (parentW > 0 && w > parentW) {
							w = parentW;
						}
						if (parentH > 0 && h > parentH) {
							h = parentH;
						}
					}
				}
			}
		}
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (useWidth && useHeight) {
				// Size to fit available space
				double dWidth  = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();
				if (dWidth > 0.0 && dHeight > 0.0) {
					double xScale = w / dWidth;
					double yScale = h / dHeight;
					// The smaller scale keeps the drawable inside both bounds: 200x100 in 300x100
					// gives 1.5 and 1.0, so 200x100.
					double scale = Math.min(Math.abs(xScale), Math.abs(yScale));
					w = scale * dWidth;
					h = scale * dHeight;
					// Adding 0.5 before the int cast rounds to nearest.
					w += 0.5;
					h += 0.5;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)w + hPadding, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec((int)h + vPadding, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidth) {
				double d = drawable.getIntrinsicWidth();
				if (d > 0.0) {
					// Height follows width at the drawable's ratio: 200x100 at width 300 gives
					// height 150.
					d = (drawable.getIntrinsicHeight() * w) / d;
					h = d;
					h += 0.5;
					// The width passed on is the capped one, in the mode given.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)w + hPadding, currentWidthMode), 
						MeasureSpec.makeMeasureSpec((int)h + vPadding, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeight) {
				double d = drawable.getIntrinsicHeight();
				if (d > 0.0) {
					d = (drawable.getIntrinsicWidth() * h) / d;
					w = d;
					w += 0.5;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)w + hPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)h + vPadding, currentHeightMode)
					);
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
