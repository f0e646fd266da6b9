package com.calletor.photopoi;

/**
 * Gallery state shared with GalleryAdapter: code is the position of the current photo, active
 * turns selection mode on.
 */
public class StatusHolder {
	public int code = 0;
	public boolean active = false;
}
