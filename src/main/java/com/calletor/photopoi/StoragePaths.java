package com.calletor.photopoi;

import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its own photos.
 */
public class StoragePaths {
	public static final String photoDirectory = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_PICTURES) + File.separator + "PhotoPoi";
}
