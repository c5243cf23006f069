/*
 * Lists the waypoint icons, each pairing a GPX symbol name and optional alias names with a square
 * bitmap loaded from mapsforge's bundled symbols and a hotspot. The hotspot gives, as fractions of
 * width and height, which pixel sits on the map point. A static table of lower-cased names serves
 * gpxDecode. getRect places the bitmap so its hotspot lands on the given screen point.
 * getHitTestRect grows that rectangle to a minimum touch size, and draw paints the bitmap with
 * that optional outline.
 */
package hu.welralio.humap.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import hu.welralio.utils.Android;

import java.util.HashMap;
import java.util.Locale;

import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.renderinstruction.RenderInstruction;

public enum Symbol {
	BANK("Bank", "bank"),
	BAR("Bar", "pub"),
	BLOCK_BLUE("Block, Blue", "block?replaceAll=123456/0000ff"),
	BLOCK_GREEN("Block, Green", "block?replaceAll=123456/00a000"),
	BLOCK_RED("Block, Red", "block?replaceAll=123456/ff0000"),
	CAMPGROUND("Campground", "campSite"),
	CHURCH("Church","church"),
	CINEMA("Movie Theater", "cinema"),
	DRINKING_WATER("Drinking Water", "drinking_water"),
	FAST_FOOD("Fast Food", "fastfood"),
	/**
	 * Hotspot 0.05, 0.9 anchors the flag near its left edge and close to its bottom, where the
	 * pole meets the ground.
	 */
	FLAG_BLUE("Flag, Blue", "flag?replaceAll=123456/0000ff", null, 0.05f, 0.9f),
	FLAG_GREEN("Flag, Green", "flag?replaceAll=123456/00a000", null, 0.05f, 0.9f),
	FLAG_RED("Flag, Red", "flag?replaceAll=123456/ff0000", null, 0.05f, 0.9f),
	GAS_STATION("Gas Station", "petrolStation"),
	GEOCACHE("Geocache", "geocache", new String[] { "Geocache Found", "Letterbox Hybrid" }),
	HOTEL("Lodge", "hotel", new String[] { "Lodging" }),
	HUNTING_STAND("Tree Stand", "hunting_stand"),
	INFORMATION("Information", "information"),
	MEDICAL("Medical Facility", "hospital"),
	MUSEUM("Museum", "museum"),
	PARKING("Parking Area", "parking"),
	PEAK("Summit", "peak"),
	PHARMACY("Pharmacy", "pharmacy"),
	PIN_AMBER("Pin, Amber", "pin?replaceAll=123456/808000", new String[] { "Navaid, Amber" }, 0.3f, 0.9f),
	PIN_BLACK("Pin, Black", "pin?replaceAll=123456/000000", new String[] { "Navaid, Black" }, 0.3f, 0.9f),
	PIN_BLUE("Pin, Blue", "pin?replaceAll=123456/0000ff", new String[] { "Navaid, Blue" }, 0.3f, 0.9f),
	PIN_GREEN("Pin, Green", "pin?replaceAll=123456/00a000", new String[] { "Navaid, Green" }, 0.3f, 0.9f),
	PIN_ORANGE("Pin, Orange", "pin?replaceAll=123456/ff8000", new String[] { "Navaid, Orange" }, 0.3f, 0.9f),
	PIN_RED("Pin, Red", "pin?replaceAll=123456/ff0000", new String[] { "Navaid, Red" }, 0.3f, 0.9f),
	PIN_VIOLET("Pin, Violet", "pin?replaceAll=123456/ff00ff", new String[] { "Navaid, Violet" }, 0.3f, 0.9f),
	PIN_WHITE("Pin, White", "pin?replaceAll=123456/ffffff", new String[] { "Navaid, White" }, 0.3f, 0.9f),
	POST_OFFICE("Post Office", "postoffice"),
	RESTAURANT("Restaurant", "restaurant"),
	SCHOOL("School", "school"),
	STORE("Convenience Store", "supermarket", new String[] {"Department Store", "Shopping Center"}),
	TELEPHONE("Telephone", "telephone"),
	THEATER("Live Theater", "theatre"),
	TOILETS("Restroom", "toilets"),
	TOWER("Tall Tower", "tower", new String[] { "Short Tower" }),
	VIEWPOINT("Scenic Area", "viewpoint"),
	;

	public final static Symbol DEFAULT = PIN_RED;
	/**
	 * Converted to pixels per device by Android.mmToPixels in getHitTestRect.
	 */
	public final static int touchTargetSize_mm = 8;

	public final String gpxName; // name used in GPX files
	public final String[] gpxOtherNames;

	public final Bitmap bitmap;
	public final float xHotspot;
	public final float yHotspot;

