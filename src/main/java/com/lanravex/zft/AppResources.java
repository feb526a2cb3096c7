package com.lanravex.zft;

/**
 * The app's styleables under the names its views read them by.
 */
public final class AppResources {
	private AppResources() {
	}

	public static final class AspectRatioStyleable {
		/**
		 * By index: 0 the scaling flags, 1 the height ratio, 2 the ancestor id, 3 the width ratio.
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private AspectRatioStyleable() {
		}
	}
}
