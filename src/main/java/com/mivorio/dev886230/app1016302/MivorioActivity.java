/*
 * Shared base for the app's AppCompat screens. onCreate lets the subclass set its layout, installs
 * the toolbar as the support action bar when that is enabled, and turns Up on when
 * getSupportParentActivityIntent finds a reachable parent. onPostCreate then reads the toolbar's
 * background colour and passes it to onToolbarSwatchReady. Subclasses supply the abstract flags
 * and parent names and may override the empty hooks.
 */
package com.mivorio.dev886230.app1016302;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens: the screen's layout with its Toolbar as the action bar, Up to a
 * parent screen when there is one, and the hooks the screens override.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	/**
	 * Sets the screen's layout; called by onCreate before anything looks a view up.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView();

		// The toolbar must be installed here, before getSupportActionBar below, for Up to be set
		// on it; R.id.toolbar has to be in the layout that setContentView gave.
		if (isToolbarEnabled()) {
			setSupportActionBar(findViewById(R.id.toolbar));
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(getSupportParentActivityIntent() != null);
		}
	}

	/**
	 * Called after the screen's own onCreate, when its controls are inflated.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The toolbar's colour, or -1 when it has none; -1 as the title colour leaves the screen
		// to take its colours from the toolbar theme.
		Toolbar toolbar = findViewById(R.id.toolbar);
		int toolbarColor = -1;
		// Only a plain colour background yields a colour; a gradient or image background, or a
		// missing toolbar, leaves -1.
		if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
			toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
		}
		onToolbarSwatchReady(toolbarColor, -1);
	}

	/**
	 * The first class named by getParentClassNamesArray, while isParentReachable; else no Up.
	 */
	@Override
	public Intent getSupportParentActivityIntent() {
		// parents[0] must be a fully qualified class name, since setClassName(Context, String)
		// takes the package from this context.
		String[] parents = getParentClassNamesArray();
		if (parents == null || parents.length == 0 || !isParentReachable()) {
			return null;
		}
		return new Intent().setClassName(this, parents[0]);
	}

	protected void setToolbarTitle(int titleResId) {
		// AppCompat passes the activity title on to the support action bar.
		setTitle(titleResId);
	}

	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
	}

	/**
	 * Runs when the ad network asks for a later ad load; each screen overrides it to reload its
	 * banner. The ad network stand-in (AdLoader) asks for none.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * The screen has inflated its menu already; the flag (no base items wanted) is not used.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		// Calls the inherited onCreateOptionsMenu(Menu) directly, skipping any override of it in
		// the screen, and returns its answer.
		return super.onCreateOptionsMenu(menu);
	}

	public static class ThemeChecker {

		/**
		 * The app's themes descend from AppCompat, the material family, which is what an
		 * activity's theme that resolves colorPrimary belongs to.
		 */
		public boolean isTheme(Context context, String themeName) {
			// True only for the name "material", and then only when the context's theme resolves
			// colorPrimary; any other name gives false.
			return "material".equals(themeName)
					&& context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
		}
	}
}
