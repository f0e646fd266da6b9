/*
 * Lets the user choose a point on a map and write it as GPS data into the photos held in the
 * application-wide photo list, both into each file's EXIF tags and into the MediaStore row.
 * onCreate loads preferences, binds views, builds the fused-location client, starts
 * LoadLocationTask and adds the map fragment; the task keeps a progress dialog up until the client
 * reports connected or failed. The fragment's callbacks post messages to UiHandler, which runs
 * showFirstPhoto, togglePanel, useCurrentLocation or refreshMap on the main thread. Tapping a
 * thumbnail sets selectedIndex and shows that photo's location, and onAddressResolved stores the
 * chosen point in selection and enables the update buttons that write it out.
 */
package com.calletor.photopoi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.calletor.photopoi.CustomViews.EditTextWithBackKey;
import com.calletor.photopoi.location.LocationData;
import com.calletor.photopoi.exif.ExifHelper;
import com.calletor.photopoi.exif.ExifInfo;
import com.calletor.photopoi.fragment.EditMapFragment;
import com.calletor.photopoi.geo.GeoPoint;
import com.calletor.photopoi.snapshot.ExifSnapshot;
import com.calletor.photopoi.model.PhotoMeta;
import com.calletor.photopoi.gallery.ThumbnailLoader;
import com.calletor.photopoi.util.NumberUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements the fused client's connection callbacks so the connected flag can be set, and
 * EditMapListener so the map fragment can report initialization, full-screen and location requests
 * and resolved points back here.
 */
public class EditPoiActivity extends FragmentActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, EditMapFragment.EditMapListener {

    FrameLayout rootLayout;
    LinearLayout titleBar;
    Button backButton;
    LinearLayout dummyContent;
    FrameLayout contentContainer;
    TextView latitudeInfo;
    TextView longitudeInfo;
    TextView altitudeInfo;
    TextView editedLatLngText;
    /**
     * Both coordinate fields clamp their text to the valid range while typing and move the map
     * when focus leaves them, through the listeners attached in setupEditors.
     */
    EditTextWithBackKey latitudeEdit;
    EditTextWithBackKey longitudeEdit;
    /**
     * Filled only from onAddressResolved, and only when the resolved point carries an altitude.
     */
    TextView altitudeEdit;
    Button updateButton;
    Button updateAllButton;
    TextView helpText;

    RecyclerView recyclerView;
    PhotoAdapter photoAdapter;

    /**
     * Measured once by the pre-draw listener in initViews; applyContentLayout uses them, so a call
     * before the first draw would set zero sizes.
     */
    int rootWidth;
    int rootHeight;
    int dummyWidth;
    int dummyHeight;
    int titleBarHeight;

    /**
     * Snapshot of both coordinate fields taken when either field gains focus;
     * applyTypedCoordinates restores both from it when the typed text cannot be parsed.
     */
    String savedLatText;
    String savedLngText;

    protected int permissionRequestCode = 22;
    /**
     * True while the content container covers the whole root; flipped by togglePanel and cleared
     * by the back key.
     */
    boolean editPanelOpen = false;
    /**
     * Index in the photo list of the last tapped thumbnail; it starts at 0 to match the photo
     * shown once the map is ready, and the single-photo update writes to this index.
     */
    public int selectedIndex = 0;
    /**
     * Holds the last result of getBestLocation, which may be null when permission is missing or no
     * provider has a location.
     */
    Location currentLocation = null;
    /**
     * Loaded from shared preferences on create and on each resume; applySelection updates the
     * coordinates and onPause writes all three back.
     */
    boolean hasSavedLatLng = false;
    float savedLatitude = 0f;
    float savedLongitude = 0f;

    /**
     * Created by LoadLocationTask.onPreExecute and dismissed by its onPostExecute, or by onDestroy
     * if the activity ends first.
     */
    ProgressDialog progressDialog;
    /**
     * Guards the one-time size measurement in the pre-draw listener.
     */
    Boolean layoutDone = false;
    /**
     * Created with the activity on the main thread, so the messages posted from the map callbacks
     * are handled on the main looper.
     */
    public final UiHandler uiHandler = new UiHandler(this);
    /**
     * Last point and address reported by the map fragment; both update buttons read
     * selection.latLng when confirmed.
     */
    final LocationData selection = new LocationData();
    protected GoogleApiClient apiClient;
    protected Location fusedLocation = null;
    /**
     * Set by onConnected and by onConnectionFailed; LoadLocationTask polls it on a background
     * thread and getFusedLastLocation requires it.
     */
    protected boolean connected = false;

