/*
 * Gives every screen the same start-up sequence. onCreate sets the subclass's content view and
 * then shows or hides the action bar and its up button. onPostCreate reads the theme's primary
 * colour, puts it on the status bar when the subclass asks, and reports it through
 * onToolbarSwatchReady. ParentChecker decides up navigation by asking the package manager about
 * declared parent classes, and retained state always passes through
 * onRetainCustomNonConfigurationInstance.
 */
package com.sylarel.airportsounds;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content view, the action bar and up navigation, and
 * the toolbar colours, each through a hook that its subclass overrides.
 */
public abstract class AndromoActivity extends Activity {
	/**
	 * Tells whether a screen has a parent screen in the app to go up to.
	 */
	static class ParentChecker {
		/**
		 * True when one of the screen's parent class names is another activity of this package.
		 * All of this app's screens share one style, so the style asked for changes nothing.
		 */
		boolean check(AndromoActivity activity, String style) {
			for (String name : activity.getParentClassNamesArray()) {
				// Each parent name is joined to the app's package name, e.g. package "p" and name
				// "Main" give "p.Main"; a name equal to this screen's own class is skipped, so a
				// screen never counts as its own parent.
				String className = activity.getPackageName() + "." + name;
				if (!className.equals(activity.getClass().getName())) {
					try {
						// getActivityInfo throws NameNotFoundException for a class that is not a
						// declared activity, so reaching the return means the class exists as one;
						// an unknown name moves on to the next.
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
						return true;
					} catch (PackageManager.NameNotFoundException ignored) {
					}
				}
			}
			// An empty parent list, or one holding only unknown or self names, gives false.
			return false;
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	/**
	 * True when the screen colours the status bar itself.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Called once the screen is built, with the toolbar's colour and its accent (-1 for none).
	 */
	protected abstract void onToolbarSwatchReady(int dominantColor, int accentColor);

	// The analytics hooks: there is no analytics service here.
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			// A detail screen always goes up to its list.
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The colour comes from the theme's colorPrimary attribute once the layout is built; the
		// accent passed on is always -1 here.
		int toolbarColor = ThemeAttrs.getColor(this, R.attr.colorPrimary);
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(toolbarColor);
		}
		onToolbarSwatchReady(toolbarColor, -1);
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * The base adds no items of its own, whether asked to or not.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * What a screen keeps across a configuration change.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		// Final, so every subclass retains its object only through the custom hook, which gives
		// null unless overridden.
		return onRetainCustomNonConfigurationInstance();
	}
}
