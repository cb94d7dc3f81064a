package teldedor.classicalradio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The base of every station screen: it sets the screen's content and title on the action bar,
 * with an up button to the parent screen where that is reachable, and calls the hooks that the
 * screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Tells whether a context's theme is one of the app's styles of a kind, by the style's name.
	 */
	public static class ThemeHelper {
		public boolean hasStyle(Activity activity, String kind) {
			try {
				int themeResId = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();

				return themeResId != 0 && activity.getResources().getResourceEntryName(themeResId).toLowerCase(Locale.US).contains(kind.toLowerCase(Locale.US));
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's layout; called first in onCreate.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView();

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// No image colors the toolbar, so no swatch color is known: -1 for both.
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Called with the colors of the toolbar's swatch, -1 for a color that is not known.
	 */
	protected void onToolbarSwatchReady(int lightVibrant, int controlColor) {
	}

	/**
	 * Called once the screen is up, for content that may wait.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Finishes the screen's options menu, which shows when visible is true.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean visible) {
		return super.onCreateOptionsMenu(menu) && visible;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			String[] parents = getParentClassNamesArray();

			if (parents != null && parents.length > 0) {
				Intent intent = new Intent().setClassName(this, parents[0]);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();

				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}
}
