package com.fensanex.zouhair_bahaoui;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad network, which is not rebuilt here: it shows no ad and loads nothing.
 */
public final class AdManager {

	private AdManager() {
	}

	/**
	 * Would fill adLayout (may be null) with a content ad; the stand-in leaves it empty.
	 */
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	/**
	 * Would refresh the ads shown; the stand-in has none.
	 */
	public static void refresh() {
	}
}
