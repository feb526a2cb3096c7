package com.lanravex.zft;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens on the framework Activity. The subclass supplies its layout through
 * setContentView(), and gets the action bar, with Up navigation when a parent screen exists, and
 * the toolbar theme's colours through onToolbarSwatchReady once its own onCreate has run.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * Up navigation is offered only when one of the classes that the screen names as parents,
	 * other than the screen itself, is part of the app.
	 */
	public static class ParentHelper {
		public boolean isReachable(AndromoActivity activity, String theme) {
			String[] classNames = activity.getParentClassNamesArray();
			if (classNames == null)
				return false;
			String prefix = activity.getPackageName() + ".";
			for (String className : classNames) {
				String fullName = prefix + className;
				if (fullName.equals(activity.getClass().getName()))
					continue;
				try {
					Class.forName(fullName);
					return true;
				} catch (ClassNotFoundException e) {
					// not part of the app
				}
			}
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			ActionBar actionBar = getActionBar();
			final int barColor = ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			final int textColor = toolbarTheme != 0
					? ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme)) : -1;
			if (actionBar != null) {
				actionBar.setBackgroundDrawable(new ColorDrawable(barColor));
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			// The swatch is handed over after the subclass's onCreate, once its views exist.
			getWindow().getDecorView().post(new Runnable() {
				public void run() {
					if (!isFinishing())
						onToolbarSwatchReady(barColor, textColor);
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	@SuppressWarnings("deprecation")
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflateDefault) {
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	public void onDelayedAdLoad() {
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void onToolbarSwatchReady(int primaryColor, int secondaryColor);
}
