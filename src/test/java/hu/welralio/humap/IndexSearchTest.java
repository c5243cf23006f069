/*
 * Robolectric tests of place search on the installed Budapest map. Some go through the screens:
 * the search screen lists results with distances and a tap centres the map, coordinate queries
 * give a single point, each index error shows on the search screen, nearby places lists a category
 * nearest first, and an old index offers the maps screen. One test calls
 * MapIndexAsync.TextSearchParams directly to check ranking. Others check CoordinateParser,
 * category resources and a compressed map file. awaitChange polls the main looper until a result
 * line changes.
 */
package hu.welralio.humap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import hu.welralio.humap.model.CoordinateParser;
import hu.welralio.humap.model.GeoPoint;
import hu.welralio.humap.model.MapIndex;
import hu.welralio.humap.model.MapIndexResult;
import hu.welralio.humap.model.Overlays;
import hu.welralio.humap.model.POI;
import hu.welralio.mapsforgeintf.MapFileVersion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IndexSearchTest {
	/**
	 * A fixed "my location", so the distances and the ordering are reproducible.
	 */
	private static final GeoPoint DEAK_TER = new GeoPoint(47.4977, 19.0546);

	/** Runs the main looper until the screen's result line leaves the given text. */
	static void awaitChange(TextView view, String old) throws InterruptedException {
		// At most 400 rounds of 50 ms, about 20 s. After that it returns with the text unchanged,
		// and the caller's assertion shows what was there.
		for (int i = 0; i < 400 && old.equals(view.getText().toString()); i++) {
			Thread.sleep(50);
			// Idling the main looper delivers results posted back from background work.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static SearchActivity search(MainActivity main, String query) throws InterruptedException {
		Shadows.shadowOf(main).clickMenuItem(R.id.iSearch);
		SearchActivity search = Phone.next(main, SearchActivity.class).get();
		EditText text = search.findViewById(R.id.eSearchText);
		TextView results = search.findViewById(R.id.tvResults);
		// The line is read before the query is sent, so any change afterwards marks a finished
		// search.
		String before = results.getText().toString();
		text.setText(query);
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		awaitChange(results, before);
		return search;
	}

	private static void writeIndex(String text) throws Exception {
		Files.write(App.getMapIndexFileName(RuntimeEnvironment.getApplication()).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void searchListsPlacesWithDistanceAndTapShowsOneOnTheMap() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		// The static location is set before the screen opens, so it is used for the distances.
		SearchActivity.myLocation = DEAK_TER;
		SearchActivity search = search(main, "szechenyi");
		ListView list = search.findViewById(R.id.lvResults);
		assertEquals(search.getString(R.string.search_results) + " (3)", ((TextView) search.findViewById(R.id.tvResults)).getText().toString());
		MapIndexResult first = (MapIndexResult) list.getAdapter().getItem(0);
		assertEquals("Széchenyi István tér", first.name);
		TextView distance = list.getAdapter().getView(0, null, list).findViewById(R.id.tvDistance);
		// 731m is the distance from DEAK_TER to the first result.
		assertEquals("731m", distance.getText().toString());
		list.performItemClick(null, 0, 0);
		assertTrue(search.isFinishing());
		assertEquals(1, main.searchLocation.size());
		assertEquals(first.lat, main.mapView.getCenter().latitude, 1e-6);
		assertEquals(first.lon, main.mapView.getCenter().longitude, 1e-6);
		main.mapView.getAsView().layout(0, 0, 0, 0); // no size yet, so no projection
		assertTrue(Ui.Recorder.of(main).bitmaps.isEmpty());
	}

	@Test
	public void coordinateQueryGivesThatPoint() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		// The location equals the queried point, so the distance must come out as exactly 0m.
		SearchActivity.myLocation = new GeoPoint(47.4513, 19.05);
		ListView list = search(main, "47.4513 19.05").findViewById(R.id.lvResults);
		assertEquals(1, list.getAdapter().getCount());
		MapIndexResult point = (MapIndexResult) list.getAdapter().getItem(0);
		assertEquals(47.4513, point.lat, 1e-9);
		assertEquals(19.05, point.lon, 1e-9);
		TextView distance = list.getAdapter().getView(0, null, list).findViewById(R.id.tvDistance);
		assertEquals("0m", distance.getText().toString()); // here, not NaN

		// The sign sits on a zero degree value, which equals 0 as a number, so it has to come from
		// the text: 30 minutes is 0.5, and the result is -0.5.
		GeoPoint south = CoordinateParser.parse("-0 30 0, 19.05");
		assertEquals(-0.5, south.latitude, 1e-9); // minutes south of the equator
		GeoPoint headed = CoordinateParser.parse("N 47.5 E 19.05 sarok");
		assertEquals(47.5, headed.latitude, 1e-9); // "s" of the word after is no heading
		assertEquals(19.05, headed.longitude, 1e-9);
	}

	@Test
	public void eachIndexErrorIsShownOnTheSearchScreen() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		POI named = new POI();
		named.name = "Gundel";
		GlobalOverlays.overlays.my.pois.add(named);
		// GlobalOverlays is static and shared, so the added POI is removed in finally even when an
		// assertion fails.
		try {
			File index = App.getMapIndexFileName(main);
			index.delete();
			// A directory where the index file belongs gives error 1.
			index.mkdir();
			assertEquals(MapIndex.getErrorString(1), ((TextView) search(main, "gundel").findViewById(R.id.tvResults)).getText().toString());
			index.delete();
			// A coordinate that is not a number gives error 2.
			writeIndex("HUMAPIDX 1\n47.5\tnot a number\tGundel\n");
			assertEquals(MapIndex.getErrorString(2), ((TextView) search(main, "gundel").findViewById(R.id.tvResults)).getText().toString());
			// Header version 7, above the 1 that valid files here carry, gives error 3.
			writeIndex("HUMAPIDX 7\n47.5\t19.05\tGundel\n");
			assertEquals(MapIndex.getErrorString(3), ((TextView) search(main, "gundel").findViewById(R.id.tvResults)).getText().toString());
		} finally {
			GlobalOverlays.overlays.my.pois.remove(named);
		}
	}

	@Test
	public void rankingPutsExactBeforePrefixBeforeTyposAndNearerFirst() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		// The index text is a header line, then tab-separated latitude, longitude and name.
		writeIndex("HUMAPIDX 1\n"
			+ "47.60\t19.05\tPetőfi híd\n"       // exact, far
			+ "47.40\t19.05\tPetőfi hídfő\n"     // prefix
			+ "47.498\t19.05\tPetefi híd\n"      // one wrong letter, nearest
			+ "47.499\t19.05\tPataki híd\n"      // two wrong letters: no match
			+ "47.50\t19.05\tPETŐFI HÍD\n"       // exact, near
			+ "47.50\t19.05\tSzabadság híd\n");  // other words
		MapIndex index = new MapIndex();
		index.load(App.getMapIndexFileName(main));
		MapIndexAsync.TextSearchParams params = new MapIndexAsync.TextSearchParams();
		params.mapIndex = index;
		params.location = DEAK_TER;
		params.query = "petofi hid";
		// Fresh overlays keep the shared global POIs out of the ranking.
		params.overlays = new Overlays();
		POI poi = new POI();
		poi.name = "Petőfi híd";
		poi.latitude = 47.45;
		poi.longitude = 19.05;
		params.overlays.my.pois.add(poi);
		POI unrelated = new POI();
		unrelated.name = "Kávéház a sarkon";
		unrelated.description = "kávé";
		params.overlays.my.pois.add(unrelated);
		POI described = new POI();
		described.name = "Rakpart";
		described.description = "a Petőfi híd lábánál";
		described.latitude = 47.55;
		described.longitude = 19.05;
		params.overlays.my.pois.add(described);
		List<String> names = new ArrayList<>();
		// Each result is written as name@lat so the full order can be compared in one string.
		for (MapIndexResult r : params.executeSearch().items) names.add(r.name + "@" + r.lat);
		// Every point shares longitude 19.05 and DEAK_TER is at 19.0546, so within a rank only the
		// latitude gap counts. The exact matches come first, nearest first: 47.5 is 0.0023 away,
		// 47.45 is 0.0477 and 47.6 is 0.1023. Next comes the match in a description, then the
		// prefix, then the one-letter typo, which is last although it is nearest. The two-letter
		// typo and unrelated names drop out.
		assertEquals("[PETŐFI HÍD@47.5, Petőfi híd@47.45, Petőfi híd@47.6, Rakpart@47.55, Petőfi hídfő@47.4, Petefi híd@47.498]", names.toString());
		// The last argument caps the index-only search at two results out of its four matches.
		assertEquals(2, index.textSearch(DEAK_TER.latitude, DEAK_TER.longitude, "petofi hid", 2).size());
		index.close();
	}

	@Test
	public void nearbyPlacesListsTheCategoryNearestFirst() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		NearbyPlacesActivity.myLocation = DEAK_TER;
		Shadows.shadowOf(main).clickMenuItem(R.id.iNearbyPlaces);
		NearbyPlacesActivity nearby = Phone.next(main, NearbyPlacesActivity.class).get();
		TextView results = nearby.findViewById(R.id.tvResults);
		pick(nearby, nearby.getString(R.string.cat_communication));
		// The count starts at "(0)", so any change means the category's results have arrived.
		awaitChange(results, nearby.getString(R.string.search_results) + " (0)");
		ListView list = nearby.findViewById(R.id.lvResults);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Posta Budapest 5", ((MapIndexResult) list.getAdapter().getItem(0)).name);
		assertEquals("Posta Budapest 62", ((MapIndexResult) list.getAdapter().getItem(1)).name);
		TextView classification = list.getAdapter().getView(0, null, list).findViewById(R.id.tvClassification);
		assertTrue(classification.getText().length() > 0);
		// A single tag "shop=stationery" maps to the stationery shop string.
		assertEquals(R.string.poi_stationery_shop, MapIndexResult.getClassificationResource(new String[] { "shop=stationery" }));
	}

	@Test
	public void nearbyPlacesOnAnOldIndexOffersTheMapsScreen() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		// Header version 0 marks an index older than the nearby search accepts.
		writeIndex("HUMAPIDX 0\n47.5\t19.05\tGundel\n");
		NearbyPlacesActivity.myLocation = DEAK_TER;
		Shadows.shadowOf(main).clickMenuItem(R.id.iNearbyPlaces);
		NearbyPlacesActivity nearby = Phone.next(main, NearbyPlacesActivity.class).get();
		pick(nearby, nearby.getString(R.string.cat_money));
		// Idling shows the dialog raised by the category pick.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// The positive button takes the offer of the maps screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Phone.next(nearby, MapsActivity.class);
		// Leaving for the maps screen also closes the nearby places screen.
		assertTrue(nearby.isFinishing());
	}

	/**
	 * The category is found by its label rather than by its position in the spinner.
	 */
	private static void pick(NearbyPlacesActivity nearby, String category) {
		Spinner spinner = nearby.findViewById(R.id.spCategory);
		int i = 0;
		while (!category.equals(spinner.getAdapter().getItem(i).toString())) i++;
		spinner.setSelection(i);
		// Idling lets the spinner's selection listener run and start the search.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void compressedMapOpensOnTheMainScreen() throws Exception {
		Phone.installMap("budavar");
		MainActivity main = Phone.startMain().get();
		// The version is read from the installed map file, which is expected to be compressed,
		// version 3.
		MapFileVersion version = new MapFileVersion(App.getFullMapFileName(main));
		assertTrue(version.compressed);
		assertEquals(3, version.version);
		assertNotNull(main.mapView);
	}
}
