/*
 * Lets the user enter a start and a destination, pick a vehicle and a routing service, resolve
 * both ends to coordinates, and download a route into the main activity. Field texts, spinner
 * indices and resolved points live in static fields, so they outlive this activity; a cached point
 * is dropped whenever its text changes. bPlan_Click stores the inputs and then chains search for
 * the start, search for the destination and planRoute through callbacks, so each step runs only
 * after the previous one succeeds. planRoute downloads on a background task, can retry once with a
 * fallback vehicle, and on success closes this screen and zooms the map to the route.
 */
package hu.welralio.humap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import hu.welralio.humap.model.GPS;
import hu.welralio.humap.model.GeoPoint;
import hu.welralio.humap.model.MapIndex;
import hu.welralio.humap.model.MapIndexResult;
import hu.welralio.utils.Android;
import hu.welralio.utils.FileDownload;
import hu.welralio.utils.Runnable1;
import hu.welralio.utils.XtraActivity;

import java.net.HttpURLConnection;
import java.util.Locale;

public class PlanRouteActivity extends XtraActivity {
	
	protected enum SearchTarget {
		START, DEST;
	}
	
	protected enum Vehicle {
		FOOT ("foot", "foot-walking"),
		BICYCLE ("bicycle", "cycling-regular"),
		CAR ("motorcar", "driving-car")
		;
		
		/**
		 * Each vehicle carries its own identifier for each service, because the two services name
		 * vehicles differently.
		 */
		public final String yournavigationId;
		public final String openrouteserviceId;

		private Vehicle(String yournavigationId, String openrouteserviceId) {
			this.yournavigationId = yournavigationId;
			this.openrouteserviceId = openrouteserviceId;
		}
	}
	
	protected enum Service {
		OPENROUTESERVICE,
		YOURNAVIGATION
		;

		public String getUrl(GeoPoint start, GeoPoint dest, Vehicle vehicle) {
			switch (this) {
			
			case OPENROUTESERVICE: {
				// Locale.US keeps a dot as the decimal separator in %f. This service takes each
				// point as longitude,latitude.
				return String.format(Locale.US, "https://api.openrouteservice.org/v2/directions/%s" +
						"?api_key=%s" +
						"&start=%f,%f" +
						"&end=%f,%f", 
						vehicle.openrouteserviceId, OPENROUTESERVICE_API_KEY,
						start.longitude, start.latitude,
						dest.longitude, dest.latitude);
				}
			
			case YOURNAVIGATION: {
				// Unlike the other service, this one takes latitude and longitude as separate
				// parameters and returns KML.
				return String.format(Locale.US, "http://www.yournavigation.org/api/1.0/" +
						"gosmore.php" +
						"?format=kml" +
						"&flat=%f&flon=%f" +
						"&tlat=%f&tlon=%f" +
						"&v=%s" +
						"&fast=1", 
						start.latitude, start.longitude, 
						dest.latitude, dest.longitude, vehicle.yournavigationId);
				}
			
			default:
				return null;
			}
		}
	}
	
	/**
	 * The texts last used for planning; they stay null until the first plan attempt or result
	 * pick. search reads these rather than the fields, so they must be stored before search runs.
	 */
	private static String eStart_Text, eDest_Text;
	private static int spVehicle_Index = 0;
	private static int spService_Index = 0;
	/**
	 * Points already resolved for the current texts, so a repeated plan skips the text search.
	 */
	private static GeoPoint cachedStartLocation, cachedDestLocation;

	private static final String OPENROUTESERVICE_API_KEY = "YOUR_OPENROUTESERVICE_API_KEY";

