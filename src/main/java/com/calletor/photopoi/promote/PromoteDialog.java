/*
 * Builds and shows a dialog that lists other apps in four categories in an expandable list;
 * tapping a row opens that app's store page. show() creates the dialog and fills groupTitles with
 * localized category names. It then fills childrenMap from those names to item lists, installs the
 * click handler, attaches a PromoteListAdapter and expands one group. The order of groupTitles
 * decides both the map keys and the index passed to expandGroup, so the two must change together.
 */
package com.calletor.photopoi.promote;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;

import com.calletor.photopoi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PromoteDialog {

	Context context;
	Dialog dialog = null;
	PromoteListAdapter adapter = null;
	ExpandableListView listView = null;
	/**
	 * Group titles in display order; each is also the key into childrenMap. show() fills it, and
	 * it is null before then.
	 */
	List<String> groupTitles = null;
	HashMap<String,List<PromoteItem>> childrenMap = null;

	public PromoteDialog(Context context) {
		this.context = context;
	}

	/**
	 * Each call builds a new dialog and new lists, replacing the fields from any earlier call.
	 */
	public void show() {
		dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_promote);
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.my_app_catagory_tilte));
		listView = (ExpandableListView)dialog.findViewById(R.id.explv_promote_listview);

		// Create source data
		groupTitles = new ArrayList<String>();
		childrenMap = new HashMap<String,List<PromoteItem>>();
		// add group titles
		groupTitles.add(getString(R.string.my_app_catagory_camera));
		groupTitles.add(getString(R.string.my_app_catagory_gadget));
		groupTitles.add(getString(R.string.my_app_catagory_travel_map_photo));
		groupTitles.add(getString(R.string.my_app_catagory_time_manage));

		// add group items
		List<PromoteItem> cameraItems = new ArrayList<PromoteItem>();
		// Guarded by the includeSketchCamera field, which defaults to false, so by default the
		// camera group starts with the mirror camera.
		if (includeSketchCamera) {
			PromoteItem sketchCam = new PromoteItem();
			sketchCam.setTitle(getString(R.string.api_sketch_camera));
			sketchCam.setIconRes(R.drawable.api_sketch_camera_64);
			sketchCam.setPackageName("com.calletor.jkpcoloreffectcamera");
			cameraItems.add(sketchCam);
		}

		PromoteItem mirrorCam = new PromoteItem();
		mirrorCam.setTitle(getString(R.string.api_mirror_camera));
		mirrorCam.setIconRes(R.drawable.api_mirror_camera_64);
		mirrorCam.setPackageName("com.calletor.camera.jkpmirrorcamera");
		cameraItems.add(mirrorCam);
		
		PromoteItem magnifierCam = new PromoteItem();
		magnifierCam.setTitle(getString(R.string.api_magnifier_camera));
		magnifierCam.setIconRes(R.drawable.api_magnifier_camera_64);
		magnifierCam.setPackageName("com.calletor.camera.jkpmagnifiercamera");
		cameraItems.add(magnifierCam);

		// The same package is listed again in the travel group as gpsMapCamera; the two are
		// separate PromoteItem objects.
		PromoteItem gpsMapCam = new PromoteItem();
		gpsMapCam.setTitle(getString(R.string.api_gps_map_camera));
		gpsMapCam.setIconRes(R.drawable.api_gps_map_camera_64);
		gpsMapCam.setPackageName("com.calletor.gpsmapcamera");
		cameraItems.add(gpsMapCam);

		List<PromoteItem> gadgetItems = new ArrayList<PromoteItem>();
		
		PromoteItem nightFlash = new PromoteItem();
		nightFlash.setTitle(getString(R.string.api_night_flash));
		nightFlash.setIconRes(R.drawable.api_night_flash_64);
		nightFlash.setPackageName("com.calletor.nightflash");
		gadgetItems.add(nightFlash);
		
		PromoteItem screenLight = new PromoteItem();
		screenLight.setTitle(getString(R.string.api_screen_light));
		screenLight.setIconRes(R.drawable.api_screen_light_64);
		screenLight.setPackageName("com.calletor.screen.jkpscreenlight");
		gadgetItems.add(screenLight);
		
		PromoteItem meterBox = new PromoteItem();
		meterBox.setTitle(getString(R.string.api_meter_toolbox));
		meterBox.setIconRes(R.drawable.api_meter_toolbox_64);
		meterBox.setPackageName("com.calletor.meterbox");
		gadgetItems.add(meterBox);

		List<PromoteItem> travelPhotoItems = new ArrayList<PromoteItem>();
		PromoteItem gpsPhotoViewer = new PromoteItem();
		gpsPhotoViewer.setTitle(getString(R.string.api_gps_photo_viewer_google));
		gpsPhotoViewer.setIconRes(R.drawable.api_gps_photo_viewer_googlemap_64);
		// This package name matches the Java package of this code.
		gpsPhotoViewer.setPackageName("com.calletor.photopoi");
		travelPhotoItems.add(gpsPhotoViewer);

		PromoteItem gpsMapCamera = new PromoteItem();
		gpsMapCamera.setTitle(getString(R.string.api_gps_map_camera));
		gpsMapCamera.setIconRes(R.drawable.api_gps_map_camera_64);
		gpsMapCamera.setPackageName("com.calletor.gpsmapcamera");
		travelPhotoItems.add(gpsMapCamera);

		PromoteItem iAmHere = new PromoteItem();
		iAmHere.setTitle(getString(R.string.api_i_am_here));
		iAmHere.setIconRes(R.drawable.api_i_am_here_64);
		iAmHere.setPackageName("com.calletor.cmonbaby");
		travelPhotoItems.add(iAmHere);
		
		List<PromoteItem> timeMgrItems = new ArrayList<PromoteItem>();
		PromoteItem phoneUsageTime = new PromoteItem();
		phoneUsageTime.setTitle(getString(R.string.api_phone_usage_time));
		phoneUsageTime.setIconRes(R.drawable.api_phone_usage_time_64);
		phoneUsageTime.setPackageName("com.calletor.tmgr.phoneusagetime");
		timeMgrItems.add(phoneUsageTime);
		
		PromoteItem timeRecordMgr = new PromoteItem();
		timeRecordMgr.setTitle(getString(R.string.api_time_record_manager));
		timeRecordMgr.setIconRes(R.drawable.api_time_record_manager_64);
		timeRecordMgr.setPackageName("com.calletor.tmgr.timerecordmgr");
		timeMgrItems.add(timeRecordMgr);
		
		PromoteItem tapCounterMgr = new PromoteItem();
		tapCounterMgr.setTitle(getString(R.string.api_tap_counter_manager));
		tapCounterMgr.setIconRes(R.drawable.api_tap_counter_manager_64);
		tapCounterMgr.setPackageName("com.calletor.tmgr.tapcountermgr");
		timeMgrItems.add(tapCounterMgr);
		
		// Keys are the localized titles. If two category strings resolved to the same text, the
		// later put would replace the earlier list and both groups would show it.
		childrenMap.put(groupTitles.get(0), cameraItems);
		childrenMap.put(groupTitles.get(1), gadgetItems);
		childrenMap.put(groupTitles.get(2), travelPhotoItems);
		childrenMap.put(groupTitles.get(3), timeMgrItems);
		
		// Set event listener: open the Play Store page of the clicked app
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Looks up the item the same way the adapter does, through the group's title, so
				// the row tapped and the package opened agree. It reads the fields at tap time.
				String appId = childrenMap.get(groupTitles.get(groupPosition)).get(childPosition)
						.getPackageName();
				// The market scheme asks the device's store app to open the details page for this
				// package. Without a store app the tap does nothing.
				String uriStr = "market://details?id=" + appId;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				// Returning false reports the click as unhandled, which leaves the list's default
				// child-click handling in place.
				return false;
			}
		});

		// Set Adapter to ListView
		adapter = new PromoteListAdapter(context, groupTitles, childrenMap);
		listView.setAdapter(adapter);
		// Show map group
		listView.expandGroup(2);
		dialog.show();
	}

	/**
	 * Must be set to true before show() to add the sketch camera entry.
	 */
	boolean includeSketchCamera = false;

	/**
	 * Resolves a string resource through the context passed to the constructor.
	 */
	String getString(int id) {
		return context.getString(id);
	}
}
