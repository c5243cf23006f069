/*
 * Formats distances given in meters, and speeds given in meters per second, as text with a unit
 * suffix for metric or imperial display.
 */
package hu.welralio.mapsforgeintf;

import java.util.Locale;

public enum SystemOfUnits {
    METRIC, IMPERIAL;

    public String formatDistance(double distance) {
        String format = "%.0f";
        String unit = "";
        switch (this) {
            case IMPERIAL:
                distance *= 3.2808399;
                unit = "ft";
                break;
            case METRIC:
                // Metric switches to kilometers with one decimal from 2000 m, e.g. 2500 gives
                // "2.5km" while 1999 gives "1999m"; imperial always shows whole feet.
                if (distance >= 2000) {
                    distance *= 1 / 1000.0;
                    format = "%.1f";
                    unit = "km";
                } else {
                    unit = "m";
                }
                break;
        }
        return String.format(Locale.US, format, distance) + unit;
    }

    public String formatSpeed(double meterPerSecond) {
        String unit = "";
        double speed = meterPerSecond;
        switch (this) {
            case IMPERIAL:
                speed *= 2.23693629;
                unit = "mph";
                break;
            case METRIC:
                speed *= 3.6;
                unit = "km/h";
                break;
        }
        // The speed is rounded to a whole number, e.g. 10 m/s gives "36km/h" or "22mph".
        return String.format(Locale.US, "%d%s", Math.round(speed), unit);
    }
}
