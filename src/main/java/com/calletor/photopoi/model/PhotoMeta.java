/*
 * A mutable record for one photo: media id, title, file path, rotation, date taken and address. No
 * setter checks its value, and address has no getter.
 */
package com.calletor.photopoi.model;

public class PhotoMeta {
	private int id;
	private String title;
	private String path;
	/**
	 * Degrees. ThumbnailLoader turns a thumbnail only for positive values.
	 */
	private int rotation;
	private String dateTaken;
	private String address;

	public int getId() {
		return id;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setTitle(String title) {
		this.title = title;

	}

	public void setRotation(int rotation) {
		this.rotation = rotation;

	}

	public String getTitle() {
		return title;
	}

	public void setAddress(String address) {
		this.address = address;

	}

	public String getDateTaken() {
		return dateTaken;
	}

	public void setDateTaken(String dateTaken) {
		this.dateTaken = dateTaken;
	}

	public int getRotation() {
		return rotation;
	}
}
