/*
 * Runs the main map screen. It builds a map view for the selected map file and draws several
 * layers on top of it: one stored route, the routes and points of interest (POIs) from the user's
 * own overlays and from linked overlay files, the GPS marker, search pins and a title panel. It
 * turns touches into POI dragging, taps on POIs or on clickable map symbols, and long-press menus.
 * mapFileChanged decides whether the view is rebuilt or reused, and onCreate, onResume and the
 * permission callbacks call it. Other screens reach the live instance through a static weak
 * reference. The route is kept as JSON in the "main" preferences, and GPS is created lazily once
 * location permission is known.
 */
package hu.welralio.humap;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.welralio.humap.model.Folder;
import hu.welralio.humap.model.GPS;
import hu.welralio.humap.model.GeoPoint;
import hu.welralio.humap.model.GeoRect;
import hu.welralio.humap.model.MapIndexResult;
import hu.welralio.humap.model.Overlays;
import hu.welralio.humap.model.POI;
import hu.welralio.humap.model.Route;
import hu.welralio.humap.model.Symbol;
import hu.welralio.mapsforgeintf.MapActivity;
import hu.welralio.mapsforgeintf.MapFileVersion;
import hu.welralio.mapsforgeintf.SystemOfUnits;
import hu.welralio.utils.Android;
import hu.welralio.utils.AppRatePopup;
import hu.welralio.utils.CopyMoveFile;
import hu.welralio.utils.EnumerationListener;
import hu.welralio.utils.FileBrowserActivity;
import hu.welralio.utils.FileDialog;
import hu.welralio.utils.MathEx;
import hu.welralio.utils.Runnable1;
import hu.welralio.utils.StringUtils;
import hu.welralio.utils.XtraActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.mapsforge.core.graphics.ClickableSymbol;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.queue.Job;

/**
 * Implements ComponentCallbacks2 so that onTrimMemory can switch GPS off when the UI is hidden.
 * The callbacks are registered in onCreate and unregistered in onDestroy.
 */
public class MainActivity extends MapActivity implements ComponentCallbacks2
{
	/**
	 * Weak, so the static holder does not keep a destroyed activity alive. It is set in onCreate
	 * and cleared in onDestroy, so instance() returns null before creation and after destruction.
	 */
	private static WeakReference<MainActivity> _instance;
	public static MainActivity instance() { return _instance == null ? null : _instance.get(); }

	/**
	 * Returns null when there is no instance, no map view, no map file info or no tag map, and
	 * also when the tag is absent.
	 */
	public static String getMapTag(String tag)
	{
		MainActivity m = instance();
		if (m != null && m.mapView != null && m.mapView.getMapFileInfo() != null && m.mapView.getMapFileInfo().tags != null)
			return m.mapView.getMapFileInfo().tags.get(tag);
		return null;
	}

	public static String getMapLanguage() { return getMapTag("language"); }

	/**
	 * Symbols are treated as clickable only when the map's "clicksym" tag is exactly "1". Any
	 * other value, or a missing tag, gives false.
	 */
	public static boolean mapSupportsClickableSymbols()
	{
		String ms = getMapTag("clicksym");
		return ms != null && "1".equals(ms);
	}

	/**
	 * A menu item id that onOptionsItemSelected turns into a thrown RuntimeException before any
	 * other id is checked.
	 */
	public static final int MI_CRASH = 10001;

	/**
	 * The start zoom is applied whenever a different map file is set on the view. zoomTo raises
	 * the zoom to at least MAPVIEW_ZOOM_IN, and zoomToRect caps the zoom at it.
	 */
	public static final byte MAPVIEW_START_ZOOM = 10;
	public static final byte MAPVIEW_ZOOM_IN = 17;

	/**
	 * Drawing and hit testing both stop after this many visible POIs. They walk the overlays in
	 * the same order, so a tap can only hit a POI that was drawn, as long as the overlays did not
	 * change in between.
	 */
	public static final int DRAW_MAX_POI = 100;

	// limits for getClosestResults
	public static final int maxShowCount = 50;
	/**
	 * For example, with 120 results inside 2000 m, getClosestResults keeps only the first 50 in
	 * list order.
	 */
	public static final int maxShowDistance = 2000; // meter

	/**
	 * Registers one listener when the class loads. The listener enables GPS when the app comes to
	 * the foreground and disables it in the background. With no live instance the call throws, the
	 * exception is caught, and nothing happens.
	 */
	static
	{
		XtraActivity.addAppStateChangeListener(new XtraActivity.AppStateChangeListener()
		{
			@Override
			public void onAppToForeground() { try { if (MainActivity.instance().gps != null) MainActivity.instance().gps.enable(true); } catch (Exception e) { } }
			@Override
			public void onAppToBackground() { try { if (MainActivity.instance().gps != null) MainActivity.instance().gps.enable(false); } catch (Exception e) { } }
		});
	}

	/**
	 * Null while no map can be loaded; mapFileChanged then shows the error layout instead. Most UI
	 * actions check for null before using it.
	 */
	public MapView mapView;
	/**
	 * Created by makeGps only after location permission is known, so it stays null until then.
	 */
	public GPS gps;

	public Bitmap bmPin;
	public Bitmap bmGPSCross;
	public Bitmap bmGPSCrossDisabled;
	public Bitmap bmArrowGreen;
	public Bitmap bmArrowRed;
	public Bitmap bmArrowShadow;

	/**
	 * Pins drawn by the draw listener. showSearchResults replaces them, and the new-POI dialog
	 * offers a search location only when exactly one pin is present.
	 */
	public ArrayList<GeoPoint> searchLocation;

	/**
	 * Built in mapFileChanged from the app name and the map file name. The draw listener paints it
	 * whenever the controls are visible or coordinates are shown.
	 */
	private String title;
	/**
	 * These flags are reread from the default preferences on every onResume.
	 */
	private boolean showCoords = false;
	private boolean longPressMenu = true;
	private boolean clickableSymbols = true;
	private boolean drawAccuracyCircle = true;

	public static final int POI_FRAME_COLOR = 0xffff0000;
	public static final int POI_TEXT_COLOR_MY = 0xffff0000;

	/**
	 * Semicolon-separated patterns handed to FileDialog. Loading a route also accepts *.geojson
	 * and *.json.
	 */
	public static final String OVERLAYS_FORMATS = "*.gpx;*.kml";
	public static final String ROUTE_FORMATS = "*.gpx;*.kml";

	/**
	 * The file dialogs are started with these codes. Each code comes back through onActivityResult
	 * to onChooseFile, which picks the action by the code.
	 */
	public static final int REQUEST_CODE_BASE = 21313;
	public static final int REQUEST_CODE_LOAD_ROUTE = REQUEST_CODE_BASE;
	public static final int REQUEST_CODE_SAVE_ROUTE = REQUEST_CODE_BASE + 1;
	public static final int REQUEST_CODE_IMPORT_OVERLAYS = REQUEST_CODE_BASE + 2;
	public static final int REQUEST_CODE_SAVE_OVERLAYS = REQUEST_CODE_BASE + 3;

	/**
	 * A started activity that returns this result code makes onActivityResult finish this
	 * activity.
	 */
	public static final int RESULT_QUIT = 123123;

	/**
	 * drawPOI creates all four paints together on its first call; a null poiFramePaint marks that
	 * they do not exist yet.
	 */
	private Paint poiTextMy_Fill;
	private Paint poiTextLink_Fill;
	private Paint poiText_Stroke;
	private Paint poiFramePaint;

