package com.fensanex.zouhair_bahaoui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, makes the
 * toolbar the action bar, and offers up navigation only when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	/**
	 * Runs after the subclass's onCreate has built its views: the toolbar has no swatch here (-1),
	 * and the ad loads after the first frame.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * Sets the screen's layout; onCreate calls it before looking up the toolbar.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Class names of the screens that up navigation may lead to.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * A swatch of -1 means no colour; an accent of -1 means none.
	 */
	protected void onToolbarSwatchReady(int swatch, int accent) {
	}

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	/**
	 * The base has no menu items of its own, so the flag that would add them changes nothing.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		ComponentName parent = findParent(this);
		return parent != null ? new Intent().setComponent(parent) : null;
	}

	/**
	 * The first of the activity's parent classes that the app declares, or null.
	 */
	static ComponentName findParent(AndromoActivity activity) {
		for (String name : activity.getParentClassNamesArray()) {
			ComponentName parent = new ComponentName(activity, name);
			try {
				activity.getPackageManager().getActivityInfo(parent, 0);
				return parent;
			} catch (PackageManager.NameNotFoundException e) {
				// not a screen of this app
			}
		}
		return null;
	}

	public static class ParentChecker {

		/**
		 * True when one of the activity's parent classes is a screen of this app. The app has one
		 * navigation style ("material"), in which up leads to that parent.
		 */
		public boolean canReachParent(AndromoActivity activity, String navigationStyle) {
			return findParent(activity) != null;
		}
	}
}
