/*
 * Robolectric tests cover PhotoFilterActivity, a folder list with GPS-only and JPEG-only switches,
 * and how its saved choice narrows MainActivity's photos. The rows helper renders every adapter
 * row as "name (count)", with " *" when checked, so a single list comparison checks names, counts
 * and selection together. Choices persist in a SharedPreferences file that the tests read
 * directly. Back after a change asks before saving, and the activity closes early without storage
 * permission or without a media-store cursor.
 */
package com.calletor.photopoi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class PhotoFilterActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File root;

    @Before
    public void setUp() throws Exception {
        root = TestPhotos.setUp(tmp);
        // Storage is granted before every test; the permission test then denies write access
        // again.
        TestPhotos.grantStorage();
    }

    /**
     * Built without an intent, as tests that do not need MainActivity's request open it.
     */
    static ActivityController<PhotoFilterActivity> open() {
        return Robolectric.buildActivity(PhotoFilterActivity.class).setup();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Each row as "name (count)", with " *" when its radio button is checked. */
    static List<String> rows(PhotoFilterActivity f) {
        ListView list = f.findViewById(R.id.lv_folder_filter);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Calling getView with a null convertView builds a fresh row each time. This reads the
            // adapter's current state without the list being laid out.
            View row = list.getAdapter().getView(i, null, list);
            boolean checked = ((RadioButton) row.findViewById(R.id.lv_radioButton)).isChecked();
            rows.add(text(row, R.id.lv_textView) + " " + text(row, R.id.lv_countView) + (checked ? " *" : ""));
        }
        return rows;
    }

    static void back(Activity a) {
        // A down and an up event are both sent, so the key behaves like a full press of Back.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static SharedPreferences prefs() {
        // Mode 0 is private mode; the file name must match the one the activity writes to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("JK.FinalFantasy_PoiPhoto_V1.0.0.ini", 0);
    }

    @Test
    public void foldersFilterAndTheGalleryShowsWhatTheConfirmedFilterLetsThrough() {
        // MainActivity supplies the real intent the filter is started with, and is paused the way
        // it would be while covered.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestPhotos.settle(500);
        main.get().onMenuItemClicked(MainActivity.MENU_FILTER);
        Intent toFilter = shadowOf(main.get()).getNextStartedActivity();
        main.pause();

        ActivityController<PhotoFilterActivity> c = Robolectric.buildActivity(PhotoFilterActivity.class, toFilter).setup();
        PhotoFilterActivity f = c.get();
        // The All folders count is the sum of the folder rows: 2 + 2 = 4. It starts checked.
        assertEquals(Arrays.asList("All folders (4) *", "Camera (2)", "Trips (2)"), rows(f));
        ListView list = f.findViewById(R.id.lv_folder_filter);
        View camera = list.getAdapter().getView(1, null, list);
        assertEquals(0xFFFFFF00, ((TextView) camera.findViewById(R.id.lv_textView)).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((TextView) list.getAdapter().getView(2, null, list)
                .findViewById(R.id.lv_textView)).getCurrentTextColor());
        TestPhotos.settle(1000);
        assertTrue(((ImageView) camera.findViewById(R.id.lv_imageView)).getDrawable() instanceof BitmapDrawable);

        // With GPS only, Trips has no photo left and its row disappears, leaving 2.
        f.findViewById(R.id.ctv_only_select_gps).performClick();
        assertEquals(Arrays.asList("All folders (2) *", "Camera (2)"), rows(f));
        f.findViewById(R.id.ctv_only_select_jpeg).performClick();
        f.findViewById(R.id.ctv_only_select_gps).performClick();
        // With both switches off, Trips also counts a non-JPEG file: 2 + 3 = 5.
        assertEquals(Arrays.asList("All folders (5) *", "Camera (2)", "Trips (3)"), rows(f));

        // Picking Trips shows its name, and its parent path with a trailing slash, in the header.
        list.performItemClick(null, 2, 2);
        assertEquals("Trips", ((TextView) f.findViewById(R.id.tv_bucket_name)).getText().toString());
        assertEquals(root.getPath() + "/", ((TextView) f.findViewById(R.id.tv_bucket_pre_path)).getText().toString());
        f.findViewById(R.id.ctv_only_select_jpeg).performClick();
        assertEquals(Arrays.asList("All folders (4)", "Camera (2)", "Trips (2) *"), rows(f));
        // Confirm saves the filter and finishes the activity.
        f.findViewById(R.id.btn_title_confirm).performClick();
        assertTrue(f.isFinishing());
        c.pause().stop().destroy();

        // After the result arrives and the activity resumes, MainActivity reloads with only the
        // Trips photos.
        shadowOf(main.get()).receiveResult(toFilter, Activity.RESULT_CANCELED, null);
        main.resume();
        TestPhotos.settle(500);
        assertEquals(Arrays.asList("hill", "street"), MainActivityTest.titles(main.get().photos));

        // the saved folder is checked again, or All folders once the filter hides it
        f = open().get();
        // A new filter activity reads the saved folder and checks it again.
        assertEquals(Arrays.asList("All folders (4)", "Camera (2)", "Trips (2) *"), rows(f));
        f.findViewById(R.id.ctv_only_select_gps).performClick();
        // GPS only hides Trips, so the check falls back to All folders.
        assertEquals(Arrays.asList("All folders (2) *", "Camera (2)"), rows(f));
    }

    @Test
    public void backAfterAChangeAsksWhetherToSave() {
        ActivityController<PhotoFilterActivity> c = open();
        c.get().findViewById(R.id.ctv_only_select_gps).performClick();
        back(c.get());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(c.get().getString(R.string.IsNeedSaveCurrentSettings), shadowOf(ask).getMessage().toString());
        // The negative button discards the change, so gpsMode keeps its default of 0.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The dialog click posts its work to the main looper, so the looper is idled before
        // finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
        c.pause();
        assertEquals(0, prefs().getInt("gpsMode", 0));

        c = open();
        c.get().findViewById(R.id.ctv_only_select_gps).performClick();
        back(c.get());
        ask = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button saves, so gpsMode becomes 1.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
        c.pause();
        assertEquals(1, prefs().getInt("gpsMode", 0));

        // no change: Back closes at once
        c = open();
        back(c.get());
        assertTrue(c.get().isFinishing());
        // The latest dialog is still the earlier one, so no new question was asked.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());

        // the title bar's back button closes without saving
        c = open();
        c.get().findViewById(R.id.ctv_only_select_jpeg).performClick();
        c.get().findViewById(R.id.btn_title_back).performClick();
        assertTrue(c.get().isFinishing());
        c.pause();
        // mimeMode stays at 1 even though JPEG was switched off, because the title bar's back does
        // not save.
        assertEquals(1, prefs().getInt("mimeMode", 1));
    }

    @Test
    public void withoutStoragePermissionTheFilterClosesCancelled() {
        // Denying write access alone is enough for the filter to close at once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotoFilterActivity f = open().get();
        assertTrue(f.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(f).getResultCode());
    }

    /** A media store that gives no cursor. */
    public static class NoCursorProvider extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }
    }

    @Test
    public void withoutACursorTheFilterCloses() {
        // The provider is registered under the "media" authority, so the activity's media-store
        // queries reach it.
        Robolectric.setupContentProvider(NoCursorProvider.class, "media");
        ActivityController<PhotoFilterActivity> c = open();
        assertTrue(c.get().isFinishing());
        // Before closing, the activity shows the StorageIsPrepare toast.
        assertEquals(c.get().getString(R.string.StorageIsPrepare), ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();
    }
}