	protected EditText eStart, eDest;
	protected Spinner spVehicle, spService;
	private MapIndex mapIndex = new MapIndex();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plan_route);
		
		eStart = findViewById(R.id.eStart);
		eDest = findViewById(R.id.eDest);
		spVehicle = findViewById(R.id.spVehicle);
		spService = findViewById(R.id.spService);

		// The service picker is only worth showing when there is more than one service to choose.
		spService.setVisibility(spService.getCount() > 1 ? View.VISIBLE : View.GONE);

		// Setting the stored text here fires the listeners below with text equal to the stored
		// value, so the cached points survive the restore.
		if ( eStart_Text != null ) {
			eStart.setText(eStart_Text);
			eDest.setText(eDest_Text);
			spVehicle.setSelection(spVehicle_Index, false);
			spService.setSelection(spService_Index, false);
		}

		eStart.addTextChangedListener(new Android.TextChangedListener() {
			@Override
			public void onTextChanged(Editable s) {
				// Any edit that makes the field differ from the text last planned invalidates the
				// cached start point.
				if ( !s.toString().equals(eStart_Text) ) {
					cachedStartLocation = null;
				}
			}
		});
		
		eDest.addTextChangedListener(new Android.TextChangedListener() {
			@Override
			public void onTextChanged(Editable s) {
				if ( !s.toString().equals(eDest_Text) ) {
					cachedDestLocation = null;
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The index is opened on every resume and closed in onPause, so it is only open while the
		// screen is in front.
		mapIndex.load(App.getMapIndexFileName(this));

		Android.showMessageBox(this, getString(R.string.route_internet_warning)
				+ "\n\n" + getString(R.string.route_warning),
				Android.MB_ALLOW_DONT_SHOW_AGAIN, "plan_route_warning");
	}

	@Override
	public void onPause() {
		mapIndex.close();
		super.onPause();
	}

	public void bSetStartToGPS_Click(View v) {
		// search recognizes this token and uses the current GPS fix in place of a text search.
		eStart.setText("#gps_location");
	}

	public void bSetDestToSearch_Click(View v) {
		// This token makes search use the main activity's single search location.
		eDest.setText("#search_location");
	}
	
	protected void search(final SearchTarget target, final Runnable1<String> showError, final Runnable1<GeoPoint> proceed) {
		MainActivity m = MainActivity.instance();
		if ( m == null ) {
			showError.run("Main activity is null");
			return;
		}
		
		// Reading the GPS fix is best effort: if there is no valid fix or the read throws, myLoc
		// stays null, which only matters for the GPS token and for ranking text results.
		GPS gps = m.gps;
		GeoPoint gpsLocation = null;
		if ( gps != null ) {
			try {
				if ( gps.isLocationValid() ) {
					gpsLocation = new GeoPoint(gps.getLocation());
				}
			} catch (Exception e) {
				Log.w("HuMap", "GPS location read failed", e);
			}
		}
		final GeoPoint myLoc = gpsLocation;

	    final String targetText = (target == SearchTarget.START ? eStart_Text : eDest_Text);
	    GeoPoint targetCached = (target == SearchTarget.START ? cachedStartLocation : cachedDestLocation);

		// The special tokens are checked before the cache, so they always reflect the current GPS
		// fix or search location.
		if ( targetText.equals("#gps_location") ) {
			if ( myLoc != null ) {
				proceed.run(myLoc);
			} else {
				showError.run(getString(R.string.gps_wait_then_retry));
			}
		} else if ( targetText.equals("#search_location") ) {
			// Exactly one search location is needed, since none or several give no single point.
			if ( m.searchLocation == null || m.searchLocation.size() == 0 ) {
				showError.run(getString(R.string.error_no_search_location));
			} else if ( m.searchLocation.size() == 1 ) {
				proceed.run(m.searchLocation.get(0));
			} else {
				showError.run(getString(R.string.error_multiple_search_locations));
			}
		} else if ( targetCached != null ) {
			proceed.run(targetCached);
		} else {
			final MapIndexAsync.TextSearchParams tsp = new MapIndexAsync.TextSearchParams();
			tsp.mapIndex = mapIndex;
			tsp.query = targetText;
			tsp.location = myLoc;
			tsp.overlays = GlobalOverlays.overlays;
			final String targetAsString = target == SearchTarget.START ? getString(R.string.route_start) : getString(R.string.route_dest);
			tsp.message = String.format(getString(R.string.searching_x), targetAsString);
			MapIndexAsync.search(this, tsp, new Runnable1<MapIndexAsync.SearchResult>() {
				@Override
				public void run(MapIndexAsync.SearchResult searchResult) {
					// A null result ends the chain silently, and so does cancelling the chooser
					// dialog, because proceed is never called.
					if ( searchResult == null) return;
					if ( searchResult.errorCode != 0 ) {
						showError.run("Search error " + searchResult.errorCode);
					} else if ( searchResult.items.size() == 0 ) {
						showError.run("No search results");
					} else {
						// limit number of results
						while ( searchResult.items.size() > 20 ) {
							searchResult.items.remove(20);
						}
						new AlertDialog.Builder(PlanRouteActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(targetAsString + "?")
							.setAdapter(new MapIndexResultAdapter(PlanRouteActivity.this, searchResult.items, myLoc), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MapIndexResult result = searchResult.items.get(which);
									GeoPoint resultPoint = new GeoPoint(result.lat, result.lon);
									if ( target == SearchTarget.START ) {
										eStart.setText(result.name);
										eStart_Text = result.name;
										// The cache is assigned after setText, so the clearing
										// done by the text listener during setText cannot undo it;
										// a later plan with the same text reuses this point.
										cachedStartLocation = resultPoint;
									} else {
										eDest.setText(result.name);
										eDest_Text = result.name;
										cachedDestLocation = resultPoint;
									}
									proceed.run(resultPoint);
								}
							})
							.setCancelable(true)
							.create().show();
					}
				}
			});
			
		}
	}
	
	// Vehicle to retry with if the route request for the chosen one fails.
	private Vehicle getFallbackVehicle(Vehicle vehicle) {
		// Only FOOT has a fallback; any other vehicle gets null, and planRoute then makes no
		// retry.
		return vehicle == Vehicle.FOOT ? Vehicle.BICYCLE : null;
	}

	protected void planRoute(final GeoPoint start, final GeoPoint dest, final Vehicle vehicle, final Service service, final Runnable1<String> showMessage) {
		// Both URLs are built on the calling thread before the task starts, so the background code
		// only reads final values.
		final String link = service.getUrl(start, dest, vehicle);
		
		final Vehicle fallbackVehicle = getFallbackVehicle(vehicle);
		final String fallbackLink = fallbackVehicle != null ? service.getUrl(start, dest, fallbackVehicle) : null;
		
		new AsyncTask<Void, Void, String>() {
			static final int PLAN_OK = 0;
			static final int PLAN_ERROR_DOWNLOAD = 1;
			static final int PLAN_ERROR_PARSE = 2;
			static final int PLAN_ERROR_INTERNAL = 3;
			
			ProgressDialog dialog;
			// Set when the user cancels the progress dialog; the download thread checks it once
			// the connection is made.
			boolean stopped = false;
			// Stays -1 unless a route was parsed, and -1 is shown as "??".
			int downloadedSize = -1;
			
			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(PlanRouteActivity.this);
				dialog.setIndeterminate(true);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage(String.format(getString(R.string.connecting_route_service), spService.getSelectedItem().toString()) + "…");
				dialog.setCancelable(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						stopped = true;
					}
				});
				dialog.show();
			}

			private int tryPlanRoute(String routeUrl) {
				try {
					// The key is masked before logging so the log never contains it.
					Log.d("humap", "tryPlanRoute: " + routeUrl.replaceAll("api_key=[^&]*", "api_key=***"));
					HttpURLConnection c = FileDownload.makeConnection(PlanRouteActivity.this, routeUrl, 0);
					if ( c == null ) return PLAN_ERROR_DOWNLOAD;
					// A cancelled request counts as OK, so no error message or fallback follows.
					if ( stopped ) return PLAN_OK;
					
					MainActivity m = MainActivity.instance();
					if ( m == null ) return PLAN_ERROR_INTERNAL;
					
					FileDownload.LoggingInput input = new FileDownload.LoggingInput(c, true);
					// The route is parsed straight from the response stream into the main
					// activity; false from the loader becomes a parse error.
					if ( !m.loadRouteFromStream(input.stream)) return PLAN_ERROR_PARSE;
					downloadedSize = (int) input.logger.bytesRead();
					input.close();
					return PLAN_OK;
				} catch (Exception e) {
				}
				return PLAN_ERROR_DOWNLOAD;
			}
			
			@Override
			protected String doInBackground(Void... params) {
				int errorCode = tryPlanRoute(link); 
				// The fallback is tried after any failure, whether download, parse or internal,
				// but never after a cancel, since that returns OK.
				if ( errorCode != PLAN_OK && fallbackLink != null ) {
					Log.d("humap", "Trying fallback link " + fallbackLink.replaceAll("api_key=[^&]*", "api_key=***"));
					errorCode = tryPlanRoute(fallbackLink);
				}
				switch ( errorCode ) {
					case PLAN_ERROR_DOWNLOAD: return getString(R.string.error_file_download);
					case PLAN_ERROR_PARSE: return getString(R.string.error_parse_route);
					case PLAN_ERROR_INTERNAL: return "Internal error";
				}
				// null means success or cancel; onPostExecute tells them apart with stopped.
				return null;
			}
			
			@Override
			protected void onPostExecute(String errorMessage) {
				// Any exception from dismiss is ignored so the result still gets handled.
				try { dialog.dismiss(); } catch (Exception e) {}
				MainActivity m = MainActivity.instance();
				if ( m == null ) return;
				// An error is shown even if the user had cancelled, because it is checked before
				// stopped.
				if ( errorMessage != null ) { showMessage.run(errorMessage); return; }
				if ( stopped ) return;
				showMessage.run(String.format(getString(R.string.FileDownload_downloaded_size), downloadedSize < 0 ? "??" : String.valueOf(downloadedSize)));
				showMessage.run(getString(R.string.route_length) + ": " + MainActivity.getSystemOfUnits().formatDistance(m.getRoute().getLength()));
				// The route is already loaded into the main activity, so this screen closes and
				// the map zooms to the route's bounding box.
				finish();
				m.zoomToRect(m.getRoute().getBoundingBox());
			}
			
		}.execute();
	}

	public void bPlan_Click(View sender) {
		if ( MainActivity.instance() == null ) return;
		
		final Runnable1<String> showMessage = new Runnable1<String>() {
			@Override
			public void run(String message) {
				Android.showToast(PlanRouteActivity.this, message);
			}
		};

		// cache fields
		String start = eStart.getText().toString();
		String dest = eDest.getText().toString();
		// The texts are stored before the emptiness check, so they persist even when planning
		// stops here.
		if ( !start.equals(eStart_Text) ) {
			cachedStartLocation = null;
			eStart_Text = start;
		}
		if ( !dest.equals(eDest_Text) ) {
			cachedDestLocation = null;
			eDest_Text = dest;
		}
		spVehicle_Index = spVehicle.getSelectedItemPosition();
		spService_Index = spService.getSelectedItemPosition();
		
		// Spinner positions map to enum constants by order, so the spinner entries must follow the
		// order of the Vehicle and Service constants.
		final Vehicle vehicle = Vehicle.values()[spVehicle_Index];
		final Service service = Service.values()[spService_Index];
		
		if ( start.length() == 0 || dest.length() == 0 ) {
			showMessage.run(getString(R.string.select_start_dest));
			return;
		}
		
		// The destination is searched only after the start has resolved, so at most one chooser
		// dialog is open at a time.
		search(SearchTarget.START, showMessage, new Runnable1<GeoPoint>() {
			@Override
			public void run(final GeoPoint start) {
				if ( start != null ) {
					search(SearchTarget.DEST, showMessage, new Runnable1<GeoPoint>() {
						@Override
						public void run(final GeoPoint dest) {
							if ( dest != null ) {
								planRoute(start, dest, vehicle, service, showMessage);
							}
						}
					});
				}
			}
		});

	}

}
