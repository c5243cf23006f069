/*
 * Robolectric tests that drive the route planner from end to end. A sample map is installed and
 * MainActivity is started with its window laid out at 480x800. The plan screen is then opened from
 * the menu and filled in, and once it finishes, the route MainActivity holds is checked: its end
 * points, the length toast, the map centre and zoom, and a magenta pixel where the line is drawn.
 * Start and destination come from typed text, the GPS fix or the search location, so a test must
 * provide the last two before planning with null. The fallback test replaces the JVM-wide default
 * ProxySelector to watch and break requests, and it restores the original in a finally block.
 */
package hu.welralio.humap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import hu.welralio.humap.model.GeoPoint;
import hu.welralio.humap.model.GeoRect;
import hu.welralio.humap.model.Route;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlanRouteTest {
	/**
	 * Fed to the location manager as the GPS fix, so a route planned with the GPS button must
	 * start exactly here.
	 */
	private static final double GPS_LAT = 47.4925, GPS_LON = 19.0514;

	/**
	 * The whole decor view is given a fixed 480x800 layout so that the map view has a size to
	 * project with, and so that the pixel lookup in assertRoute lands inside the drawn window.
	 */
	private static MainActivity startWithMap() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		View root = main.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return main;
	}

	/** Plans a route on the plan route screen; start and dest are typed texts or null for the GPS and search location buttons. */
	private static PlanRouteActivity plan(MainActivity main, String start, String dest, int vehicle, int service) {
		// Phone.next fails the test unless PlanRouteActivity was the activity started next.
		Shadows.shadowOf(main).clickMenuItem(R.id.iPlanRoute);
		PlanRouteActivity p = Phone.next(main, PlanRouteActivity.class).get();
		if (start == null) p.findViewById(R.id.bSetStartToGPS).performClick();
		else ((EditText) p.findViewById(R.id.eStart)).setText(start);
		if (dest == null) p.findViewById(R.id.bSetDestToSearch).performClick();
		else ((EditText) p.findViewById(R.id.eDest)).setText(dest);
		((Spinner) p.findViewById(R.id.spVehicle)).setSelection(vehicle);
		((Spinner) p.findViewById(R.id.spService)).setSelection(service);
		// The click only starts the request, so callers must wait for the activity to finish, or
		// for a picker dialog, before they read the route.
		p.findViewById(R.id.bPlan).performClick();
		return p;
	}

	private static void assertRoute(MainActivity main, double lat1, double lon1, double lat2, double lon2) {
		Route route = main.getRoute();
		// Every route the planner returns in these tests has nine points; only the first and the
		// last are compared, within 1e-5 degrees.
		assertEquals(9, route.points.size());
		GeoPoint a = route.points.get(0), b = route.points.get(8);
		assertEquals(lat1, a.latitude, 1e-5);
		assertEquals(lon1, a.longitude, 1e-5);
		assertEquals(lat2, b.latitude, 1e-5);
		assertEquals(lon2, b.longitude, 1e-5);
		// The expected toast uses the same unit formatter as the app, so the check holds whatever
		// unit system is selected.
		assertEquals("Route length: " + MainActivity.getSystemOfUnits().formatDistance(route.getLength()), ShadowToast.getTextOfLatestToast());
		GeoRect box = route.getBoundingBox();
		// A centre equal to the bounding box centre, together with a zoom above the start zoom,
		// shows that the map was fitted to the route.
		assertEquals(box.latcenter(), main.mapView.getCenter().latitude, 1e-6);
		assertEquals(box.loncenter(), main.mapView.getCenter().longitude, 1e-6);
		assertTrue(main.mapView.getZoomLevel() > MainActivity.MAPVIEW_START_ZOOM);
		// drawn: the middle of the line carries the route's magenta
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		main.getWindow().getDecorView().draw(new Canvas(bitmap));
		GeoPoint mid = route.points.get(4);
		// toPixels gives coordinates inside the map view; getLocationInWindow adds the view's
		// offset in the window so the bitmap is read at the right place. Point 4 is the middle of
		// the nine points.
		PointF pt = main.mapView.toPixels(mid.latitude, mid.longitude);
		int[] xy = new int[2];
		main.mapView.getAsView().getLocationInWindow(xy);
		int c = bitmap.getPixel(xy[0] + Math.round(pt.x), xy[1] + Math.round(pt.y));
		// Both red and blue must exceed green by more than 30. For example, 0xFFFF00FF gives 255 >
		// 30 twice, while a grey map pixel with equal channels fails.
		assertTrue(Integer.toHexString(c), Color.red(c) > Color.green(c) + 30 && Color.blue(c) > Color.green(c) + 30);
	}

	@Test
	public void routesFromBothServicesAreDrawnZoomedToAndMeasured() throws Exception {
		MainActivity main = startWithMap();
		// search location: the Parliament, found on the search screen
		Shadows.shadowOf(main).clickMenuItem(R.id.iSearch);
		SearchActivity search = Phone.next(main, SearchActivity.class).get();
		EditText text = search.findViewById(R.id.eSearchText);
		text.setText("orszaghaz");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = search.findViewById(R.id.lvResults);
		// Waits until the search has filled the list; tapping row 0 makes that result the search
		// location used by the destination button.
		MapsDownloadTest.await(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
		results.performItemClick(null, 0, 0);
		// GPS fix
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(GPS_LAT);
		fix.setLongitude(GPS_LON);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf(lm).simulateLocation(fix);
		// simulateLocation delivers through the main looper, and idling runs it so the fix is in
		// place before planning.
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		PlanRouteActivity p = plan(main, null, null, 2, 0);
		MapsDownloadTest.await(p::isFinishing);
		assertRoute(main, GPS_LAT, GPS_LON, 47.50712, 19.04570);
		// The download toast reports the size of the planner's response.
		assertTrue(ShadowToast.showedToast("Downloaded 392 bytes")); // the server's answer

		p = plan(main, "bazilika", null, 2, 1);
		// Waits for a dialog that has a list view; a plain alert has none, and the match picker
		// does.
		MapsDownloadTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		picker.getListView().performItemClick(null, 0, 0);
		MapsDownloadTest.await(p::isFinishing);
		// The start is now the first match for the typed text, and the destination is still the
		// search location.
		assertRoute(main, 47.50084, 19.05394, 47.50712, 19.04570);
	}

	@Test
	public void walkingFallsBackToBicycleWhenTheWalkingRequestFails() throws Exception {
		MainActivity main = startWithMap();
		// Sets the destination directly instead of going through the search screen.
		main.searchLocation.add(new GeoPoint(47.50712, 19.04570));
		int closed;
		// Binding port 0 picks a free port, and closing the socket at once leaves a port where
		// connections are most likely refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		final Proxy dead = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed));
		// Synchronized because select can be called on whichever thread opens the connection, not
		// only the test thread.
		final List<String> asked = Collections.synchronizedList(new ArrayList<>());
		ProxySelector original = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (uri.getScheme().startsWith("http")) asked.add(uri.getPath() + "?" + uri.getQuery());
				// Only URLs containing "foot" are sent through the dead proxy; all others connect
				// directly, so only the walking request fails.
				return Collections.singletonList(uri.toString().contains("foot") ? dead : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) { }
		});
		try {
			PlanRouteActivity p = plan(main, "bazilika", null, 0, 0);
			MapsDownloadTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
			MapsDownloadTest.await(p::isFinishing);
		} finally {
			// The default selector is shared by the whole JVM, so restoring it here keeps the dead
			// proxy out of later tests even when the wait fails.
			ProxySelector.setDefault(original);
		}
		// Exactly two HTTP requests were made: walking first, then cycling. The route that results
		// still has nine points.
		assertEquals(2, asked.size());
		assertTrue(asked.get(0), asked.get(0).startsWith("/v2/directions/foot-walking?"));
		assertTrue(asked.get(1), asked.get(1).startsWith("/v2/directions/cycling-regular?"));
		assertEquals(9, main.getRoute().points.size());
	}
}
