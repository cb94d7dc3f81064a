package teldedor.classicalradio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The station screens of the app, in the manifest's order, and their names (their labels).
 */
public final class StationNames {
	private StationNames() {
	}

	public static List<ActivityInfo> getStations(Context context) {
		List<ActivityInfo> stations = new ArrayList<ActivityInfo>();

		try {
			ActivityInfo[] activities = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;

			for (ActivityInfo info : activities) {
				if (info.name.matches("teldedor\\.classicalradio\\.Audio\\d+")) {
					stations.add(info);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}

		return stations;
	}

	/**
	 * The index of the given station screen, or -1 for another activity.
	 */
	public static int getDefaultIndex(Activity activity) {
		List<ActivityInfo> stations = getStations(activity);

		for (int i = 0; i < stations.size(); i++) {
			if (stations.get(i).name.equals(activity.getClass().getName())) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * The station's name, or the app's name for an index that is no station.
	 */
	public static String getName(Context context, int index) {
		List<ActivityInfo> stations = getStations(context);

		if (index < 0 || index >= stations.size()) {
			return context.getString(R.string.app_name);
		}

		return stations.get(index).loadLabel(context.getPackageManager()).toString();
	}
}
