package shu.gear.camera;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Keeps the phone's latest location for geotagging, from GPS and network updates on the main
 * looper. The callers check the location permission before creating it.
 */
public class LocationHandler {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private volatile Location location;
    // All four methods are written out: below API 30 the last three have no default.
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            location = newLocation;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    public LocationHandler(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        for (String provider : PROVIDERS) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, 5000L, 10f, listener, Looper.getMainLooper());
            }
        }
    }

    public void stop() {
        locationManager.removeUpdates(listener);
    }

    /** The latest fix, else the newest last known location, else null. */
    public Location getLocation() {
        Location result = location;
        if (result != null) {
            return result;
        }
        for (String provider : PROVIDERS) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (result == null || last.getTime() > result.getTime())) {
                result = last;
            }
        }
        return result;
    }

    /** A coordinate as EXIF degrees, minutes and seconds, e.g. 48.8508167 gives "48/1,51/1,2940/1000". */
    public static String toExifCoordinate(double coordinate) {
        double value = Math.abs(coordinate);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        long milliSeconds = Math.round((value - minutes) * 60000);
        return degrees + "/1," + minutes + "/1," + milliSeconds + "/1000";
    }
}
