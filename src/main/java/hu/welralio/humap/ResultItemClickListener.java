/*
 * When a search result row is tapped, replaces the main activity's search locations with that
 * single point, zooms the map to it and closes the given activity. Nothing happens if the main
 * activity or its list is absent. The tapped position indexes results directly, so the list must
 * match the adapter's row order.
 */
package hu.welralio.humap;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import hu.welralio.humap.model.GeoPoint;
import hu.welralio.humap.model.MapIndexResult;

import java.util.List;

public class ResultItemClickListener implements AdapterView.OnItemClickListener {
	
	private final List<MapIndexResult> results;
	private final Activity activity;

	public ResultItemClickListener(Activity activity, List<MapIndexResult> results) {
		this.activity = activity;
		this.results = results;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MainActivity m = MainActivity.instance();
		if ( m == null || m.searchLocation == null ) return;
		MapIndexResult result = results.get(position);
		// Leaving exactly one point is what the route planner's "#search_location" token needs.
		m.searchLocation.clear();
		m.searchLocation.add(new GeoPoint(result.lat, result.lon));
		m.zoomTo(m.searchLocation.get(0));
		activity.finish();
	}

}
