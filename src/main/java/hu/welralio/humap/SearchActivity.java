/*
 * A text search screen over the map index. Results, the error code, the nearby subset and the list
 * scroll position are static, so reopening the screen shows the last search where it left off.
 * doSearch runs an async search, refills results in place, recomputes the closest results and
 * redisplays. Row taps go to ResultItemClickListener, and the multiple button shows the closest
 * results on the main map.
 */
package hu.welralio.humap;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hu.welralio.humap.model.GeoPoint;
import hu.welralio.humap.model.MapIndex;
import hu.welralio.humap.model.MapIndexResult;
import hu.welralio.utils.Android;
import hu.welralio.utils.EnterListener;
import hu.welralio.utils.ListViewPosition;
import hu.welralio.utils.Runnable1;
import hu.welralio.utils.XtraActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends XtraActivity {
	
	/**
	 * The list is final and refilled in place because the row click listener keeps a reference to
	 * this same object.
	 */
	public static final List<MapIndexResult> results = new ArrayList<>();
	public static final List<MapIndexResult> closestResults = new ArrayList<>();
	public static int searchError;
	public static GeoPoint myLocation = null;
	
	/**
	 * Saved in onPause and restored by displayResults; doSearch clears it so new results start at
	 * the top.
	 */
	private static ListViewPosition lvPosition; // for restoring the results listview
	
	private EditText eSearchText;
	private TextView tvResults;
	private ListView lvResults;
	private Button bShowMultiple;
	private MapIndex mapIndex = new MapIndex();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		eSearchText = findViewById(R.id.eSearchText);
		tvResults = findViewById(R.id.tvResults);
		lvResults = findViewById(R.id.lvResults);
		bShowMultiple = findViewById(R.id.bShowMultiple);
		
		eSearchText.setOnEditorActionListener(new EnterListener(new Runnable() {
			@Override
			public void run() {
				doSearch();
			}
		}));
		
		lvResults.setOnItemClickListener(new ResultItemClickListener(this, results));
		
		// Results left over from an earlier visit are shown straight away; an empty list shows
		// help text instead.
		if ( results.size() == 0 ) {
			tvResults.setText(String.format(getString(R.string.search_help), getString(R.string.search_examples), getString(R.string.search_can_enter)));
			bShowMultiple.setVisibility(View.GONE);
		} else {
			displayResults();
		}

		// The index file is checked after the views are set up, and the screen closes at once if
		// it is missing.
		if ( !App.getMapIndexFileName(this).exists() ) {
			Android.showToast(this, getString(R.string.map_index_not_found));
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapIndex.load(App.getMapIndexFileName(this));
	}

	@Override
	protected void onPause() {
		mapIndex.close();
		
		lvPosition = new ListViewPosition(lvResults);
		
		super.onPause();
	}
	
	private void displayResults() {
		if ( searchError == 0 ) {
			tvResults.setText(getString(R.string.search_results) + " (" + results.size() + ")");
			lvResults.setAdapter(new MapIndexResultAdapter(this, results, myLocation));
			if ( lvPosition != null ) {
				lvPosition.restore(lvResults);
			}
			if ( closestResults.size() > 0 ) {
				bShowMultiple.setVisibility(View.VISIBLE);
				bShowMultiple.setText(String.format(getString(R.string.show_multiple_nearest) + " (<%skm)", String.valueOf(closestResults.size()), String.valueOf(2)));
			} else {
				bShowMultiple.setVisibility(View.GONE);
			}
		} else {
			// A non-zero code replaces the list with the index's error text.
			tvResults.setText(MapIndex.getErrorString(searchError));
			lvResults.setAdapter(null);
			bShowMultiple.setVisibility(View.GONE);
		}
	}
		
	public void doSearch() {
		Android.showSoftKeyboard(this, eSearchText, false);
		
		final MapIndexAsync.TextSearchParams tsp = new MapIndexAsync.TextSearchParams();
		tsp.mapIndex = mapIndex;
		tsp.query = eSearchText.getText().toString();
		tsp.location = myLocation;
		tsp.overlays = GlobalOverlays.overlays;
		
		// Deliberate crash for testing
		if ( "command:crash".equals(tsp.query) ) {
			throw new NullPointerException("Test crash");
		}
		
		MapIndexAsync.search(this, tsp, new Runnable1<MapIndexAsync.SearchResult>() {
			@Override
			public void run(MapIndexAsync.SearchResult searchResult) {
				if ( searchResult == null ) return;
				
				searchError = searchResult.errorCode;

				results.clear();
				// items may be null, and then results stays empty.
				if ( searchResult.items != null ) {
					for ( MapIndexResult item : searchResult.items ) {
						results.add(item);
					}
				}

				// closestResults is filled from the new results and decides whether the multiple
				// button is shown.
				MainActivity.getClosestResults(closestResults, results, myLocation);
				
				lvPosition = null;
				displayResults();
			}
		});
	}

	public void bShowMultiple_Click(View v) {
		MainActivity.showSearchResults(closestResults);
		finish();
	}

}
