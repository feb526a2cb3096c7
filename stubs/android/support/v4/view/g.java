/*
 * Stand-in for the support library's menu item helper under the short name that a shrunk build
 * gives it: b shows a menu item's action view, a hides it. It hands on to the framework MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
	private g() {
	}

	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}
