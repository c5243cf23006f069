/*
 * Stand-in for the map renderer's MapView: a plain android View that keeps a Web Mercator centre
 * and zoom, pans on drag, shows and hides its controls, and lets its DrawListener draw on a plain
 * background. It draws no map, no controls and no scale bar.
 */
package org.mapsforge.map.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import hu.welralio.humap.model.GeoPoint;
import hu.welralio.humap.model.GeoRect;
import hu.welralio.mapsforgeintf.MapActivity;
import hu.welralio.mapsforgeintf.MapFileVersion;
import hu.welralio.mapsforgeintf.SystemOfUnits;
import hu.welralio.utils.IRandomAccessFile;
import hu.welralio.utils.MyRandomAccessFile;
import hu.welralio.utils.RAAReader;

import java.io.File;

import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.header.MapFileInfo;

public class MapView extends View {
	public interface DrawListener {
		void onDraw(MapView mapView, Canvas canvas);
	}

	/** Sees every touch first; returning true lets the view pan the map. */
	public interface TouchListener {
		boolean handleTouchEvent(MapView mapView, MotionEvent event);
	}

	public interface ControlsVisibilityListener {
		void onVisibilityChanged(MapView mapView);
	}

	public enum ControlsVisibility {
		HIDDEN, VISIBLE_WITH_TIMEOUT
	}

	private static final byte ZOOM_MAX = 22;
	private static final long CONTROLS_TIMEOUT_MS = 3000;
	private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable hideControls = new Runnable() {
		@Override
		public void run() {
			showControls(ControlsVisibility.HIDDEN);
		}
	};

	private GeoPoint center;
	private byte zoomLevel;
	private float userScaleFactor = 1;
	private File mapFile;
	private MapFileInfo mapFileInfo;
	private DrawListener drawListener;
	private TouchListener touchListener;
	private ControlsVisibilityListener controlsVisibilityListener;
	private boolean controlsEnabled;
	private boolean controlsVisible;
	private float lastX;
	private float lastY;

	public MapView(Context context) {
		super(context);
		if (context instanceof MapActivity) {
			((MapActivity) context).registerMapView(this);
		}
	}

	public View getAsView() {
		return this;
	}

	public void setDrawListener(DrawListener drawListener) {
		this.drawListener = drawListener;
	}

	public void setTouchListener(TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	public void setControlsVisibilityListener(ControlsVisibilityListener listener) {
		this.controlsVisibilityListener = listener;
	}

	/** Opens the map file (version null: read it here) and centres on its bounding box. */
	public void setMapFile(File file, MapFileVersion version) {
		mapFile = file;
		mapFileInfo = new MapFileInfo();
		GeoPoint boxCentre = readBoundingBoxCentre(file, version != null ? version : new MapFileVersion(file));
		if (boxCentre != null) {
			center = boxCentre;
		} else if (center == null) {
			center = new GeoPoint(0, 0);
		}
		invalidate();
	}

	/** The centre of the header's bounding box (microdegrees at byte 44), or null. */
	private static GeoPoint readBoundingBoxCentre(File file, MapFileVersion version) {
		if (version.version < 0) {
			return null;
		}
		try {
			IRandomAccessFile in = version.compressed ? new RAAReader(file, 0) : new MyRandomAccessFile(file, "r");
			try {
				byte[] b = new byte[16];
				in.seek(44);
				if (in.read(b, 0, 16) != 16) {
					return null;
				}
				int[] v = new int[4];
				for (int i = 0; i < 16; i++) {
					v[i / 4] = (v[i / 4] << 8) | (b[i] & 0xff);
				}
				return new GeoPoint((v[0] + v[2]) * 0.0000005, (v[1] + v[3]) * 0.0000005);
			} finally {
				in.close();
			}
		} catch (Throwable e) {
			return null;
		}
	}

	public File getMapFile() {
		return mapFile;
	}

	public MapFileInfo getMapFileInfo() {
		return mapFileInfo;
	}

	public TileCache getTileCache() {
		// The stand-in renders no tiles.
		return job -> null;
	}

	/**
	 * This stub always answers false, whatever the map file; the real view's answer depends on
	 * whether its tiles come from an online source.
	 */
	public boolean requiresInternetConnection() {
		return false;
	}

	public void setCenter(double latitude, double longitude) {
		center = new GeoPoint(Math.max(-85.05112878, Math.min(85.05112878, latitude)), longitude);
		invalidate();
	}

	public GeoPoint getCenter() {
		return center;
	}

	public void setZoomLevel(byte zoomLevel) {
		this.zoomLevel = (byte) Math.max(0, Math.min(ZOOM_MAX, zoomLevel));
		invalidate();
	}

	public byte getZoomLevel() {
		return zoomLevel;
	}

	public void setUserScaleFactor(float userScaleFactor) {
		this.userScaleFactor = userScaleFactor;
		invalidate();
	}

	public float getTotalScaleFactor() {
		return DisplayModel.getDeviceScaleFactor() * userScaleFactor;
	}

	public int getTileSize() {
		return Math.round(256 * getTotalScaleFactor());
	}

	private double mapSize() {
		return (double) getTileSize() * (1L << zoomLevel);
	}

	private static double longitudeToX(double longitude, double mapSize) {
		return (longitude + 180) / 360 * mapSize;
	}

	private static double latitudeToY(double latitude, double mapSize) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mapSize;
	}

