/*
 * Stand-in for the AMap location SDK's LocationManagerProxy (old API, served by no registry). It hands on to
 * Android's LocationManager: fixes of the system's enabled providers are wrapped as AMapLocation, with the
 * address from Geocoder where it answers, else the coordinates as text, and delivered on the main thread.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
	private final Context context;
	private final LocationManager locationManager;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		LocationListener wrapper = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location, addressOf(location)));
			}
		};
		listeners.put(listener, wrapper);
		for (String name : locationManager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(name)) {
				locationManager.requestLocationUpdates(name, Math.max(minTime, 0), minDistance, wrapper, Looper.getMainLooper());
			}
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener wrapper = listeners.remove(listener);
		if (wrapper != null) {
			locationManager.removeUpdates(wrapper);
		}
	}

	public void destroy() {
		for (LocationListener wrapper : listeners.values()) {
			locationManager.removeUpdates(wrapper);
		}
		listeners.clear();
	}

	private String addressOf(Location location) {
		try {
			List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null) {
				return found.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
			// no geocoder answer: the coordinates stand for the address
		}
		return location.getLatitude() + "," + location.getLongitude();
	}
}
