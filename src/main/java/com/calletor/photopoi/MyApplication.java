package com.calletor.photopoi;

import android.app.Application;

import com.calletor.photopoi.model.PhotoMeta;

import java.util.ArrayList;

/**
 * Holds the photos handed to EditPoiActivity.
 */
public class MyApplication extends Application {
	public final ArrayList<PhotoMeta> photoList = new ArrayList<PhotoMeta>();
}
