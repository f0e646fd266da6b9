/*
 * Holds EXIF tag values as the raw strings that ExifInterface.getAttribute returns, one field per
 * tag, with no parsing or validation. ExifHelper fills it through the setters: all fields at once
 * in readAllTags, or a subset in its narrower reads. A field stays null until it is set, and also
 * when the file lacks that tag.
 */
package com.calletor.photopoi.exif;

public class ExifInfo {

	private String make; // TAG_MAKE
	private String model; // TAG_MODEL
	private String flash; // TAG_FLASH
	private String focalLength; // TAG_FOCAL_LENGTH
	private String fNumber; // TAG_F_NUMBER
	private String exposureTime; // TAG_EXPOSURE_TIME
	private String whiteBalance; // TAG_WHITE_BALANCE
	private String isoSpeedRatings; // TAG_ISO_SPEED_RATINGS
	/**
	 * A numeric code as text, such as "1" or "6". ExifHelper's rotate helpers parse it with
	 * Integer.valueOf, so a null or non-numeric value makes them throw.
	 */
	private String orientation; // TAG_ORIENTATION

	/**
	 * Unsigned degree, minute and second rationals; the hemisphere is only in gpsLatitudeRef, and
	 * the same split applies to longitude.
	 */
	private String gpsLatitude; // TAG_GPS_LATITUDE
	private String gpsLatitudeRef; // TAG_GPS_LATITUDE_REF
	private String gpsLongitude; // TAG_GPS_LONGITUDE
	private String gpsLongitudeRef; // TAG_GPS_LONGITUDE_REF
	/**
	 * Altitude is likewise unsigned; gpsAltitudeRef tells whether it lies above or below sea
	 * level.
	 */
	private String gpsAltitude; // TAG_GPS_ALTITUDE
	private String gpsAltitudeRef; // TAG_GPS_ALTITUDE_REF
	/**
	 * Kept as the tag's text form; nothing here converts it to a date.
	 */
	private String dateTime; // TAG_DATETIME

	public String getMake() {
		return make;
	}

	public void setMake(String make) {
		this.make = make;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getFlash() {
		return flash;
	}

	public void setFlash(String flash) {
		this.flash = flash;
	}

	public String getFocalLength() {
		return focalLength;
	}

	public void setFocalLength(String focalLength) {
		this.focalLength = focalLength;
	}

	public String getFNumber() {
		return fNumber;
	}

	/**
	 * The parameter name differs from the field, so no this prefix is needed.
	 */
	public void setFNumber(String number) {
		fNumber = number;
	}

	public String getExposureTime() {
		return exposureTime;
	}

	public void setExposureTime(String exposureTime) {
		this.exposureTime = exposureTime;
	}

	public String getWhiteBalance() {
		return whiteBalance;
	}

	public void setWhiteBalance(String whiteBalance) {
		this.whiteBalance = whiteBalance;
	}

	public String getIsoSpeedRatings() {
		return isoSpeedRatings;
	}

	public void setIsoSpeedRatings(String isoSpeedRatings) {
		this.isoSpeedRatings = isoSpeedRatings;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getGpsLatitude() {
		return gpsLatitude;
	}

	public void setGpsLatitude(String gpsLatitude) {
		this.gpsLatitude = gpsLatitude;
	}

	public String getGpsLatitudeRef() {
		return gpsLatitudeRef;
	}

	public void setGpsLatitudeRef(String gpsLatitudeRef) {
		this.gpsLatitudeRef = gpsLatitudeRef;
	}

	public String getGpsLongitude() {
		return gpsLongitude;
	}

	public void setGpsLongitude(String gpsLongitude) {
		this.gpsLongitude = gpsLongitude;
	}

	public String getGpsLongitudeRef() {
		return gpsLongitudeRef;
	}

	public void setGpsLongitudeRef(String gpsLongitudeRef) {
		this.gpsLongitudeRef = gpsLongitudeRef;
	}

	public String getGpsAltitude() {
		return gpsAltitude;
	}

	public void setGpsAltitude(String gpsAltitude) {
		this.gpsAltitude = gpsAltitude;
	}

	public String getGpsAltitudeRef() {
		return gpsAltitudeRef;
	}

	public void setGpsAltitudeRef(String gpsAltitudeRef) {
		this.gpsAltitudeRef = gpsAltitudeRef;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
}
