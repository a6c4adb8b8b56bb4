package com.fensanex.zouhair_bahaoui;

/**
 * The app's styleable attribute arrays.
 */
public final class AppAttrs {

	private AppAttrs() {
	}

	public static final class Styleable {

		private Styleable() {
		}

		/**
		 * Indices: 0 aspectFrom, 1 heightRatio, 2 parentId, 3 widthRatio.
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
