/*
 * Robolectric tests of MainActivity's map screen. They cover loading routes from GPX, KML and
 * GeoJSON files through the file browser, saving them, keeping them across restarts and clearing
 * them. They also cover the overlay help page, the GPS marker with its accuracy circles and follow
 * mode, the arrow turned by the orientation sensor, and when a long press opens the options menu.
 * Drawing is checked through Ui.Recorder, which notes the bitmaps, matrices, circle radii and
 * paths that the map view draws. Ui.sized has to run first so the map view has a size. Each test
 * installs the sample map before MainActivity starts.
 */
package hu.welralio.humap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import hu.welralio.humap.model.POI;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class RouteAndMapTest {
	@Test
	public void routeIsLoadedSavedClearedAndKept() throws Exception {
		Phone.installMap("budapest");
		File gpx = Ui.file("walk.gpx", "<gpx><trk><trkseg><trkpt lat='47.50' lon='19.04'/><trkpt lat='47.52' lon='19.08'/></trkseg></trk></gpx>");
		File kml = Ui.file("ride.kml", "<kml><Document><Placemark><LineString><coordinates>19.0,47.4 19.1,47.45 19.2,47.5</coordinates></LineString></Placemark></Document></kml>");
		File json = Ui.file("ors.geojson", "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[19.05,47.49],[19.06,47.5],[19.07,47.51],[19.08,47.52]]}}]}");
		// Holds two separate rte elements, and loading it fails: the last toast is error_load.
		File two = Ui.file("two.gpx", "<gpx><rte><rtept lat='47.5' lon='19.0'/></rte><rte><rtept lat='47.6' lon='19.1'/></rte></gpx>");
		ActivityController<MainActivity> c = Phone.startMain();
		MainActivity main = Ui.sized(c.get(), 47.0, 18.0);
		// Expected point counts are 2 trkpt, 3 KML coordinates and 4 GeoJSON positions. The last
		// entry repeats 4 because the two-route file is rejected and the GeoJSON route stays.
		int[] sizes = { 2, 3, 4, 4 };
		File[] files = { gpx, kml, json, two };
		for (int i = 0; i < files.length; i++) {
			Shadows.shadowOf(main).clickMenuItem(R.id.iLoadRoute);
			Ui.open(main, files[i]);
			assertEquals(files[i].getName(), sizes[i], main.getRoute().points.size());
			if (i == 0) {
				// After the first load the map centres on the route's box: (47.50+47.52)/2 = 47.51
				// and (19.04+19.08)/2 = 19.06. The route is drawn as one path.
				assertEquals(47.51, main.mapView.getCenter().latitude, 1e-9);
				assertEquals(19.06, main.mapView.getCenter().longitude, 1e-9);
				assertEquals(14, main.mapView.getZoomLevel()); // 0.04 degrees fit 480 px
				assertEquals(1, Ui.Recorder.of(main).paths);
			}
		}
		assertEquals(main.getString(R.string.error_load), ShadowToast.getTextOfLatestToast());

		Shadows.shadowOf(main).clickMenuItem(R.id.iSaveRoute);
		// A name without an extension is saved as GPX with six decimals. A name ending in .kml
		// gives KML with longitude before latitude. Both files hold the GeoJSON route that is
		// still loaded.
		String saved = Ui.read(Ui.saveAs(main, "out"));
		assertTrue(saved, saved.startsWith("<?xml") && saved.contains("<rtept lat='47.520000' lon='19.080000'>"));
		Shadows.shadowOf(main).clickMenuItem(R.id.iSaveRoute);
		saved = Ui.read(Ui.saveAs(main, "out.kml"));
		assertTrue(saved, saved.contains("<LineString><coordinates>19.050000,47.490000 19.060000,47.500000"));

		// Destroying the activity and starting a new one must bring back the same four-point
		// route.
		c.pause().stop().destroy();
		c = Phone.startMain();
		main = c.get();
		assertEquals(4, main.getRoute().points.size());
		Shadows.shadowOf(main).clickMenuItem(R.id.iClearRoute);
		// Answering no to the confirmation keeps the route; answering yes removes it, and the
		// removal also holds after the next start.
		Ui.no();
		assertEquals(4, main.getRoute().points.size());
		Shadows.shadowOf(main).clickMenuItem(R.id.iClearRoute);
		Ui.yes();
		assertNull(main.getRoute());
		c.pause().stop().destroy();
		assertNull(Phone.startMain().get().getRoute());
	}

	@Test
	public void helpOnOverlaysOpens() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		Shadows.shadowOf(main).clickMenuItem(R.id.iHelpOnOverlays);
		HtmlActivity html = Phone.next(main, HtmlActivity.class).get();
		String url = Shadows.shadowOf((WebView) html.findViewById(R.id.wv)).getLastLoadedUrl();
		// The page is loaded as a data URL; the text after the first comma is Base64, decoded with
		// flags 0 (DEFAULT).
		String page = new String(Base64.decode(url.substring(url.indexOf(',') + 1), 0), "UTF-8");
		assertTrue(page, page.contains("<h2>Overlays</h2>"));
	}

	@Test
	public void gpsPositionIsDrawnAndFollowed() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Ui.sized(Phone.startMain().get(), 47.5, 19.05);
		ShadowLocationManager gps = Shadows.shadowOf(main.getSystemService(LocationManager.class));
		gps.simulateLocation(Ui.fix(47.501, 19.051, 25));
		Ui.idle();
		Ui.Recorder r = Ui.Recorder.of(main);
		assertTrue(r.bitmaps.contains(main.bmGPSCross));
		// Expected radius is 25 m of accuracy converted to pixels at the fix's latitude. Two
		// circles are drawn, and the first has this radius.
		float radius = (float) main.mapView.metersToPixels(25, 47.501);
		assertEquals(2, r.circles.size());
		assertEquals(radius, r.circles.get(0), 1e-3);

		// The follow button is visible only while the map does not follow; a click centres the map
		// on the last fix and hides the button.
		View follow = main.findViewById(R.id.bGPSFollow);
		assertEquals(View.VISIBLE, follow.getVisibility());
		follow.performClick();
		assertEquals(47.501, main.mapView.getCenter().latitude, 1e-9);
		assertEquals(19.051, main.mapView.getCenter().longitude, 1e-9);
		assertEquals(View.GONE, follow.getVisibility());

		Location moving = Ui.fix(47.502, 19.052, 10);
		moving.setBearing(90);
		moving.setSpeed(5);
		gps.simulateLocation(moving);
		Ui.idle();
		assertEquals(47.502, main.mapView.getCenter().latitude, 1e-9); // followed
		r = Ui.Recorder.of(main);
		// A rotation by θ has MSKEW_X = -sin θ, so 90 degrees gives -1. The matrix is found at the
		// same index as the arrow bitmap.
		int i = r.bitmaps.indexOf(main.bmArrowGreen);
		float[] v = new float[9];
		r.matrices.get(i).getValues(v);
		assertEquals(-1, v[Matrix.MSKEW_X], 1e-5); // turned by 90 degrees

		// With the provider off, the disabled cross is drawn and no accuracy circles are drawn.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Ui.idle();
		r = Ui.Recorder.of(main);
		assertTrue(r.bitmaps.contains(main.bmGPSCrossDisabled));
		assertEquals(0, r.circles.size());
	}

	@Test
	public void orientationSensorTurnsTheArrowToItsHeading() throws Exception {
		Phone.installMap("budapest");
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// The sensor is registered before MainActivity starts, so it already exists when the
		// activity looks for sensors.
		Shadows.shadowOf(sensors).addSensor(orientation);
		MainActivity main = Ui.sized(Phone.startMain().get(), 47.5, 19.05);
		Shadows.shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(Ui.fix(47.501, 19.051, 25));
		// values[0] = 90 is the heading that the red arrow must take, as shown in the check below.
		Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 90, 0, 0 }).setTimestamp(1).build());
		Ui.idle();
		Ui.Recorder r = Ui.Recorder.of(main);
		float[] v = new float[9];
		r.matrices.get(r.bitmaps.indexOf(main.bmArrowRed)).getValues(v);
		assertEquals(-1, v[Matrix.MSKEW_X], 1e-5); // turned by 90 degrees
	}

	private static int windows(MainActivity main) {
		// Counts the views the shadow window manager holds; opening the options panel adds one.
		return ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews().size();
	}

	/**
	 * Holds a finger down at (x, y), moved slowMoves times by 3 px, past the long-press time; true
	 * if a window (the menu) opened.
	 * Robolectric adds the options panel's window only the first time it opens, so the cases that
	 * must not open it come first.
	 */
	private static boolean longPress(MainActivity main, float x, float y, int slowMoves) {
		int before = windows(main);
		Ui.touch(main, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= slowMoves; i++) Ui.touch(main, MotionEvent.ACTION_MOVE, x + 3 * i, y); // 3 px each
		// idleFor moves the paused main looper's clock 100 ms past the long-press timeout, which
		// runs any delayed long-press callback.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		boolean opened = windows(main) > before;
		Ui.touch(main, MotionEvent.ACTION_UP, x + 3 * slowMoves, y);
		Ui.idle();
		return opened;
	}

	@Test
	public void longPressOpensTheMenuUnlessSwitchedOffOrOnAPointBeingDragged() throws Exception {
		Phone.installMap("budapest");
		Phone.install();
		// The option is switched off before MainActivity starts, so the first press must not open
		// the menu.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("long_press_menu", false).commit();
		ActivityController<MainActivity> c = Phone.startMain();
		MainActivity main = Ui.sized(c.get(), 47.5, 19.05);
		assertFalse(longPress(main, 50, 50, 0));

		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("long_press_menu", true).commit();
		// The pause and resume cycle is what this test relies on to make the changed setting take
		// effect.
		c.pause().resume();
		// The point sits at the map centre that Ui.sized set, so a press at the view's middle
		// (240, 400) lands on it.
		POI p = new POI();
		p.latitude = 47.5;
		p.longitude = 19.05;
		GlobalOverlays.overlays.my.add(p);
		Shadows.shadowOf(main).clickMenuItem(R.id.iMoveOverlays);
		Ui.yes(); // the hint
		// A press on a point in move mode drags the point, so no menu opens.
		assertFalse(longPress(main, 240, 400, 0));
		// Ten moves of 3 px drift 30 px in all, which counts as a pan.
		assertFalse(longPress(main, 50, 50, 10)); // a slow pan
		assertTrue(longPress(main, 50, 50, 0));
	}
}