	private boolean hasProjection() {
		return center != null && getWidth() > 0 && getHeight() > 0;
	}

	/** Screen pixel of a position, or null before the view has a size and a centre. */
	public PointF toPixels(double latitude, double longitude) {
		if (!hasProjection()) {
			return null;
		}
		double size = mapSize();
		double x = longitudeToX(longitude, size) - longitudeToX(center.longitude, size) + getWidth() / 2.0;
		double y = latitudeToY(latitude, size) - latitudeToY(center.latitude, size) + getHeight() / 2.0;
		return new PointF((float) x, (float) y);
	}

	/** Position at a screen pixel, or null before the view has a size and a centre. */
	public GeoPoint fromPixels(float x, float y) {
		if (!hasProjection()) {
			return null;
		}
		double size = mapSize();
		double mx = longitudeToX(center.longitude, size) + x - getWidth() / 2.0;
		double my = latitudeToY(center.latitude, size) + y - getHeight() / 2.0;
		double longitude = mx / size * 360 - 180;
		double latitude = 90 - 360 * Math.atan(Math.exp((my / size - 0.5) * 2 * Math.PI)) / Math.PI;
		return new GeoPoint(latitude, longitude);
	}

	public GeoRect getViewport() {
		GeoPoint topLeft = fromPixels(0, 0);
		if (topLeft == null) {
			return null;
		}
		GeoPoint bottomRight = fromPixels(getWidth(), getHeight());
		return new GeoRect(bottomRight.latitude, topLeft.longitude, topLeft.latitude, bottomRight.longitude);
	}

	public double metersToPixels(double meters, double latitude) {
		return meters / (Math.cos(Math.toRadians(latitude)) * EARTH_CIRCUMFERENCE / mapSize());
	}

	public void enableControls(boolean enable) {
		controlsEnabled = enable;
		invalidate();
	}

	/**
	 * This stub ignores the flag and never shows a scale bar, whereas the real view shows or hides
	 * one.
	 */
	public void enableScaleBar(boolean enable) {
	}

	/**
	 * This stub ignores the units; the real view uses them to label its scale bar.
	 */
	public void setSystemOfUnits(SystemOfUnits systemOfUnits) {
	}

	public boolean areControlsVisible() {
		return controlsVisible;
	}

	/** VISIBLE_WITH_TIMEOUT shows the controls and hides them again after a while. */
	public void showControls(ControlsVisibility visibility) {
		handler.removeCallbacks(hideControls);
		boolean visible = controlsEnabled && visibility == ControlsVisibility.VISIBLE_WITH_TIMEOUT;
		if (visible) {
			handler.postDelayed(hideControls, CONTROLS_TIMEOUT_MS);
		}
		if (visible != controlsVisible) {
			controlsVisible = visible;
			invalidate();
			if (controlsVisibilityListener != null) {
				controlsVisibilityListener.onVisibilityChanged(this);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean pan = touchListener == null || touchListener.handleTouchEvent(this, event);
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				showControls(ControlsVisibility.VISIBLE_WITH_TIMEOUT);
				break;
			case MotionEvent.ACTION_MOVE:
				if (pan && center != null && (x != lastX || y != lastY)) {
					GeoPoint moved = fromPixels(getWidth() / 2f - (x - lastX), getHeight() / 2f - (y - lastY));
					if (moved != null) {
						setCenter(moved.latitude, moved.longitude);
					}
				}
				break;
			default:
				break;
		}
		lastX = x;
		lastY = y;
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xfff2efe9);
		if (drawListener != null) {
			drawListener.onDraw(this, canvas);
		}
	}

	public void onPause() {
		handler.removeCallbacks(hideControls);
	}

	public void onResume() {
		if (controlsVisible) {
			handler.postDelayed(hideControls, CONTROLS_TIMEOUT_MS);
		}
		invalidate();
	}

	public void destroyAll() {
		handler.removeCallbacks(hideControls);
		drawListener = null;
		touchListener = null;
		controlsVisibilityListener = null;
	}
}
