/*
 * Shows the current photo's GPS position as one red marker on a Google Map held in a child
 * SupportMapFragment, with overlay buttons for full screen, map settings and missing location
 * permission, and a hint to add a position when a writable JPEG has none. onAttach reads MapParams
 * from the arguments and takes the host as MapListener, onCreateView wires the overlay views, and
 * onActivityCreated requests the map asynchronously and keeps it hidden until onMapReady sets
 * mapReady. After that the host calls showPhotoFile, which reads EXIF and shows either the map
 * with the marker or the no-GPS text. Map type and zoom changes are written into the shared
 * MapParams object and reported back through onParamsChanged.
 */
package com.calletor.photopoi.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calletor.photopoi.R;
import com.calletor.photopoi.exif.ExifHelper;
import com.calletor.photopoi.exif.ExifInfo;
import com.calletor.photopoi.geo.GeoPoint;
import com.calletor.photopoi.snapshot.ExifSnapshot;
import com.calletor.photopoi.util.NetworkUtils;
import com.calletor.photopoi.util.ViewUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MapFragment extends Fragment implements OnMapReadyCallback {
    private GoogleMap googleMap;        // instance of Google Map
    /**
     * Replaced on every showPosition call; the old marker is removed first, so this fragment keeps
     * at most one marker on the map.
     */
    Marker marker;                      // the only one current marker

    // This flag indicates the Google Map is loaded
    private boolean mapReady = false;

    // position of current photo
    private GeoPoint position = null;
    public ArrayList<HashMap<String, String>> records = new ArrayList<>();

    // Whether POI editing is allowed
    public boolean allowEdit = false;
    /**
     * Serializable so it can be passed in the arguments Bundle under "PARAMS_KEY"; this fragment
     * writes only zoom and mapType, changing the same instance and handing it to onParamsChanged,
     * so the host receives the live object rather than a snapshot.
     */
    public static class MapParams implements Serializable {
        /**
         * Zoom used by showPosition's camera animation until saveZoom records the zoom the user
         * ended on.
         */
        private float zoom = 15.0f;
        /**
         * Values outside 0-3 fall back to the normal map in selectMapType.
         */
        private int mapType = 0;        // spinner index: 0-normal, 1-satellite, 2-terrain, 3-hybrid
        private int mode = 0;
        private boolean locked = false;
        private String photoPath = "";
        private int sortOrder = 0;
        private String title = "";

        public MapParams() { }
        public MapParams(float zoom, int mapType, int mode, boolean locked, String photoPath,
                         int sortOrder, String title) {
            this.zoom = zoom;
            this.mapType = mapType;
            this.mode = mode;
            this.locked = locked;
            this.photoPath = photoPath;
            this.sortOrder = sortOrder;
            this.title = title;
        }
        public float getZoom() { return zoom; }
        public int getMapType() { return mapType; }
        public int getMode() { return mode; }
        public boolean isLocked() { return locked; }
        public String getPhotoPath() { return photoPath; }
        public int getSortOrder() { return sortOrder; }
        public String getTitle() { return title; }
    }
    /**
     * Never null after onAttach, so later code reads it without checks.
     */
    MapParams params;

    private Activity activity = null;

    // Dynamic controlled components
    FrameLayout mapSettingsPanel;
    Spinner mapTypeSpinner;
    Button fullScreenButton;
    TextView noGpsText;
    LinearLayout editPoiLayout;
    Button locationOffButton;       // shown when location permission is missing
    Button mapSettingButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached here because permission checks, strings and toasts use it, and onResume runs
        // before any host call.
        activity = getActivity();

        // Host activity may implement MapListener
        try {
            // A host that is not a MapListener leaves listener null. The callbacks check for
            // that.
            listener = (MapListener) getActivity();
        } catch (ClassCastException e) { }

        // Receive params passed from host component
        if (getArguments() != null) {
            // The host must store the params under the same key; a different Serializable under
            // that key makes this cast throw ClassCastException.
            params = (MapParams) getArguments().getSerializable("PARAMS_KEY");
        }
        // No arguments or no params under the key gives the defaults (zoom 15, normal map).
        if(params == null) {
            params = new MapParams();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set UI components
        View cview = inflater.inflate(R.layout.fragment_main_map_gooandr_v2, container, false);

        // Location Off button
        locationOffButton = (Button) cview.findViewById(R.id.btn_content1_location_off);
        // Stays hidden until setMapVisible(true) calls updateLocationButton, which shows it only
        // if permissions are missing or the map has not loaded.
        locationOffButton.setVisibility(View.GONE);
        locationOffButton.getBackground().setAlpha(200);
        locationOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onLocationOffClicked();
            }
        });
        mapSettingButton = (Button) cview.findViewById(R.id.btn_content1_mapsetting);
        mapSettingButton.setVisibility(View.GONE);
        mapSettingButton.getBackground().setAlpha(200);     // 200/255 opacity
        mapSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is closed again by tapping it, by hideMapSettings, or by
                // showPhotoFile.
                mapSettingsPanel.setVisibility(View.VISIBLE);
            }
        });

        // Map settings panel
        mapSettingsPanel = (FrameLayout) cview.findViewById(R.id.fl_content1mapsettings);
        mapSettingsPanel.setVisibility(View.GONE);
        // A tap on the panel background that its children do not handle dismisses the panel.
        mapSettingsPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mapSettingsPanel.getVisibility() != View.GONE) {
                    mapSettingsPanel.setVisibility(View.GONE);
                }
            }
        });
        // Map type selection
        mapTypeSpinner = (Spinner)cview.findViewById(R.id.sp_content1mapsettings_maptype);
        // Restores the saved map type index without animation, so the spinner matches the map that
        // onMapReady later sets.
        mapTypeSpinner.setSelection(params.mapType, false);
        mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // selectMapType sets the spinner to the same index again, which is already
                // selected; the index is then stored and the whole params object reported.
                selectMapType(pos);
                params.mapType = pos;
                if(listener != null) listener.onParamsChanged(params);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Full screen button
        fullScreenButton = (Button)cview.findViewById(R.id.btn_content1_normal_full_screen);
        // Unlike the other overlay buttons this one is visible from the start, even before the map
        // loads.
        fullScreenButton.setVisibility(View.VISIBLE);
        fullScreenButton.getBackground().setAlpha(200);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onMapFullScreenClicked();
            }
        });

        // Has no GPS information
        noGpsText = (TextView)cview.findViewById(R.id.tv_content1_no_gps_info);
        noGpsText.setVisibility(View.GONE); // Will be shown when no Position information

        editPoiLayout = (LinearLayout) cview.findViewById(R.id.ll_content1_edit_poi);
        editPoiLayout.setVisibility(View.GONE); // Will be shown for a writable JPEG without position
        editPoiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null) listener.onEditPoiClicked();
            }
        });

        return cview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 使用androidV2实现地图
        initMapIfNeeded();
    }

    @Override
    public void onResume(){
        super.onResume();
        // update My Location Button status
        if( ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                &&  ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED  ) {
            // Rechecks both permissions on every resume, so a grant made while the fragment was
            // paused turns the my-location layer on; before the map loads googleMap is null and
            // onMapReady does its own check.
            if(googleMap != null) googleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // A null map leaves all state unchanged.
        if(map == null) return;
        googleMap = map;

        // The mapReady guard makes setup and onMapLoaded run once even if onMapReady is called
        // again, while googleMap is still updated to the latest instance.
        if(!mapReady){
            mapReady = true;

            // Set map type by spinner
            selectMapType(params.mapType);

            // Enable My Location only when location permissions are granted
            if( ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    &&  ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED  ) {
                googleMap.setMyLocationEnabled(true);
            }

            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            googleMap.getUiSettings().setTiltGesturesEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);

            // Save zoom level as current photo's params
            googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int cause) { }
            });
            googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() { }
            });
            googleMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
                @Override
                public void onCameraMoveCanceled() { }
            });
            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    // Fires after user gestures and after the animation started by showPosition,
                    // but saveZoom only records anything once a position has been shown.
                    saveZoom();
                }
            });

            // Callback listener
            if(listener != null) listener.onMapLoaded();
        }
    }

    /**
     * Set by showPosition and never cleared, so camera idles before the first marker cannot
     * overwrite the saved zoom with the map's initial zoom.
     */
    void markZoomPending(){
        zoomPending = true;
    }

    /**
     * Copies the current camera zoom into params, e.g. a pinch to 17.5 stores 17.5 and the next
     * showPosition animates to 17.5; it reports to the listener on every idle, even when the zoom
     * did not change.
     */
    void saveZoom(){
        if(zoomPending) {
            CameraPosition cPosition = googleMap.getCameraPosition();
            float zoom = cPosition.zoom;
            params.zoom = zoom;
            if (listener != null) listener.onParamsChanged(params);
        }
    }

    boolean zoomPending = false;

    SupportMapFragment findMapFragment(){
        // Returns null when the layout holds no child fragment with this id; callers then skip all
        // map visibility changes.
        return (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.googleMapAndroidV2);
    }

    /**
     * A transaction is committed only when the hidden state actually changes, so repeated calls
     * with the same value do nothing.
     */
    public void setFragmentVisible(Fragment fragment, boolean visible){
        if(visible){
            if(fragment.isHidden()){
                FragmentTransaction childFt = getChildFragmentManager().beginTransaction();
                childFt.show(fragment);
                childFt.commit();
            }
        }
        else {
            if(!fragment.isHidden()){
                FragmentTransaction childFt = getChildFragmentManager().beginTransaction();
                childFt.hide(fragment);
                childFt.commit();
            }
        }
    }

    /**
     * Accepts the spinner index of MapParams.mapType and keeps the spinner in sync; with googleMap
     * still null only the spinner changes, and onMapReady applies params.mapType later.
     */
    public void selectMapType(int index){
        mapTypeSpinner.setSelection(index, false);

        switch (index){
            case 0:
                if(googleMap!=null) googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 1:
                if(googleMap!=null) googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 2:
                if(googleMap!=null) googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 3:
                if(googleMap!=null) googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            default:
                if(googleMap!=null) googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * With show true, the location-off button appears unless both permissions are granted and the
     * map is loaded. With show false it is always hidden.
     */
    void updateLocationButton(boolean show){
        if(show) {
            boolean locationEnabled = false;
            if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    &&  ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && googleMap!=null ) {
                locationEnabled = true;
            }
            if(locationEnabled) locationOffButton.setVisibility(View.GONE);
            else locationOffButton.setVisibility(View.VISIBLE);
        }
        else locationOffButton.setVisibility(View.GONE);
    }

    void updateSettingButton(boolean show){
        if(show) mapSettingButton.setVisibility(View.VISIBLE);
        else mapSettingButton.setVisibility(View.GONE);
    }

    /**
     * A second call before onMapReady arrives requests the map again; the mapReady check in
     * onMapReady keeps setup to one run.
     */
    public void initMapIfNeeded(){
        if(!mapReady){
            loadMapAsync();
        }
    }
    private void loadMapAsync(){
        SupportMapFragment mapFragment = findMapFragment();
        if (mapFragment != null) {
            // The map stays hidden after loading until showPhotoFile finds a photo with a
            // position.
            mapFragment.getMapAsync(this);
            setFragmentVisible(mapFragment, false); // Initially, the Map is invisible.
        }
    }

    /*   Map controls */

    public void showPosition(double latitude, double longitude){
        // googleMap must already be set here; showPhotoFile only calls this after mapReady is
        // true.
        position = new GeoPoint(latitude,longitude);

        LatLng latLng = new LatLng(position.latitude,position.longitude);
        // Delete old marker if needed
        if(marker!=null) marker.remove();
        // Locate map position - make marker visible
        marker = googleMap.addMarker(new MarkerOptions().position(latLng)
                .title(activity.getString(R.string.PhotoPosition))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
        // Moves the camera to the marker at the saved zoom, e.g. 15 by default.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, params.zoom));
        // From now on, zoom changes are saved when the camera becomes idle
        markZoomPending();
    }

    public void setFullScreenIcon(boolean setToFull){
        // Before the map has loaded the icon is left unchanged.
        if(mapReady) {
            if (setToFull) ViewUtils.setBackground(fullScreenButton, getResources().getDrawable(R.drawable.selector_to_full_screen));
            else ViewUtils.setBackground(fullScreenButton, getResources().getDrawable(R.drawable.selector_to_normal_screen));
            // setBackground replaces the drawable, so its alpha has to be set again.
            fullScreenButton.getBackground().setAlpha(200);
        }
    }

    /**
     * Returns false before the map has loaded even if allowEdit is true.
     */
    public boolean isEditable(){
        if(!mapReady) return false;
        else return allowEdit;
    }

    public void refreshMap(){
        if(!mapReady) return;
    }

    /**
     * Only GONE counts as hidden; INVISIBLE would report the panel as shown.
     */
    public boolean isMapSettingsShown(){
        if(mapSettingsPanel.getVisibility() != View.GONE) return true;
        else return false;
    }

    public void hideMapSettings(){
        if(mapSettingsPanel.getVisibility() != View.GONE) mapSettingsPanel.setVisibility(View.GONE);
    }

    /**
     * When the child map fragment is missing, the overlay buttons are left unchanged as well.
     */
    public void setMapVisible(boolean visible){
        SupportMapFragment mapFragment = findMapFragment();
        if(mapFragment!=null) {
            setFragmentVisible(mapFragment, visible);
            updateLocationButton(visible);
            updateSettingButton(visible);
        }
    }

    /**
     * Chooses among three outcomes: null path or no position hides the map and shows the no-GPS
     * text, and a position shows the map with a marker.
     */
    public void showPhotoFile(String path){
        // Hide map setting panel
        if (mapSettingsPanel.getVisibility() != View.GONE) mapSettingsPanel.setVisibility(View.GONE);

        // Before the map has loaded only the settings panel is closed, and nothing about the photo
        // is shown.
        if(!mapReady) return;
        // A null path counts as a photo without a position, but the edit hint stays invisible
        // because there is no file to check.
        if(path==null){
            // hide map and no gps text
            setMapVisible(false); noGpsText.setVisibility(View.VISIBLE);
            editPoiLayout.setVisibility(View.INVISIBLE);
            return;
        }

        boolean hasPosition = false;
        ExifSnapshot snapshot = null;
        ExifHelper exifHelper = new ExifHelper(path);
        // EXIF is treated as present only when the helper produced an ExifInterface; otherwise
        // hasPosition stays false.
        boolean hasExif = (exifHelper.getExifInterface() != null);
        if(hasExif){
            ExifInfo info = exifHelper.getInfo(); // get exif tags
            exifHelper.readAllTags();
            exifHelper.buildSnapshot();
            snapshot = exifHelper.getSnapshot();
            // A position needs both a GPS latitude in the tag info and a built snapshot, and the
            // coordinates used later come from the snapshot.
            if(info.getGpsLatitude()!=null && snapshot != null){
                hasPosition = true;
            }
        }

        if(hasPosition){
            setMapVisible(true);
            noGpsText.setVisibility(View.INVISIBLE);
            editPoiLayout.setVisibility(View.INVISIBLE);

            // Without network the map is shown but showPosition is skipped, so the previous
            // photo's marker and camera stay in place behind the toast.
            if (!NetworkUtils.isNetworkEnabled(activity)) {
                Toast.makeText(activity, getString(R.string.NetworkNeedEnable), Toast.LENGTH_LONG).show();
            } else {
                showPosition(snapshot.latitude, snapshot.longitude);
            }
        }
        else {
            setMapVisible(false);
            noGpsText.setVisibility(View.VISIBLE);

            // Show edit-poi hint text if possible: only support JPEG type
            boolean writable = isFileWritable(path);
            // The edit hint appears only for a file that is both writable and a JPEG, e.g. a
            // writable "IMG_1.JPG" shows it and "a.png" does not.
            boolean isJpeg = isJpeg(path);
            if(writable && isJpeg){
                editPoiLayout.setVisibility(View.VISIBLE);
            }
            else editPoiLayout.setVisibility(View.INVISIBLE);
        }
    }

    boolean isFileWritable(String path){
        File file = new File(path);
        // File.canWrite also returns false when the file does not exist.
        return file.canWrite();
    }

    // Only support jpeg file type
    boolean isJpeg(String path){
        // Takes the text after the last dot, compared without case; with no dot the index is -1,
        // so the whole path is compared, and "/a.b/photo" yields "b/photo" and is not a JPEG.
        int index = path.lastIndexOf('.');
        String type = path.substring(index+1);
        if(type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg")) return true;
        return false;
    }

    public void clearMapState(){
        if(!mapReady) return;
    }

    /*
        Listener Related
     */
    public interface MapListener {
        // Used as notification
        void onMapLoaded();
        void onMapFullScreenClicked();
        void onLocationOffClicked();
        void onEditPoiClicked();
        // Used as state response
        void onParamsChanged(MapParams params);
    }
    /**
     * Null when the host does not implement MapListener; every call site checks it first.
     */
    MapListener listener;
}
