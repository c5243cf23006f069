/*
 * Immutable latitude and longitude pair in degrees. It can be converted to and from JSON,
 * formatted as text, and measured against another point for a spherical great-circle distance in
 * meters.
 */
package hu.welralio.humap.model;

import android.location.Location;

import java.util.Locale;

import org.json.JSONObject;

public class GeoPoint
{
    public final double latitude, longitude; // degrees

    public GeoPoint(JSONObject json)
    {
        double lat = 0, lon = 0;
        // A missing or invalid key leaves the value at 0. lat is assigned before lon is read, so a
        // bad "lon" alone still keeps the parsed latitude.
        try { lat = json.getDouble("lat"); lon = json.getDouble("lon"); } catch (Exception e) { }
        this.latitude = lat; this.longitude = lon;
    }

    public GeoPoint(double latitude, double longitude)
    { this.latitude = latitude; this.longitude = longitude; }

    public GeoPoint(Location location)
    { this(location.getLatitude(), location.getLongitude()); }

    public JSONObject toJson()
    {
        try
        {
            JSONObject res = new JSONObject();
            res.put("lat", latitude);
            res.put("lon", longitude);
            return res;
        }
        catch (Exception e)
        { return new JSONObject(); }
    }

    /**
     * Nine significant digits, with Locale.US guaranteeing a decimal point. For example, 47.4979
     * is formatted as 47.4979000.
     */
    public static String format(double latitude, double longitude)
    { return String.format(Locale.US, "(%.9g; %.9g)", latitude, longitude); }

    /**
     * Distance from another point
     * @return Distance in meters between locations, using a spherical approximation of the Earth.
     */
    public double distanceFrom(double latitude, double longitude)
    {
        double lat1 = Math.toRadians(this.latitude), lon1 = Math.toRadians(this.longitude);
        double lat2 = Math.toRadians(latitude), lon2 = Math.toRadians(longitude);
        // Spherical law of cosines. s is the cosine of the central angle between the two points.
        double s = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);
        s = Math.acos(Math.min(1, s)); // rounding can give a hair above 1 for the same point

        final double R = 6371000; // approx. Earth radius in meters
        // Example: one degree of latitude along a meridian is 6371000 × 0.0174533, about 111195 m.
        return R * s;
    }

    public double distanceFrom(GeoPoint location)
    { return distanceFrom(location.latitude, location.longitude); }
}
