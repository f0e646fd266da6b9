package com.calletor.photopoi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calletor.photopoi.fragment.EditMapFragment;
import com.calletor.photopoi.fragment.MapProbe;
import com.calletor.photopoi.geocoding.GeocodeFallback;
import com.calletor.photopoi.model.PhotoMeta;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;

import standin.GeocodeService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class EditPoiActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    GeocodeService service;
    PhotoMeta beach;
    PhotoMeta street;

    @Before
    public void setUp() throws Exception {
        TestPhotos.setUp(tmp);
        TestPhotos.grantStorage();
        TestPhotos.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        service = new GeocodeService();
        GeocodeFallback.serviceUrl = service.url();
        beach = photo("beach");
        street = photo("street");
        List<PhotoMeta> list = ((MyApplication) RuntimeEnvironment.getApplication()).photoList;
        list.add(beach);
        list.add(street);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** A media-store row as the launcher hands it over: a dateTaken only with a position. */
    static PhotoMeta photo(String title) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data", "latitude", "datetaken"}, "title=?", new String[]{title}, null);
        c.moveToFirst();
        PhotoMeta meta = new PhotoMeta();
        meta.setId(c.getInt(0));
        meta.setPath(c.getString(1));
        meta.setTitle(title);
        if (!c.isNull(2)) {
            meta.setDateTaken(c.getString(3));
        }
        c.close();
        return meta;
    }

    static double[] rowLatLng(PhotoMeta meta) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, meta.getId()),
                new String[]{"latitude", "longitude"}, null, null, null);
        c.moveToFirst();
        double[] latLng = {c.getDouble(0), c.getDouble(1)};
        c.close();
        return latLng;
    }

    static double[] exifLatLng(PhotoMeta meta) throws IOException {
        return new ExifInterface(meta.getPath()).getLatLong();
    }

    static String text(EditPoiActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static LatLng camera(EditPoiActivity a) {
        return TestPhotos.map(MapProbe.map(a.getMapFragment())).getCameraPosition().target;
    }

    static ActivityController<EditPoiActivity> open() {
        ActivityController<EditPoiActivity> c = Robolectric.buildActivity(EditPoiActivity.class).setup();
        EditPoiActivity a = c.get();
        assertTrue(a.progressDialog.isShowing());
        TestPhotos.settleUntil(() -> !a.progressDialog.isShowing() && a.selection.latLng != null, 15000);
        assertFalse(a.progressDialog.isShowing());
        return c;
    }

    static void confirm(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnTheFirstPhotoAndGeocodesTheMapCentre() {
        EditPoiActivity a = open().get();
        assertEquals("40.7268", text(a, R.id.tv_info_Latitude));
        assertEquals("-74.0776", text(a, R.id.tv_info_Longitude));
        assertEquals("12.5", text(a, R.id.tv_info_Altitude));
        LatLng marker = MapProbe.marker(a.getMapFragment()).getPosition();
        assertEquals(40.7268, marker.latitude, 1e-4);
        assertEquals(-74.0776, camera(a).longitude, 1e-4);
        // the map centre, geocoded by the fallback service
        assertEquals("40.7268", text(a, R.id.et_info_Latitude));
        assertEquals("-74.0776", text(a, R.id.et_info_Longitude));
        assertEquals("Near 40.7268 N, 74.0776 W", text(a, R.id.tv_info_Help));
        assertTrue(a.findViewById(R.id.btn_update_poi).isEnabled());
        assertTrue(a.findViewById(R.id.btn_update_poi_all).isEnabled());
    }

    @Test
    public void updateWritesTheMapCentreIntoTheTappedPhotoAndKeepsThePoint() throws Exception {
        ActivityController<EditPoiActivity> c = open();
        EditPoiActivity a = c.get();
        // the photo without a position falls back to the device's last known fix
        RecyclerView thumbnails = a.findViewById(R.id.rv_recycler_view);
        thumbnails.getChildAt(1).performClick();
        TestPhotos.settleUntil(() -> a.selection.latLng.latitude > 48, 15000);
        assertEquals("-", text(a, R.id.tv_info_Latitude));
        assertEquals("-", text(a, R.id.tv_info_Altitude));
        assertTrue(MapProbe.marker(a.getMapFragment()).isRemoved());
        assertEquals(48.8584, camera(a).latitude, 1e-6);
        assertEquals("48.8584", text(a, R.id.et_info_Latitude));

        a.findViewById(R.id.btn_update_poi).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new double[]{48.8584, 2.2945}, exifLatLng(street), 1e-5);
        assertArrayEquals(new double[]{48.8584, 2.2945}, rowLatLng(street), 1e-6);
        assertArrayEquals(new double[]{40.7268, -74.0776}, exifLatLng(beach), 1e-5);
        assertEquals("48.8584", text(a, R.id.tv_info_Latitude));

        // the point is kept across a restart of the screen
        c.pause().stop().destroy();
        ((MyApplication) RuntimeEnvironment.getApplication()).photoList.add(street);
        EditPoiActivity again = Robolectric.buildActivity(EditPoiActivity.class).setup().get();
        assertEquals(48.8584f, again.savedLatitude, 0f);
        assertEquals(2.2945f, again.savedLongitude, 0f);
    }

    @Test
    public void typedCoordinatesAreClampedMoveTheMapAndUpdateAllWritesEveryPhoto() throws Exception {
        EditPoiActivity a = open().get();
        EditText lat = a.findViewById(R.id.et_info_Latitude);
        EditText lng = a.findViewById(R.id.et_info_Longitude);
        lat.requestFocus();
        lat.setText("95");
        assertEquals("90", lat.getText().toString());
        lat.setText("-10.5");
        lng.requestFocus();
        lng.setText("-200");
        assertEquals("-180", lng.getText().toString());
        lng.setText("20.25");
        lng.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestPhotos.settleUntil(() -> a.selection.latLng.latitude < 0, 15000);
        assertEquals(-10.5, camera(a).latitude, 1e-9);
        assertEquals(20.25, camera(a).longitude, 1e-9);
        assertEquals("Near 10.5000 S, 20.2500 E", text(a, R.id.tv_info_Help));

        // a key other than Back goes to the input method first, not straight into the field
        lat.requestFocus();
        assertFalse(lat.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5)));
        assertEquals("-10.5", lat.getText().toString());

        // a pair that does not parse is put back when Back leaves the edit
        lat.setText("-");
        lat.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(lat.hasFocus());
        assertEquals("-10.5", lat.getText().toString());

        a.findViewById(R.id.btn_update_poi_all).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new double[]{-10.5, 20.25}, exifLatLng(beach), 1e-5);
        assertArrayEquals(new double[]{-10.5, 20.25}, exifLatLng(street), 1e-5);
        assertArrayEquals(new double[]{-10.5, 20.25}, rowLatLng(beach), 1e-6);
        assertArrayEquals(new double[]{-10.5, 20.25}, rowLatLng(street), 1e-6);
    }

    @Test
    public void aFailedLocationClientFallsBackToTheDevicesLastFix() {
        EditPoiActivity a = open().get();
        a.apiClient.disconnect();
        a.onConnectionFailed(new ConnectionResult());
        RecyclerView thumbnails = a.findViewById(R.id.rv_recycler_view);
        thumbnails.getChildAt(1).performClick();
        TestPhotos.settle(500);
        assertEquals(48.8584, camera(a).latitude, 1e-6);
    }

    @Test
    public void aRecreatedScreenKeepsOneMap() {
        ActivityController<EditPoiActivity> c = open().recreate();
        int maps = 0;
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof EditMapFragment) maps++;
        }
        assertEquals(1, maps);
    }

    @Test
    public void withoutStoragePermissionTheScreenClosesWithoutItsLoadingDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<EditPoiActivity> c = Robolectric.buildActivity(EditPoiActivity.class).setup();
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        c.pause().stop().destroy();
        assertFalse(c.get().progressDialog.isShowing());
    }

    @Test
    public void myLocationAsksForPermissionOrMovesTheMapToTheLastFix() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EditPoiActivity a = open().get();
        View myLocation = a.findViewById(R.id.btn_content1_location_off);
        assertEquals(View.VISIBLE, myLocation.getVisibility());
        myLocation.performClick();
        TestPhotos.settle(100);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        // refused before: the rationale dialog leads to the app's settings
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        myLocation.performClick();
        TestPhotos.settle(100);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.RequestPermission_LocationPermission_Msg0),
                ((TextView) rationale.findViewById(R.id.tv_alert_message0)).getText().toString());
        rationale.findViewById(R.id.bt_alert_yes).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        TestPhotos.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        myLocation.performClick();
        TestPhotos.settle(500);
        assertEquals(48.8584, camera(a).latitude, 1e-6);
        assertEquals(2.2945, camera(a).longitude, 1e-6);
    }

    @Test
    public void fullScreenMapSettingsAndBack() {
        ActivityController<EditPoiActivity> c = open();
        EditPoiActivity a = c.get();
        View root = a.findViewById(R.id.fl_root);
        View container = a.findViewById(R.id.fl_content1_container);
        int normalHeight = container.getLayoutParams().height;
        a.findViewById(R.id.btn_content1_normal_full_screen).performClick();
        TestPhotos.settle(100);
        assertEquals(root.getHeight(), container.getLayoutParams().height);

        a.findViewById(R.id.btn_content1_mapsetting).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fl_content1mapsettings).getVisibility());
        ((Spinner) a.findViewById(R.id.sp_content1mapsettings_maptype)).setSelection(2);
        TestPhotos.settle(100);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, TestPhotos.map(MapProbe.map(a.getMapFragment())).getMapType());

        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.fl_content1mapsettings).getVisibility());
        assertEquals(root.getHeight(), container.getLayoutParams().height);
        a.onBackPressed();
        assertEquals(normalHeight, container.getLayoutParams().height);
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // the map type is kept for the next time
        c.pause().stop().destroy();
        ((MyApplication) RuntimeEnvironment.getApplication()).photoList.add(beach);
        EditPoiActivity again = open().get();
        assertEquals(2, ((Spinner) again.findViewById(R.id.sp_content1mapsettings_maptype)).getSelectedItemPosition());
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, TestPhotos.map(MapProbe.map(again.getMapFragment())).getMapType());
    }

    @Test
    public void fallbackGeocoderAnswersFromTheServiceOrGivesNothing() {
        List<Address> found = GeocodeFallback.getFromLocation(-33.8688, 151.2093, 1);
        assertEquals(1, found.size());
        assertEquals("Near 33.8688 S, 151.2093 E", found.get(0).getAddressLine(0));
        assertEquals(-33.8688, found.get(0).getLatitude(), 1e-6);
        // no result for the point, and a service that does not answer
        assertTrue(GeocodeFallback.getFromLocation(95, 0, 1).isEmpty());
        service.stop();
        assertTrue(GeocodeFallback.getFromLocation(1, 2, 1).isEmpty());
    }
}
