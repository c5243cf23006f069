/*
 * Tracks the device's position and compass heading and reports both through a single Listener.
 * Fixes from the Android location providers arrive in locationListener, which filters them and
 * stores the accepted one. Sensor events arrive in onSensorChanged and yield an azimuth in
 * radians. When no sensor can give a heading, locationChanged uses the GPS bearing instead, or
 * setFallbackAzimuth accepts one from the caller. enable(true) must be called before any data
 * arrives, and enable(false) unregisters everything.
 */
package hu.welralio.humap.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import hu.welralio.humap.R;
import hu.welralio.utils.Android;
import hu.welralio.utils.Runnable1;

import java.util.List;

import org.mapsforge.map.android.view.MapView;

public class GPS implements SensorEventListener
{
    public interface Listener
    {
        public void onLocationChanged(GPS sender);
        public void onAzimuthChanged(GPS sender);
    }

    /**
     * Used for system services, the settings intent and dialogs, so it must stay valid for as long
     * as this object is enabled.
     */
    private Activity activity;
    public static final int GPS_TO_NETWORK_FALLBACK_TIME_MS = 7000;
    public static final int MAX_ACCEPTED_ACCURACY_M = 1500;
    private boolean enabled;
    /**
     * Null while no provider is active. isLocationValid needs this and a stored location, so
     * disabling the provider hides an old fix without discarding it.
     */
    private String locationProvider;
    private Location location;
    private boolean azimuthValid;
    private boolean _canCalculateAzimuth; // true if we have everything to calculate the azimuth
    private float azimuth;
    private GeoPoint azimuthPoint; // location where the fallback azimuth was taken
    private boolean firstAzimuthCalc = true;
    private Listener listener;

    /**
     * Location.getSpeed is in meters per second, and 10 km/h divided by 3.6 gives the 2.777...
     * threshold.
     */
    public boolean hasBearing()
    {
        // bearing is only trusted above 10 km/h
        return location != null && location.hasBearing() && location.hasSpeed() && (location.getSpeed() >= 2.7777777777777777);
    }

    public boolean hasAccuracy()
    {
        return location != null && location.hasAccuracy() && location.getAccuracy() < 1000.0f;
    }

    /**
     * A result of 0 means the accuracy is unknown or not below 1000 m, not a perfect fix.
     */
    public float getAccuracyMeters()
    {
        return hasAccuracy() ? location.getAccuracy() : 0;
    }

    /**
     * A bearing is only used while no sensor can supply the azimuth. Such an azimuth remains until
     * the user has moved at least 50 m from where it was taken, and is then cleared. Listeners are
     * notified last, after the azimuth state has been updated.
     */
    private void locationChanged()
    {
        if ((getLocation() != null) && !_canCalculateAzimuth)
        {
            GeoPoint p = new GeoPoint(getLocation());
            if (hasBearing())
            {
                // Location bearings are in degrees, and everything else here uses radians.
                setFallbackAzimuth((float) Math.toRadians(getLocation().getBearing()), p);
            }
            else if (azimuthValid && (azimuthPoint != null) && (azimuthPoint.distanceFrom(p) >= 50))
            {
                clearAzimuth();
            }
        }

        if (listener != null) listener.onLocationChanged(this);
    }

    private void azimuthChanged()
    {
        if (listener != null) listener.onAzimuthChanged(this);
    }

