package com.calletor.photopoi;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.calletor.photopoi.fragment.MapFragment;
import com.calletor.photopoi.fragment.PhotoFragment;
import com.calletor.photopoi.fragment.PhotoInfoFragment;
import com.calletor.photopoi.gallery.GalleryAdapter;
import com.calletor.photopoi.menu.MenuAdapter;
import com.calletor.photopoi.menu.MenuItem;
import com.calletor.photopoi.model.PhotoMeta;
import com.calletor.photopoi.model.ViewState;
import com.calletor.photopoi.promote.PromoteDialog;
import com.calletor.photopoi.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * The launcher: a gallery of the device's photos, as PhotoFilterActivity's settings let them
 * through, with the current photo's pages, map and details, and a menu.
 */
public class MainActivity extends FragmentActivity
        implements PhotoFragment.PhotoListener, MapFragment.MapListener {

    static final int PERMISSION_STORAGE = 1;
    static final int PERMISSION_LOCATION = 2;
    static final int MENU_FILTER = 0;
    static final int MENU_SELECT = 1;
    static final int MENU_EDIT_POI = 2;
    static final int MENU_MORE_APPS = 3;
    /**
     * Part of the screen shown full screen.
     */
    static final int FULL_NONE = 0;
    static final int FULL_PHOTO = 1;
    static final int FULL_MAP = 2;

    final ArrayList<PhotoMeta> photos = new ArrayList<PhotoMeta>();
    final HashMap<Integer, ViewState> checkedItems = new HashMap<Integer, ViewState>();
    final StatusHolder status = new StatusHolder();
    MapFragment.MapParams mapParams;
    boolean needsLoad = true;
    int fullScreenPart = FULL_NONE;

    GalleryAdapter galleryAdapter;
    GridView gallery;
    ListView menuList;
    View titleBar;
    View topRow;
    View bottomRow;
    View infoContainer;
    PhotoFragment photoFragment;
    MapFragment mapFragment;
    PhotoInfoFragment infoFragment;
    final Handler handler = new Handler();

    /**
     * Asks for the current page's full-size image until the pager has built that page.
     */
    final Runnable bigImageRequest = new Runnable() {
        @Override
        public void run() {
            if (!photoFragment.requestBigImage(String.valueOf(status.currentPosition))) {
                handler.postDelayed(this, 200);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        titleBar = findViewById(R.id.ll_main_title_bar);
        topRow = findViewById(R.id.ll_main_top);
        bottomRow = findViewById(R.id.ll_main_bottom);
        infoContainer = findViewById(R.id.fl_content2_container);

        int imageSize = DisplayUtils.dpToPx(this, 64);
        int iconSize = DisplayUtils.dpToPx(this, 16);
        galleryAdapter = new GalleryAdapter(this, photos, checkedItems, status,
                imageSize, DisplayUtils.dpToPx(this, 2), iconSize);
        gallery = (GridView) findViewById(R.id.gv_gallery);
        gallery.setColumnWidth(imageSize + iconSize);
        gallery.setAdapter(galleryAdapter);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onGalleryItemClicked(position);
            }
        });

        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        items.add(new MenuItem(MENU_FILTER, R.drawable.ic_menu_filter, getString(R.string.menu_filter)));
        items.add(new MenuItem(MENU_SELECT, R.drawable.ic_menu_select, getString(R.string.menu_select)));
        items.add(new MenuItem(MENU_EDIT_POI, R.drawable.ic_menu_edit_poi, getString(R.string.menu_edit_poi)));
        items.add(new MenuItem(MENU_MORE_APPS, R.drawable.ic_menu_more_apps, getString(R.string.menu_more_apps)));
        menuList = (ListView) findViewById(R.id.lv_menu);
        menuList.setAdapter(new MenuAdapter(this, items));
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                menuList.setVisibility(View.GONE);
                onMenuItemClicked((int) id);
            }
        });
        findViewById(R.id.btn_main_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuList.setVisibility(menuList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            photoFragment = new PhotoFragment();
            mapFragment = new MapFragment();
            infoFragment = new PhotoInfoFragment();
            fm.beginTransaction()
                    .add(R.id.fl_content0_container, photoFragment)
                    .add(R.id.fl_content1_container, mapFragment)
                    .add(R.id.fl_content2_container, infoFragment)
                    .commit();
        } else {
            photoFragment = (PhotoFragment) fm.findFragmentById(R.id.fl_content0_container);
            mapFragment = (MapFragment) fm.findFragmentById(R.id.fl_content1_container);
            infoFragment = (PhotoInfoFragment) fm.findFragmentById(R.id.fl_content2_container);
        }
        photoFragment.setPhotos(photos);

        if (!hasStoragePermission()) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_STORAGE);
        }
    }

    /**
     * The fragments have their views here, so the photos are loaded now: at the start, after the
     * permission was granted, and on coming back from the filter or Edit POI.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        photoFragment.resumeBigImages();
        if (needsLoad && hasStoragePermission()) {
            loadPhotos();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(bigImageRequest);
        photoFragment.pauseBigImages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        galleryAdapter.shutdown();
    }

    @Override
    public void onBackPressed() {
        if (mapFragment.isMapSettingsShown()) {
            mapFragment.hideMapSettings();
        } else if (fullScreenPart != FULL_NONE) {
            setFullScreen(FULL_NONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == PERMISSION_STORAGE && granted) {
            loadPhotos();
        } else if (requestCode == PERMISSION_LOCATION && granted) {
            showCurrentPhotoOnMap();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        needsLoad = true;
    }

    boolean hasStoragePermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the photos that the filter's saved settings let through, newest first, and shows the
     * first of them.
     */
    void loadPhotos() {
        needsLoad = false;
        SharedPreferences sp = getSharedPreferences("JK.FinalFantasy_PoiPhoto_V1.0.0.ini", MODE_PRIVATE);
        String selection = PhotoFilterActivity.buildSelection(sp.getInt("mimeMode", 1), sp.getInt("gpsMode", 0));
        String[] selectionArgs = null;
        if (sp.getInt("folderMode", 0) == 1) {
            selection = (selection == null ? "" : selection + " AND ") + "bucket_id=?";
            selectionArgs = new String[]{sp.getString("bucketId", "")};
        }
        String[] cols = {"_id", "_data", "title", "orientation", "latitude", "datetaken"};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                cols, selection, selectionArgs, "datetaken DESC");

        photos.clear();
        checkedItems.clear();
        status.currentPosition = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PhotoMeta meta = new PhotoMeta();
                meta.setId(cursor.getInt(0));
                meta.setPath(cursor.getString(1));
                meta.setTitle(cursor.getString(2));
                meta.setRotation(cursor.getInt(3));
                // A null dateTaken marks a photo without GPS position.
                if (!cursor.isNull(4)) {
                    meta.setDateTaken(cursor.getString(5));
                }
                photos.add(meta);
            }
            cursor.close();
        }
        galleryAdapter.notifyDataSetChanged();
        photoFragment.releaseAdapter();
        if (photos.isEmpty()) {
            mapFragment.showPhotoFile(null);
            infoFragment.showPhotoInfo(null);
        } else {
            photoFragment.showPhotoAt(0);
        }
    }

    void onGalleryItemClicked(int position) {
        if (status.active) {
            if (checkedItems.get(position) != null) {
                checkedItems.remove(position);
            } else {
                ViewState state = new ViewState();
                state.selectionMode = true;
                checkedItems.put(position, state);
            }
            galleryAdapter.notifyDataSetChanged();
        } else {
            photoFragment.showPhotoAt(position);
        }
    }

    void onMenuItemClicked(int id) {
        if (id == MENU_FILTER) {
            startActivityForResult(new Intent(this, PhotoFilterActivity.class), MENU_FILTER);
        } else if (id == MENU_SELECT) {
            status.active = !status.active;
            if (!status.active) {
                checkedItems.clear();
            }
            galleryAdapter.notifyDataSetChanged();
        } else if (id == MENU_EDIT_POI) {
            editPoi();
        } else if (id == MENU_MORE_APPS) {
            new PromoteDialog(this).show();
        }
    }

    /**
     * Hands the checked photos, in gallery order, or else the current one, to Edit POI.
     */
    void editPoi() {
        if (photos.isEmpty()) {
            return;
        }
        ArrayList<PhotoMeta> chosen = new ArrayList<PhotoMeta>();
        for (Integer position : new TreeMap<Integer, ViewState>(checkedItems).keySet()) {
            chosen.add(photos.get(position));
        }
        if (chosen.isEmpty()) {
            chosen.add(photos.get(status.currentPosition));
        }
        startEditPoi(chosen);
    }

    void startEditPoi(List<PhotoMeta> chosen) {
        ArrayList<PhotoMeta> list = ((MyApplication) getApplication()).photoList;
        list.clear();
        list.addAll(chosen);
        startActivityForResult(new Intent(this, EditPoiActivity.class), MENU_EDIT_POI);
    }

    void setFullScreen(int part) {
        fullScreenPart = part;
        titleBar.setVisibility(part == FULL_NONE ? View.VISIBLE : View.GONE);
        gallery.setVisibility(part == FULL_NONE ? View.VISIBLE : View.GONE);
        infoContainer.setVisibility(part == FULL_NONE ? View.VISIBLE : View.GONE);
        topRow.setVisibility(part == FULL_MAP ? View.GONE : View.VISIBLE);
        bottomRow.setVisibility(part == FULL_PHOTO ? View.GONE : View.VISIBLE);
        photoFragment.setFullScreenIcon(part != FULL_PHOTO);
        mapFragment.setFullScreenIcon(part != FULL_MAP);
    }

    /* PhotoFragment.PhotoListener */

    @Override
    public void onPhotoFullScreenClicked() {
        setFullScreen(fullScreenPart == FULL_PHOTO ? FULL_NONE : FULL_PHOTO);
    }

    @Override
    public void onPhotoPageSelected(int i) {
        status.currentPosition = i;
        galleryAdapter.notifyDataSetChanged();
        String path = photos.get(i).getPath();
        mapFragment.showPhotoFile(path);
        infoFragment.showPhotoInfo(path);
        photoFragment.recycleNeighborImages(i);
        handler.removeCallbacks(bigImageRequest);
        bigImageRequest.run();
    }

    /* MapFragment.MapListener */

    @Override
    public void onMapLoaded() {
        showCurrentPhotoOnMap();
    }

    void showCurrentPhotoOnMap() {
        if (!photos.isEmpty()) {
            mapFragment.showPhotoFile(photos.get(status.currentPosition).getPath());
        }
    }

    @Override
    public void onMapFullScreenClicked() {
        setFullScreen(fullScreenPart == FULL_MAP ? FULL_NONE : FULL_MAP);
    }

    @Override
    public void onLocationOffClicked() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                PERMISSION_LOCATION);
    }

    @Override
    public void onEditPoiClicked() {
        startEditPoi(Collections.singletonList(photos.get(status.currentPosition)));
    }

    @Override
    public void onParamsChanged(MapFragment.MapParams params) {
        mapParams = params;
    }
}
