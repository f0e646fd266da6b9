package com.calletor.photopoi.model;

/**
 * Holds one photo's name, file path, orientation and metadata. No setter checks its value.
 */
public class PhotoEntry {
	// Members
	private String name;
	private String path;
	private int orientation;
	private PhotoMeta meta;
	
	// Getters and setters
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public int getOrientation() {
		return orientation;
	}
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	public PhotoMeta getMeta() {
		return meta;
	}
	public void setMeta(PhotoMeta meta) {
		this.meta = meta;
	}
}
