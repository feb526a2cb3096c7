/*
 * Stand-in for the ad service: the app asks it to fill its ad space and to refresh, and it shows
 * no ad.
 */
package com.lanravex.zft;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
	private AdHelper() {
	}

	public static void loadInto(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
