package com.fensanex.zouhair_bahaoui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and themes resolved from the current theme's attributes.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The colour the theme gives attr, 0 when it gives none.
	 */
	public static int getColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The theme (style) resource the theme gives attr, 0 when it gives none.
	 */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The primary text colour of the theme themeResId.
	 */
	public static int getTextColor(Context context, int themeResId) {
		TypedArray a = context.getTheme().obtainStyledAttributes(themeResId,
				new int[]{android.R.attr.textColorPrimary});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The text colour at 0xdf alpha.
	 */
	public static int getActiveColor(int textColor) {
		return (textColor & 0x00ffffff) | 0xdf000000;
	}

	/**
	 * The text colour at half the active colour's alpha.
	 */
	public static int getInactiveColor(int textColor, int activeColor) {
		return (textColor & 0x00ffffff) | ((Color.alpha(activeColor) / 2) << 24);
	}
}