	private static HashMap<String, Symbol> nameToSymbol = new HashMap<String, Symbol>();
	static {
		// Runs after every constant is constructed, so each gpxName is set; keys are lower-cased
		// with Locale.US, and a later put with an equal key would replace the earlier symbol.
		for (Symbol s : Symbol.values()) {
			nameToSymbol.put(s.gpxName.toLowerCase(Locale.US), s);
			if (s.gpxOtherNames != null)
				for (String name : s.gpxOtherNames)
					nameToSymbol.put(name.toLowerCase(Locale.US), s);
		}
	}

	Symbol(String gpxName, String fileName) { this(gpxName, fileName, null); }

	/**
	 * A hotspot of 0.5, 0.5 centres the bitmap on the point.
	 */
	Symbol(String gpxName, String fileName, String[] gpxOtherNames) { this(gpxName, fileName, gpxOtherNames, 0.5f, 0.5f); }

	Symbol(String gpxName, String fileName, String[] gpxOtherNames, float xHotspot, float yHotspot) {
		this.gpxName = gpxName;
		this.gpxOtherNames = gpxOtherNames;
		this.xHotspot = xHotspot;
		this.yHotspot = yHotspot;
		Bitmap b = null;
		try {
			// The side length scales a 20-pixel base by the device and user scale factors, so 2.0
			// × 1.0 × 20 gives a 40 by 40 bitmap.
			int size = Math.round(DisplayModel.getDeviceScaleFactor() * DisplayModel.getDefaultUserScaleFactor() * 20);
			AndroidBitmap androidBitmap = (AndroidBitmap) RenderInstruction.createBitmap(AndroidGraphicFactory.INSTANCE, 1, InternalRenderTheme.OSMARENDER.getRelativePathPrefix(), "jar:symbols/"+fileName, size, size, 100);
			b = androidBitmap.getBitmap();
			// Bitmap.copy gives the constant its own bitmap, with the same config and mutability,
			// apart from the object the loader returned.
			b = b.copy(b.getConfig(), b.isMutable());
		}
		catch (Exception ex) {
			// On failure the constant still exists with a null bitmap; getRect then uses a 1 by 1
			// size and draw logs and returns 0.
			Log.e("HuMap", "Could not load symbol: "+gpxName, ex);
		}
		bitmap = b;
	}

	public static Symbol defaultIfNull(Symbol symbol) {
		return symbol == null ? DEFAULT : symbol;
	}

	public static Symbol gpxDecode(String name) {
		// A null name throws NullPointerException here. Matching ignores case and surrounding
		// spaces, so " Geocache Found " maps to GEOCACHE. A name missing from the table but
		// containing "cache", such as "Multi-cache", also falls back to GEOCACHE.
		name = name.trim().toLowerCase(Locale.US);
		Symbol symbol = nameToSymbol.get(name);
		if (symbol != null)
			return symbol;
		else if (name.indexOf("cache") >= 0)
			return GEOCACHE;
		else
			return null;
	}

	public RectF getRect(float x, float y) {
		RectF rect = new RectF();
		int width;
		int height;
		if (bitmap != null) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
		else {
			width = 1;
			height = 1;
		}
		// For a 40 by 40 bitmap with hotspot 0.3, 0.9 at x=100, y=200 this gives left 88, top 164,
		// right 128, bottom 204.
		rect.left = x - xHotspot*width;
		rect.top = y - yHotspot*height;
		rect.right = rect.left + width;
		rect.bottom = rect.top + height;
		return rect;
	}

	public RectF getHitTestRect(Context context, float x, float y) {
		RectF rect = getRect(x, y);
		float touchTarget = Android.mmToPixels(context, touchTargetSize_mm);
		// The rectangle only grows when it is smaller than the touch target; with a 50-pixel
		// target and width 40, deltaX is 5 and the negative inset widens each side by 5, giving
		// 50.
		float deltaX = 0.5f * Math.max(0, touchTarget-rect.width());
		float deltaY = 0.5f * Math.max(0, touchTarget-rect.height());
		rect.inset(-deltaX, -deltaY);
		return rect;
	}

	public float draw(Context context, Canvas canvas, float x, float y, Paint hitTestPaint) {
		// Canvas.drawBitmap throws on a recycled bitmap, so that case is logged instead of drawn.
		if (bitmap != null && !bitmap.isRecycled()) {
			RectF rect = getRect(x, y);
			canvas.drawBitmap(bitmap, rect.left, rect.top, null);
			if (hitTestPaint != null) {
				rect = getHitTestRect(context, x, y);
				canvas.drawRect(rect, hitTestPaint);
			}
			// Returns the bottom of the hit-test rectangle when hitTestPaint is given, otherwise
			// that of the bitmap itself.
			return rect.bottom;
		}
		else {
			Log.e("HuMap", "Symbol bitmap is null or has been recycled: "+gpxName);
			return 0;
		}
	}

}