	/**
	 * ACTION_DOWN posts message 0 with the long-press timeout. The message is removed on ACTION_UP
	 * or on the first move of more than 5 px, so the menu opens only for a press that stays put.
	 */
	private Handler longClickHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message m)
		{
			// handle delayed response to long press
			// the handler resides in the main thread
			if (isActivityVisible())
			{
				// A POI that is being dragged takes priority over the long-press menu.
				if (poiMoved == null)
					openOptionsMenu();
			}
			return true;
		}
	});

	/**
	 * The own POI grabbed on ACTION_DOWN in moving mode. It is cleared again on ACTION_UP.
	 */
	private POI poiMoved;
	/**
	 * Offset from the POI's pixel position to the finger, so the POI keeps its place under the
	 * finger instead of jumping to the touch point.
	 */
	private PointF poiMovedDelta;
	/**
	 * True from ACTION_DOWN until the finger moves more than 5 px; a tap counts only while it
	 * holds.
	 */
	private boolean steadyClick;
	/**
	 * Toggled from the menu and the finish button. Leaving it is done by the back button, onPause
	 * and the finish button.
	 */
	private boolean poiMovingMode;

	public static final int POI_TEXT_COLOR_LINK = Color.argb(0xff,0,0x80,0);

	/**
	 * Dispatches on the request code. Loading a route zooms to its bounding box on success. Saving
	 * writes the current route. Importing adds a link to an overlay file, but only if the file is
	 * not linked already and loads correctly.
	 */
	public void onChooseFile(File f, int requestCode)
	{
		if (requestCode == REQUEST_CODE_LOAD_ROUTE)
		{
			if (!loadRouteFromFile(f))
				Android.showToast(MainActivity.this, getString(R.string.error_load));
			else zoomToRect(route.getBoundingBox());
		}
		else if(requestCode == REQUEST_CODE_SAVE_ROUTE)
		{
			boolean ok = false;
			try
			{
				// Wraps the single route in a Folder so that the same KML and GPX writers used for
				// overlays can save it.
				Folder folder = new Folder();
				folder.routes.add(route);
				// The choice goes by suffix only: "trip.kml" is written as KML, while "trip.gpx"
				// or any other name is written as GPX.
				if (f.getName().endsWith(".kml"))
					folder.saveKml(f);
				else folder.saveGpx(f);
				ok = true;
			}
			catch (Exception e)
			{
				Log.d("HuMap", "Error saving route: "+e);
			}
			if (ok)
				Android.showToast(MainActivity.this, getString(R.string.success_save));
			else Android.showToast(MainActivity.this, getString(R.string.error_save));
		}
		else if (requestCode == REQUEST_CODE_IMPORT_OVERLAYS)
		{
			// check for links to the same file
			for (Overlays.Link link: GlobalOverlays.overlays.links)
				if (f.equals(link.filename))
				{
					// Duplicates are found with File.equals, which compares abstract pathnames, so
					// the same file reached through a different path is not caught here.
					Android.showToast(MainActivity.this, getString(R.string.overlays_already_imported));
					return;
				}

			boolean ok = false;
			Overlays.Link link = new Overlays.Link();
			link.filename = f;
			// The link is added and saved only after reload succeeds, so a file that fails to load
			// never enters the saved link list.
			if (link.reload())
			{
				ok = true;
				GlobalOverlays.overlays.links.add(link);
				GlobalOverlays.save(this);
				invalidateMapView();
			}
			if (!ok)
				Android.showToast(MainActivity.this, getString(R.string.error_load));
		}
	}

	// See checkPermissions for used permissions
	private boolean hasStoragePermission;
	private boolean hasGpsPermission;
	private boolean hasInternetPermission;

	public void checkPermissions()
	{
		// The results come back in request order. Index 0 is storage, GPS needs both location
		// permissions (1 and 2), and internet needs both INTERNET and network state (3 and 4).
		boolean[] has = Android.hasPermission(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE }, getString(R.string.permission_write_needed));
		hasStoragePermission = has[0];
		hasGpsPermission = has[1] && has[2];
		hasInternetPermission = has[3] && has[4];
		Log.d("humap", "hasStoragePermission " + hasStoragePermission + " hasGpsPermission " + hasGpsPermission + " hasInternetPermission " + hasInternetPermission);
	}

	/**
	 * Does nothing once gps exists or while location permission is missing, so it can be called
	 * repeatedly from onCreate, onResume and the grant callback.
	 */
	protected void makeGps()
	{
		if (gps == null && hasGpsPermission)
		{
			gps = new GPS(this);
			gps.setListener(new GPS.Listener()
			{
				private Location prevLocation;
				private float prevAzimuth;
				private static final int AZIMUTH_REFRESH_INTERVAL = 500; // ms
				private long prevAzimuthTickCount;

				@Override
				public void onLocationChanged(GPS gps)
				{
					Location l = gps.getLocation();
					if (l != null)
					{
						// Publishes the fix to the two search screens through their static
						// myLocation fields.
						NearbyPlacesActivity.myLocation = SearchActivity.myLocation = new GeoPoint(l);
						// A null prevLocation means this is the first fix since the listener was
						// created, so the controls are forced visible once if not following.
						if (prevLocation == null && !_gpsFollow && mapView != null)
						{
							// force controls show up at startup
							mapView.showControls(MapView.ControlsVisibility.VISIBLE_WITH_TIMEOUT);
						}
					}
					invalidateMapView();
					// In follow mode the map recenters on each update. Otherwise only the follow
					// button's visibility is refreshed, because a valid fix can make it appear.
					if (_gpsFollow && mapView != null) MainActivity.this.gps.follow(mapView);
					else set_bGPSFollow_Visibility();
					prevLocation = l;
				}

				@Override
				public void onAzimuthChanged(GPS gps)
				{
					boolean intervalChanged;
					long now = SystemClock.uptimeMillis();
					// True on the first call (tick 0), when the clock reads earlier than the
					// stored tick, or when 500 ms have passed. Stored 1000 and now 1400 gives
					// false; now 1500 gives true.
					intervalChanged = prevAzimuthTickCount == 0 || now < prevAzimuthTickCount || now >= prevAzimuthTickCount + AZIMUTH_REFRESH_INTERVAL;
					double diff = MathEx.toSignedRadian(gps.getAzimuth() - prevAzimuth);
					// MathEx.toSignedRadian converts the difference before its absolute value is
					// compared with 5 degrees.
					boolean angleChanged = Math.abs(diff) >= Math.toRadians(5);
					// Both limits must hold. prevAzimuth changes only on a redraw, so slow turning
					// builds up until it passes 5 degrees.
					if (intervalChanged && angleChanged)
					{
						invalidateMapView();
						prevAzimuthTickCount = now;
						prevAzimuth = gps.getAzimuth();
					}
				}
			});
			// When follow mode was already on before the GPS object existed, following starts
			// right away.
			if (_gpsFollow && mapView != null)
				gps.follow(mapView);
		}
	}

	/**
	 * CopyMoveFile.moveFile returns the exception instead of throwing it. A non-null result is
	 * logged and turned into false.
	 */
	private boolean checkedMoveFile(File src, File dest)
	{
		Exception e = CopyMoveFile.moveFile(src, dest);
		if (e != null)
		{
			Log.d("humap", "Failed to move " + src + " to " + dest, e);
			return false;
		}
		return true;
	}

	/**
	 * Does nothing without storage permission. Otherwise it creates the maps folder, deletes the
	 * old temp folder and moves the maps XML and every entry of the old maps folder into the new
	 * one. The old folder is deleted only if every move succeeded, so leftovers are retried on the
	 * next call from onResume or a storage grant.
	 */
	protected void makeMapsFolder()
	{
		try
		{
			if (!hasStoragePermission)
				return;
			File f = App.getMapsFolder(this);
			if (!f.exists())
				f.mkdirs();
			// Remove old temp folder
			if (App.oldTempFolder.exists())
				Android.deleteFolder(App.oldTempFolder);
			// Migrate old maps folder
			if (App.oldMapsFolder.exists())
			{
				Log.d("humap", "Migrating maps from " + App.oldMapsFolder + " to " + f);
				boolean ok = true;
				if (App.oldMapsXml.exists())
					if (!checkedMoveFile(App.oldMapsXml, App.getMapsXml(this)))
						ok = false;
				// File.list returns null when the path is not a readable directory, and in that
				// case no files are moved.
				String[] fileNames = App.oldMapsFolder.list();
				if (fileNames != null)
					for (String fname : fileNames)
						if (!checkedMoveFile(new File(App.oldMapsFolder, fname), new File(f, fname)))
							ok = false;
				if (ok)
				{
					Log.d("humap", "Migration complete!");
					Android.deleteFolder(App.oldMapsFolder);
				}
			}
		}
		catch (Exception e)
		{
			Log.d("humap", "makeMapsFolder failed", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Android.registerNotificationChannel(this);
		// Set before anything that might reach the activity through instance().
		_instance = new WeakReference<MainActivity>(this);

		setContentView(R.layout.main);

		mapFileVersion = new MapFileVersion();
		bmPin = ((BitmapDrawable)getResources().getDrawable(R.drawable.pin)).getBitmap();
		bmGPSCross = ((BitmapDrawable)getResources().getDrawable(R.drawable.gpscross)).getBitmap();
		bmGPSCrossDisabled = ((BitmapDrawable)getResources().getDrawable(R.drawable.gpscross_disabled)).getBitmap();
		bmArrowGreen = ((BitmapDrawable)getResources().getDrawable(R.drawable.arrow_green)).getBitmap();
		bmArrowRed = ((BitmapDrawable)getResources().getDrawable(R.drawable.arrow_red)).getBitmap();
		// A 1x1 alpha-only bitmap.
		bmArrowShadow = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

		searchLocation = new ArrayList<GeoPoint>();

		// Must run before makeGps and makeMapsFolder, which both read the permission flags it
		// sets.
		checkPermissions();
		makeGps();
		makeMapsFolder();
		// Runs while mapView is still null, so it only clears the flag and hides the follow
		// button.
		setGpsFollow(false);

		try
		{
			registerComponentCallbacks(this);
		}
		catch (Exception e)
		{
			Log.d("humap", "registerComponentCallbacks failed", e);
		}

		SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);
		String shownMapFile = prefs.getString("mapFile", "");
		// mapFileChanged(true) is called here only when App.setMapFile returns false.
		if (!App.setMapFile(shownMapFile, true))
			mapFileChanged(true);

		AppRatePopup.appLaunched(this);
		loadRoute();

		GlobalOverlays.load(this);
	}

	@Override
	public void onTrimMemory(int level)
	{
		// Only the UI-hidden level disables GPS; onResume enables it again.
		if (level == TRIM_MEMORY_UI_HIDDEN && gps != null)
		{
			try { gps.enable(false); } catch (Exception e) { Log.d("humap", "onTrimMemory: failed to disable GPS", e); }
		}
	}

	@Override
	public void onLowMemory()
	{
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only grants change anything, so a denial leaves the earlier flag as it was. grantResults
		// may be shorter than permissions, for example empty when the request was interrupted,
		// which the index check covers.
		for (int i = 0; i < permissions.length; i++)
			if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED)
			{
				String name = permissions[i];
				// Only the fine location grant triggers GPS setup; a coarse grant on its own is
				// ignored here.
				if (Manifest.permission.ACCESS_FINE_LOCATION.equals(name))
				{
					hasGpsPermission = true;
					onGpsGranted();
				}
				else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(name))
				{
					hasStoragePermission = true;
					onWriteStorageGranted();
				}
				else if (Manifest.permission.INTERNET.equals(name))
				{
					hasInternetPermission = true;
					onInternetGranted();
				}
			}
		// The error text of a failed load is rebuilt, so it lists only the reasons that still hold.
		if (mapFileVersion.version < 0)
			mapFileChanged(true);
	}

	protected void onInternetGranted()
	{
	}

	/**
	 * Creates GPS if possible and enables it only while the activity is visible. Otherwise the
	 * next onResume enables it.
	 */
	protected void onGpsGranted()
	{
		Log.d("humap", "GPS permission granted");

		makeGps();

		if (gps != null && isActivityVisible())
		{
			try
			{
				Log.d("humap", "Enabling GPS");
				gps.enable(true);
			}
			catch (Exception e)
			{
				Log.w("humap", "Could not enable GPS", e);
			}
		}
	}

	/**
	 * A write grant is treated as covering reading too, so the read hook runs first and then the
	 * maps folder is set up.
	 */
	protected void onWriteStorageGranted()
	{
		Log.d("humap", "Write storage permission granted");
		onReadStorageGranted();
		makeMapsFolder();
	}

	protected void onReadStorageGranted()
	{
		Log.d("humap", "Read storage permission granted");
		// Linked overlays are reloaded only when none are loaded yet, which avoids reading the
		// files twice.
		if (GlobalOverlays.overlays.getLinkOverlayCount() == 0)
			GlobalOverlays.overlays.reloadLinks();
		// Retries loading the map only if the last attempt failed and a map file is actually
		// selected.
		if (mapFileVersion.version < 0 && !"".equals(App.getMapFile()))
			mapFileChanged(true);
	}

	@Override
	protected void onPause()
	{
		// From now on every onResume calls mapFileChanged(false).
		wasPaused = true;
		SharedPreferences.Editor e = getSharedPreferences("main", MODE_PRIVATE).edit();
		// commit writes synchronously, so the map name is stored before the activity can be killed
		// in the background.
		e.putString("mapFile", App.getMapFile());
		e.commit();
		// Moving mode never survives leaving the screen.
		setPoiMovingMode(false);
		super.onPause();
	}

	/**
	 * False only between onCreate and the first onResume, so that first resume skips
	 * mapFileChanged because onCreate has already loaded the map.
	 */
	protected boolean wasPaused = false;

	@Override
	protected void onResume()
	{
		super.onResume();
		if (wasPaused)
			mapFileChanged(false);
		wasPaused = true;
		invalidateMapView();
		makeGps();
		makeMapsFolder();

		if (gps != null)
			gps.enable(true);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		showCoords = prefs.getBoolean("show_coords", false);
		// Units are stored as the ordinal written as a string, for example "0" selects
		// values()[0]. The default string is METRIC's ordinal.
		systemOfUnits = SystemOfUnits.values()[Integer.parseInt(prefs.getString("units", Integer.valueOf(SystemOfUnits.METRIC.ordinal()).toString()))];
		if (mapView != null) mapView.setSystemOfUnits(systemOfUnits);
		longPressMenu = prefs.getBoolean("long_press_menu", true);
		clickableSymbols = prefs.getBoolean("clickable_symbols", true);
		findViewById(R.id.bMenu).setVisibility(View.VISIBLE);

		// The preference is a percentage: "100" becomes 1.0f and "150" becomes 1.5f.
		float mapScale = Integer.parseInt(prefs.getString("text_size", "100")) * 0.01f;
		boolean pshowTerrain = prefs.getBoolean("show_terrain", true);
		kineticScrolling = prefs.getBoolean("kinetic_scrolling", true) ;

		String pmapLanguage = prefs.getString("map_language", "phone");
		if (pmapLanguage == null) pmapLanguage = "phone";

		// Differences of 0.01 or less count as unchanged, which absorbs float rounding. A change
		// in scale, terrain or language forces a full rebuild through mapFileChanged(true).
		boolean scaleChanged = Math.abs(getMapScale() - mapScale) > 0.01;
		boolean terrainChanged = showTerrain != pshowTerrain;
		boolean langChanged = !pmapLanguage.equals(getMapLanguagePreference());
		if (scaleChanged || terrainChanged || langChanged)
		{
			Log.d("humap", (scaleChanged?" scaleChanged "+getMapScale() +" -> "+mapScale:"")+ (terrainChanged?" terrainChanged":"") +(langChanged?" langChanged "+getMapLanguagePreference()+" -> "+pmapLanguage:""));

			setMapScale(mapScale);
			showTerrain = pshowTerrain;
			setMapLanguagePreference(pmapLanguage);
			mapFileChanged(true);
		}
		promptForMapUpdate();
	}

	@Override
	protected void onDestroy()
	{
		// Disables GPS, stops the memory callbacks and clears the static reference so instance()
		// returns null afterwards.
		if (gps != null)
			gps.enable(false);
		unregisterComponentCallbacks(this);
		_instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		// Each icon is set in its own try block, so a missing item does not stop the others.
		try { menu.findItem(R.id.iSearch).setIcon(android.R.drawable.ic_menu_search); } catch (Exception e) { }
		try { menu.findItem(R.id.iNavigation).setIcon(android.R.drawable.ic_menu_mylocation); } catch (Exception e) { }
		try { menu.findItem(R.id.iTourism).setIcon(android.R.drawable.ic_menu_camera); } catch (Exception e) { }
		try { menu.findItem(R.id.iMaps).setIcon(android.R.drawable.ic_menu_mapmode); } catch (Exception e) { }
		try { menu.findItem(R.id.iOverlays).setIcon(android.R.drawable.ic_menu_myplaces); } catch (Exception e) { }
		try { menu.findItem(R.id.iSettings).setIcon(android.R.drawable.ic_menu_preferences); } catch (Exception e) { }

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Map-dependent items are hidden without a map view. The save and clear route items also
		// need a route, and move overlays needs at least one own POI.
		boolean hasMapView = mapView != null;

		menu.findItem(R.id.iSearch).setVisible(hasMapView);
		menu.findItem(R.id.iNavigation).setVisible(hasMapView);

		menu.findItem(R.id.iSaveRoute).setVisible(hasMapView && route != null);
		menu.findItem(R.id.iClearRoute).setVisible(hasMapView && route != null);

		menu.findItem(R.id.iOverlays).setVisible(hasMapView);
		menu.findItem(R.id.iMoveOverlays).setVisible(hasMapView && GlobalOverlays.overlays.my.size() != 0);
		// The same item starts and stops moving mode, so its title follows the current state.
		menu.findItem(R.id.iMoveOverlays).setTitle(getString(poiMovingMode? R.string.menu_stop_move_overlays : R.string.menu_move_overlays));
		menu.findItem(R.id.iTourism).setVisible(hasMapView);

		return true;
	}

	private void actionSearch()
	{
		if (mapView == null)
			Android.showToast(this, getString(R.string.no_map_selected));
		else
		{
			startActivity(new Intent(this, SearchActivity.class));
		}
	}

	private void actionNearbyPlaces()
	{
		if (mapView == null)
			Android.showToast(this, getString(R.string.no_map_selected));
		else
		{
			startActivity(new Intent(this, NearbyPlacesActivity.class));
		}
	}

	private void actionGuidebook()
	{
		// Each map has its own asset zip. When it is missing, the user is asked whether to open
		// the maps screen instead.
		File f = App.getMapAssetsFileName(this);
		if (!f.exists())
		{
			Android.showConfirmDialog(MainActivity.this, Android.getStringRecursive(this, "error_no_guidebook"), 0, new Runnable1<Boolean>()
			{
				@Override
				public void run(Boolean value) { if (value) startActivity(new Intent(MainActivity.this, MapsActivity.class)); }
			});
			return;
		}

		Intent i = new Intent(this, HtmlActivity.class);
		i.putExtra(HtmlActivity.IntentKey.ZIP.key, f.getAbsolutePath());
		// For a map file value m, the start page is m + "/guidebook/en/index.html", and the regex
		// limits the zip to entries under m + "/guidebook/".
		i.putExtra(HtmlActivity.IntentKey.URL.key, App.getMapFile()+"/guidebook/en/index.html");
		i.putExtra(HtmlActivity.IntentKey.ZIP_REGEX.key, "^"+App.getMapFile()+"/guidebook/");
		startActivity(i);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem m)
	{
		final int id = m.getItemId();
		// Checked before the switch, so this id never reaches the regular handlers.
		if (id == MI_CRASH)
			throw new RuntimeException("Intentional crash");

		switch (id)
		{
			case R.id.iMaps:
				startActivity(new Intent(this, MapsActivity.class));
				return true;

			case R.id.iSearch: actionSearch(); return true;

			case R.id.iNearbyPlaces: actionNearbyPlaces(); return true;

			case R.id.iPlanRoute: startActivity(new Intent(this, PlanRouteActivity.class)); return true;
			// Loading accepts GeoJSON as well, but saving offers only GPX and KML.
			case R.id.iLoadRoute: FileDialog.execute(this, true, ROUTE_FORMATS + ";*.geojson;*.json", REQUEST_CODE_LOAD_ROUTE, getString(R.string.title_load_route)); return true;
			case R.id.iSaveRoute: FileDialog.execute(this, false, ROUTE_FORMATS, REQUEST_CODE_SAVE_ROUTE, getString(R.string.title_save_route)); return true;
			case R.id.iClearRoute:
				Android.showConfirmDialog(MainActivity.this, getString(R.string.confirm_clear_route), 0, new Runnable1<Boolean>()
				{
					@Override
					public void run(Boolean value) { if (value) { clearRoute(); invalidateMapView(); } }
				});
				return true;

			case R.id.iManageOverlays: startActivity(new Intent(this, ManageOverlaysActivity.class)); return true;
			case R.id.iImportOverlays: FileDialog.execute(this, true, OVERLAYS_FORMATS, REQUEST_CODE_IMPORT_OVERLAYS, getString(R.string.menu_import_overlays)); return true;
			case R.id.iHelpOnOverlays:
			{
				Intent i = new Intent(this, HtmlActivity.class);
				i.putExtra(HtmlActivity.IntentKey.PAGEID.key, HtmlActivity.PageId.OVERLAYS.ordinal());
				startActivity(i);
				return true;
			}

			case R.id.iGuidebook: actionGuidebook(); return true;

			case R.id.iMoveOverlays: setPoiMovingMode(!poiMovingMode); return true;

			case R.id.iNewPOI:
			{
				if (mapView == null) return true;
				// texts and itemid are filled in step, so a list position in the dialog indexes
				// the matching key in itemid.
				final List<String> texts = new ArrayList<String>();
				final List<String> itemid = new ArrayList<String>();

				texts.add(getString(R.string.gps_location));
				itemid.add("gps");

				texts.add(getString(R.string.screen_center));
				itemid.add("screen");

				// The search option appears only for exactly one search pin; with several pins it
				// is not clear which one to use.
				if (searchLocation != null && searchLocation.size() == 1)
				{
					texts.add(getString(R.string.search_location));
					itemid.add("search");
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.choose_location))
						.setCancelable(true)
						.setSingleChoiceItems(texts.toArray(new String[texts.size()]), -1, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								AlertDialog d = (AlertDialog) dialog;
								// In a single-choice list the clicked row becomes the checked one,
								// and that position selects the key.
								int checked = d.getListView().getCheckedItemPosition();
								String s = itemid.get(checked);
								dialog.dismiss();
								GeoPoint gp = null;
								if ("gps".equals(s))
								{
									// Without a valid fix it asks GPS to expect a location from
									// the network provider and returns without creating a POI or
									// showing a toast.
									if (gps == null || !gps.isLocationValid())
									{
										if (gps != null)
											gps.locationExpected(LocationManager.NETWORK_PROVIDER);
										return;
									}
									else gp = new GeoPoint(gps.getLocation());
								}
								else if ("screen".equals(s)) gp = mapView.getCenter();
								else if ("search".equals(s))
									if (searchLocation.size() >= 1) gp = searchLocation.get(0);
								if (gp == null)
								{
									Android.showToast(MainActivity.this, getString(R.string.invalid_location));
									return;
								}
								Android.showToast(MainActivity.this, getString(R.string.poi_created));
								POI poi = new POI();
								poi.latitude = gp.latitude;
								poi.longitude = gp.longitude;
								// The POI is added to the user's own top-level folder and saved at
								// once. The map is centred on it, and it is made the active
								// overlay for the editor that opens next.
								GlobalOverlays.overlays.my.pois.add(poi);
								GlobalOverlays.save(MainActivity.this);
								mapView.setCenter(gp.latitude, gp.longitude);
								GlobalOverlays.setActive(poi, GlobalOverlays.overlays.my);
								startActivity(new Intent(MainActivity.this, EditOverlayActivity.class));
							}
						});
				builder.create().show();
				return true;
			}

			case R.id.iSettings:
				// Request code 1 is not one of the file request codes, so on RESULT_OK the result
				// only reaches onChooseFile if it carries a file path extra. RESULT_QUIT closes
				// the app screen.
				startActivityForResult(new Intent(this, SettingsActivity.class), 1);
				return true;
		}
		return super.onOptionsItemSelected(m);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// RESULT_QUIT is checked first for every request. RESULT_OK goes to onChooseFile only when
		// a file path extra is present, and every other result goes to the superclass.
		if (resultCode == RESULT_QUIT)
			finish();
		else if (resultCode == RESULT_OK)
		{
			if (data.hasExtra(FileBrowserActivity.EXTRA_FILE_PATH_RET))
				onChooseFile(new File(data.getStringExtra(FileBrowserActivity.EXTRA_FILE_PATH_RET)), requestCode);
		}
		else super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// Back first leaves moving mode. Otherwise the task goes to the background instead of
		// finishing this activity.
		if (poiMovingMode)
			setPoiMovingMode(false);
		else moveTaskToBack(true);
	}

	@Override
	public boolean onSearchRequested()
	{
		actionSearch();
		// Returns false after opening the app's own search screen.
		return false;
	}

	/**
	 * Prompts only if both the last prompt and the maps XML's last change are more than 90 days
	 * old. The prompt time is stored before the dialog appears, so declining still suppresses
	 * prompts for another 90 days.
	 */
	private void promptForMapUpdate()
	{
		long now = System.currentTimeMillis();
		SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);
		long lastPrompt = prefs.getLong("lastUpdatePrompt", 0);

		File f = App.getMapsXml(this);
		// Without a maps XML there is nothing to update, so no prompt is shown.
		if (!f.exists())
			return;
		long mapsXmlTime = f.lastModified();

		// 90 * 24 * 3600 * 1000 = 7,776,000,000 ms, which overflows int. The leading 90L keeps the
		// whole product in long arithmetic.
		long oneQuarter = 90L * 24 * 3600 * 1000; // 90 days
		// For example, with lastPrompt 0 and the XML changed 100 days ago, the larger value is 100
		// days old, so the prompt appears.
		if (Math.max(lastPrompt, mapsXmlTime) < now - oneQuarter)
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong("lastUpdatePrompt", now);
			edit.commit();
			Android.showConfirmDialog(this, getString(R.string.prompt_check_map_updates), 0, new Runnable1<Boolean>()
			{
				@Override
				public void run(Boolean value) { if (value) startActivity(new Intent(MainActivity.this, MapsActivity.class)); }

			});
		}
	}

	// invalidate only works on the UI thread; other threads have to post
	public void invalidateMapView()
	{
		if (mapView != null)
		{
			View view = mapView.getAsView();
			if (AndroidUtil.currentThreadIsUiThread())
				view.invalidate();
			else
				view.postInvalidate();
		}
	}

	/**
	 * While true, each location update recenters the map. Dragging, zoomTo and zoomToRect clear
	 * it, and the follow button sets it.
	 */
	private boolean _gpsFollow;

	/**
	 * Static so getSystemOfUnits works without an instance. onResume refreshes it from the
	 * preferences.
	 */
	private static SystemOfUnits systemOfUnits = SystemOfUnits.METRIC;

	/**
	 * A negative version means the map cannot be loaded and the error layout is shown. A version
	 * below 3 triggers the old-format warning.
	 */
	private MapFileVersion mapFileVersion;

	public static SystemOfUnits getSystemOfUnits() { return systemOfUnits; }

	/**
	 * Collects the results that are at most maxShowDistance meters from center,
	 * at most maxShowCount items, in list order
	 */
	public static void getClosestResults(List<MapIndexResult> dest, List<MapIndexResult> poiList, GeoPoint center)
	{
		dest.clear();
		if ((poiList == null) || (center == null)) return;

		for (int i = 0; i < poiList.size(); i++)
		{
			final MapIndexResult poi = poiList.get(i);
			double d = center.distanceFrom(poi.lat, poi.lon);
			if (d <= maxShowDistance)
			{
				dest.add(poi);
				// The loop stops at the 50th match, so later entries are skipped even if they are
				// closer. The output is in list order, not sorted by distance.
				if (dest.size() >= maxShowCount) break;
			}
		}
	}

	public static void showSearchResults(List<MapIndexResult> values)
	{
		MainActivity a = instance();
		// An empty result list leaves the existing pins untouched.
		if (a == null || a.searchLocation == null || values.size() == 0)
			return;
		a.searchLocation.clear();
		for (MapIndexResult resultPOI : values)
			a.searchLocation.add(new GeoPoint(resultPOI.lat, resultPOI.lon));
		a.zoomToList(a.searchLocation);
	}

	public void setPoiMovingMode(boolean b)
	{
		// Redraws because own POIs are framed only while moving mode is on.
		poiMovingMode = b;
		invalidateMapView();
		Button bFinishMoving = findViewById(R.id.bFinishMoving);
		if (bFinishMoving != null) bFinishMoving.setVisibility(poiMovingMode? View.VISIBLE : View.GONE);
		// The hint carries the "hint_move_overlays" key so the user can suppress it permanently.
		if (poiMovingMode)
			Android.showMessageBox(this, getString(R.string.hint_move_overlays), Android.MB_ALLOW_DONT_SHOW_AGAIN | Android.MB_CANCELABLE, "hint_move_overlays");
	}

	/**
	 * Shows the follow button only when not following, GPS has a valid fix and the map controls
	 * are visible; otherwise it is hidden.
	 */
	private void set_bGPSFollow_Visibility()
	{
		ImageButton bGPSFollow = findViewById(R.id.bGPSFollow);
		if (bGPSFollow != null)
		{
			boolean show = false;
			if (!_gpsFollow && gps != null && gps.isLocationValid())
			{
				if (mapView != null && mapView.areControlsVisible())
					show = true;
			}
			bGPSFollow.setVisibility(show? View.VISIBLE : View.GONE);
		}
	}

	public void setGpsFollow(boolean b)
	{
		_gpsFollow = b;
		if (_gpsFollow && gps != null && mapView != null)
			gps.follow(mapView);
		set_bGPSFollow_Visibility();
	}

	public void bSelectMap_Click(View v)
	{
		startActivity(new Intent(this, MapsActivity.class));
	}

	public void bFinishMoving_Click(View v)
	{
		setPoiMovingMode(false);
	}

	public void bGPSFollow_Click(View v)
	{
		setGpsFollow(true);
	}

	public void bMenu_Click(View v)
	{
		try { openOptionsMenu(); } catch (Exception e) { }
	}

	/**
	 * Null before the first attempt. It is set to "no" before trying and to "yes" after a success.
	 * If the first attempt throws, it stays "no" and every later call goes straight to the
	 * superclass without the screen-size handling.
	 */
	private String menuOk = null;

	@Override
	public void openOptionsMenu()
	{
		try
		{
			if ("no".equals(menuOk))
				super.openOptionsMenu();
			else
			{
				if (menuOk == null) menuOk = "no";
				Configuration config = getResources().getConfiguration();
				// On xlarge screens the shared configuration is reported as large while the
				// superclass opens the menu, and the original screenLayout is written back
				// afterwards.
				if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)
					super.openOptionsMenu();
				else
				{
					int orig = config.screenLayout; // Get the current config
					config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE; // Tell the menu to open as if this is a large screen
					super.openOptionsMenu();
					config.screenLayout = orig; // Re-set the original config
				}
				menuOk = "yes";
			}
		}
		catch (Exception e)
		{
			Log.d("humap", "openOptionsMenu failed", e);
		}
	}

	void showHtmlFast(String title, String html)
	{
		TextView tv = new TextView(this);
		tv.setText(Html.fromHtml(html));
		// LinkMovementMethod makes the tel:, mailto: and web anchors built by onMapSymbolClick
		// clickable.
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(title).setIcon(android.R.drawable.ic_dialog_info).setView(tv)
				.setCancelable(true);
		dlg.create().show();
	}

	/**
	 * Remembers the old file, centre and zoom, then reads the new file's format version. The view
	 * is torn down and rebuilt when the version changed or force is set. A loadable file is then
	 * set on the view, and the old position is restored when the file stayed the same.
	 */
	public void mapFileChanged(boolean force)
	{
		File fn = App.getFullMapFileName(this);

		boolean hadMapView = mapView != null;
		File oldMapFile = null;
		GeoPoint center = null;
		byte zoom = 0;
		if (hadMapView)
		{
			oldMapFile = mapView.getMapFile();
			center =  mapView.getCenter();
			zoom = mapView.getZoomLevel();
		}

		MapFileVersion mfv = new MapFileVersion(fn);
		// For example, a previous version of -1 after a failed load and a new version of 3 gives a
		// rebuild; 3 and 3 rebuild only when forced.
		boolean newFileFormat = mfv.version != mapFileVersion.version;
		mapFileVersion = mfv;

		if (newFileFormat || force)
		{
			LinearLayout layout = findViewById(R.id.lMapView);
			layout.removeAllViews();
			if (mapView != null)
			{
				destroyMapView(mapView);
				mapView = null;
			}

			if (mapFileVersion.version < 0)
			{
				// Inflates the main layout again and fills tvError with one line per reason.
				// Without storage permission and with no map selected, for example, it lists those
				// two, plus internet and GPS if those are missing.
				setContentView(R.layout.main);
				TextView tvError = findViewById(R.id.tvError);
				String s = "";
				if (!hasStoragePermission)
					s += getString(R.string.permission_write_needed)+"\n";
				if (!Android.hasExternalStorage())
					s += getString(R.string.no_external_storage)+"\n";
				if ("".equals(App.getMapFile()))
					s += getString(R.string.no_map_selected)+"\n";
				else s += getString(R.string.map_load_error)+"\n";

				if (!hasInternetPermission)
					s += getString(R.string.permission_internet_needed)+"\n";
				if (!hasGpsPermission)
					s += getString(R.string.permission_gps_needed)+"\n";
				tvError.setText(s);
			}
			else
			{
				mapView = new MapView(this);
				mapView.getAsView().setClickable(true);
				mapView.getAsView().setLongClickable(true);
				mapView.enableControls(true);
				mapView.enableScaleBar(true);
				mapView.setSystemOfUnits(systemOfUnits);
				// The draw and touch listeners hold all overlay drawing and interaction. The
				// controls listener keeps the follow button in step with the controls.
				mapView.setDrawListener(new MyMapViewDrawListener());
				mapView.setTouchListener(new MyMapViewTouchListener());
				mapView.setControlsVisibilityListener(new MapView.ControlsVisibilityListener()
				{
					@Override
					public void onVisibilityChanged(MapView _mapView)
					{
						set_bGPSFollow_Visibility();
						invalidateMapView();
					}
				});

				layout.addView(mapView.getAsView());
			}
		}

		if (mapFileVersion.version >= 0)
		{
			// A different file resets the zoom to MAPVIEW_START_ZOOM and clears search results,
			// which belong to the previous map.
			if (!fn.equals(mapView.getMapFile()))
			{
				mapView.setMapFile(fn, mapFileVersion);
				mapView.setZoomLevel(MAPVIEW_START_ZOOM);
				SearchActivity.results.clear();
			}

			// After a forced rebuild of the same file, the new view first gets the start zoom
			// above and then gets back the saved centre and zoom.
			if (hadMapView && fn.equals(oldMapFile) && center != null)
			{
				mapView.setCenter(center.latitude, center.longitude);
				mapView.setZoomLevel(zoom);
			}

			// The first ".map" is removed from the name before capitalizeFirst runs, so
			// "sample.map" should give the app name followed by " (Sample)".
			title = getString(R.string.app_name)+" ("+StringUtils.capitalizeFirst(fn.getName().replaceFirst("\\.map", ""))+")";
			if (mapFileVersion.version < 3)
				Android.showMessageBox(this, "Your map has an old file format. Support for this format will cease in the upcoming releases. Please update your map.", 0, null);
		}

		set_bGPSFollow_Visibility();
	}

	public void zoomTo(GeoPoint gp)
	{
		if (mapView == null)
			return;
		// Following is switched off first, or the next GPS update would pull the view away again.
		setGpsFollow(false);
		mapView.setCenter(gp.latitude, gp.longitude);
		// The zoom never decreases here: level 12 becomes 17, while level 18 stays 18.
		mapView.setZoomLevel((byte)Math.max(mapView.getZoomLevel(), MAPVIEW_ZOOM_IN));
		invalidateMapView();
	}

	public void zoomToList(List<GeoPoint> lst)
	{
		if (mapView == null || lst == null || lst.size() == 0)
			return;
		// A single point has no extent to fit, so it takes zoomTo's fixed zoom-in; several points
		// are fitted by their bounding rectangle.
		if (lst.size() == 1)
			zoomTo(lst.get(0));
		else
		{
			GeoRect rect = new GeoRect();
			for (GeoPoint gp: lst)
				rect.include(gp.latitude, gp.longitude);
			zoomToRect(rect);
		}
	}

	private String getRenderablePoiText(String s)
	{
		// null shows the untitled string. Names longer than 35 characters become their first 34
		// characters plus an ellipsis, 35 characters in all.
		if (s == null)
			s = getString(R.string.untitled);
		else if (s.length() > 35)
			s = s.substring(0, 34)+"\u2026";
		return s;
	}

	private void drawPOI(Canvas canvas, POI poi, boolean fromMyOverlays)
	{
		// All POI paints are built once. The stroke and link paints copy the "my" fill paint so
		// they share its alignment, typeface and anti-aliasing.
		if (poiFramePaint == null)
		{
			poiTextMy_Fill = new Paint();
			poiTextMy_Fill.setAntiAlias(true);
			poiTextMy_Fill.setColor(POI_TEXT_COLOR_MY);
			poiTextMy_Fill.setStyle(Paint.Style.FILL);
			poiTextMy_Fill.setTextAlign(Paint.Align.CENTER);
			poiTextMy_Fill.setTextSize(10);
			poiTextMy_Fill.setTypeface(Typeface.DEFAULT_BOLD);

			poiTextLink_Fill = new Paint(poiTextMy_Fill);
			poiTextLink_Fill.setColor(POI_TEXT_COLOR_LINK);

			poiText_Stroke = new Paint(poiTextMy_Fill);
			poiText_Stroke.setColor(Color.WHITE);
			poiText_Stroke.setStyle(Paint.Style.STROKE);
			poiText_Stroke.setStrokeWidth(1);

			poiFramePaint = new Paint();
			poiFramePaint.setColor(POI_FRAME_COLOR);
			poiFramePaint.setStyle(Paint.Style.STROKE);
			poiFramePaint.setStrokeWidth(2);
		}

		PointF point = mapView.toPixels(poi.latitude, poi.longitude);
		// toPixels can return null while the view is not laid out yet, and then nothing is drawn.
		if (point == null)
			return;

		Symbol sym = Symbol.defaultIfNull(poi.symbol);
		// own POIs get a frame while they can be moved
		float y = sym.draw(this, canvas, point.x, point.y, poiMovingMode && fromMyOverlays? poiFramePaint : null);
		String text = getRenderablePoiText(poi.name);

		Paint tc = fromMyOverlays? poiTextMy_Fill : poiTextLink_Fill;
		float totalScaleFactor = mapView.getTotalScaleFactor();
		// The size is set on every call because the view's total scale factor can change between
		// frames.
		tc.setTextSize(10 * totalScaleFactor);
		poiText_Stroke.setTextSize(10 * totalScaleFactor);
		// ascent is negative, so subtracting it moves the baseline down by one text height and the
		// label hangs below the returned y.
		y -= tc.ascent();
		// The white stroke is drawn first and the coloured fill over it, which outlines the label
		// against the map.
		canvas.drawText(text, point.x, y, poiText_Stroke);
		canvas.drawText(text, point.x, y, tc);
	}

	/**
	 * Builds one path in screen pixels. Points closer than 10 px to the last kept point are
	 * dropped, except the final point, which is always added. The path is drawn with a thick,
	 * translucent stroke and then rewound so the shared Path can serve the next route.
	 */
	private void drawRoute(Canvas canvas, Route route)
	{
		int n = route.points.size();
		PointF prevpt = null;
		for (int i = 0; i < n; i++)
		{
			GeoPoint gp = route.points.get(i);
			PointF pt = mapView.toPixels(gp.latitude, gp.longitude);
			if (pt == null) // not initialized yet
				return;
			// For example, with the last kept point at (100,100), a point at (106,105) is about
			// 7.8 px away and is skipped, unless it is the route's last point.
			if (i != n-1 && prevpt != null && Math.hypot(pt.x-prevpt.x, pt.y-prevpt.y) < 10)
				continue;
			else if (i == 0)
				routePath.moveTo(pt.x, pt.y);
			else routePath.lineTo(pt.x, pt.y);
			prevpt = pt;
		}
		if (routePaint == null)
		{
			routePaint = new Paint();
			routePaint.setAntiAlias(true);
			routePaint.setStyle(Paint.Style.STROKE);
			routePaint.setStrokeWidth(16);
		}
		int c = Route.defaultColor;
		if (route.hasColor) c = route.color;
		// Keeps the colour but divides its alpha by four with integer division: 255 becomes 63.
		c = Color.argb(Color.alpha(c)/4, Color.red(c), Color.green(c), Color.blue(c));
		routePaint.setColor(c);

		canvas.drawPath(routePath, routePaint);
		routePath.rewind();
	}

	/**
	 * Walks depth first, visiting subfolders before the folder's own POIs. POIs outside the
	 * viewport are skipped. A false from the listener stops the whole walk, which returns false up
	 * through every level.
	 */
	private boolean enumerateVisiblePOIs(Folder folder, EnumerationListener proc)
	{
		for (Folder f: folder.folders)
			if (!enumerateVisiblePOIs(f, proc))
				return false;
		GeoRect bb = mapView.getViewport();
		// With no viewport yet, this folder's POIs are skipped, but its subfolders have already
		// been walked.
		if (bb != null)
		{
			for (POI poi: folder.pois)
				if (bb.contains(poi.latitude, poi.longitude))
					if (!proc.onObject(poi, folder))
						return false;
		}
		return true;
	}

	private boolean enumerateVisiblePOIs(EnumerationListener proc)
	{
		// The user's own overlays come first, then each linked file in list order. Later POIs are
		// drawn over earlier ones.
		if (!enumerateVisiblePOIs(GlobalOverlays.overlays.my, proc)) // my overlays
			return false;
		for (Overlays.Link link: GlobalOverlays.overlays.links)
			if (!enumerateVisiblePOIs(link.overlays, proc))
				return false;
		return true;
	}

	private void drawPOIs(final Canvas canvas)
	{
		enumerateVisiblePOIs(new EnumerationListener()
		{
			private int counter = 0;
			@Override
			public boolean onObject(Object overlay, Object parent)
			{
				// Only POIs whose parent is the top-level "my" folder get the "my" colour and
				// frame. POIs in its subfolders have a subfolder as parent and are drawn in the
				// link colour.
				drawPOI(canvas, (POI)overlay, parent == GlobalOverlays.overlays.my);
				counter++;
				// Returning false after the 100th POI ends the enumeration.
				return counter < DRAW_MAX_POI;
			}
		});
	}

	private void drawFolderRoutes(Canvas canvas, Folder folder)
	{
		for (Folder f: folder.folders)
			drawFolderRoutes(canvas, f);
		// Draw in FIFO order. Route loaded later is on top.
		for (Route route: folder.routes)
			drawRoute(canvas, route);
	}

	/**
	 * Sets the layer order: the stored route at the bottom, then overlay routes, then POIs on top.
	 */
	protected void drawOverlays(Canvas canvas)
	{
		if (route != null)
			drawRoute(canvas, route);
		drawFolderRoutes(canvas, GlobalOverlays.overlays.my);
		for (Overlays.Link link: GlobalOverlays.overlays.links)
			drawFolderRoutes(canvas, link.overlays);
		drawPOIs(canvas);
	}

	/**
	 * Shared by every drawRoute call and rewound after each route.
	 */
	private Path routePath = new Path();
	private Paint routePaint = null;
	private Route route;

	public Route getRoute()
	{
		return route;
	}

	/**
	 * Removes the name and description and forces magenta, so the loaded route stands out from
	 * overlay routes.
	 */
	private void setRouteStyle()
	{
		route.name = null;
		route.description = null;
		route.hasColor = true;
		route.color = Color.MAGENTA;
	}

	private void loadRoute()
	{
		SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);
		// An empty or invalid string makes the JSON parsing throw, which leaves route null.
		String json = prefs.getString("route.json", "");
		try
		{
			route = new Route();
			route.fromJson(new JSONObject(json));
			setRouteStyle();
		}
		catch (Exception e)
		{
			route = null;
		}
	}

	private void saveRoute()
	{
		SharedPreferences.Editor e = getSharedPreferences("main", MODE_PRIVATE).edit();
		// A null route is stored as "", which loadRoute turns back into null.
		e.putString("route.json", route == null ? "" : route.toJson().toString());
		e.commit();
	}

	private void routeChanged()
	{
		saveRoute();
	}

	public void clearRoute()
	{
		route = null;
		routeChanged();
	}

	/**
	 * Reads the whole stream, tries XML (GPX or KML) first and GeoJSON second. It accepts the data
	 * only if it holds exactly one route. On failure it returns false and the current route is
	 * kept; on success the route replaces the old one, is restyled and is saved. The caller closes
	 * the stream.
	 */
	public boolean loadRouteFromStream(InputStream stream)
	{
		Folder folder = new Folder();
		byte[] data;
		try
		{
			data = StringUtils.readAllBytes(stream);
		}
		catch (Exception e)
		{
			Log.d("humap", "Cannot read route stream as bytes", e);
			return false;
		}
		try
		{
			folder.loadXml(data);
		}
		catch (Exception e)
		{
			try
			{
				folder.loadGeoJSON(data);
			}
			catch (Exception e2)
			{
				try
				{
					Log.d("humap", "Could not parse route", e2);
					return false;
				}
				catch (Exception e3)
				{
					Log.d("humap", "Cannot read route stream as bytes", e3);
					return false;
				}
			}
		}
		ArrayList<Route> routes = new ArrayList<Route>();
		folder.collectAllElements(null, routes);
		// Zero routes or several routes are both rejected.
		if (routes.size() != 1)
			return false;
		route = routes.get(0);
		setRouteStyle();
		routeChanged();
		return true;
	}

	public boolean loadRouteFromFile(File f)
	{
		try
		{
			// Buffered because the stream is read to the end in one go. A failing read or close
			// goes to the catch and returns false.
			InputStream stream = new BufferedInputStream(new FileInputStream(f));
			boolean ok = loadRouteFromStream(stream);
			stream.close();
			return ok;
		}
		catch (Exception e)
		{
			Log.d("HuMap", "Error loading route from file: "+e);
			return false;
		}
	}

	public void zoomToRect(GeoRect bb)
	{
		if (mapView != null && bb != null)
		{
			setGpsFollow(false);
			mapView.setCenter(bb.latcenter(), bb.loncenter());
			// The zoom is fitted to the view width and the longitude span only. A result below 1
			// leaves the zoom unchanged, and a larger result is capped: 19 becomes 17, while 12
			// stays 12.
			byte zoom = MercatorProjection.getZoomToFit(mapView.getAsView().getWidth(), bb.latcenter(), bb.lonspan(), mapView.getTileSize());
			if (zoom >= 1) mapView.setZoomLevel((byte)Math.min(MAPVIEW_ZOOM_IN, zoom));
			invalidateMapView();
		}
	}

	private RectF poiGetHitRect(POI poi)
	{
		PointF pt = mapView.toPixels(poi.latitude, poi.longitude);
		// Uses the same default symbol as drawPOI, so the hit area matches what is drawn.
		return Symbol.defaultIfNull(poi.symbol).getHitTestRect(this, pt.x, pt.y);
	}

	/**
	 * overlay and parent are set when a POI is hit, mapSymbol when a tile symbol is hit. All stay
	 * null for a miss.
	 */
	private static class POIHitTest
	{
		public POI overlay;
		public ClickableSymbol mapSymbol;
		public Folder parent;
	}

	/**
	 * Walks the same visible POIs as drawPOIs, with the same limit of 100, and keeps overwriting
	 * the result. The last POI hit wins, which is the one drawn on top. Map symbols are checked
	 * only when no POI was hit.
	 */
	private POIHitTest poiHitTest(final float x, final float y)
	{
		final POIHitTest result = new POIHitTest();
		enumerateVisiblePOIs(new EnumerationListener()
		{
			private int counter = 0;
			@Override
			public boolean onObject(Object _overlay, Object _parent)
			{
				POI poiHit = (POI)_overlay;
				RectF r = poiGetHitRect(poiHit);
				if (r.contains(x, y))
				{
					result.overlay = poiHit;
					result.parent = (Folder)_parent;
				}
				counter++;
				return counter < DRAW_MAX_POI;
			}
		});

		// no overlay was hit: try the clickable symbols of the map tile
		if (result.overlay == null && clickableSymbols && mapSupportsClickableSymbols())
		{
			GeoPoint gp = mapView.fromPixels(x, y);
			if (gp == null)
				return result; // not initialized yet
			// Finds the tile under the touch at the current zoom, and returns with no symbol when
			// the coordinates fall outside the tile grid.
			int tileX = MercatorProjection.longitudeToTileX(gp.longitude, mapView.getZoomLevel());
			int tileY = MercatorProjection.latitudeToTileY(gp.latitude, mapView.getZoomLevel());
			if (!Tile.areValidCoords(tileX, tileY, mapView.getZoomLevel()))
				return result;
			Tile tile = new Tile(tileX, tileY, mapView.getZoomLevel(), mapView.getTileSize());
			// The tile cache is tried with both values of the Job flag, because the cached tile
			// may have been stored under either.
			TileBitmap mtb = mapView.getTileCache().get(new Job(tile, false));
			if (mtb == null)
				mtb = mapView.getTileCache().get(new Job(tile, true));
			if (mtb == null)
				return result;
			List<ClickableSymbol> mapSyms = mtb.getClickableSymbols();
			// Searching backwards means the first hit is the symbol drawn last.
			for (int i = mapSyms.size()-1; i >= 0; i--) // last symbol is on top
			{
				ClickableSymbol cs = mapSyms.get(i);
				// the restaurant symbol's hit rect is used for all symbols
				PointF pt = mapView.toPixels(cs.geoLocation.latitude, cs.geoLocation.longitude);
				RectF r = Symbol.RESTAURANT.getHitTestRect(this, pt.x, pt.y);
				if (r.contains(x, y))
				{
					result.mapSymbol = cs;
					break;
				}
			}
		}

		return result;
	}

	private void onOverlayClick(Object overlay, Object _parent)
	{
		// The parent may be a Folder or an Overlays.Link; a link is resolved to its overlay folder
		// before the overlay is made active.
		Folder parent = (_parent instanceof Folder)? (Folder)_parent : ((Overlays.Link)_parent).overlays;
		GlobalOverlays.setActive(overlay, parent);
		Intent i = new Intent(this, ViewOverlayActivity.class);
		i.putExtra("caller", "MainActivity");
		startActivity(i);
	}

	private static String getTag(List<Tag> tags, String key)
	{
		// The first matching key wins. A missing key gives "", which the callers test for.
		for (Tag tag: tags)
			if (key.equals(tag.key))
				return tag.value;
		return "";
	}

	private String translateTagValue(String s)
	{
		// Only "yes", "no" and "limited" are translated; any other value is shown as it is.
		if ("yes".equals(s)) return getString(R.string.tag_value_yes);
		if ("no".equals(s)) return getString(R.string.tag_value_no);
		if ("limited".equals(s)) return getString(R.string.tag_value_limited);
		return s;
	}

	/**
	 * Builds an HTML summary from the symbol's tags. An empty tag adds no line, each value is
	 * escaped with htmlEntities, and phone, email and website become links. The title falls back
	 * to the classification, then to the untitled string. With no lines at all, the no-info text
	 * is shown.
	 */
	private void onMapSymbolClick(ClickableSymbol mapSym)
	{
		if (clickableSymbols && mapSupportsClickableSymbols())
		{
			String name = getTag(mapSym.tags, "name");
			String classification;
			{
				int res = MapIndexResult.getClassificationResource(mapSym.tags);
				// A negative resource id means no classification is known, which leaves it empty.
				classification = res >= 0? getString(res) : "";
			}
			if ("".equals(name))
			{
				if ("".equals(classification))
					classification = getString(R.string.untitled);
				name = classification;
			}
			String openingHours = getTag(mapSym.tags, "opening_hours");
			String email = getTag(mapSym.tags, "email");
			String phone = getTag(mapSym.tags, "phone");
			String website = getTag(mapSym.tags, "website");

			// translate wikipedia
			if (website.length() >= 4 && website.charAt(2) == ':')
				website = "https://"+website.substring(0, 2)+".wikipedia.org/wiki/"+website.substring(3);
			// translate www.
			if (website.startsWith("www."))
				website = "http://"+website;

			// Up to three rows of line numbers are joined with single spaces.
			String lines = getTag(mapSym.tags, "lines");
			String lines2 = getTag(mapSym.tags, "lines_row2");
			if (!"".equals(lines2)) lines += " "+lines2;
			String lines3 = getTag(mapSym.tags, "lines_row3");
			if (!"".equals(lines3)) lines += " "+lines3;

			String surveyDate = getTag(mapSym.tags, "date");
			// A date value of fewer than 10 characters is dropped.
			if (surveyDate.length() < 10)
				surveyDate = "";

			String fee = getTag(mapSym.tags, "fee");
			String ele = getTag(mapSym.tags, "ele");
			String capacity = getTag(mapSym.tags, "capacity");
			String covered = getTag(mapSym.tags, "covered");
			String wheelchair = getTag(mapSym.tags, "wheelchair");

			StringBuilder sb = new StringBuilder();
			// The classification is shown in italics only when it differs from the title, so it is
			// not repeated when it already serves as the name.
			if (!classification.equals(name))
			{
				sb.append("<em>");
				sb.append(StringUtils.htmlEntities(classification));
				sb.append("</em><br/>\n");
			}
			if (!"".equals(surveyDate))
			{
				sb.append("<em>");
				sb.append(getString(R.string.poi_survey_date));
				sb.append(": ");
				sb.append(StringUtils.htmlEntities(surveyDate));
				sb.append("</em><br/>\n");
			}
			if (!"".equals(ele))
			{
				sb.append(getString(R.string.poi_ele));
				sb.append(": ");
				sb.append(StringUtils.htmlEntities(ele));
				sb.append("m<br/>\n");
			}
			if (!"".equals(openingHours))
			{
				sb.append(getString(R.string.poi_opening_hours));
				sb.append(": ");
				sb.append(StringUtils.htmlEntities(openingHours));
				sb.append("<br/>\n");
			}
			if (!"".equals(fee))
			{
				sb.append(getString(R.string.poi_fee));
				sb.append(": ");
				sb.append(StringUtils.htmlEntities(translateTagValue(fee)));
				sb.append("<br/>\n");
			}
			if (!"".equals(capacity))
			{
				sb.append(getString(R.string.poi_capacity));
				sb.append(": ");
				sb.append(StringUtils.htmlEntities(capacity));
				sb.append("<br/>\n");
			}
			if (!"".equals(covered))
			{
				sb.append(getString(R.string.poi_covered));
				sb.append(": ");
				sb.append(StringUtils.htmlEntities(translateTagValue(covered)));
				sb.append("<br/>\n");
			}
			if (!"".equals(wheelchair))
			{
				sb.append(getString(R.string.poi_wheelchair));
				sb.append(": ");
				sb.append(StringUtils.htmlEntities(translateTagValue(wheelchair)));
				sb.append("<br/>\n");
			}
			if (!"".equals(lines))
			{
				sb.append(getString(R.string.poi_lines));
				sb.append(": ");
				sb.append(StringUtils.htmlEntities(lines));
				sb.append("<br/>\n");
			}
			if (!"".equals(phone))
			{
				sb.append(getString(R.string.poi_phone));
				sb.append(": <a href='tel:");
				sb.append(StringUtils.htmlEntities(phone));
				sb.append("'>");
				sb.append(StringUtils.htmlEntities(phone));
				sb.append("</a><br/>\n");
			}
			if (!"".equals(email))
			{
				sb.append(getString(R.string.poi_email));
				sb.append(": <a href='mailto:");
				sb.append(StringUtils.htmlEntities(email));
				sb.append("'>");
				sb.append(StringUtils.htmlEntities(email));
				sb.append("</a><br/>\n");
			}
			if (!"".equals(website))
			{
				sb.append(getString(R.string.poi_website));
				sb.append(": <a href='");
				sb.append(StringUtils.htmlEntities(website));
				sb.append("'>");
				sb.append(StringUtils.htmlEntities(website));
				sb.append("</a><br/>\n");
			}
			if (sb.length() == 0)
				sb.append(getString(R.string.poi_no_info));

			showHtmlFast(name, sb.toString());
		}
	}

	/**
	 * Handles only down, move and up and consumes every other action. It returns false while a POI
	 * is grabbed, dragged or released, and true otherwise.
	 */
	protected class MyMapViewTouchListener implements MapView.TouchListener
	{
		private float downX = 0;
		private float downY = 0;
		@Override
		public boolean handleTouchEvent(MapView view, MotionEvent e)
		{
			int action = e.getActionMasked();

			if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)
				return true;

			float x = e.getX();
			float y = e.getY();

			// The distance is measured from where the finger went down.
			double dist = Math.hypot(x - downX, y - downY);

			// Hit testing is done only on down and up, not on every move.
			boolean needTest = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP;
			POIHitTest poiHitTest = needTest? poiHitTest(x, y) : null;
			boolean hitPOI = poiHitTest != null && (poiHitTest.overlay != null || poiHitTest.mapSymbol != null);

			boolean consume = true;

			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
					steadyClick = true;
					// Each press starts as steady. A hit on an own top-level POI in moving mode
					// grabs it. A press on empty map starts the long-press timer when the
					// preference allows it.
					if (hitPOI)
					{
						if (poiMovingMode && poiHitTest.overlay != null && poiHitTest.parent == GlobalOverlays.overlays.my)
						{
							poiMoved = poiHitTest.overlay;
							PointF p = mapView.toPixels(poiMoved.latitude, poiMoved.longitude);
							// The offset from the POI's pixel to the finger is kept so the POI
							// follows the finger without jumping.
							poiMovedDelta = new PointF(e.getX() - p.x, e.getY() - p.y);
							consume = false;
						}
					}
					else if (longPressMenu)
						longClickHandler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
					break;

				case MotionEvent.ACTION_UP:
					longClickHandler.removeMessages(0);
					if (poiMoved != null)
					{
						// The overlays are saved once per drag, on release, and not on every move.
						GlobalOverlays.save(MainActivity.this);
						consume = false;
					}
					poiMoved = null;
					// A tap counts only if the finger never moved more than 5 px and moving mode
					// is off. A POI hit wins over a map symbol.
					if (hitPOI && steadyClick && !poiMovingMode)
					{
						if (poiHitTest.overlay != null) onOverlayClick(poiHitTest.overlay, poiHitTest.parent);
						else if (poiHitTest.mapSymbol != null) onMapSymbolClick(poiHitTest.mapSymbol);
					}
					break;

				case MotionEvent.ACTION_MOVE:
					// For example, with a press at (100,100), a move to (104,103) is exactly 5 px
					// and keeps the press steady, while (104,104) is about 5.66 px and ends it.
					// That stops following and cancels the long press.
					if (steadyClick && dist > 5)
					{
						steadyClick = false;
						setGpsFollow(false);
						longClickHandler.removeMessages(0);
					}
					if (poiMoved != null)
					{
						// Subtracts the grab offset before converting back to coordinates; a null
						// coordinate leaves the POI where it was.
						float pixelX = e.getX() - poiMovedDelta.x;
						float pixelY = e.getY() - poiMovedDelta.y;
						GeoPoint gp = mapView.fromPixels(pixelX, pixelY);
						if (gp != null)
						{
							poiMoved.latitude = gp.latitude;
							poiMoved.longitude = gp.longitude;
							invalidateMapView();
						}
						consume = false;
					}
					break;
			}

			if (action == MotionEvent.ACTION_DOWN)
			{
				// Updated after the switch, so a down event measures against the previous press,
				// which its branch never uses.
				downX = x;
				downY = y;
			}
			return consume;
		}
	}

	/**
	 * Draws the overlays first, then the GPS accuracy circle and marker, then the search pins, and
	 * the title panel last so it stays on top.
	 */
	protected class MyMapViewDrawListener implements MapView.DrawListener
	{
		private Paint accuracyStrokePaint;
		private Paint accuracyFillPaint;
		private TextPaint titlePaint;
		private Paint titleBackgroundPaint;
		@Override
		public void onDraw(MapView _mapView, Canvas canvas)
		{
			drawOverlays(canvas);

			Location gpsLocation = gps != null? gps.getLocation() : null;
			if (gpsLocation != null)
			{
				PointF pixel = mapView.toPixels(gpsLocation.getLatitude(), gpsLocation.getLongitude());
				if (pixel!= null)
				{
					boolean hasBearing = gps.hasBearing();
					boolean isAzimuthValid = gps.isAzimuthValid();
					// Bearing comes from the GPS fix when it has one. Otherwise the compass
					// azimuth in radians is converted to degrees, and without either the value is
					// 0.
					float bearing = hasBearing ? gpsLocation.getBearing() : isAzimuthValid? (float)Math.toDegrees(gps.getAzimuth()) : 0;
					if (gps.isLocationValid() && gps.hasAccuracy() && drawAccuracyCircle)
					{
						float accuracyInMeters = gps.getAccuracyMeters();
						// The radius is converted to pixels at the fix's latitude, because the
						// map's metres-per-pixel depends on latitude.
						float pixelAccuracy = (float)mapView.metersToPixels(accuracyInMeters, gpsLocation.getLatitude());
						if (accuracyStrokePaint == null)
						{
							accuracyStrokePaint = new Paint();
							accuracyStrokePaint.setStyle(Paint.Style.STROKE);
							accuracyStrokePaint.setAntiAlias(true);
							accuracyStrokePaint.setColor(Color.argb(96, 0, 0, 128));
							float strokeWidth2dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
							accuracyStrokePaint.setStrokeWidth(strokeWidth2dip);
						}
						if (accuracyFillPaint == null)
						{
							accuracyFillPaint = new Paint();
							accuracyFillPaint.setStyle(Paint.Style.FILL);
							accuracyFillPaint.setAntiAlias(true);
							accuracyFillPaint.setColor(Color.argb(20, 0, 0, 128));
						}

						// fill
						canvas.drawCircle(pixel.x, pixel.y, pixelAccuracy, accuracyFillPaint);
						// outline
						canvas.drawCircle(pixel.x, pixel.y, pixelAccuracy, accuracyStrokePaint);
					}

					Bitmap bitmap;
					// The disabled cross marks an invalid fix, the green arrow a GPS bearing and
					// the red arrow a compass azimuth. The plain cross is used when no direction
					// is known.
					if (!gps.isLocationValid())
						bitmap = bmGPSCrossDisabled;
					else if (hasBearing)
						bitmap = bmArrowGreen;
					else if (isAzimuthValid)
						bitmap = bmArrowRed;
					else bitmap = bmGPSCross;

					Matrix m = new Matrix();
					// Moves the bitmap's centre to the origin, rotates it there and then moves it
					// to the fix. A 32x32 bitmap, for example, is shifted by -16,-16 before
					// rotating.
					m.postTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
					m.postRotate(bearing);
					m.postTranslate(pixel.x, pixel.y);
					canvas.drawBitmap(bitmap, m, null);
				}
			}

			if (searchLocation != null)
				for (int i = 0; i < searchLocation.size(); i++)
				{
					GeoPoint gp = searchLocation.get(i);
					PointF pixel = mapView.toPixels(gp.latitude, gp.longitude);
					// Stops at the first point that cannot be projected, because the view is not
					// ready for the rest either.
					if (pixel == null) // not initialized yet
						break;
					Bitmap bitmap = bmPin;
					// Drawn with its top one bitmap height above the point, so the pin's bottom
					// edge, at its left corner, rests on the location.
					canvas.drawBitmap(bitmap, pixel.x, pixel.y - bitmap.getHeight(), null);
				}
			if (showCoords || mapView.areControlsVisible())
			{
				if (titlePaint == null)
				{
					titlePaint = new TextPaint();
					titlePaint.setAntiAlias(true);
					titlePaint.setColor(Color.BLACK);
					titlePaint.setTextSize(Android.dipToPixels(MainActivity.this, 14));

					titleBackgroundPaint = new Paint();
					titleBackgroundPaint.setColor(Color.argb(160, 255, 255, 255));
					titleBackgroundPaint.setStyle(Paint.Style.FILL);
				}
				String s = title;
				// With coordinates on, lines are added for GPS location, screen centre, speed and
				// altitude; each shows the unknown string when its data is missing.
				if (showCoords)
				{
					GeoPoint pt = mapView.getCenter();
					Location location = gps != null? gps.getLocation() : null;
					s += String.format("\n" +getString(R.string.gps_location)+": %s\n" +getString(R.string.screen_center) +": %s\n" +getString(R.string.speed) +": %s, " +getString(R.string.altitude) +": %s",
							location == null? getString(R.string.unknown) : GeoPoint.format(location.getLatitude(), location.getLongitude()),
							pt == null? getString(R.string.unknown) : GeoPoint.format(pt.latitude, pt.longitude),
							location == null? getString(R.string.unknown) : systemOfUnits.formatSpeed(location.getSpeed()),
							location == null? getString(R.string.unknown) : systemOfUnits.formatDistance(location.getAltitude())
							);
				}
				// StaticLayout wraps the text to the canvas width. The background rectangle is
				// sized to the layout's height so it covers every line.
				StaticLayout layout = new StaticLayout(s, titlePaint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				canvas.drawRect(0f, 0f, canvas.getWidth(), layout.getHeight(), titleBackgroundPaint);
				layout.draw(canvas);
			}
		}
	}
}
