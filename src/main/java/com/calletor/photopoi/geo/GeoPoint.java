/*
 * Holds a latitude and longitude with an optional altitude. hasAltitude becomes true only through
 * setAltitude, so a real zero altitude can be told apart from none.
 */
package com.calletor.photopoi.geo;

public class GeoPoint {
	//==== Constructors ====
	public GeoPoint(double newLatitude, double newLongitude) {
		latitude = newLatitude;
		longitude = newLongitude;
	}
	
	//==== Public methods ====
	public void setAltitude(double newAltitude) {
		altitude = newAltitude;
		hasAltitude = true;
	}
	
	//==== Members ====
	public double latitude = 0;
	public double longitude = 0;
	public double altitude = 0;
	public boolean hasAltitude = false;
}
