package com.lanravex.zft;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes. A toolbar style's primary colour is its text colour, the
 * one drawn on the toolbar; its secondary colour is the dimmer one.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource id that attr points at in the context's theme, or 0 when it is not set.
	 */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, false))
			return 0;
		return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
	}

	/**
	 * A theme made of the given style alone.
	 */
	public static Resources.Theme getThemeStyle(Context context, int styleId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(styleId, true);
		return theme;
	}

	public static int getPrimaryColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, 0);
	}

	public static int getSecondaryColor(Resources.Theme theme, int defaultColor) {
		return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
	}

	public static int resolveColorAttr(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, defaultColor);
		} finally {
			a.recycle();
		}
	}
}
