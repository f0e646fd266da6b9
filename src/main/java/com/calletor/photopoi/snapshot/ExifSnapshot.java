package com.calletor.photopoi.snapshot;

import com.calletor.photopoi.exif.ExifInfo;

/**
 * Decimal GPS values built from the raw strings of an ExifInfo. Latitude and longitude are signed
 * by their refs (S and W are negative) and stay null when the tag is absent. Altitude is in metres,
 * negative below sea level (ref "1"); hasAltitude tells whether the photo has an altitude tag.
 */
public class ExifSnapshot {
	public Double latitude;
	public Double longitude;
	public Double altitude = 0d;
	public boolean hasAltitude;
	public String altitudeRef;

	public ExifSnapshot(ExifInfo info) {
		latitude = toDegrees(info.getGpsLatitude(), "S".equals(info.getGpsLatitudeRef()));
		longitude = toDegrees(info.getGpsLongitude(), "W".equals(info.getGpsLongitudeRef()));
		altitudeRef = info.getGpsAltitudeRef();
		hasAltitude = (info.getGpsAltitude() != null);
		if (hasAltitude) {
			altitude = toNumber(info.getGpsAltitude()) * ("1".equals(altitudeRef) ? -1 : 1);
		}
	}

	/**
	 * "25/1,30/1,36000/1000" (degrees, minutes, seconds) gives 25.51.
	 */
	static Double toDegrees(String dms, boolean negative) {
		if (dms == null) {
			return null;
		}
		String[] parts = dms.split(",");
		double degrees = 0;
		for (int i = 0; i < parts.length; i++) {
			degrees += toNumber(parts[i]) / Math.pow(60, i);
		}
		return negative ? -degrees : degrees;
	}

	static double toNumber(String rational) {
		String[] parts = rational.trim().split("/");
		double value = Double.parseDouble(parts[0]);
		return (parts.length > 1) ? value / Double.parseDouble(parts[1]) : value;
	}
}