    private LocationListener locationListener = new LocationListener() {
        // GPS fixes are always accepted. A fix from any other provider must report an accuracy of
        // 1500 m or better. It is then accepted if it comes from the current provider, or if there
        // is no previous fix, or if it is more than 7000 ms newer than that fix. Example: after a
        // GPS fix at t=100000 ms, a network fix at t=106000 is rejected and one at t=107001 is
        // accepted.
        @Override
        public void onLocationChanged(final Location location) {
            if (location == null) return;
            String provider = location.getProvider();
            if (provider == null) return;

            boolean valid = false;
            if ("gps".equals(provider)) valid = true;
            else if (location.hasAccuracy() && (location.getAccuracy() <= MAX_ACCEPTED_ACCURACY_M))
                if (provider.equals(locationProvider))
                    // accurate fix from the current provider
                    valid = true;
                // another provider is only accepted if there is no previous fix
                // or the previous fix is older than X milliseconds
                else if ((locationProvider == null) || (GPS.this.location == null)
                        || (location.getTime() > GPS.this.location.getTime() + GPS_TO_NETWORK_FALLBACK_TIME_MS))
                    valid = true;

            if (valid)
            {
                GPS.this.location = location;
                GPS.this.locationProvider = location.getProvider();
                locationChanged();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider)
        {
            if (provider == null) return;
            // Only the provider name changes, so isLocationValid can become true again using the
            // last stored fix.
            if (!provider.equals(locationProvider))
            { locationProvider = provider; locationChanged(); }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            if (provider == null) return;
            if (provider.equals(locationProvider))
            { locationProvider = null; locationChanged(); }
        }
    };

    public GPS(Activity activity)
    {
        this.activity = activity;
        this.enabled = false;
        locationProvider = null;
    }

    private float[] gravity;
    private float[] magneticField;
    /**
     * Scratch buffers are reused for every sensor event so that no arrays are allocated at the
     * game-rate event frequency.
     */
    private float[] rotationMatrix = new float[9];
    private float[] remappedRotation = new float[9];
    private float[] orientation = new float[3];
    /**
     * Once set, this stays true, and nothing in this class resets it, so the
     * gravity-and-magnetometer fallback is skipped from then on.
     */
    private boolean hasAzimuthSensor = false; // set once a sensor reports the azimuth directly
    /**
     * Smoothing factor: each sample moves the average 20% of the way toward itself.
     */
    private static final float _alpha = 0.2f;

    /**
     * The accumulator starts at zeros, so it approaches the true value gradually. For example, a
     * constant reading of 10 gives 2, 3.6, then 4.88.
     */
    private static void addToEMA(float[] accumulator, float[] current)
    {
        // Exponential Moving Average
        for (int i = 0; i < accumulator.length; ++i)
            accumulator[i] += (current[i] - accumulator[i]) * _alpha;
    }

    /**
     * Listeners are notified only when the value changes or when no valid azimuth existed before,
     * which avoids flooding them with repeated values.
     */
    private void setAzimuth(float value)
    {
        if (!azimuthValid || (azimuth != value))
        {
            if (firstAzimuthCalc) Log.d("HuMap", "Azimuth changed");
            azimuthValid = true;
            azimuth = value;
            azimuthChanged();
            firstAzimuthCalc = false;
        }
    }

    /**
     * No listener is notified here, and locationChanged reports the location change afterwards.
     */
    private void clearAzimuth()
    {
        azimuthValid = false;
        azimuth = 0;
        azimuthPoint = null;
    }

    private void calculateAzimuthFromRotationMatrix()
    {
        if (firstAzimuthCalc) Log.d("HuMap", "Got rotation matrix");

        // The X and Z axes are remapped before getOrientation, so the azimuth refers to the device
        // held upright rather than lying flat. orientation[0] is then the azimuth in radians.
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedRotation);
        SensorManager.getOrientation(remappedRotation, orientation);
        // A null azimuthPoint marks the azimuth as sensor-derived, so locationChanged's 50 m rule
        // does not clear it.
        azimuthPoint = null;
        setAzimuth(orientation[0]);
        firstAzimuthCalc = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        switch (event.sensor.getType())
        {
            // Accelerometer and gravity readings share one accumulator, since enable registers the
            // accelerometer only when no gravity sensor is available.
            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_GRAVITY:
                // Sized lazily from the first event, so the length matches what the sensor
                // reports.
                if (gravity == null)
                    gravity = new float[event.values.length];
                addToEMA(gravity, event.values);
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                if (magneticField == null)
                    magneticField = new float[event.values.length];
                addToEMA(magneticField, event.values);
                break;

            case Sensor.TYPE_ORIENTATION:
            {
                azimuthPoint = null;
                // The orientation sensor reports degrees, which are converted to match the radian
                // values used elsewhere.
                setAzimuth((float) Math.toRadians(event.values[0]));
                hasAzimuthSensor = true;
                break;
            }

            case Sensor.TYPE_ROTATION_VECTOR:
            {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                calculateAzimuthFromRotationMatrix();
                hasAzimuthSensor = true;
                break;
            }
        }

        // fall back to gravity and magnetic field
        if (!hasAzimuthSensor && (gravity != null) && (magneticField != null))
            if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, magneticField))
                calculateAzimuthFromRotationMatrix();
    }

    /**
     * getRotationMatrix returns false when it cannot produce a matrix, for example in free fall,
     * and the previous azimuth is then kept.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    { }

    public boolean isLocationValid()
    { return (locationProvider != null) && (location != null); }

    public Location getLocation()
    { return location; }

    public boolean isAzimuthValid()
    { return azimuthValid; }

    public float getAzimuth()
    { return azimuth; }

    /**
     * The azimuth must be in radians. The call is ignored whenever sensors can provide the
     * heading. at is the point from which the 50 m clearing distance is measured.
     */
    public void setFallbackAzimuth(float azimuth, GeoPoint at)
    { if (!_canCalculateAzimuth) {azimuthPoint = at; setAzimuth(azimuth); } }

    public void setListener(Listener listener)
    { this.listener = listener; }

    /**
     * If GPS and the given provider are both already on, the user is only asked to wait. Otherwise
     * a confirmation dialog can open the system location settings.
     */
    public void locationExpected(String provider)
    {
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && manager.isProviderEnabled(provider))
        {
            Android.showToast(activity, activity.getString(R.string.gps_wait_then_retry));
        }
        else
        {
            Android.showConfirmDialog(activity, activity.getString(R.string.gps_question), 0, new Runnable1<Boolean>() {
                @Override
                public void run(Boolean parameter)
                {
                    if (parameter)
                    {
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        GPS.this.activity.startActivity(i);
                    }
                }
            });
        }
    }

    /**
     * Registration fails when the device has no sensor of that type, and the result tells the
     * caller to try an alternative.
     */
    private boolean registerForSensor(SensorManager sensorManager, int type)
    {
        boolean result = sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(type),
                SensorManager.SENSOR_DELAY_GAME);
        Log.d("HuMap", "Sensor " + type + (result ? " successfully registered" : " failed to register"));
        return result;
    }

    public boolean tryRequestUpdates(LocationManager manager, String provider)
    {
        try
        {
            // A minimum time and distance of 0 request every update the provider produces.
            // Failures, such as a missing permission or an absent provider, are logged and
            // reported as false.
            manager.requestLocationUpdates(provider, 0, 0, locationListener);
            return true;
        }
        catch (Exception e)
        {
            Log.w("HuMap", "Could not request " + provider + " updates", e);
            return false;
        }
    }

    public void enable(boolean enable)
    {
        // Repeated calls with the same value do nothing, so registrations are never duplicated.
        if (enabled == enable) return;

        enabled = enable;
        locationProvider = null;

        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        try
        {
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            String sensorsDump = "Available sensors: ";
            for (Sensor s : sensors)
                sensorsDump += s.getName() + ", ";
            Log.d("HuMap", sensorsDump);
        }
        catch (Exception e)
        {
            Log.d("HuMap", "Could not get sensor list");
        }

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (enabled)
        {
            try
            {
                // A network failure is tolerated, but a GPS failure aborts the rest of the setup,
                // including sensor registration, and leaves this object disabled.
                boolean gpsOK = tryRequestUpdates(locationManager, LocationManager.GPS_PROVIDER);
                tryRequestUpdates(locationManager, LocationManager.NETWORK_PROVIDER);

                if (!gpsOK) throw new Exception("Cannot request GPS updates");

                boolean gravitySensorOK, accelerometerOK, magneticOK, rotationVectorOK, orientationSensorOK;
                magneticOK = gravitySensorOK = accelerometerOK = rotationVectorOK = orientationSensorOK = false;

                // Preference order: the gravity sensor over the raw accelerometer, and the
                // rotation vector over the deprecated orientation sensor.
                gravitySensorOK = registerForSensor(sensorManager, Sensor.TYPE_GRAVITY);
                if (!gravitySensorOK) accelerometerOK = registerForSensor(sensorManager, Sensor.TYPE_ACCELEROMETER);

                magneticOK = registerForSensor(sensorManager, Sensor.TYPE_MAGNETIC_FIELD);

                // First check if ROTATION_VECTOR sensor is on device.
                rotationVectorOK = registerForSensor(sensorManager, Sensor.TYPE_ROTATION_VECTOR);
                if (!rotationVectorOK) orientationSensorOK = registerForSensor(sensorManager, Sensor.TYPE_ORIENTATION);

                // && binds tighter than ||, so this is true when gravity or accelerometer data
                // together with a magnetometer is available, or when either direct orientation
                // source is registered.
                _canCalculateAzimuth = (gravitySensorOK || accelerometerOK) && magneticOK || orientationSensorOK || rotationVectorOK;
            }
            catch (Exception e)
            {
                Log.e("HuMap", "Could not request GPS location or sensor updates", e);
                enabled = false;
            }

            if (enabled) Log.d("HuMap", "Registered for GPS and sensors");
        }

        // Also reached when enabling failed, so any listener that was registered before the
        // failure, such as the network one, is removed again.
        if (!enabled)
        {
            try { locationManager.removeUpdates(locationListener); } catch (Exception e) { }
            try { sensorManager.unregisterListener(this); } catch (Exception e) { }
        }
    }

    public void follow(MapView mapView)
    {
        if ((mapView != null) && isLocationValid())
        {
            mapView.setCenter(location.getLatitude(), location.getLongitude());
        }
    }
}
