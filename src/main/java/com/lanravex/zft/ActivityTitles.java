package com.lanravex.zft;

import android.content.Context;

public final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * The title at index of the titles array that parallels activity_000_classes; "" for an index
	 * outside it, such as -1 for a class that is not listed.
	 */
	public static String getTitle(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		return index >= 0 && index < titles.length ? titles[index] : "";
	}
}
