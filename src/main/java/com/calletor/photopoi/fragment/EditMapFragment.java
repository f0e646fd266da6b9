/*
 * Hosts a Google Map child fragment with a centre cross and keeps the host activity informed of
 * what lies under the map centre. Each camera event appends the camera target to the shared
 * `points` list. A background worker drains that list about once a second, reverse-geocodes only
 * the newest point and posts the address back through `EditMapListener` on the UI thread. The
 * lifecycle order matters: `onAttach` caches the activity and listener, and `onCreateView` loads
 * the saved map type and wires the buttons. `onActivityCreated` then starts the worker and
 * requests the map, and `onMapReady` configures it once. `onResume`, `onPause` and `onDestroy`
 * resume, pause and interrupt the worker.
 */
package com.calletor.photopoi.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.calletor.photopoi.geo.GeoPoint;
import com.calletor.photopoi.geocoding.GeocodeFallback;
import com.calletor.photopoi.location.LocationData;
import com.calletor.photopoi.util.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EditMapFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Null until the first `onMapReady` call. Methods that use it without a null check rely on
     * `mapReady` or on listeners that only this map registers.
     */
    private GoogleMap googleMap;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            this.googleMap = googleMap;

            // The `mapReady` guard makes the setup below run for the first non-null map only.
            // Later callbacks still replace `this.googleMap` but register nothing again.
            if (!mapReady) {
                mapReady = true;
                // Applies the index read by `loadMapType`. The spinner listener may fire before
                // the map exists, and then `setMapTypeIndex` can only move the spinner, so the
                // type is set again here.
                setMapTypeIndex(this.mapType);

                // Both permissions must be granted, or the my-location layer stays off.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    this.googleMap.setMyLocationEnabled(true);
                }

                this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                this.googleMap.getUiSettings().setZoomControlsEnabled(true);
                this.googleMap.getUiSettings().setCompassEnabled(true);
                this.googleMap.getUiSettings().setScrollGesturesEnabled(true);
                this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
                this.googleMap.getUiSettings().setTiltGesturesEnabled(true);
                this.googleMap.getUiSettings().setRotateGesturesEnabled(true);

                // All four camera listeners queue the current target. A drag that fires many move
                // events therefore queues many points, and the worker keeps only the last one.
                this.googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                    public void onCameraMoveStarted(int id) {
                        recordCameraTarget();
                    }
                });
                this.googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    public void onCameraMove() {
                        recordCameraTarget();
                    }
                });
                this.googleMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
                    public void onCameraMoveCanceled() {
                        recordCameraTarget();
                    }
                });
                this.googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    public void onCameraIdle() {
                        recordCameraTarget();
                        // The zoom is copied only after a programmatic move has called
                        // `setZoomTracking`. After that, a user's zoom is reused by the next
                        // `showPoint` or `moveToPoint`.
                        updateZoomLevel();
                    }
                });

                // Now that `googleMap` is set, the location-off button hides if both permissions
                // are granted.
                updateLocationButton(true);
                setMapSettingButtonVisible(true);

                // Runs once per fragment instance, after the map is fully configured.
                if (listener != null) {
                    listener.onMapInitialized();
                }
            }
        }
    }

    /**
     * Carries one geocoding result to the UI thread. The listener is read when `run` executes, so
     * a null listener drops the result.
     */
    class ResultRunnable implements Runnable {
        LocationData result = null;

        public ResultRunnable(LocationData result) {
            this.result = result;
        }

        public void run() {
            if (listener != null) {
                listener.onAddressResolved(result.latLng, result.address);
            }
        }
    }

    class GeocodeThread extends Thread {
        /**
         * `lock` guards `paused`. Pausing never interrupts a geocode in progress; the worker
         * blocks at its next 100 ms tick.
         */
        private final Object lock = new Object();
        private boolean paused = false;

        /**
         * Created lazily on the worker thread the first time a point is resolved.
         */
        Geocoder geocoder = null;

        final Activity activity;

        /**
         * The same list as the fragment's `points`. Both threads synchronize on the list itself.
         */
        final List<GeoPoint> pendingPoints;

        GeocodeThread(Activity activity, List<GeoPoint> pendingPoints) {
            this.activity = activity;
            this.pendingPoints = pendingPoints;
        }

        final private void pauseRequests() {
            synchronized (lock) {
                paused = true;
            }
        }

        final private void resumeRequests() {
            synchronized (lock) {
                paused = false;
                // Wakes the worker blocked in `lock.wait()` inside `run`.
                lock.notifyAll();
            }
        }

        public void run() {
            for (; ; ) {
                // `interrupted()` clears the flag. Returning ends this thread for good, so a
                // stopped worker needs a new `GeocodeThread`.
                if (Thread.interrupted()) {
                    return;
                }

                boolean resolve = false;
                GeoPoint point = null;

                // Only the most recent queued point is resolved
                synchronized (pendingPoints) {
                    // Every queued point is removed, and `point` ends as the last one. Example:
                    // queue [A, B, C] resolves C, discards A and B, and leaves the list empty.
                    while (pendingPoints.size() > 0) {
                        resolve = true;
                        point = pendingPoints.remove(0);
                    }
                }

                if (resolve) {
                    Address address = null;
                    if (point != null) {
                        if (geocoder == null) {
                            geocoder = new Geocoder(activity.getApplicationContext(), Locale.getDefault());
                        }

                        List<Address> validResults = null;
                        try {
                            // Asks for at most one address. An `IOException` from the service, or
                            // an `IllegalArgumentException` for a latitude outside ±90 or a
                            // longitude outside ±180, leaves `address` null.
                            validResults = geocoder.getFromLocation(point.latitude, point.longitude, 1);
                            if (validResults != null && validResults.size() > 0) {
                                address = validResults.get(0);
                            } else {
                                address = null;
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            address = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            address = null;
                        }

                        // `GeocodeFallback` is tried only when the platform geocoder yields
                        // nothing.
                        if (address == null) {
                            List<Address> fallbackResults = GeocodeFallback.getFromLocation(point.latitude, point.longitude, 1);

                            if (fallbackResults != null && fallbackResults.size() > 0) {
                                address = fallbackResults.get(0);
                            }
                        }
                    }

                    // A result is posted even when `address` is null, so the listener also learns
                    // about unresolved points.
                    LocationData result = new LocationData();
                    result.latLng = point;
                    result.address = address;

                    ResultRunnable r = new ResultRunnable(result);
                    // `onAddressResolved` must run on the main thread, because listeners may touch
                    // views.
                    activity.runOnUiThread(r);
                }

                // Wait about one second before polling again, blocking while paused
                int checks = 0;
                // Ten ticks of 100 ms give roughly one resolution per second plus the geocode
                // time, however many points were queued meanwhile.
                while (checks < 10) {
                    try {
                        Thread.sleep(100);
                        if (Thread.interrupted()) {
                            return;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Catching `InterruptedException` clears the flag. Re-setting it lets the
                        // check just below see it and return.
                        Thread.currentThread().interrupt();
                    }

                    if (Thread.interrupted()) {
                        return;
                    }

                    synchronized (lock) {
                        // The `while` re-checks `paused` after spurious wake-ups. Ticks are not
                        // counted while paused, so after a resume the remaining wait continues.
                        while (paused) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }

                        checks++;
                    }
                }
            }
        }
    }

    /**
     * Owns one worker. `started` makes pause, resume and stop no-ops before `startWorker` and
     * after `stopWorker`.
     */
    class GeocodeController {
        GeocodeThread thread = null;
        boolean started = false;

        public GeocodeController(Activity activity, List<GeoPoint> pendingPoints) {
            thread = new GeocodeThread(activity, pendingPoints);
        }

        public void startWorker() {
            // One below normal priority, so geocoding yields to the UI thread.
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            // A thread can only be started in the NEW state. Once it has ended, the thread is not
            // restarted here.
            if (thread.getState() == Thread.State.NEW) {
                thread.start();
            }
            started = true;
        }

        public void pauseWorker() {
            if (started) {
                thread.pauseRequests();
            }
        }

        public void resumeWorker() {
            if (started) {
                thread.resumeRequests();
            }
        }

        public void stopWorker() {
            if (started) {
                // The worker exits at its next interrupt check. A geocode already running may
                // still finish and post its result first.
                thread.interrupt();
                started = false;
            }
        }
    }

    /**
     * Cached in `onAttach`. Permissions, preferences, strings and the worker all use it.
     */
    private Activity activity = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = getActivity();

        // If the host does not implement `EditMapListener`, the cast fails and `listener` keeps
        // its previous value, null on first attach.
        try {
            listener = (EditMapListener) this.getActivity();
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The worker shares the points list, which the camera listeners fill. A worker left from
        // an earlier view is stopped first.
        if (geocodeController != null) geocodeController.stopWorker();
        geocodeController = new GeocodeController(getActivity(), this.points);
        geocodeController.startWorker();

        initMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the spinner is set up, so the spinner shows the saved index. It needs
        // `activity` from `onAttach`.
        loadMapType();
        View view = inflater.inflate(R.layout.fragment_editmap_gooandr_v2, container, false);

        locationOffButton = (Button) view.findViewById(R.id.btn_content1_location_off);
        // These buttons start hidden. `onMapReady` shows them through `updateLocationButton` and
        // `setMapSettingButtonVisible`. An alpha of 200 out of 255 keeps the map slightly visible
        // beneath them.
        locationOffButton.setVisibility(View.GONE);
        locationOffButton.getBackground().setAlpha(200);
        locationOffButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLocationOffRequested();
                }
            }
        });

        mapSettingButton = (Button) view.findViewById(R.id.btn_content1_mapsetting);
        mapSettingButton.setVisibility(View.GONE);
        mapSettingButton.getBackground().setAlpha(200);
        mapSettingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapSettingsPanel.setVisibility(View.VISIBLE);
            }
        });

        mapSettingsPanel = (FrameLayout) view.findViewById(R.id.fl_content1mapsettings);
        mapSettingsPanel.setVisibility(View.GONE);
        // A tap on the panel background closes the panel.
        mapSettingsPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mapSettingsPanel.getVisibility() != View.GONE) {
                    mapSettingsPanel.setVisibility(View.GONE);
                }
            }
        });

        mapTypeSpinner = (Spinner) view.findViewById(R.id.sp_content1mapsettings_maptype);
        mapTypeSpinner.setSelection(this.mapType, false);
        mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Applies the chosen type, then `saveMapType` persists it. `setMapTypeIndex`
                // re-selects the same spinner position.
                setMapTypeIndex(position);
                mapType = position;

                saveMapType();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        fullScreenButton = (Button) view.findViewById(R.id.btn_content1_normal_full_screen);
        fullScreenButton.setVisibility(View.VISIBLE);
        fullScreenButton.getBackground().setAlpha(200);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFullScreenRequested();
                }
            }
        });

        ((FrameLayout) view.findViewById(R.id.fl_cross_center)).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.tv_content1_no_gps_info)).setVisibility(View.GONE);
        ((LinearLayout) view.findViewById(R.id.ll_content1_edit_poi)).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
            }
        }
        updateLocationButton(true);

        // Non-null here, because `onActivityCreated` runs before `onResume`.
        geocodeController.resumeWorker();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The worker blocks rather than polling while the fragment is not in the foreground.
        geocodeController.pauseWorker();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        geocodeController.stopWorker();
    }

    /**
     * Called on the UI thread by the camera listeners. `points` grows until the worker drains it.
     */
    void recordCameraTarget() {
        CameraPosition cameraPosition = googleMap.getCameraPosition();
        LatLng center = cameraPosition.target;
        GeoPoint point = new GeoPoint(center.latitude, center.longitude);
        synchronized (points) {
            if (point != null) {
                points.add(point);
            }
        }
    }

    /**
     * False until the first `showPoint` with animation or `moveToPoint`. Until then, idle events
     * leave `zoomLevel` at its initial 15.
     */
    boolean zoomTracking = false;

    void setZoomTracking() {
        zoomTracking = true;
    }

    void updateZoomLevel() {
        if (zoomTracking) {
            CameraPosition cameraPosition = googleMap.getCameraPosition();
            zoomLevel = cameraPosition.zoom;
        }
    }

    /**
     * The map is a child fragment with id `googleMapAndroidV2`. The result is null if the layout
     * lacks it, and then `loadMap` does nothing.
     */
    SupportMapFragment findMapFragment() {
        FragmentManager fm = getChildFragmentManager();
        return (SupportMapFragment) fm.findFragmentById(R.id.googleMapAndroidV2);
    }

    /**
     * A transaction is committed only when the visibility actually changes.
     */
    public void setFragmentVisible(Fragment fragment, boolean visible) {
        if (visible) {
            if (fragment.isHidden()) {
                FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
                transaction.show(fragment);
                transaction.commit();
            }
        } else {
            if (!fragment.isHidden()) {
                FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
                transaction.hide(fragment);
                transaction.commit();
            }
        }
    }

    int mapType = 0;

    /**
     * Needs `mapTypeSpinner`, so it must be called after `onCreateView`.
     */
    public void setMapTypeIndex(int index) {
        mapTypeSpinner.setSelection(index, false);

        // 0 is normal, 1 satellite, 2 terrain and 3 hybrid. Any other index, such as 7 or -1,
        // falls back to normal.
        switch (index) {
            case 0:
                if (googleMap != null)
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;

            case 1:
                if (googleMap != null)
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;

            case 2:
                if (googleMap != null)
                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;

            case 3:
                if (googleMap != null)
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;

            default:
                if (googleMap != null)
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }
    }

    /**
     * Each callback is invoked on the main thread, either from view or map callbacks or through
     * `runOnUiThread`.
     */
    public interface EditMapListener {
        public void onFullScreenRequested();

        public void onLocationOffRequested();

        public void onMapInitialized();

        public void onAddressResolved(GeoPoint point, Address address);
    }

    private boolean mapReady = false;

    Button locationOffButton;
    Button mapSettingButton;
    FrameLayout mapSettingsPanel;
    Spinner mapTypeSpinner;
    Button fullScreenButton;

    /**
     * Both hold the arguments of the latest `showPoint` call.
     */
    private boolean showMarker = false;
    private boolean animateCamera = true;

    /**
     * The single marker placed by `showPoint`. It is removed before each new call.
     */
    Marker currentMarker;

    /**
     * `hasLastLocation` is true merely when the map exists. Example: `onResume` before the map is
     * ready, with permissions granted, shows the button; `onMapReady` then hides it.
     */
    void updateLocationButton(boolean showAsDefault) {
        if (showAsDefault) {
            boolean hasFineLocationPermission = (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean hasLastLocation = false;
            if (googleMap != null) {
                hasLastLocation = true;
            }
            if (hasFineLocationPermission && hasLastLocation) {
                locationOffButton.setVisibility(View.GONE);
            } else {
                locationOffButton.setVisibility(View.VISIBLE);
            }
        } else {
            locationOffButton.setVisibility(View.GONE);
        }
    }

    void setMapSettingButtonVisible(boolean visible) {
        if (visible) {
            mapSettingButton.setVisibility(View.VISIBLE);
        } else {
            mapSettingButton.setVisibility(View.GONE);
        }
    }

    /**
     * A no-op once the map is ready. Otherwise `loadMap` requests the map and `onMapReady` is
     * called back with this fragment.
     */
    public void initMap() {
        if (!mapReady) {
            this.loadMap();
        }
    }

    private void loadMap() {
        SupportMapFragment mapFragment = findMapFragment();
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
            this.setFragmentVisible(mapFragment, true);
        }
    }

    private GeoPoint selectedPoint = null;

    /**
     * Before the map is ready, this only closes the settings panel. Afterwards the previous marker
     * is removed even when `showMarker` is false. An animated move uses the stored `zoomLevel` and
     * turns on zoom tracking.
     */
    public void showPoint(double lat, double lng, boolean animateCamera, boolean showMarker) {
        if (mapSettingsPanel.getVisibility() != View.GONE) {
            mapSettingsPanel.setVisibility(View.GONE);
        }

        if (mapReady) {
            selectedPoint = new GeoPoint(lat, lng);

            this.animateCamera = animateCamera;
            this.showMarker = showMarker;

            LatLng position = new LatLng(this.selectedPoint.latitude, this.selectedPoint.longitude);

            if (currentMarker != null) {
                currentMarker.remove();
            }

            if (this.showMarker) {
                // An anchor of (0.5, 0.5) centres the icon on the position.
                currentMarker = googleMap.addMarker(new MarkerOptions().position(position)
                        .title(activity.getString(R.string.PhotoPosition))
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.edit_poi_before)));
            }

            if (animateCamera) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel));
                setZoomTracking();
            }
        }
    }

    /**
     * Moves the camera like `showPoint` but leaves the marker and the stored point untouched.
     */
    public void moveToPoint(double lat, double lng) {
        if (mapSettingsPanel.getVisibility() != View.GONE) {
            mapSettingsPanel.setVisibility(View.GONE);
        }

        if (mapReady) {
            LatLng position = new LatLng(lat, lng);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel));
            setZoomTracking();
        }
    }

    public void setFullScreenIcon(boolean fullScreen) {
        if (mapReady) {
            if (fullScreen) {
                // `true` selects the to-full-screen selector and `false` the to-normal one. The
                // alpha is reapplied below because the background is a new drawable.
                ViewUtils.setBackground(fullScreenButton, getResources().getDrawable(R.drawable.selector_to_full_screen));
            } else {
                ViewUtils.setBackground(fullScreenButton, getResources().getDrawable(R.drawable.selector_to_normal_screen));
            }

            fullScreenButton.getBackground().setAlpha(200);
        }
    }

    private boolean pendingFlag = false;

    /**
     * Returns false before the map is ready, whatever `pendingFlag` holds.
     */
    public boolean isPendingFlag() {
        if (!mapReady) {
            return false;
        }

        return pendingFlag;
    }

    /**
     * Created in `onActivityCreated`. Stopped and replaced if the view is created again.
     */
    GeocodeController geocodeController;

    public boolean isMapSettingsShown() {
        // Both `VISIBLE` and `INVISIBLE` count as shown; only `GONE` does not.
        return (mapSettingsPanel.getVisibility() != View.GONE);
    }

    public void hideMapSettings() {
        if (mapSettingsPanel.getVisibility() != View.GONE) {
            mapSettingsPanel.setVisibility(View.GONE);
        }
    }

    public void checkMapReady() {
        if (!mapReady) {
            return;
        }
    }

    /**
     * The zoom used by every animated camera move. It is updated only while zoom tracking is on.
     */
    float zoomLevel = 15;
    EditMapListener listener;
    private final ArrayList<HashMap<String, String>> infoList = new ArrayList<>();
    /**
     * Shared with the worker thread. Any access must synchronize on the list.
     */
    public final List<GeoPoint> points = new ArrayList<>();

    public void refreshIfReady() {
        if (!mapReady) {
            return;
        }
    }

    void loadMapType() {
        // Reads the same file and key that `saveMapType` writes. With no saved value the index is
        // 0, the normal map.
        SharedPreferences pref = activity.getSharedPreferences("EditMap_V1.0.0.ini", Context.MODE_PRIVATE);
        mapType = pref.getInt("editMap_mapTypeSelect", 0);
    }

    void saveMapType() {
        SharedPreferences pref = activity.getSharedPreferences("EditMap_V1.0.0.ini", Context.MODE_PRIVATE);
        // `apply` writes asynchronously, so the UI thread never blocks on disk.
        pref.edit().putInt("editMap_mapTypeSelect", mapType).apply();
    }
}
