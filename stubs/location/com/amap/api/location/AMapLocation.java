/*
 * Stand-in for the AMap location SDK's AMapLocation (old LocationManagerProxy API, served by no registry):
 * a fix from Android's LocationManager with the address that the app sends and shows.
 */
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {
	private final String address;

	public AMapLocation(Location location, String address) {
		super(location);
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public AMapLocException getAMapException() {
		return new AMapLocException(0);
	}
}
