/*
 * Asks the PackageManager about installed apps and intent handlers. Each method answers with a
 * boolean.
 */
package com.calletor.photopoi.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;

import java.util.List;

public class PackageUtil {
	// Is there any vending app
	public static boolean hasMarketApp(Activity activity)
	{
		boolean isExisting = false;
		PackageManager pm = activity.getApplication().getPackageManager();
		// This flag also lists packages removed but whose data is kept. The loop stops at the
		// first of two store package names.
		List<PackageInfo> apinfos = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for(PackageInfo packageinfo:apinfos)
		{
			if (packageinfo.packageName.equals("com.google.market") ||
				packageinfo.packageName.equals("com.android.vending")) {
				
				isExisting = true;
				break;
			}
		}
		return isExisting;
	}
	
	// Is there Google Maps app
	public static boolean hasMapsApp(Activity activity) {

		boolean isExisting = false;
		try {
			PackageManager pm = activity.getPackageManager();
			// Throws NameNotFoundException when the package is absent, which the catch turns into
			// false.
			pm.getApplicationInfo("com.google.android.apps.maps", 0);
			isExisting = true;
		} catch (NameNotFoundException e) {
			isExisting = false;
		}
		
		return isExisting;
	}
	
	// Can handle an intent
	public static boolean canHandleIntent(Context context, String action) {
		Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
		// implicit startActivity could resolve to.
		int flags = PackageManager.MATCH_DEFAULT_ONLY;

		List<ResolveInfo> list = 
				context.getPackageManager().queryIntentActivities(intent, 
				flags);
		
		return list.size() > 0;		
	}
}
