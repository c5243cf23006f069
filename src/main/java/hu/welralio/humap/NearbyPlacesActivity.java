/*
 * Lets the user pick a place category and searches the offline map index for matching places near
 * myLocation. Each category carries a list of tag strings such as "shop=*", and doSearch passes
 * them to MapIndexAsync.search; the callback refills the static results, derives closestResults
 * through MainActivity.getClosestResults, and calls displayResults. The results, the error code
 * and the scroll position are static, so a recreated activity shows the last search again. The
 * index is loaded in onResume and closed in onPause.
 */
package hu.welralio.humap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import hu.welralio.humap.model.GeoPoint;
import hu.welralio.humap.model.MapIndex;
import hu.welralio.humap.model.MapIndexResult;
import hu.welralio.utils.Android;
import hu.welralio.utils.ListViewPosition;
import hu.welralio.utils.Runnable1;
import hu.welralio.utils.XtraActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class NearbyPlacesActivity extends XtraActivity {

	/**
	 * These static lists are cleared and refilled only in the search callback; the adapters and
	 * the click listener hold references to them.
	 */
	private static final List<MapIndexResult> results = new ArrayList<MapIndexResult>();
	private static final List<MapIndexResult> closestResults = new ArrayList<MapIndexResult>();
	/**
	 * It is not assigned in this class except for its initial null; null makes doSearch ask the
	 * user to wait for GPS.
	 */
	public static GeoPoint myLocation = null;

	/**
	 * Saved in onPause and restored by displayResults; a new search clears it so fresh results
	 * start at the top.
	 */
	private static ListViewPosition lvPosition;
	/**
	 * Zero means success; any other value is shown through MapIndex.getErrorString instead of the
	 * list.
	 */
	private static int searchError;
	private Spinner spCategory;
	private PlaceCategoryItem categoryItems[];
	private MapIndex mapIndex = new MapIndex();
	private TextView tvResults;
	private ListView lvResults;
	private Button bShowMultiple;

	/**
	 * Pairs a category with its localized name; toString returns that name, which is what the
	 * ArrayAdapter displays.
	 */
	private class PlaceCategoryItem {

		public PlaceCategory category;
		public String text;

		public PlaceCategoryItem(PlaceCategory category) {
			this.category = category;
			this.text = getString(category.stringResource);
		}

		public String toString() {
			return text;
		}
	}

	/**
	 * NONE has no tags and is the "choose" placeholder at ordinal 0. Several tags appear in more
	 * than one category, for example "amenity=place_of_worship" in CULTURE, RELIGION and TOURISM.
	 */
	private enum PlaceCategory {
		NONE(R.string.cat_choose),
		ACCOMMODATION(R.string.cat_accommodation,
			"tourism=alpine_hut",
			"tourism=camp_site",
			"tourism=caravan_site",
			"tourism=chalet",
			"tourism=guest_house",
			"tourism=hostel",
			"tourism=hotel",
			"tourism=motel"),
		BAR_PUB(R.string.cat_bar_pub_cafe,
			"amenity=bar",
			"amenity=biergarten",
			"amenity=pub",
			"amenity=nightclub",
			"amenity=cafe"),
		COMMUNICATION(R.string.cat_communication,
			"amenity=telephone",
			"amenity=emergency_phone",
			"emergency=phone",
			"amenity=post_*"),
		CULTURE(R.string.cat_culture,
			"amenity=place_of_worship",
			"amenity=library",
			"amenity=townhall",
			"amenity=cinema",
			"amenity=theatre",
			"amenity=arts_centre",
			"amenity=community_centre",
			"amenity=cultural_centre",

			"shop=ticket",

			"historic=museum",
			"tourism=museum"),
		DRINKING_WATER(R.string.cat_drinking_water,
				"amenity=drinking_water"),
		EDUCATION(R.string.cat_education,
			"amenity=kindergarten",
			"amenity=preschool",
			"amenity=nursery",
			"amenity=school",
			"amenity=college",
			"amenity=university"),
		HEALTH(R.string.cat_health,
			"amenity=pharmacy",
			"amenity=hospital",
			"amenity=clinic",
			"amenity=doctors",
			"amenity=health_facility",
			"amenity=dentist",
			"amenity=veterinary",

			"shop=chemist",
			"shop=optician",
			"amenity=eyewear",
			"shop=hearing_aids",

			"shop=beauty_saloon",
			"amenity=solarium",
			"shop=solarium"),
		MONEY(R.string.cat_money,
				"amenity=atm",
				"amenity=bank",
				"amenity=bureau_de_change"),
		PLAYGROUND(R.string.cat_playground,
				"leisure=playground"),
		PUBLIC(R.string.cat_public,
				"amenity=police",
				"amenity=library",
				"amenity=public_building",
				"amenity=fire_station",
				"amenity=hospital",
				"amenity=townhall",
				"amenity=community_centre",
				"amenity=embassy",
				"amenity=courthouse",
				"amenity=jail",
				"amenity=prison"
				),
		RELIGION(R.string.cat_religion,
			"amenity=place_of_worship",
			"amenity=grave_yard",
			"historic=wayside_*",
			"historic=temple",
			"historic=church",
			"amenity=cloister",
			"amenity=monastery",
			"historic=monastery"),
		RESTAURANT(R.string.cat_restaurant,
			"amenity=cafe",
			"amenity=fast_food",
			"amenity=food_court",
			"amenity=restaurant"),
		SHOP(R.string.cat_shop,
			"shop=*",
			"amenity=marketplace",
			"amenity=vending_machine"),
		SPORT(R.string.cat_sport,
			"sport=*",
			"amenity=bicycle_*",
			"shop=bicycle",
			"shop=motorcycle",
			"shop=sports",
			"shop=outdoor",
			"amenity=dancing_school",
			"amenity=sports_centre",
			"amenity=swimming_pool",
			"amenity=fitness_*"),
		TOILET(R.string.cat_toilet,
			"amenity=toilets"),
		TOURISM(R.string.cat_tourism,
			"historic=*",
			"natural=*",
			"tourism=*",
			"amenity=place_of_worship",
			"amenity=monastery",
			"amenity=fountain",
			"amenity=hunting_stand",
			"amenity=game_feeding",
			"amenity=shelter",

			"shop=travel_agency",

			"amenity=embassy",

			"sport=geocaching"),
		TRANSPORT(R.string.cat_transport,
			"highway=bus_stop",
			"amenity=bus_station",
			"amenity=taxi",
			"amenity=ferry_terminal",

			"railway=station",
			"railway=tram_stop",
			"railway=halt",
			"amenity=railway_stop",

			"amenity=fuel",
			"amenity=charging_station",
			"amenity=parking*",

			"amenity=car_*",
			"shop=car_*",
			"shop=tyres",

			"amenity=border_control",
			"amenity=customs",

			"amenity=driving_school",

			"amenity=boat_storage",

			"amenity=bicycle*",
			"sport=cycling"
			),
		WASTE(R.string.cat_waste,
			"amenity=recycling",
			"amenity=waste_*");

		public final int stringResource;
		public final ArrayList<String> tags;

		/**
		 * The varargs are copied into a mutable list; NONE ends up with an empty one.
		 */
		PlaceCategory(int stringResource, String... tags) {
			this.stringResource = stringResource;
			this.tags = new ArrayList<String>();
			for (String tag : tags) {
				this.tags.add(tag);
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_places);
		spCategory = findViewById(R.id.spCategory);
		tvResults = findViewById(R.id.tvResults);
		lvResults = findViewById(R.id.lvResults);
		bShowMultiple = findViewById(R.id.bShowMultiple);

		// Items are built in enum order, so NONE is at index 0 before the sort.
		categoryItems = new PlaceCategoryItem[PlaceCategory.values().length];
		for (int i = 0; i < categoryItems.length; i++)
			categoryItems[i] = new PlaceCategoryItem(PlaceCategory.values()[i]);

		// PRIMARY strength ignores case and accents, so category names sort alphabetically in the
		// device language. NONE stays first, at position 0.
		final Collator collator = Collator.getInstance(Locale.getDefault());
		collator.setStrength(Collator.PRIMARY);
		Arrays.sort(categoryItems, 1, categoryItems.length, new Comparator<PlaceCategoryItem>() {
			@Override
			public int compare(PlaceCategoryItem placeCategoryItem, PlaceCategoryItem placeCategoryItem1) {
				return collator.compare(placeCategoryItem.text, placeCategoryItem1.text);
			}
		});

		ArrayAdapter<PlaceCategoryItem> categoryAdapter = new ArrayAdapter<PlaceCategoryItem>(this,
				android.R.layout.simple_spinner_item, categoryItems) {
			// Recolors only the closed spinner's text; dropdown rows use the dropdown layout
			// unchanged.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v.findViewById(android.R.id.text1)).setTextColor(getResources().getColor(R.color.text));
				return v;
			}
		};
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCategory.setAdapter(categoryAdapter);
		// Selecting a spinner item also fires onItemSelected, so the position > 0 check keeps the
		// placeholder from starting a search.
		spCategory.setSelection(0);
		spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (position > 0) {
					// doSearch resets the spinner to 0, which fires this listener again with
					// position 0, and that call does nothing.
					doSearch();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		// The listener holds the static results list, so it sees each later refill.
		lvResults.setOnItemClickListener(new ResultItemClickListener(this, results));

		// Shows the results left over from the previous search, if any, before the index file is
		// checked.
		displayResults();

		if (!App.getMapIndexFileName(this).exists()) {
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
		// The index is closed and the scroll position saved, so onResume can reload the index and
		// displayResults can restore the position.
		mapIndex.close();
		lvPosition = new ListViewPosition(lvResults);
		super.onPause();
	}

	private void displayResults() {
		if (searchError == 0) {
			tvResults.setText(getString(R.string.search_results) + " (" + results.size() + ")");
			lvResults.setAdapter(new MapIndexResultAdapter(this, results, myLocation));
			if (lvPosition != null)
				lvPosition.restore(lvResults);
			if (closestResults.size() > 0) {
				// This value only labels the button; which results count as closest is decided in
				// MainActivity.getClosestResults.
				final int rangeShownInMultiple = 2;
				bShowMultiple.setVisibility(View.VISIBLE);
				bShowMultiple.setText(String.format(getString(R.string.show_multiple_nearest) + " (<%skm)", String.valueOf(closestResults.size()), String.valueOf(rangeShownInMultiple)));
			} else {
				bShowMultiple.setVisibility(View.GONE);
			}
		} else {
			tvResults.setText(MapIndex.getErrorString(searchError));
			lvResults.setAdapter(null);
			bShowMultiple.setVisibility(View.GONE);
		}
	}

    public void doSearch() {
		// The selection is read first and the spinner then reset to the placeholder, so the same
		// category can be chosen again.
		final PlaceCategory selected = categoryItems[spCategory.getSelectedItemPosition()].category;
		spCategory.setSelection(0);
		if (selected == PlaceCategory.NONE)
			return;
		if (myLocation == null) {
			Android.showToast(this, getString(R.string.gps_wait_then_retry));
			return;
		}
		// An index reporting version 0 cannot be searched here; the dialog offers the maps screen
		// and this activity closes either way.
		if (mapIndex.getVersion() == 0){
			Android.showConfirmDialog(this, Android.getStringRecursive(this, "nearby_places_old_index"), 0,
					new Runnable1<Boolean>() {
						@Override
						public void run(Boolean confirmed) {
							if (confirmed) {
								startActivity(new Intent(NearbyPlacesActivity.this, MapsActivity.class));
							}
							finish();
						}
					});
			return;
		}
		MapIndexAsync.NearbyPlaceSearchParams params = new MapIndexAsync.NearbyPlaceSearchParams();
		params.mapIndex = mapIndex;
		params.latitude = myLocation.latitude;
		params.longitude = myLocation.longitude;
		params.tags = selected.tags;
		MapIndexAsync.search(this, params, new Runnable1<MapIndexAsync.SearchResult>() {
			@Override
			public void run(MapIndexAsync.SearchResult result) {
				// A null result leaves the previous results and error code in place.
				if (result == null) return;
				searchError = result.errorCode;
				results.clear();
				if (result.items != null) {
					for (MapIndexResult item : result.items) {
						results.add(item);
					}
				}
				// Fills closestResults from the new results before they are displayed.
				MainActivity.getClosestResults(closestResults, results, myLocation);
				lvPosition = null;
				displayResults();
			}
		});
	}

	@SuppressWarnings("UnusedDeclaration")
	public void bShowMultiple_Click(View view) {
		MainActivity.showSearchResults(closestResults);
		finish();
	}

}
