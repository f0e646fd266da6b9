/*
 * Opens one image file's EXIF block through the support ExifInterface and moves tags between the
 * file and a shared ExifInfo. The read methods copy raw tag strings from the file into info. The
 * write methods set GPS or orientation tags on the file and save it at once, without updating
 * info. buildSnapshot wraps info in an ExifSnapshot, so reads must come first for it to hold
 * values. Static helpers turn orientation codes a quarter turn left or right and format decimal
 * degrees as EXIF degree, minute and second rationals.
 */
package com.calletor.photopoi.exif;

import android.support.media.ExifInterface;

import com.calletor.photopoi.geo.GeoPoint;
import com.calletor.photopoi.snapshot.ExifSnapshot;

import java.io.IOException;

public class ExifHelper {

	private ExifInterface exifInterface;
	private String path;
	private final ExifInfo info = new ExifInfo();
	/**
	 * Stays null until buildSnapshot runs on an opened file.
	 */
	private ExifSnapshot snapshot;

	/**
	 * If the file cannot be opened, the IOException is only printed. exifInterface stays null, the
	 * read and write methods do nothing, and buildSnapshot leaves the snapshot unset.
	 */
	public ExifHelper(String path) {
		this.path = path;
		try {
			this.exifInterface = new ExifInterface(this.path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the constructor could not open the file.
	 */
	public ExifInterface getExifInterface() {
		return this.exifInterface;
	}

	public ExifInfo getInfo() {
		return info;
	}

	public ExifSnapshot getSnapshot() {
		return snapshot;
	}

	/**
	 * getAttribute yields null for a tag the file lacks, so each read clears any value an earlier
	 * read stored in that field.
	 */
	public void readAllTags() {
		if (this.exifInterface != null) {
			this.info.setMake(this.exifInterface.getAttribute(ExifInterface.TAG_MAKE));
			this.info.setModel(this.exifInterface.getAttribute(ExifInterface.TAG_MODEL));
			this.info.setFlash(this.exifInterface.getAttribute(ExifInterface.TAG_FLASH));
			this.info.setFocalLength(this.exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
			this.info.setFNumber(this.exifInterface.getAttribute(ExifInterface.TAG_F_NUMBER));
			this.info.setExposureTime(this.exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
			this.info.setWhiteBalance(this.exifInterface.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
			this.info.setIsoSpeedRatings(this.exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
			this.info.setOrientation(this.exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
			this.info.setGpsLatitude(this.exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
			this.info.setGpsLatitudeRef(this.exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
			this.info.setGpsLongitude(this.exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
			this.info.setGpsLongitudeRef(this.exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
			this.info.setGpsAltitude(this.exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
			this.info.setGpsAltitudeRef(this.exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
			this.info.setDateTime(this.exifInterface.getAttribute(ExifInterface.TAG_DATETIME));
		}
	}
	
	/**
	 * Refreshes only the six GPS fields; calling it after writeGpsLocation brings the new
	 * coordinates into info.
	 */
	public void readGpsTags() {
		if (this.exifInterface != null) {
			this.info.setGpsLatitude(this.exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
			this.info.setGpsLatitudeRef(this.exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
			this.info.setGpsLongitude(this.exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
			this.info.setGpsLongitudeRef(this.exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
			this.info.setGpsAltitude(this.exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
			this.info.setGpsAltitudeRef(this.exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
		}
	}

	public void readOrientation() {
		if (this.exifInterface != null) {
			this.info.setOrientation(this.exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
		}
		
	}
	
	public void readMake() {
		if (this.exifInterface != null) {
			this.info.setMake(this.exifInterface.getAttribute(ExifInterface.TAG_MAKE));
		}
		
	}
	
	/**
	 * Coordinates are written as absolute values, and the sign only picks the reference letter. A
	 * value of exactly 0 gets "S" or "W". The file is saved at once. A failed save is printed, not
	 * thrown. A file that could not be opened is skipped, as by the reads.
	 */
	public void writeGpsLocation(GeoPoint latlng) {
		if (this.exifInterface == null) {
			return;
		}
		// setAttribute changes only the in-memory tags; nothing reaches the file until
		// saveAttributes below.
		this.exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDmsRational(latlng.latitude));
		if (latlng.latitude > 0) {
			this.exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		} else {
			this.exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
		}
		this.exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDmsRational(latlng.longitude));
		if (latlng.longitude > 0) {
			this.exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		} else {
			this.exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
		}
		
		try {
			this.exifInterface.saveAttributes();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The string is written as given, so it should be a numeric orientation code. The file is
	 * saved immediately. A file that could not be opened is skipped.
	 */
	public void writeOrientation(String orientationStr) {
		if (this.exifInterface == null) {
			return;
		}
		this.exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, orientationStr);
		try {
			this.exifInterface.saveAttributes();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Build a snapshot of the current tag values.
	 */
	public void buildSnapshot() {
		// The snapshot is built from info, so it shows what the last reads loaded, not values
		// written since.
		if (this.exifInterface != null) {
			this.snapshot = new ExifSnapshot(this.info);
		}
	}
	
	public static String rotateOrientationLeft(String orientation) {
		// A null or non-numeric string throws NumberFormatException here. For example "6" (rotate
		// 90) turns left to "1", and "1" turns left to "8".
		int cur = Integer.valueOf(orientation);
		int ret;
		switch (cur) {
		case ExifInterface.ORIENTATION_UNDEFINED:
		case ExifInterface.ORIENTATION_NORMAL: ret = ExifInterface.ORIENTATION_ROTATE_270; break;
		case ExifInterface.ORIENTATION_ROTATE_180: ret = ExifInterface.ORIENTATION_ROTATE_90; break;
		case ExifInterface.ORIENTATION_ROTATE_90: ret = ExifInterface.ORIENTATION_NORMAL; break;
		case ExifInterface.ORIENTATION_ROTATE_270: ret = ExifInterface.ORIENTATION_ROTATE_180; break;
		// The mirrored codes 2, 4, 5 and 7, and any other value, reset to NORMAL and drop the
		// mirror.
		default: ret = ExifInterface.ORIENTATION_NORMAL; break;
		}
		return String.valueOf(ret);
	}
	
	public static String rotateOrientationRight(String orientation) {
		// Parses the same way as the left turn; "1" or "0" becomes "6", and "8" wraps round to
		// "1".
		int cur = Integer.valueOf(orientation);
		int ret;
		switch (cur) {
		case ExifInterface.ORIENTATION_UNDEFINED:
		case ExifInterface.ORIENTATION_NORMAL: ret = ExifInterface.ORIENTATION_ROTATE_90; break;
		case ExifInterface.ORIENTATION_ROTATE_180: ret = ExifInterface.ORIENTATION_ROTATE_270; break;
		case ExifInterface.ORIENTATION_ROTATE_90: ret = ExifInterface.ORIENTATION_ROTATE_180; break;
		case ExifInterface.ORIENTATION_ROTATE_270: ret = ExifInterface.ORIENTATION_NORMAL; break;
		// As in the left turn, mirrored and unknown codes become NORMAL.
		default: ret = ExifInterface.ORIENTATION_NORMAL; break;
		}
		return String.valueOf(ret);
	}

	/**
	 * Formats degrees as three EXIF rationals. For 10.125 the whole part is 10 degrees. The
	 * fraction 0.125 times 60 is 7.5 minutes, kept as 7, and the leftover 0.5 minute times 60000
	 * is 30000. The result is "10/1,7/1,30000/1000", which is 30.000 seconds.
	 */
	private static String toDmsRational(double coordinate) {
		// The sign is dropped here because the caller writes it as the N/S or E/W reference.
		double absolute = (coordinate > 0) ? coordinate : -coordinate;
		String strIntPart = Integer.toString((int) absolute);
		String ret = strIntPart + "/1,";
		
		double deg2min = (absolute % 1) * 60;
		strIntPart = Integer.toString((int) deg2min);
		ret += (strIntPart + "/1,");
		
		// Seconds are scaled by 1000 and put over a denominator of 1000, which keeps three
		// decimals; each int cast truncates rather than rounds.
		double min2sec = (deg2min % 1) * 60000;
		strIntPart = Integer.toString((int) min2sec);
		ret += (strIntPart + "/1000");
		
		return ret;
	}
}
