/*
 * Base activity that owns the map views registered with it, forwards pause, resume and destroy to
 * them, and saves and restores the map position in private shared preferences. A subclass calls
 * registerMapView for each view, which applies the current scale and restores the last saved
 * center, zoom and map file. onPause stores the first view's state, and onDestroy tears all views
 * down. Static fields hold process-wide display options and the map label language preference,
 * which preferredLanguageCode turns into a language code or null.
 */
package hu.welralio.mapsforgeintf;

import android.content.SharedPreferences;

import hu.welralio.humap.model.GeoPoint;
import hu.welralio.utils.XtraActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;

public abstract class MapActivity extends XtraActivity {
    public static final String MAP_LANG_DEFAULT = "default";
    public static final String MAP_LANG_ENGLISH = "en";
    public static final String MAP_LANG_HUNGARIAN = "hu";
    public static final String MAP_LANG_PHONE = "phone";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_MAP_FILE = "mapFile";
    private static final String KEY_ZOOM_LEVEL = "zoomLevel";
    private static final String PREFERENCES_FILE = "MapActivity";
    public static boolean kineticScrolling = true;
    public static boolean showTerrain = true;
    public static String mapLanguageCode;
    public static String deviceLanguageCode;
    /**
     * Holds MAP_LANG_DEFAULT, MAP_LANG_PHONE or a literal language code, and starts as the phone
     * language.
     */
    private static String mapLanguagePreference = MAP_LANG_PHONE;

    /**
     * A null preference counts as no preference here, which matches getMapLanguagePreference
     * treating null as the default.
     */
    public static boolean hasPreferredLanguage() {
        return mapLanguagePreference != null && !MAP_LANG_DEFAULT.equals(mapLanguagePreference);
    }

    /**
     * The default preference gives null. The phone preference gives the device language, which is
     * read once and then kept in deviceLanguageCode. Any other value is returned unchanged, e.g.
     * "hu".
     */
    public static String preferredLanguageCode() {
        String s = getMapLanguagePreference();
        if (MAP_LANG_DEFAULT.equals(s)) {
            return null;
        } else if (MAP_LANG_PHONE.equals(s)) {
            if (deviceLanguageCode == null) {
                deviceLanguageCode = getDeviceLanguageCode();
            }
            return deviceLanguageCode;
        } else {
            return s;
        }
    }

    /**
     * Prefixes the preferred language, e.g. "en" gives "name:en"; gives null when no language is
     * preferred.
     */
    public static String preferredNameKey() {
        String languageCode = preferredLanguageCode();
        return languageCode == null ? null : "name:" + languageCode;
    }

    private static String getDeviceLanguageCode() {
        String result = Locale.getDefault().getLanguage();
        return result == null ? MAP_LANG_ENGLISH : result;
    }

    /**
     * Null resets the preference to the default language, not to the phone language.
     */
    public static void setMapLanguagePreference(String languageCodeOrPreference) {
        mapLanguagePreference = languageCodeOrPreference == null ? MAP_LANG_DEFAULT : languageCodeOrPreference;
    }

    public static String getMapLanguagePreference() {
        if (mapLanguagePreference == null) {
            mapLanguagePreference = MAP_LANG_DEFAULT;
        }
        return mapLanguagePreference;
    }

    /**
     * A position counts as saved only when latitude, longitude and zoom are all present; the map
     * file is optional.
     */
    private static boolean containsMapViewPosition(SharedPreferences preferences) {
        return preferences.contains(KEY_LATITUDE) && preferences.contains(KEY_LONGITUDE) && preferences.contains(KEY_ZOOM_LEVEL);
    }

    /**
     * Registered views in registration order; the first one is the view whose position onPause
     * saves.
     */
    private final List<MapView> mapViews = new ArrayList<MapView>(2);
    private float mapScale = 1;
    private int lastMapViewId;

    public boolean destroyMapView(MapView mapView) {
        int idx = mapViews.indexOf(mapView);
        if (idx < 0) {
            return false;
        }
        mapViews.remove(idx);
        mapView.destroyAll();
        return true;
    }

    private void destroyMapViews() {
        while (!mapViews.isEmpty()) {
            MapView mapView = mapViews.remove(0);
            mapView.destroyAll();
        }
    }

    /**
     * Coordinates are stored as integer microdegrees and scaled back here, e.g. 47497900 becomes
     * 47.4979. A saved map file is applied only to views that do not require an internet
     * connection.
     */
    private void restoreMapView(MapView mapView) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (containsMapViewPosition(preferences)) {
            if (!mapView.requiresInternetConnection() && preferences.contains(KEY_MAP_FILE)) {
                String mapFile = preferences.getString(KEY_MAP_FILE, null);
                mapView.setMapFile(new File(mapFile), null);
            }
            int latitude = preferences.getInt(KEY_LATITUDE, 0);
            int longitude = preferences.getInt(KEY_LONGITUDE, 0);
            int zoomLevel = preferences.getInt(KEY_ZOOM_LEVEL, -1);
            mapView.setCenter(latitude * 0.000001, longitude * 0.000001);
            mapView.setZoomLevel((byte) zoomLevel);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyMapViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With no views nothing is written, so the previously stored position stays.
        if (mapViews.isEmpty()) {
            return;
        }
        final int n = mapViews.size();
        for (int i = 0; i < n; i++) {
            MapView mapView = mapViews.get(i);
            mapView.onPause();
        }
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Clearing first drops stale keys, so a view without a center or map file leaves no old
        // values behind.
        editor.clear();
        MapView mapView = mapViews.get(0);
        GeoPoint center = mapView.getCenter();
        if (center != null) {
            // The int cast truncates toward zero, e.g. 19.0402351 is stored as 19040235.
            int latitude = (int) (center.latitude * 1000000);
            int longitude = (int) (center.longitude * 1000000);
            editor.putInt(KEY_LATITUDE, latitude);
            editor.putInt(KEY_LONGITUDE, longitude);
            editor.putInt(KEY_ZOOM_LEVEL, mapView.getZoomLevel());
        }
        if (!mapView.requiresInternetConnection() && mapView.getMapFile() != null) {
            editor.putString(KEY_MAP_FILE, mapView.getMapFile().getAbsolutePath());
        }
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final int n = mapViews.size();
        for (int i = 0; i < n; i++) {
            MapView mapView = mapViews.get(i);
            mapView.onResume();
        }
    }

    /**
     * Ids start at 1 and grow by one per call for the life of this activity.
     */
    public final int getMapViewId() {
        return ++lastMapViewId;
    }

    /**
     * The scale is set before restoring, so the restored view already uses the activity's current
     * scale.
     */
    public final void registerMapView(MapView mapView) {
        mapViews.add(mapView);
        mapView.setUserScaleFactor(mapScale);
        restoreMapView(mapView);
    }

    public final float getMapScale() {
        return mapScale;
    }

    /**
     * Clears the graphic factory's resource caches, then passes the new factor to every registered
     * view.
     */
    public final void setMapScale(float mapScale) {
        this.mapScale = mapScale;
        AndroidGraphicFactory.clearResourceCaches();
        final int n = mapViews.size();
        for (int i = 0; i < n; i++) {
            MapView mapView = mapViews.get(i);
            mapView.setUserScaleFactor(this.mapScale);
        }
    }
}
