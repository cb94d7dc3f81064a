/*
 * Builds the list of station titles from StationNames and starts the tapped station's activity by
 * its class name.
 */
package teldedor.classicalradio;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the stations by their titles and opens the one tapped.
 */
public class MainActivity extends ListActivity {
	private List<ActivityInfo> stations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		stations = StationNames.getStations(this);

		List<String> titles = new ArrayList<String>();

		for (int i = 0; i < stations.size(); i++) {
			// Titles are fetched by index, so row i always matches stations entry i, which
			// onListItemClick relies on.
			titles.add(StationNames.getName(this, i));
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// The tapped row's position indexes stations directly, and the activity is started from
		// this package by its class name.
		startActivity(new Intent().setClassName(this, stations.get(position).name));
	}
}
