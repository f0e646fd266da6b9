package com.calletor.photopoi.model;

/**
 * Holds one photo's name, file path, orientation and metadata. As a folder entry, name is the
 * folder's name, meta its cover photo, with its bucket id and photo count. No setter checks its value.
 */
public class PhotoEntry {
	// Members
	private String name;
	private String path;
	private int orientation;
	private PhotoMeta meta;
	private String bucketId;
	private int count;
	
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
	public String getBucketId() {
		return bucketId;
	}
	public void setBucketId(String bucketId) {
		this.bucketId = bucketId;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
}