    /**
     * Message codes dispatched by UiHandler.handleMessage; each maps to one activity method.
     */
    public static final int MSG_MAP_READY = 1024;
    public static final int MSG_FULL_SCREEN_REQUESTED = 1025;
    public static final int MSG_ON_LOC_REQUESTED = 1026;
    public static final int MSG_REFRESH_REQUESTED = 1027;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these two calls have to stay
        // ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit_poi);

        loadPreferences();
        // initViews looks up views from the layout, so it must follow setContentView.
        initViews();
        // The client has to exist before onStart, which calls connect on it.
        buildApiClient();

        // Started on every creation; it shows the loading dialog until the connected flag is set.
        new LoadLocationTask(this).execute();

        // The map fragment is added only when the layout contains its container, and only on a
        // fresh start: after recreation the fragment manager restores the earlier one.
        if (savedInstanceState == null && findViewById(R.id.fl_content1_container) != null) {
            EditMapFragment f = new EditMapFragment();
            // 첫번째 Map Fragment를 설정한다.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_content1_container, f)
                    .commit();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop disconnects the client, so it is reconnected here; onStart, which follows
        // onRestart, also calls connect.
        apiClient.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Write access to external storage is required; without it the activity finishes at once
        // with RESULT_CANCELED.
        boolean hasPermission = (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if(!hasPermission) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        } else {
            loadPreferences();
            // Moves focus away from the coordinate fields before their listeners are attached in
            // setupEditors, which runs on each resume.
            focusDummy();
            setupEditors();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Preferences are saved only while write-storage permission is held; super.onPause is
        // called on both paths.
        boolean hasPermission = (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if(!hasPermission) {
            super.onPause();
        } else {
            savePreferences();
            super.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only a connected client; onStart or onRestart connects again.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loading dialog may still be shown when the activity finishes early.
        if (progressDialog != null) progressDialog.dismiss();
        // Empties the application-wide photo list, which the adapter holds by reference, so its
        // item count drops to zero.
        getPhotoList().clear();
    }

    @Override
    public void onBackPressed() {
        // Each back press undoes one thing, in this order: a pending map refresh, the map settings
        // view, the full-screen panel; only when none applies does the activity close.
        EditMapFragment f = getMapFragment();
        if(f != null && f.isPendingFlag()) {
            f.refreshIfReady();
        } else if(f != null && f.isMapSettingsShown()) {
            f.hideMapSettings();
        } else if(editPanelOpen) {
            editPanelOpen = false;
            applyContentLayout(editPanelOpen);
            if(f != null) f.setFullScreenIcon(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    void requestLocationPermission() {

        // When the system says a rationale should be shown, a custom dialog pointing to the app
        // settings is shown instead of asking again.
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            showPermissionRationale();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
        }
    }

    void showPermissionRationale() {

        // Not cancelable, so the user has to press one of the two buttons; yes opens this
        // package's app details screen in system settings, no only closes the dialog.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_request_permission_rationale);
        dialog.setCancelable(false);

        TextView messageText0 = (TextView)dialog.findViewById(R.id.tv_alert_message0);
        TextView messageText1 = (TextView)dialog.findViewById(R.id.tv_alert_message1);
        Button yesButton = (Button) dialog.findViewById(R.id.bt_alert_yes);
        Button noButton = (Button) dialog.findViewById(R.id.bt_alert_no);

        messageText0.setText(getString(R.string.RequestPermission_LocationPermission_Msg0));
        messageText1.setText(getString(R.string.RequestPermission_LocationPermission_Msg1));

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                i.setData(uri);
                startActivity(i);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dialog.dismiss(); }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    void loadPreferences() {
        String PREF_NAME = "JK.FinalFantasy_PoiPhoto_V1.0.0.ini";

        // When nothing was saved yet, hasSavedLatLng reads false and the coordinates take the
        // defaults written in code.
        SharedPreferences sp = getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
        hasSavedLatLng = sp.getBoolean("editLatLngSaved", false);
        savedLatitude = sp.getFloat("editLatitude", 40.72677f);
        savedLongitude = sp.getFloat("editLongitude", -74.07755f);
    }

    void savePreferences() {
        String PREF_NAME = "JK.FinalFantasy_PoiPhoto_V1.0.0.ini";
        // Every save marks the coordinates as saved; apply updates the in-memory preferences at
        // once and writes to disk asynchronously.
        hasSavedLatLng = true;

        // Must use the same file name and keys as loadPreferences, or the values would not be read
        // back.
        SharedPreferences sp = getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
        sp.edit()
                .putBoolean("editLatLngSaved", hasSavedLatLng)
                .putFloat("editLatitude", savedLatitude)
                .putFloat("editLongitude", savedLongitude)
                .apply();
    }

    ArrayList<PhotoMeta> getPhotoList() {
        // The list belongs to the application object, so this activity, the adapter and onDestroy
        // all work on the same instance.
        return ((MyApplication)getApplication()).photoList;
    }

    /* *****************************************************************************************
     * UI
     * *****************************************************************************************/

    private void initViews() {
        // Looks up every view and wires the listeners; called from onCreate right after
        // setContentView.
        rootLayout = (FrameLayout)findViewById(R.id.fl_root);
        titleBar = (LinearLayout)findViewById(R.id.ll_title_bar);
        backButton = (Button)findViewById(R.id.btn_title_back);
        dummyContent = (LinearLayout)findViewById(R.id.ll_content1_dummy);
        contentContainer = (FrameLayout)findViewById(R.id.fl_content1_container);
        latitudeInfo = (TextView)findViewById(R.id.tv_info_Latitude);
        longitudeInfo = (TextView)findViewById(R.id.tv_info_Longitude);
        altitudeInfo = (TextView)findViewById(R.id.tv_info_Altitude);
        editedLatLngText = (TextView)findViewById(R.id.tv_editLatLngAfter);
        latitudeEdit = (EditTextWithBackKey)findViewById(R.id.et_info_Latitude);
        longitudeEdit = (EditTextWithBackKey)findViewById(R.id.et_info_Longitude);
        altitudeEdit = (TextView)findViewById(R.id.et_info_Altitude);
        updateButton = (Button)findViewById(R.id.btn_update_poi);
        updateAllButton = (Button)findViewById(R.id.btn_update_poi_all);
        // Both update buttons stay disabled until onAddressResolved reports a non-null point.
        updateButton.setEnabled(false);
        updateAllButton.setEnabled(false);

        // With zero or one photo the update-all button is hidden; onAddressResolved also requires
        // more than one photo before enabling it.
        if(getPhotoList().size() <= 1) {
            updateAllButton.setVisibility(View.GONE);
        }

        helpText = (TextView)findViewById(R.id.tv_info_Help);

        recyclerView = (RecyclerView)findViewById(R.id.rv_recycler_view);
        // One span in horizontal orientation gives a single scrolling row of thumbnails.
        StaggeredGridLayoutManager layoutManager =
                new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        photoAdapter = new PhotoAdapter(this, getPhotoList());
        recyclerView.setAdapter(photoAdapter);

        // View sizes are known only after layout, so the first pre-draw pass records them and
        // places the container over the dummy area; later passes skip this because layoutDone is
        // set, and returning true lets drawing go on.
        rootLayout.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {

                    if(!layoutDone) {
                        rootWidth = rootLayout.getWidth();
                        rootHeight = rootLayout.getHeight();
                        dummyWidth = dummyContent.getWidth();
                        dummyHeight = dummyContent.getHeight();
                        titleBarHeight = titleBar.getHeight();
                        applyContentLayout(false);
                        layoutDone = true;
                    }
                    return true;
                }
            });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditPoiActivity.this.finish();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Confirming applies the selected point to the info labels, saved coordinates and
                // map marker, then writes it to the tapped photo; with no selection nothing is
                // written and the dialog simply closes.
                AlertDialog.Builder builder = new AlertDialog.Builder(EditPoiActivity.this);
                builder.setMessage(getString(R.string.EditPoiUpdateLatLng))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.EditPoiOK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(selection.latLng != null) {
                                    applySelection(selection.latLng);
                                    // Writes to the photo at selectedIndex, the thumbnail
                                    // tapped last.
                                    writeLocationToPhoto(selection.latLng, selectedIndex, getPhotoList());
                                }
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(getString(R.string.EditPoiCancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        updateAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(EditPoiActivity.this);
                builder.setMessage(getString(R.string.EditPoiUpdateLatLng_ALL))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.EditPoiOK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(selection.latLng != null) {
                                    // The size is read once before the loop; applySelection runs
                                    // only on the first pass and every photo gets the same point,
                                    // so with 3 photos indices 0, 1 and 2 are written.
                                    int size = getPhotoList().size();
                                    for (int i = 0 ; i < size ; i++) {
                                        if (i == 0) applySelection(selection.latLng);
                                        writeLocationToPhoto(selection.latLng, i, getPhotoList());
                                    }
                                }
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(getString(R.string.EditPoiCancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Full mode makes the container the size of the root starting at the top; otherwise it takes
     * the dummy's size and sits below the title bar. For example, with a 144-pixel title bar and a
     * 1080 by 900 dummy, the container becomes 1080 by 900 with a 144-pixel top margin.
     */
    public void applyContentLayout(boolean wantFull) {
        if(wantFull) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)contentContainer.getLayoutParams();
            lp.width = rootWidth;
            lp.height = rootHeight;
            lp.topMargin = 0;
            lp.bottomMargin = 0;
            lp.gravity = Gravity.TOP;
            contentContainer.setLayoutParams(lp);
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)contentContainer.getLayoutParams();
            lp.width = dummyWidth;
            lp.height = dummyHeight;
            lp.topMargin = titleBarHeight;
            lp.bottomMargin = 0;
            lp.gravity = Gravity.TOP;
            contentContainer.setLayoutParams(lp);
        }
    }

    EditMapFragment getMapFragment() {
        // Returns null when the layout has no container or the fragment has not been added yet, so
        // every caller checks for null.
        return (EditMapFragment)getSupportFragmentManager().findFragmentById(R.id.fl_content1_container);
    }

    public void showFirstPhoto() {
        // Runs on MSG_MAP_READY; index 0 matches the default selectedIndex and the adapter's
        // default highlighted position.
        showPhotoLocation(0, getPhotoList());
    }

    public void togglePanel() {
        // The map fragment's full-screen icon is shown exactly when the panel is closed.
        editPanelOpen = !editPanelOpen;
        applyContentLayout(editPanelOpen);
        EditMapFragment f = getMapFragment();
        if(f != null) {
            if (editPanelOpen) {
                f.setFullScreenIcon(false);
            } else {
                f.setFullScreenIcon(true);
            }
        }
    }

    public void useCurrentLocation() {

        // Without fine-location permission this only asks for it; with permission it moves the map
        // to the best last known location, and does nothing when none is available.
        boolean hasPermission = (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if(!hasPermission) {
            requestLocationPermission();
        } else {
            currentLocation = getBestLocation();
            if(currentLocation != null) {
                EditMapFragment f = getMapFragment();
                if(f != null) f.moveToPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
        }
    }

    public void refreshMap() {
        EditMapFragment f = getMapFragment();
        // Runs on MSG_REFRESH_REQUESTED and asks the fragment to check whether its map is ready.
        if(f != null) f.checkMapReady();
    }


    /* *****************************************************************************************
     * Maps
     * *****************************************************************************************/

    @Override
    public void onMapInitialized() {

        // showFirstPhoto runs from the main loop 500 ms later instead of inside the fragment's
        // callback.
        Message msg = uiHandler.obtainMessage();
        if(msg != null) {
            msg.what = MSG_MAP_READY;
            uiHandler.sendMessageDelayed(msg, 500);
        }
    }

    @Override
    public void onFullScreenRequested() {
        // Posts MSG_FULL_SCREEN_REQUESTED so togglePanel runs from the main loop about 10 ms
        // later.
        Message msg = uiHandler.obtainMessage();
        if(msg != null) {
            msg.what = MSG_FULL_SCREEN_REQUESTED;
            uiHandler.sendMessageDelayed(msg, 10);
        }
    }

    @Override
    public void onLocationOffRequested() {
        // Posts MSG_ON_LOC_REQUESTED, which UiHandler turns into a useCurrentLocation call.
        Message msg = uiHandler.obtainMessage();
        if(msg != null) {
            msg.what = MSG_ON_LOC_REQUESTED;
            uiHandler.sendMessageDelayed(msg, 10);
        }
    }

    /**
     * Stores the point and address even when they are null, so a null point leaves
     * selection.latLng null and later confirmations write nothing; with a point the edit fields
     * get the coordinates passed through NumberUtil.round with 6, the help text gets the first
     * address line or is emptied, and the update buttons are enabled. Setting the field text also
     * runs the clamping text watchers.
     */
    @Override
    public void onAddressResolved(GeoPoint p, Address address) {

        selection.latLng = p;
        selection.address = address;

        if(p != null) {
            double lat = p.latitude;
            double lng = p.longitude;
            double alt = p.altitude;
            latitudeEdit.setText(String.valueOf(NumberUtil.round(lat, 6)));
            longitudeEdit.setText(String.valueOf(NumberUtil.round(lng, 6)));
            // With no altitude in the point, the altitude field keeps whatever it showed before.
            if (p.hasAltitude) altitudeEdit.setText(String.valueOf(alt));

            if (address != null) {
                String addressText = address.getAddressLine(0);
                if (addressText != null) {
                    helpText.setText(addressText);
                } else {
                    helpText.setText("");
                }
            } else {
                helpText.setText("");
            }

            if (!updateButton.isEnabled()) {
                updateButton.setEnabled(true);
            }

            if (getPhotoList().size() > 1 && !updateAllButton.isEnabled()) {
                updateAllButton.setEnabled(true);
            }
        }
    }

    /* *****************************************************************************************
     * Location
     * *****************************************************************************************/

    void showPhotoLocation(int index, ArrayList<PhotoMeta> list) {

        // The info labels show only the photo's own coordinates, or dashes, because
        // showCoordinates runs before the fallback; the map then moves to the photo's location,
        // else the device's last known location, else 0,0, and the fragment is told whether the
        // point came from the photo.
        GeoPoint p = resolvePhotoLocation(index, list);
        showCoordinates(p);

        boolean hasPhotoLocation = true;
        if (p == null) {

            // no photo location info...
            hasPhotoLocation = false;

            // current user location
            Location l = getBestLocation();

            // is there even a current location?
            if (l == null) {

                // ...could be not permitted,
                // or no provider has a last known location.
                // fall back to 0,0
                p = new GeoPoint(0, 0);
            } else {

                // current location is a last resort option
                p = toGeoPoint(l);
            }
        }

        moveMap(p, true, hasPhotoLocation);
    }

    GeoPoint resolvePhotoLocation(int index, ArrayList<PhotoMeta> list) {

        // Returns null for a null list, an index at or past the end, a null entry, a photo without
        // a date taken, a file without EXIF data, a missing GPS latitude or a missing snapshot.
        GeoPoint result = null;

        if(list != null && index < list.size()) {
            PhotoMeta meta = list.get(index);
            if (meta != null && meta.getDateTaken() != null) {

                boolean hasLocationInfo = false;

                ExifHelper ex = new ExifHelper(meta.getPath());
                ExifInfo info = ex.getInfo();
                boolean hasExif = (ex.getExifInterface() != null);

                ex.readGpsTags();
                ex.buildSnapshot();
                ExifSnapshot ss = ex.getSnapshot();

                // The latitude check reads info after readGpsTags and buildSnapshot have run on
                // the same helper.
                hasLocationInfo = (hasExif && info.getGpsLatitude() != null && ss != null);

                if(hasLocationInfo) {

                    result = new GeoPoint(ss.latitude.doubleValue(), ss.longitude.doubleValue());
                    // Altitude is copied only when the snapshot reports one, so the point's
                    // hasAltitude flag decides whether labels show it.
                    if(ss.hasAltitude) result.setAltitude(ss.altitude.doubleValue());
                }
            }
        }

        return result;
    }

    GeoPoint toGeoPoint(Location location) {
        // Only latitude and longitude are copied from the Location.
        GeoPoint result = new GeoPoint(location.getLatitude(), location.getLongitude());
        return result;
    }

    void moveMap(GeoPoint latLng, boolean withMarker, boolean hasPhotoLocation) {
        EditMapFragment f = getMapFragment();
        // latLng must not be null; the caller always passes a point, falling back to 0,0.
        if(f != null) f.showPoint(latLng.latitude, latLng.longitude, withMarker, hasPhotoLocation);
    }

    void showCoordinates(GeoPoint p) {
        // A missing point or a missing altitude shows a dash instead of a number.
        if(p != null) {
            latitudeInfo.setText(String.valueOf(NumberUtil.round(p.latitude, 6)));
            longitudeInfo.setText(String.valueOf(NumberUtil.round(p.longitude, 6)));
            if (p.hasAltitude) {
                altitudeInfo.setText(String.valueOf(p.altitude));
            } else {
                altitudeInfo.setText("-");
            }
        } else {
            latitudeInfo.setText("-");
            longitudeInfo.setText("-");
            altitudeInfo.setText("-");
        }
    }

    private void applySelection(GeoPoint p) {

        if(p != null) {
            latitudeInfo.setText(String.valueOf(NumberUtil.round(p.latitude, 6)));
            longitudeInfo.setText(String.valueOf(NumberUtil.round(p.longitude, 6)));
            // Stored as float for the preferences; near 127 degrees a float keeps only about five
            // decimal places, so the saved value can differ from the six-decimal label.
            savedLatitude = (float)p.latitude;
            savedLongitude = (float)p.longitude;

            EditMapFragment f = getMapFragment();
            if(f != null) f.showPoint(p.latitude, p.longitude, true, true);
        }
    }

    @SuppressLint("NewApi")
    private void writeLocationToPhoto(GeoPoint p, int i, ArrayList<PhotoMeta> list) {

        // A null point or an index outside the list writes nothing.
        if(p != null && i >= 0 && i < list.size()) {

            PhotoMeta meta = list.get(i);
            String path = meta.getPath();
            ExifHelper ex = new ExifHelper(path);
            // The EXIF tags in the file are written before the MediaStore row is updated.
            ex.writeGpsLocation(p);

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.LATITUDE, String.valueOf(NumberUtil.round(p.latitude, 6)));
            values.put(MediaStore.Images.Media.LONGITUDE, String.valueOf(NumberUtil.round(p.longitude, 6)));
            // The row is chosen by the photo's MediaStore id, taken from the application photo
            // list; both callers pass that same list.
            getContentResolver().update(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values,
                    MediaStore.Images.Media._ID + "=" + getPhotoList().get(i).getId(),
                    null);
        }
    }

    /* *****************************************************************************************
     * Keyboard
     * *****************************************************************************************/

    void focusDummy() {

        // Making this plain text view focusable in touch mode lets it take focus from the
        // coordinate fields, and the focus loss then triggers applyTypedCoordinates through their
        // listeners.
        editedLatLngText.setFocusableInTouchMode(true);
        editedLatLngText.requestFocus();
    }

    void hideKeyboard(TextView v) {

        // Uses the window token of the field being edited to close the soft keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if(imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    void setupEditors() {

        // Both fields get the same back, editor-action and focus listeners; only the clamping
        // range differs.
        latitudeEdit.setOnBackKeyEventListener(new EditTextWithBackKey.OnBackKeyEventListener() {
            @Override
            public boolean onBackKey(View v) {
                // Consuming the back key here closes the keyboard and drops focus instead of
                // reaching onBackPressed.
                hideKeyboard((TextView)v);
                focusDummy();
                return true;
            }
        });

        latitudeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {

                boolean result = false;

                // Search or done actions and an Enter key-down all end editing the same way; other
                // actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE) {

                    hideKeyboard(v);
                    focusDummy();

                    result = true;

                } else if ((e != null) && (e.getAction() == KeyEvent.ACTION_DOWN)
                        && (e.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    hideKeyboard(v);
                    focusDummy();
                    result = true;
                }

                return result;
            }
        });

        latitudeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the current texts are saved for a possible restore and the
                // window resizes around the keyboard; on losing focus the typed values are applied
                // to the map.
                if(hasFocus) {
                    savedLatText = latitudeEdit.getText().toString();
                    savedLngText = longitudeEdit.getText().toString();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    applyTypedCoordinates();
                }
            }
        });

        latitudeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Values past the limit are replaced: typing 95 sets 90, which fires this watcher
                // again, and 90 passes unchanged, so the recursion stops; text that does not
                // parse, such as a lone minus sign, is left as typed.
                if(s == null) return;
                String val = s.toString();
                if(val == null || val.length() <= 0) return;

                try {

                    Double num = Double.valueOf(val);
                    if(num > 90) latitudeEdit.setText("90");
                    if(num < -90) latitudeEdit.setText("-90");

                } catch (NumberFormatException e) {
                    // not a number, leave the text as typed
                }
            }
        });

        longitudeEdit.setOnBackKeyEventListener(new EditTextWithBackKey.OnBackKeyEventListener() {
            @Override
            public boolean onBackKey(View v) {
                hideKeyboard((TextView)v);
                focusDummy();
                return true;
            }
        });

        longitudeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {

                boolean result = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE) {

                    hideKeyboard(v);
                    focusDummy();

                    result = true;

                } else if ((e != null) && (e.getAction() == KeyEvent.ACTION_DOWN)
                        && (e.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    hideKeyboard(v);
                    focusDummy();
                    result = true;
                }

                return result;
            }
        });

        longitudeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    savedLatText = latitudeEdit.getText().toString();
                    savedLngText = longitudeEdit.getText().toString();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    applyTypedCoordinates();
                }
            }
        });

        longitudeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Same clamping as latitude with a range of -180 to 180; typing 200 becomes 180.
                if(s == null) return;
                String val = s.toString();
                if(val == null || val.length() <= 0) return;

                try {

                    Double num = Double.valueOf(val);
                    if(num > 180) longitudeEdit.setText("180");
                    if(num < -180) longitudeEdit.setText("-180");

                } catch (NumberFormatException e) {
                    // not a number, leave the text as typed
                }
            }
        });
    }

    public void applyTypedCoordinates() {

        String latStr = latitudeEdit.getText().toString();
        String lngStr = longitudeEdit.getText().toString();

        // Nothing happens while either field is empty; if either value fails to parse, both fields
        // are restored from the snapshot taken on focus, so 12.5 with abc resets both.
        if(latStr.length() > 0 && lngStr.length() > 0) {
            try {

                Double lat = Double.valueOf(latStr);
                Double lng = Double.valueOf(lngStr);

                EditMapFragment f = getMapFragment();
                // Moves the map only; the selection and the update buttons change when the
                // fragment reports back through onAddressResolved.
                if(f != null) f.moveToPoint(lat, lng);

            } catch (NumberFormatException e) {
                latitudeEdit.setText(savedLatText);
                longitudeEdit.setText(savedLngText);
            }
        }
    }

    @SuppressLint("MissingPermission")
    public Location findLastKnownLocation() {

        Location bestLocation = null;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locationManager != null) {
            // Among enabled providers, keeps the location with the smallest accuracy radius; for
            // example a 12 m fix beats a 40 m one. Returns null when no provider has a last known
            // location.
            for (String provider : locationManager.getProviders(true /** enabledOnly */)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy())) {
                    bestLocation = location;
                }
            }
        }
        return bestLocation;
    }

    /* *****************************************************************************************
     * Location - Google Fused Provider
     * *****************************************************************************************/

    protected synchronized void buildApiClient() {
        // Built once in onCreate with this activity as both callbacks; connect and disconnect are
        // driven by onStart, onRestart and onStop.
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Ends the wait in LoadLocationTask and allows getFusedLastLocation to query the client.
        this.connected = true;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is reconnected immediately.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Also sets the flag so the loading wait ends; getFusedLastLocation still checks
        // isConnected before querying.
        this.connected = true;
    }

    /**
     * Keeps the last result in fusedLocation as well as returning it.
     */
    @SuppressLint("MissingPermission")
    public Location getFusedLastLocation() {
        Location result = null;
        // This returns null until the client has reported connected or failed, and while it is
        // not connected (failed, or reconnecting), when getLastLocation would throw.
        if(connected && apiClient.isConnected()) {
            this.fusedLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            result = this.fusedLocation;
        }
        return result;
    }

    Location getBestLocation() {

        Location result = null;

        // Without fine-location permission the result is null; with it the fused location is tried
        // first and the platform providers second, and the result is also kept in currentLocation.
        boolean hasPermission = (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if(!hasPermission) {
            result = null;
        } else {
            currentLocation = getFusedLastLocation();
            if (currentLocation == null) {
                currentLocation = findLastKnownLocation();
            }
            result = currentLocation;
        }
        return result;
    }

    /* *****************************************************************************************
     * Photo RecyclerViewAdapter
     * *****************************************************************************************/

    private class PhotoAdapter extends RecyclerView.Adapter {

        /**
         * An inner class so a tap can update the activity's selectedIndex and call
         * showPhotoLocation; photos is the same list the activity uses.
         */
        private Activity activity;
        ArrayList<PhotoMeta> photos;
        private ThumbnailLoader thumbnailLoader;
        /**
         * Position drawn highlighted; it starts at 0 and is kept equal to the activity's
         * selectedIndex on each tap.
         */
        int selectedPosition = 0;

        PhotoAdapter(Activity a, ArrayList<PhotoMeta> list) {
            this.activity = a;
            this.photos = list;
            // The loader gets the application context.
            this.thumbnailLoader = new ThumbnailLoader(this.activity.getApplicationContext());
        }

        void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        /**
         * The int received is the view type that onCreateViewHolder passes on; every item uses the
         * same layout.
         */
        public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int position) {
            View itemLayoutView = LayoutInflater
                    .from(this.activity)
                    .inflate(R.layout.item_photo_image_only, parent, false);
            PhotoViewHolder viewHolder = new PhotoViewHolder(itemLayoutView);
            return viewHolder;
        }

        public void bindPhoto(PhotoViewHolder holder, final int position) {

            // The thumbnail is requested by the photo's MediaStore id and rotation.
            PhotoMeta meta = this.photos.get(position);
            final int id = meta.getId();
            int orientation = meta.getRotation();

            this.thumbnailLoader.display(String.valueOf(id), orientation, this.activity, holder.image);

            // The selected item gets a different background colour from the others, so the
            // highlight follows selectedPosition.
            if(position == this.selectedPosition) {
                holder.root.setBackgroundColor(0xFF00FFFF);
            } else {
                holder.root.setBackgroundColor(0xFFFFFFFF);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured at bind time is used; notifyDataSetChanged rebinds all
                    // items so the highlight moves before the map shows the new photo.
                    setSelectedPosition(position);
                    selectedIndex = position;
                    notifyDataSetChanged();
                    showPhotoLocation(position, photos);
                }
            });
        }

        class PhotoViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout root;
            ImageView image;

            PhotoViewHolder(View v) {
                super(v);
                // Looks up the item's root and image views once per holder.
                root = (RelativeLayout)v.findViewById(R.id.rl_root);
                image = (ImageView)v.findViewById(R.id.iv_image);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return this.createPhotoViewHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            this.bindPhoto((PhotoViewHolder)viewHolder, i);
        }
    }

    /* *****************************************************************************************
     * Handler
     * *****************************************************************************************/

    public static class UiHandler extends Handler {

        /**
         * Static and holding the activity weakly so pending delayed messages do not keep a
         * finished activity alive; messages that arrive after it is collected are dropped.
         */
        private WeakReference<EditPoiActivity> activityRef;

        UiHandler(EditPoiActivity activity) {
            this.activityRef = new WeakReference<EditPoiActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            EditPoiActivity activity = activityRef.get();

            // Each message code calls exactly one activity method; unknown codes do nothing here.
            if(activity != null) {

                // CMD : MAP READY
                if (msg.what == EditPoiActivity.MSG_MAP_READY) {
                    activity.showFirstPhoto();
                }

                // CMD : FULL SCREEN
                if (msg.what == EditPoiActivity.MSG_FULL_SCREEN_REQUESTED) {
                    activity.togglePanel();
                }

                // CMD : ON MY LOCATION
                if (msg.what == EditPoiActivity.MSG_ON_LOC_REQUESTED) {
                    activity.useCurrentLocation();
                }

                // CMD : REFRESH REQUEST
                if (msg.what == EditPoiActivity.MSG_REFRESH_REQUESTED) {
                    activity.refreshMap();
                }

                super.handleMessage(msg);
            }
        }
    }

    /* *****************************************************************************************
     * Location - Async Task
     * *****************************************************************************************/

    public static class LoadLocationTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly so the background wait does not keep a finished activity; every step checks
         * whether it is still there.
         */
        WeakReference<EditPoiActivity> activityRef;

        LoadLocationTask(EditPoiActivity a) {
            activityRef = new WeakReference<EditPoiActivity>(a);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work; no dialog is shown if the
            // activity is already gone.
            EditPoiActivity a = activityRef.get();
            if(a != null) {
                a.progressDialog = ProgressDialog.show(a,
                        a.getString(R.string.ProgressDlg_Title_Loading),
                        a.getString(R.string.ProgressDlg_Message_Loading));
                super.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // wait until the location client has connected or failed to connect

            EditPoiActivity a = activityRef.get();
            if(a != null) {
                // Polls every 500 ms, re-reading the activity each round and stopping early if it
                // is collected. If the client connects after 1.2 s, the checks at 0, 0.5 and 1.0 s
                // fail, the one at 1.5 s passes, and the extra 1000 ms sleep keeps the dialog up
                // until about 2.5 s.
                while (!a.connected) {
                    a = activityRef.get();
                    if(a == null) return null;
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg0) {
            // Dismisses the loading dialog on the main thread once the wait ends, provided the
            // activity still exists.
            EditPoiActivity a = activityRef.get();
            if(a != null) {
                a.progressDialog.dismiss();
                super.onPostExecute(arg0);
            }
        }
    }
}
