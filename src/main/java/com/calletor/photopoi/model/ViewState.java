package com.calletor.photopoi.model;

// For each image, the state should be held. 
public class ViewState {
	/**
	 * Both flags start false, so a fresh state shows no GPS and no selection.
	 */
	public boolean gpsVisible = false;
	public boolean selectionMode = false;
}
