/*
 * Pairs a geocoded Address with its GeoPoint; both public fields start null.
 */
package com.calletor.photopoi.location;

import android.location.Address;

import com.calletor.photopoi.geo.GeoPoint;

public class LocationData {
	
	public Address address;
	
	public GeoPoint latLng;
	
}
