/*
 * Robolectric tests of the user's overlays: creating points, editing and viewing them, moving them
 * on the map, browsing, saving and deleting them in the manage screen, and importing GPX and KML
 * files. Every test works on the static GlobalOverlays.overlays. Its my collection holds the
 * user's own points, routes and folders, and its links hold imported files. Results are checked
 * there, in the "overlays.json" entry of the "main" preferences, and after MainActivity is
 * destroyed and started again. Tests that need the map laid out get it through mapAt, after which
 * the map centre is 47.5, 19.05.
 */
package hu.welralio.humap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hu.welralio.humap.model.Folder;
import hu.welralio.humap.model.GeoPoint;
import hu.welralio.humap.model.MapIndexResult;
import hu.welralio.humap.model.POI;
import hu.welralio.humap.model.Route;
import hu.welralio.humap.model.Symbol;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverlayJobsTest {
	/**
	 * Only the coordinates and the name are set; the description and symbol keep their defaults.
	 */
	private static POI poi(double lat, double lon, String name) {
		POI p = new POI();
		p.latitude = lat;
		p.longitude = lon;
		p.name = name;
		return p;
	}

	private static MainActivity mapAt(ActivityController<MainActivity> c) {
		return Ui.sized(c.get(), 47.5, 19.05);
	}

	private static String text(TextView tv) {
		return tv.getText().toString();
	}

	/** The newest point is at (lat, lon), active, the map centred on it, the edit screen open on it. */
	private static void assertEdited(MainActivity main, double lat, double lon) {
		// The newest point is taken as the last one in my.pois.
		POI p = GlobalOverlays.overlays.my.pois.get(GlobalOverlays.overlays.my.pois.size() - 1);
		assertEquals(lat, p.latitude, 1e-7);
		assertEquals(lon, p.longitude, 1e-7);
		assertSame(p, GlobalOverlays.getActiveOverlay());
		assertEquals(lat, main.mapView.getCenter().latitude, 1e-7);
		EditOverlayActivity edit = Phone.next(main, EditOverlayActivity.class).get();
		// Both coordinates are formatted with 9 significant digits, so 47.5 becomes "47.5000000".
		assertEquals(String.format("%.9g %.9g", lat, lon), edit.eLocation.getText().toString());
	}

	@Test
	public void newPointAtTheCentreTheGpsPositionAndTheSearchLocation() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = mapAt(Phone.startMain());
		Shadows.shadowOf(main).clickMenuItem(R.id.iNewPOI);
		// Without search results the new-point dialog offers two sources, GPS and the map centre.
		assertEquals(2, Ui.dialog().getListView().getCount());
		Ui.choose(0); // GPS without a fix: no point
		assertEquals(0, GlobalOverlays.overlays.my.pois.size());

		Shadows.shadowOf(main).clickMenuItem(R.id.iNewPOI);
		// Choice 1 puts the point at the map centre.
		Ui.choose(1);
		assertEdited(main, 47.5, 19.05);
		// After a simulated GPS position, choice 0 does create a point, at that position.
		Shadows.shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(Ui.fix(47.51, 19.06, 10));
		Ui.idle();
		Shadows.shadowOf(main).clickMenuItem(R.id.iNewPOI);
		Ui.choose(0);
		assertEdited(main, 47.51, 19.06);
		// Once there are search results, a third choice places the point at the first result.
		MainActivity.showSearchResults(Collections.singletonList(new MapIndexResult("Hit", 47.49, 19.04, null, 0)));
		Shadows.shadowOf(main).clickMenuItem(R.id.iNewPOI);
		assertEquals(3, Ui.dialog().getListView().getCount());
		Ui.choose(2);
		assertEdited(main, 47.49, 19.04);
		// One point for each choice that succeeded; the GPS choice without a fix added none.
		assertEquals(3, GlobalOverlays.overlays.my.pois.size());
	}

	@Test
	public void editSavesOnBackNotOnCancelAndRenamesRoutes() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		POI p = poi(47.5, 19.05, "Old");
		Route r = new Route();
		r.points.add(new GeoPoint(47.5, 19.05));
		GlobalOverlays.overlays.my.add(p);
		GlobalOverlays.overlays.my.add(r);
		Shadows.shadowOf(main).clickMenuItem(R.id.iManageOverlays);
		ManageOverlaysActivity manage = Phone.next(main, ManageOverlaysActivity.class).get();
		ListView lv = (ListView) manage.findViewById(R.id.lv);
		lv.performItemClick(null, 0, 0); // my overlays: "..", the point, the route
		// Row 1 of my overlays is the point, as the inline note lists the rows.
		lv.performItemClick(null, 1, 1);
		ViewOverlayActivity view = Phone.next(manage, ViewOverlayActivity.class).get();
		// The move button is hidden when a point is opened from the manage screen.
		assertEquals(View.GONE, view.bMove.getVisibility());

		view.bEdit_Click(null);
		EditOverlayActivity edit = Phone.next(view, EditOverlayActivity.class).get();
		assertEquals("Old", edit.eName.getText().toString());
		// The spaces around the name are trimmed on save, as the check after back shows.
		edit.eName.setText(" Kilátó ");
		edit.eDescription.setText("Szép kilátás");
		// The location field is parsed from text with a comma between latitude and longitude.
		edit.eLocation.setText("47.51, 19.06");
		edit.bSymbol_Click(null);
		ShadowActivity.IntentForResult started = Shadows.shadowOf(edit).peekNextStartedActivityForResult();
		SymbolActivity symbols = Phone.next(edit, SymbolActivity.class).get();
		// The symbol list has one row before the symbols, so a symbol's row is its ordinal plus
		// one.
		int church = Symbol.CHURCH.ordinal() + 1;
		((ListView) symbols.findViewById(R.id.lv)).performItemClick(null, church, church);
		Phone.returnResult(edit, symbols, started.intent);
		assertSame(Symbol.CHURCH.bitmap, ((BitmapDrawable) edit.ivSymbol.getDrawable()).getBitmap());
		// Back saves every field into the point and writes the overlays to preferences.
		edit.onBackPressed();
		assertEquals("Kilátó", p.name);
		assertEquals("Szép kilátás", p.description);
		assertEquals(47.51, p.latitude, 1e-9);
		assertEquals(19.06, p.longitude, 1e-9);
		assertSame(Symbol.CHURCH, p.symbol);
		assertTrue(main.getSharedPreferences("main", 0).getString("overlays.json", "").contains("Kilátó"));

		view.bEdit_Click(null);
		edit = Phone.next(view, EditOverlayActivity.class).get();
		edit.eName.setText("Other");
		// Cancel closes the edit screen without changing the point.
		Shadows.shadowOf(edit).clickMenuItem(R.id.iCancel);
		assertTrue(edit.isFinishing());
		assertEquals("Kilátó", p.name);

		lv.performItemClick(null, 2, 2);
		view = Phone.next(manage, ViewOverlayActivity.class).get();
		view.bEdit_Click(null);
		edit = Phone.next(view, EditOverlayActivity.class).get();
		// For a route the point-only fields are hidden and only the name is edited.
		assertEquals(View.GONE, edit.llPOI.getVisibility());
		edit.eName.setText("Evening walk");
		edit.onBackPressed();
		assertEquals("Evening walk", r.name);
	}

	@Test
	public void pointTappedOnTheMapIsShownCopiedDeletedAndMoved() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = mapAt(Phone.startMain());
		POI p = poi(47.501, 19.051, "Kút");
		p.description = "Ivóvíz";
		p.symbol = Symbol.DRINKING_WATER;
		GlobalOverlays.overlays.my.add(p);
		// A tap at the point's pixel position opens the view screen for that point.
		Ui.tap(main, main.mapView.toPixels(p.latitude, p.longitude));
		ViewOverlayActivity view = Phone.next(main, ViewOverlayActivity.class).get();
		assertEquals(view.getString(R.string.name) + ": Kút", text(view.tvName));
		assertEquals(view.getString(R.string.description) + ": Ivóvíz", text(view.tvDescription));
		assertSame(Symbol.DRINKING_WATER.bitmap, ((BitmapDrawable) view.tvSymbol.getCompoundDrawables()[2]).getBitmap());
		assertEquals(view.getString(R.string.location) + ": " + GeoPoint.format(47.501, 19.051), text(view.tvMisc));
		// Opened from the map, the view screen shows both the QR code and the move button.
		assertEquals(View.VISIBLE, view.ivQRCode.getVisibility());
		assertEquals(View.VISIBLE, view.bMove.getVisibility());

		view.ivQRCode.performClick();
		// The QR dialog shows the point's Google Maps link, and its neutral button copies that
		// link to the clipboard.
		assertEquals(p.toUrl_GoogleMaps(), ((TextView) Ui.dialog().findViewById(android.R.id.message)).getText().toString());
		assertEquals(view.getString(R.string.copy), Ui.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		Ui.answer(DialogInterface.BUTTON_NEUTRAL);
		ClipboardManager cm = view.getSystemService(ClipboardManager.class);
		assertEquals(p.toUrl_GoogleMaps(), cm.getPrimaryClip().getItemAt(0).getText().toString());

		view.bDelete.performClick();
		// Answering no keeps the point; answering yes deletes it and closes the screen.
		Ui.no();
		assertTrue(GlobalOverlays.overlays.my.pois.contains(p));
		view.bDelete.performClick();
		Ui.yes();
		assertFalse(GlobalOverlays.overlays.my.pois.contains(p));
		assertTrue(view.isFinishing());

		GlobalOverlays.overlays.my.add(p);
		main.mapView.setCenter(47.5, 19.05);
		Ui.tap(main, main.mapView.toPixels(p.latitude, p.longitude));
		view = Phone.next(main, ViewOverlayActivity.class).get();
		view.bMove.performClick();
		assertTrue(view.isFinishing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bFinishMoving).getVisibility());
		// Move closes the view screen, shows the finish button and centres the map on the point.
		assertEquals(47.501, main.mapView.getCenter().latitude, 1e-9);
	}

	@Test
	public void moveModeDragsOwnPointsOnlyAndTheNewPlaceIsKept() throws Exception {
		Phone.installMap("budapest");
		File gpx = Ui.file("imported.gpx", "<gpx><wpt lat='47.499' lon='19.049'><name>Theirs</name></wpt></gpx>");
		ActivityController<MainActivity> c = Phone.startMain();
		MainActivity main = mapAt(c);
		Shadows.shadowOf(main).clickMenuItem(R.id.iImportOverlays);
		Ui.open(main, gpx);
		// The imported waypoint belongs to the first link, not to my overlays.
		POI theirs = GlobalOverlays.overlays.links.get(0).overlays.pois.get(0);
		POI mine = poi(47.501, 19.051, "Mine");
		GlobalOverlays.overlays.my.add(mine);
		Shadows.shadowOf(main).clickMenuItem(R.id.iMoveOverlays);

		PointF at = main.mapView.toPixels(mine.latitude, mine.longitude);
		// The target is worked out before the drag from the pixel offset 40, 60.
		GeoPoint target = main.mapView.fromPixels(at.x + 40, at.y + 60);
		Ui.drag(main, at, 40, 60);
		assertEquals(target.latitude, mine.latitude, 1e-7);
		assertEquals(target.longitude, mine.longitude, 1e-7);
		// The centre is unchanged, so the drag moved the point rather than panning the map.
		assertEquals(47.5, main.mapView.getCenter().latitude, 1e-9);

		// Dragging an imported point leaves it in place and pans the map instead.
		Ui.drag(main, main.mapView.toPixels(theirs.latitude, theirs.longitude), 40, 60);
		assertEquals(47.499, theirs.latitude, 1e-9);
		assertNotEquals(47.5, main.mapView.getCenter().latitude, 1e-6); // the map panned instead

		// After restarting the main screen, the moved point is loaded at its new place.
		c.pause().stop().destroy();
		Phone.startMain();
		assertEquals(target.latitude, GlobalOverlays.overlays.my.pois.get(0).latitude, 1e-6);
		assertEquals(target.longitude, GlobalOverlays.overlays.my.pois.get(0).longitude, 1e-6);
	}

	@Test
	public void manageOverlaysBrowsesSavesAndDeletes() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		Shadows.shadowOf(main).clickMenuItem(R.id.iImportOverlays);
		Ui.open(main, Ui.file("linked.gpx", "<gpx><wpt lat='47.5' lon='19.0'/></gpx>"));
		Folder trips = new Folder();
		trips.name = "Trips";
		POI p = poi(47.5, 19.05, "Top");
		Route r = new Route();
		r.name = "Loop";
		r.points.add(new GeoPoint(47.5, 19.05));
		r.points.add(new GeoPoint(47.51, 19.06));
		trips.add(p);
		trips.add(r);
		GlobalOverlays.overlays.my.add(trips);

		Shadows.shadowOf(main).clickMenuItem(R.id.iManageOverlays);
		ManageOverlaysActivity manage = Phone.next(main, ManageOverlaysActivity.class).get();
		ListView lv = (ListView) manage.findViewById(R.id.lv);
		// The top level lists my overlays and the imported link.
		assertEquals(2, lv.getAdapter().getCount()); // my overlays, the link
		lv.performItemClick(null, 0, 0);
		// Row 0 opens my overlays and row 1 opens the Trips folder.
		lv.performItemClick(null, 1, 1);
		assertEquals(3, lv.getAdapter().getCount()); // "..", the point, the route
		lv.performItemClick(null, 1, 1);
		Phone.next(manage, ViewOverlayActivity.class);
		assertSame(p, GlobalOverlays.getActiveOverlay());

		// The point, the route and the Trips folder are saved once as GPX and once as KML.
		for (String name : new String[] { "a.gpx", "a.kml" }) {
			click(lv, 1, R.id.ivSave);
			String point = Ui.read(Ui.saveAs(manage, "point-" + name));
			click(lv, 2, R.id.ivSave);
			String route = Ui.read(Ui.saveAs(manage, "route-" + name));
			manage.onBackPressed(); // up to my overlays
			click(lv, 1, R.id.ivSave);
			String folder = Ui.read(Ui.saveAs(manage, "folder-" + name));
			// The loop reopens Trips so that rows 1 and 2 are again the point and the route.
			lv.performItemClick(null, 1, 1);
			boolean kml = name.endsWith(".kml");
			// Coordinates are written with six decimals; KML puts longitude before latitude.
			assertTrue(point, point.contains(kml ? "<name>Top</name><Point><coordinates>19.050000,47.500000" : "<wpt lat='47.500000' lon='19.050000'><name>Top</name>"));
			assertTrue(route, route.contains(kml ? "<LineString><coordinates>19.050000,47.500000 19.060000,47.510000" : "<rtept lat='47.510000' lon='19.060000'>"));
			assertTrue(folder, folder.contains(kml ? "<name>Trips</name><Placemark><name>Top</name>" : "<name>Top</name>") && folder.contains("Loop"));
		}

		click(lv, 2, R.id.ivDelete);
		// Answering no keeps the route.
		Ui.no();
		assertEquals(1, trips.routes.size());
		click(lv, 2, R.id.ivDelete);
		Ui.yes();
		click(lv, 1, R.id.ivDelete);
		Ui.yes();
		// Trips is now empty and its list holds only the ".." row.
		assertEquals(0, trips.size());
		assertEquals(1, lv.getAdapter().getCount());
		// Back in my overlays, row 1 is the Trips folder.
		manage.onBackPressed();
		click(lv, 1, R.id.ivDelete);
		Ui.yes();
		assertEquals(0, GlobalOverlays.overlays.my.size());
		// At the top level, row 1 is the link, whose delete asks a separate question.
		manage.onBackPressed();
		click(lv, 1, R.id.ivDelete); // the link
		assertEquals(manage.getString(R.string.confirm_delete_link), ((TextView) Ui.dialog().findViewById(android.R.id.message)).getText().toString());
		Ui.yes();
		assertEquals(0, GlobalOverlays.overlays.links.size());
		GlobalOverlays.overlays.my.add(p);
		// The point is added directly to the model, so the list has to be refreshed to show it.
		manage.refreshAdapter();
		click(lv, 0, R.id.ivDelete); // my overlays
		Ui.yes();
		assertEquals(0, GlobalOverlays.overlays.my.size());
		// The emptied link list is also saved to preferences.
		assertTrue(main.getSharedPreferences("main", 0).getString("overlays.json", "").contains("\"links\":[]"));
	}

	private static void click(ListView lv, int row, int id) {
		// The click goes to a child of a freshly built row view, so the row's button handlers are
		// tested without the list being laid out.
		lv.getAdapter().getView(row, null, lv).findViewById(id).performClick();
	}

	@Test
	public void importedFileIsDrawnFoundByItsNamesAndKeptAsALink() throws Exception {
		Phone.installMap("budapest");
		File gpx = Ui.file("springs.gpx", "<?xml version='1.0'?><gpx><wpt lat='47.501' lon='19.051'><name>Zugligeti forrás</name></wpt></gpx>");
		File kml = Ui.file("views.kml", "<kml><Document><Placemark><name>Erzsébet-kilátó</name><Point><coordinates>19.052,47.502</coordinates></Point></Placemark></Document></kml>");
		File broken = Ui.file("broken.gpx", "<gpx><wpt");
		ActivityController<MainActivity> c = Phone.startMain();
		MainActivity main = mapAt(c);
		// The GPX file is imported twice, and the second import is refused with a toast.
		for (File f : new File[] { gpx, kml, gpx }) {
			Shadows.shadowOf(main).clickMenuItem(R.id.iImportOverlays);
			Ui.open(main, f);
		}
		assertEquals(main.getString(R.string.overlays_already_imported), ShadowToast.getTextOfLatestToast());
		Shadows.shadowOf(main).clickMenuItem(R.id.iImportOverlays);
		Ui.open(main, broken);
		assertEquals(main.getString(R.string.error_load), ShadowToast.getTextOfLatestToast());
		// Neither the repeated nor the broken file became a link.
		assertEquals(2, GlobalOverlays.overlays.links.size());
		// The default symbol bitmap appears twice among the recorded bitmaps, once for each
		// imported point.
		assertEquals(2, Collections.frequency(Ui.Recorder.of(main).bitmaps, Symbol.DEFAULT.bitmap));

		Shadows.shadowOf(main).clickMenuItem(R.id.iSearch);
		SearchActivity search = Phone.next(main, SearchActivity.class).get();
		((EditText) search.findViewById(R.id.eSearchText)).setText("kilato");
		SearchActivity.results.clear();
		search.doSearch();
		// The search runs in the background, so the loop waits up to 200 times 10 ms for results.
		for (int i = 0; i < 200 && SearchActivity.results.isEmpty(); i++) {
			Thread.sleep(10);
			Ui.idle();
		}
		assertEquals("Erzsébet-kilátó", SearchActivity.results.get(0).name);

		c.pause().stop().destroy();
		Phone.startMain();
		// After a restart the links are loaded again in import order.
		assertEquals(gpx, GlobalOverlays.overlays.links.get(0).filename);
		assertEquals("Erzsébet-kilátó", GlobalOverlays.overlays.links.get(1).overlays.pois.get(0).name);
	}
}
