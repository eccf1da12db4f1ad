/*
 * Abstract base for the player screens, with a fixed order of calls. onCreate lets the subclass
 * set its layout through setContentView(), then looks up R.id.toolbar and installs it as the
 * support action bar. Up is enabled only when isParentReachable says so, and onDelayedAdLoad is
 * posted to the decor view so it runs after the subclass's own onCreate. onPostCreate then passes
 * the toolbar colours, or -1 for each, to onToolbarSwatchReady. Subclasses tint their controls
 * there, and the three-argument onCreateOptionsMenu helper tints menu icons with the same text
 * colour.
 */
package com.cynelia.lagucampursarimp3offline;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate sets the screen's layout through the setContentView() hook
 * and makes the layout's toolbar the support action bar, with Up when the screen's parent is
 * reachable. Once the screen has built its views, the toolbar colours are handed to
 * onToolbarSwatchReady and the delayed ad load runs.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether one of an activity's parent classes is an activity of this app. The answer is
	 * worked out on the first call and kept, so one checker serves every instance of a screen.
	 */
	public static class ParentChecker
	{
		/**
		 * Null until the first isReachable call and never reset, so the answer is fixed for the
		 * life of the checker even if the parent list later changes.
		 */
		private Boolean reachable;

		/**
		 * navigationStyle names the app's navigation style; the screens all pass "material", in
		 * which a parent is reached through the toolbar's Up. The answer depends only on the
		 * activity's parent class names.
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle)
		{
			if (reachable == null)
			{
				boolean found = false;
				// Each class name is resolved against this package in array order; the first one
				// the package manager knows ends the search.
				PackageManager packageManager = activity.getPackageManager();
				for (String className : activity.getParentClassNamesArray())
				{
					try
					{
						// Flags 0 asks for no extra details; only whether the lookup throws
						// matters.
						packageManager.getActivityInfo(new ComponentName(activity, className), 0);
						found = true;
						break;
					}
					catch (PackageManager.NameNotFoundException e)
					{
						// not an activity of this app, so it cannot be navigated to
					}
				}
				// An empty parent array leaves found false, so Up stays hidden for good.
				reachable = found;
			}

			return reachable;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before the toolbar lookup, because R.id.toolbar only exists once the layout is
		// set.
		setContentView();

		if (isToolbarEnabled())
		{
			// isToolbarEnabled promises the layout has a toolbar, so getSupportActionBar is used
			// below without a null check.
			setSupportActionBar(findViewById(R.id.toolbar));

			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}

		// Runs once the views are laid out, after the screen has added its own views.
		getWindow().getDecorView().post(new Runnable()
		{
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * Runs after the subclass's onCreate, when its views (the music controls) exist. Without a
	 * toolbar both colours are -1.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		if (isToolbarEnabled())
		{
			// The toolbar background comes from the theme's colorPrimary; the text colour comes
			// from the separate toolbar theme, if any.
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), getToolbarTextColor());
		}
		else
		{
			onToolbarSwatchReady(-1, -1);
		}
	}

	/**
	 * The text colour of the toolbar theme, or -1 when the app theme names no toolbar theme.
	 */
	private int getToolbarTextColor()
	{
		// 0 means the app theme has no toolbar_theme attribute.
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId == 0)
		{
			return -1;
		}

		return ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
	}

	/**
	 * Sets the screen's layout; onCreate calls it before the toolbar is looked up.
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	/**
	 * Finishes the screen's options menu. Unless keepIconColors is set, the item icons are tinted
	 * with the toolbar's text colour, as the screens tint their own controls. Returns true so the
	 * menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors)
	{
		int textColor = getToolbarTextColor();
		// A -1 text colour leaves the icons untouched, just like keepIconColors.
		if (!keepIconColors && textColor != -1)
		{
			for (int i = 0; i < menu.size(); i++)
			{
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null)
				{
					// mutate gives this icon its own drawable state, so the tint does not spread
					// to other uses of the same resource.
					icon.mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}

		// Goes to the platform's one-argument onCreateOptionsMenu, not back into a subclass
		// override.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up goes back to the parent, which started this screen, by finishing it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up is handled here only when a parent was found; otherwise it falls through to the
		// superclass.
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called once after onCreate, when the screen is laid out; screens load their content ad here.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * toolbarColor is the toolbar's background colour and textColor its text colour; -1 means
	 * there is none and the screen keeps its theme's colours.
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

	protected abstract boolean isParentReachable();

	/**
	 * Class names of the activities this screen is reached from.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();
}
