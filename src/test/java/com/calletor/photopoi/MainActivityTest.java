/*
 * Robolectric tests drive MainActivity end to end over a photo set that TestPhotos.setUp builds in
 * a fresh temporary folder for each test. Most tests call start, which grants storage, creates the
 * activity and waits until page 0 of the pager holds its full-size bitmap. They then act through
 * clicks, back presses and menu items, and read the gallery grid, the pager, the map fragment and
 * the detail text views. Helpers reach into each grid cell by child index and read which drawable
 * resource a background was made from. One test instead hosts the two map fragments in a plain
 * FragmentActivity.
 */
package com.calletor.photopoi;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.media.ExifInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calletor.photopoi.ProcessBigImages.BigImageView;
import com.calletor.photopoi.fragment.EditMapFragment;
import com.calletor.photopoi.fragment.MapFragment;
import com.calletor.photopoi.fragment.MapProbe;
import com.calletor.photopoi.model.PhotoMeta;
import com.google.android.gms.maps.model.LatLng;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Canvas drawing, JPEG compression and getPixel work on real pixels,
 * which the thumbnail colour checks read. The fixed 480x800 dp screen gives the grid and pager one
 * known layout to inspect.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class MainActivityTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so no test sees files
     * another one wrote.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File root;

    @Before
    public void setUp() throws Exception {
        // Only mapsLoadInAHostThatIsNoListener reads root, to build the path of Camera/beach.jpg.
        root = TestPhotos.setUp(tmp);
    }

    /**
     * Storage must be granted before the activity is built; otherwise it only asks for the
     * permission and loads nothing, as the first test shows.
     */
    MainActivity start() {
        TestPhotos.grantStorage();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Photos load after setup, so the looper is run until page 0 shows its bitmap, with 10000
        // as the bound. The further 500 lets work queued after that settle before any assertion.
        TestPhotos.settleUntil(() -> bigImageShown(a, 0), 10000);
        TestPhotos.settle(500);
        return a;
    }

    static boolean bigImageShown(MainActivity a, int page) {
        // Pager pages are tagged with their position as a string, so photo 0's page is found under
        // "0". The result is null while that page is not built yet.
        BigImageView view = ((ViewPager) a.findViewById(R.id.content0_viewPager)).findViewWithTag(String.valueOf(page));
        return view != null && view.getBigBitmap() != null;
    }

    /**
     * Titles keep the list order, so tests can assert both which photos loaded and how they were
     * sorted.
     */
    static List<String> titles(List<PhotoMeta> photos) {
        List<String> titles = new ArrayList<>();
        for (PhotoMeta p : photos) {
            titles.add(p.getTitle());
        }
        return titles;
    }

    /**
     * Each grid cell is a FrameLayout whose children the tests read by index: 0 camera mark, 1 GPS
     * mark, 2 thumbnail ImageView whose background is white for the current photo and grey
     * otherwise, 3 title text, 4 check mark. A position works only while its cell is laid out as a
     * child.
     */
    static View cellPart(MainActivity a, int position, int part) {
        GridView grid = a.findViewById(R.id.gv_gallery);
        return ((FrameLayout) grid.getChildAt(position)).getChildAt(part);
    }

    /**
     * The shadow reports the resource id the drawable was inflated from, so marks are compared by
     * resource and not by pixels.
     */
    static int resId(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    /**
     * The menu constant is used as the list position, and the adapter's item id for that position
     * is passed along. The visibility check fails early if the menu button did not open the list.
     */
    static void clickMenu(MainActivity a, int id) {
        a.findViewById(R.id.btn_main_menu).performClick();
        ListView menu = a.findViewById(R.id.lv_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performItemClick(null, id, menu.getAdapter().getItemId(id));
        TestPhotos.settle(200);
    }

    @Test
    public void startAsksForStorageAndLoadsThePhotosOnceGranted() {
        // Built without granting storage, so the activity requests permissions and holds no photos
        // yet.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(0, a.photos.size());

        TestPhotos.grantStorage();
        // Robolectric does not answer the permission request by itself, so the test calls the
        // callback directly with the activity's request code and two grants.
        a.onRequestPermissionsResult(MainActivity.PERMISSION_STORAGE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestPhotos.settle(1000);
        // JPEG only until the filter says otherwise; newest first.
        assertEquals(Arrays.asList("beach", "harbour", "hill", "street"), titles(a.photos));
        // Part 3 of cell 0 is the title text, which shows that the grid was filled too.
        assertEquals("beach", ((TextView) cellPart(a, 0, 3)).getText().toString());
    }

    @Test
    public void galleryShowsThumbnailsMarksAndTheCurrentPhoto() {
        MainActivity a = start();
        // camera mark for a photo with an EXIF make, GPS mark for one with a position
        assertEquals(R.drawable.camera_icon_64x64, resId(cellPart(a, 0, 0).getBackground()));
        assertEquals(R.drawable.gps_icon_64x64, resId(cellPart(a, 0, 1).getBackground()));
        assertEquals(R.drawable.camera_icon_64x64, resId(cellPart(a, 2, 0).getBackground()));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) cellPart(a, 2, 1).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) cellPart(a, 3, 0).getBackground()).getColor());
        // Cell 0 is current after start, so its thumbnail background is white; every other cell is
        // grey.
        assertEquals(Color.WHITE, ((ColorDrawable) cellPart(a, 0, 2).getBackground()).getColor());
        assertEquals(Color.GRAY, ((ColorDrawable) cellPart(a, 1, 2).getBackground()).getColor());
        // the thumbnail of the beach photo (orange-red) replaced the grey placeholder
        Bitmap thumb = ((BitmapDrawable) ((ImageView) cellPart(a, 0, 2)).getDrawable()).getBitmap();
        // A pixel near the top centre of the thumbnail is enough to tell the photo apart from the
        // grey placeholder.
        int pixel = thumb.getPixel(thumb.getWidth() / 2, 4);
        assertTrue(Color.red(pixel) > 150 && Color.blue(pixel) < 100);
        // Outside selection mode the check mark is transparent.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) cellPart(a, 0, 4).getBackground()).getColor());
    }

    @Test
    public void thumbnailOfATurnedPhotoStandsUpright() throws Exception {
        // stored 640x480, top-left corner red, EXIF orientation 6 (turn 90 degrees to view)
        Bitmap stored = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // Orientation 6 means the stored pixels turn 90 degrees clockwise to be viewed. The red
        // 160x120 block at the stored top-left then ends at the top-right, and the 640x480 image
        // becomes taller than wide.
        stored.eraseColor(Color.BLUE);
        new Canvas(stored).drawRect(0, 0, 160, 120, paint(Color.RED));
        File turned = new File(tmp.newFolder("turned"), "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(turned)) {
            stored.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The folder's one photo is added to the app's photos, and the assertion below expects it
        // at position 0.
        StartApp.addPhotos(RuntimeEnvironment.getApplication(), turned.getParentFile());

        MainActivity a = start();
        assertEquals("turned", titles(a.photos).get(0));
        Bitmap thumb = ((BitmapDrawable) ((ImageView) cellPart(a, 0, 2)).getDrawable()).getBitmap();
        // Red near the top-right at (width - 3, 2) and blue at (2, 2) prove the thumbnail was
        // rotated. The delta of 40 absorbs JPEG colour loss.
        assertTrue(thumb.getHeight() > thumb.getWidth());
        assertEquals(255, Color.red(thumb.getPixel(thumb.getWidth() - 3, 2)), 40);
        assertEquals(255, Color.blue(thumb.getPixel(2, 2)), 40);
    }

    static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    @Test
    public void tappingAPhotoShowsItsPageMapAndDetails() {
        MainActivity a = start();
        ViewPager pager = a.findViewById(R.id.content0_viewPager);
        BigImageView first = pager.findViewWithTag("0");
        assertNotNull(first.getBigBitmap());
        // MapProbe reads the fragment's marker; after start it sits at the beach photo's position.
        LatLng beach = MapProbe.marker(a.mapFragment).getPosition();
        assertEquals(40.7268, beach.latitude, 1e-4);
        assertEquals("12.5m", ((TextView) a.findViewById(R.id.tv_content2_info_Altitude)).getText().toString());

        GridView grid = a.findViewById(R.id.gv_gallery);
        // The item is clicked with both position and id set to 1, the same way an adapter with
        // position ids reports it.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The new page's bitmap loads after the click, so the test waits for it before checking
        // what was released.
        TestPhotos.settleUntil(() -> bigImageShown(a, 1), 10000);
        TestPhotos.settle(300);

        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, a.status.currentPosition);
        assertEquals(Color.WHITE, ((ColorDrawable) cellPart(a, 1, 2).getBackground()).getColor());
        assertEquals(Color.GRAY, ((ColorDrawable) cellPart(a, 0, 2).getBackground()).getColor());
        // full-size image for the new page; the neighbour's is recycled
        assertNotNull(((BigImageView) pager.findViewWithTag("1")).getBigBitmap());
        assertNull(first.getBigBitmap());
        // map: marker and camera at the harbour photo's position
        LatLng harbour = MapProbe.marker(a.mapFragment).getPosition();
        assertEquals(-33.8688, harbour.latitude, 1e-4);
        assertEquals(151.2093, harbour.longitude, 1e-4);
        // The camera target follows the marker, so both carry the harbour latitude.
        assertEquals(-33.8688, TestPhotos.map(MapProbe.map(a.mapFragment)).getCameraPosition().target.latitude, 1e-4);
        // details
        assertEquals("harbour.jpg", ((TextView) a.findViewById(R.id.tv_content2_info_FileName)).getText().toString());
        // The coordinate is shown as decimal, then in degrees, minutes and seconds with the
        // seconds cut off. For -33.8688: 0.8688 × 60 = 52.128, giving 52′, and 0.128 × 60 = 7.68,
        // giving 7″, with S for the minus sign. For 151.2093: 12.558 gives 12′, and 33.48 gives
        // 33″ E.
        assertEquals("-33.8688   or\n33\u00B052\u20327\u2033 S",
                ((TextView) a.findViewById(R.id.tv_content2_info_Latitude)).getText().toString());
        assertEquals("151.2093   or\n151\u00B012\u203233\u2033 E",
                ((TextView) a.findViewById(R.id.tv_content2_info_Longitude)).getText().toString());
        // Harbour has no altitude, so a dash stands in the field.
        assertEquals("-", ((TextView) a.findViewById(R.id.tv_content2_info_Altitude)).getText().toString());

        // a photo without a position: no-GPS text and the edit-POI hint
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        TestPhotos.settle(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_content1_no_gps_info).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_content1_edit_poi).getVisibility());
        assertEquals("-", ((TextView) a.findViewById(R.id.tv_content2_info_Latitude)).getText().toString());
    }

    @Test
    public void selectionChecksPhotosAndEditPoiTakesTheCheckedOrTheCurrentOne() {
        MainActivity a = start();
        // In selection mode a click checks a photo and also makes it current. Clicking 2 and then
        // 0 checks both and leaves 0 as the current photo.
        clickMenu(a, MainActivity.MENU_SELECT);
        GridView grid = a.findViewById(R.id.gv_gallery);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        TestPhotos.settle(300);
        assertEquals(0, a.status.currentPosition);
        assertEquals(R.drawable.check_enable, resId(cellPart(a, 0, 4).getBackground()));
        assertEquals(R.drawable.check_disable, resId(cellPart(a, 1, 4).getBackground()));
        assertEquals(R.drawable.check_enable, resId(cellPart(a, 2, 4).getBackground()));

        // Edit POI copies the checked photos into MyApplication.photoList in grid order. Beach
        // comes before hill even though hill was checked first.
        clickMenu(a, MainActivity.MENU_EDIT_POI);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(EditPoiActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Arrays.asList("beach", "hill"), titles(((MyApplication) a.getApplication()).photoList));

        // leaving selection mode drops the checks; Edit POI then takes the current photo
        clickMenu(a, MainActivity.MENU_SELECT);
        // Leaving selection mode empties checkedItems as well as the marks.
        assertEquals(0, a.checkedItems.size());
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        TestPhotos.settle(500);
        // With nothing checked, the edit-POI hint sends only the current photo, which is street
        // after the click on position 3.
        a.findViewById(R.id.ll_content1_edit_poi).performClick();
        assertEquals(EditPoiActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("street"), titles(((MyApplication) a.getApplication()).photoList));
    }

    @Test
    public void menuOpensTheFilterAndMoreAppsWhoseRowsOpenTheStore() {
        MainActivity a = start();
        clickMenu(a, MainActivity.MENU_FILTER);
        assertEquals(PhotoFilterActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        clickMenu(a, MainActivity.MENU_MORE_APPS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ExpandableListView list = dialog.findViewById(R.id.explv_promote_listview);
        // The promotion dialog lists four groups.
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        // the travel group is expanded: its first row is this app's own entry
        list.performItemClick(null, 3, 0);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.calletor.photopoi", store.getDataString());

        // a device without a store app: the tap does nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.performItemClick(null, 3, 0);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void mapsLoadInAHostThatIsNoListener() {
        // A plain FragmentActivity implements none of the fragments' callback interfaces. The test
        // checks that both maps still load and show points in such a host.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = c.get();
        MapFragment map = new MapFragment();
        EditMapFragment editMap = new EditMapFragment();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, map).add(android.R.id.content, editMap).commitNow();
        TestPhotos.settle(200);
        // The position is read from the file itself; beach.jpg carries latitude 40.7268.
        map.showPhotoFile(new File(root, "Camera/beach.jpg").getPath());
        assertEquals(40.7268, MapProbe.marker(map).getPosition().latitude, 1e-4);
        editMap.showPoint(1.5, 2.5, false, true);
        assertEquals(1.5, MapProbe.marker(editMap).getPosition().latitude, 1e-9);
        // Taking the host through pause, stop and destroy runs both fragments' teardown with no
        // listener present.
        c.pause().stop().destroy();
    }

    @Test
    public void fullScreenMapSettingsAndBack() {
        MainActivity a = start();
        // Full screen on the pager hides the grid and the bottom bar, and Back restores both.
        a.findViewById(R.id.btn_content0_normal_full_screen).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.gv_gallery).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_main_bottom).getVisibility());
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.gv_gallery).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_main_bottom).getVisibility());

        // Full screen on the map hides the top bar and the details container.
        a.findViewById(R.id.btn_content1_normal_full_screen).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.ll_main_top).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fl_content2_container).getVisibility());
        a.findViewById(R.id.btn_content1_mapsetting).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fl_content1mapsettings).getVisibility());
        // Back unwinds one layer at a time. It closes the settings panel first, then leaves map
        // full screen, and only the last press finishes the activity.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.fl_content1mapsettings).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_main_top).getVisibility());
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_main_top).getVisibility());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void locationOffButtonAsksForLocationPermission() {
        MainActivity a = start();
        View locationOff = a.findViewById(R.id.btn_content1_location_off);
        // The button is visible right after start, and tapping it requests fine location.
        assertEquals(View.VISIBLE, locationOff.getVisibility());
        locationOff.performClick();
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
