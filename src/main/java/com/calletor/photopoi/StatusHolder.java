package com.calletor.photopoi;

/**
 * Gallery state shared with GalleryAdapter: currentPosition is the position of the current photo,
 * active turns selection mode on.
 */
public class StatusHolder {
	public int currentPosition = 0;
	public boolean active = false;
}
