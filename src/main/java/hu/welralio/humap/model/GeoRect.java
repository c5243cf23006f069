/*
 * Mutable latitude and longitude bounding box in degrees. It is either given explicitly or grown
 * point by point with include, and it answers center, span and inclusive containment queries. All
 * checks are plain numeric comparisons, with no longitude wrapping.
 */
package hu.welralio.humap.model;

public class GeoRect
{
    public double latmin, latmax, lonmin, lonmax;

    /**
     * The box starts inverted, so the first include sets all four bounds to that point. Until
     * then, the spans are negative and contains is false for every point.
     */
    public GeoRect()
    {
        latmin = +1e10;
        lonmin = +1e10;
        latmax = -1e10;
        lonmax = -1e10;
    }

    public GeoRect(double latmin, double lonmin, double latmax, double lonmax)
    {
        this.latmin = latmin;
        this.lonmin = lonmin;
        this.latmax = latmax;
        this.lonmax = lonmax;
    }

    public GeoRect(GeoPoint pmin, GeoPoint pmax)
    {
        latmin = pmin.latitude;
        lonmin = pmin.longitude;
        latmax = pmax.latitude;
        lonmax = pmax.longitude;
    }

    public double latcenter()
    { return 0.5 * (latmax + latmin); }

    public double loncenter()
    { return 0.5 * (lonmax + lonmin); }

    public double latspan()
    { return latmax - latmin; }

    public double lonspan()
    { return lonmax - lonmin; }

    /*
     * Span the bounding box by the given point
     */
    public void include(double latitude, double longitude)
    {
        if (latitude < latmin) latmin = latitude;
        if (longitude < lonmin) lonmin = longitude;

        if (latitude > latmax) latmax = latitude;
        if (longitude > lonmax) lonmax = longitude;
    }

    /**
     * The bounds are inclusive, so a point exactly on an edge counts as inside.
     */
    public boolean contains(double latitude, double longitude)
    {
        return (latitude >= latmin) && (latitude <= latmax) &&
                (longitude >= lonmin) && (longitude <= lonmax);
    }
}
