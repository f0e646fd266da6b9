/*
 * Lets the user pick which photos to show: JPEG only, only photos with GPS data, and either all
 * folders or one MediaStore bucket. onCreate reads the stored choices into both the saved fields
 * and their edited copies. Each onResume, if storage permission is held, queries MediaStore with
 * the edited modes, groups the rows into per-bucket entries with counts, and shows them in a list
 * whose row 0 is "all folders". Toggling a check box runs the query again, and tapping a row
 * changes the edited folder. Confirm, back and the back-key dialog set confirmed and finish, and
 * onPause writes the edited choices only when confirmed is true.
 */
package com.calletor.photopoi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calletor.photopoi.gallery.ThumbnailLoader;
import com.calletor.photopoi.model.PhotoEntry;
import com.calletor.photopoi.model.PhotoMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

public class PhotoFilterActivity extends Activity
{
  FolderAdapter folderAdapter;
  ListView folderList;
  CheckedTextView gpsOnlyCheck;
  Button backButton;
  Button confirmButton;
  CheckedTextView jpegOnlyCheck;
  TextView bucketPathView;
  TextView bucketNameView;
  /**
   * Filled by loadBuckets and handed by reference to FolderAdapter, so clearing it changes what
   * the adapter shows; the loader is stopped and the adapter detached before requerying.
   */
  final ArrayList<PhotoEntry> buckets = new ArrayList<PhotoEntry>();
  /**
   * Number of rows the query matched, shown on the "all folders" row.
   */
  int imageCount = 0;
  /**
   * List position: 0 means all folders, and n means buckets.get(n - 1).
   */
  int selectedIndex = 0;
  PhotoEntry selectedBucket;
  /**
   * Set by any tap on a row or check box; decides whether the back key asks before leaving.
   */
  Boolean settingsChanged = false;
  /**
   * Read by onPause to decide whether saveSettings runs.
   */
  Boolean confirmed = false;
  /**
   * For mimeMode and gpsMode, 1 turns the filter on. folderMode is 1 when a single bucket is
   * chosen.
   */
  int mimeMode = 0;
  int gpsMode = 0;
  int folderMode = 0;
  String bucketId = "";
  String bucketName = "";
  /**
   * The edited* fields hold the choices being edited on this screen. saveSettings copies them
   * into the plain fields before writing.
   */
  int editedMimeMode = 0;
  int editedGpsMode = 0;
  int editedFolderMode = 0;
  String editedBucketId = "";
  String editedBucketName = "";

  /**
   * Returns null when both modes are 0, which leaves the query unfiltered. Example: mimeMode 1 and
   * gpsMode 1 give "mime_type='image/jpeg' AND latitude<>'null'". gpsMode 1 alone gives only the
   * latitude clause.
   */
  static String buildSelection(int mimeMode, int gpsMode)
  {
    String selection = null;
	if ((mimeMode != 0) || (gpsMode != 0))
    {

      int clauses = 0;
      if (mimeMode == 1)
      {
        clauses = 1;
        selection = "mime_type='image/jpeg'";
      }

      if (gpsMode == 1)
      {
        if (clauses == 0)
		  selection = "latitude<>'null'";
        else
          selection = selection + " AND " + "latitude<>'null'";
      }
    }
    return selection;
  }

  private void clearAdapter()
  {
    this.folderList.setAdapter(null);
  }

  /**
   * Checks the last match cached in selectedBucket first. Rows sorted by bucket name come in runs,
   * so most rows skip the linear scan. Returns null for a bucket not seen yet.
   */
  PhotoEntry findBucket(String bucketId, ArrayList<PhotoEntry> entries)
  {
    if ((this.selectedBucket == null) || (!this.selectedBucket.getBucketId().equals(bucketId)))
    {
      Iterator<PhotoEntry> iterator = entries.iterator();
      while (iterator.hasNext())
      {
        PhotoEntry entry = iterator.next();
        if (entry.getBucketId().equals(bucketId))
        {
          this.selectedBucket = entry;
          return entry;
        }
      }
      return null;
    }
    return this.selectedBucket;
  }

  /**
   * Defaults are JPEG only on, GPS off and all folders. The edited copies start equal to the
   * stored values.
   */
  void loadSettings()
  {
    SharedPreferences sp = this.getSharedPreferences("JK.FinalFantasy_PoiPhoto_V1.0.0.ini", MODE_PRIVATE);
	
    mimeMode = sp.getInt("mimeMode", 1);
    gpsMode = sp.getInt("gpsMode", 0);
    folderMode = sp.getInt("folderMode", 0);
    bucketId = sp.getString("bucketId", "");
    bucketName = sp.getString("bucketName", "");
    editedMimeMode = mimeMode;
    editedGpsMode = gpsMode;
    editedFolderMode = folderMode;
    editedBucketId = bucketId;
    editedBucketName = bucketName;
  }

  /**
   * apply writes asynchronously; the fields are updated at once.
   */
  void saveSettings()
  {
    mimeMode = editedMimeMode;
    gpsMode = editedGpsMode;
    folderMode = editedFolderMode;
    bucketId = editedBucketId;
    bucketName = editedBucketName;
    getSharedPreferences("JK.FinalFantasy_PoiPhoto_V1.0.0.ini", MODE_PRIVATE).edit().putInt("mimeMode", mimeMode).putInt("gpsMode", gpsMode).putInt("folderMode", folderMode).putString("bucketId", bucketId).putString("bucketName", bucketName).apply();
  }

  /**
   * Stops the current loader thread before dropping the adapter, because setupListView builds a
   * new adapter with a new loader. A null cursor shows a toast and closes the screen.
   */
  void refreshFolders()
  {
    stopThumbnailLoader();
    clearAdapter();
    if (!queryImages())
    {
      Toast.makeText(this, getString(R.string.StorageIsPrepare), Toast.LENGTH_LONG).show();
      finish();
    }
    else
    {
      updateSelectedIndex();
      selectFolder(selectedIndex);
      setupListView();
    }
  }

  /**
   * Example: path "/sdcard/DCIM/Camera/a.jpg" gives prePath "/sdcard/DCIM/Camera", so the path
   * view shows "/sdcard/DCIM/" and the name view shows "Camera", taken from the path rather than
   * from the display name. The path must contain '/', or substring gets -1 and throws.
   */
  void selectFolder(int position)
  {
    if (position == 0)
    {
      editedFolderMode = 0;
      editedBucketId = "";
      editedBucketName = "";
      bucketPathView.setText("");
      bucketNameView.setText(getString(R.string.AllFolders));
      return;
    }
    editedFolderMode = 1;
    editedBucketId = buckets.get(position - 1).getBucketId();
    editedBucketName = buckets.get(position - 1).getName();
    String fullpath = buckets.get(position - 1).getMeta().getPath();
    String prePath = fullpath.substring(0, fullpath.lastIndexOf('/'));
    int lastSlash = prePath.lastIndexOf('/');
    bucketPathView.setText(prePath.substring(0,lastSlash+1));
    bucketNameView.setText(prePath.substring(lastSlash+1));
  }

  /**
   * No query runs here; onResume does it, so returning to the screen also refreshes the list.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_photo_filter);
    loadSettings();
    bindViews();
  }

  /**
   * Back is acted on at ACTION_UP only; its DOWN event still returns true, so the default back
   * handling never runs. With changes, YES keeps them and NO drops them; without changes,
   * confirmed keeps its current value.
   */
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    boolean handled = true;
    int action = event.getAction();
    switch(event.getKeyCode())
    {
      default:
        handled = super.dispatchKeyEvent(event);
		  break;
      case KeyEvent.KEYCODE_BACK:
		  if (action == KeyEvent.ACTION_UP) {
			  if (settingsChanged) {

				  AlertDialog dialog = new AlertDialog.Builder(this).create();
				  dialog.setMessage(getString(R.string.IsNeedSaveCurrentSettings));
				  dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.YES), new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  confirmed = true;
						  finish();
					  }
				  });
				  dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.NO), new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  confirmed = false;
						  finish();
					  }
				  });
				  dialog.show();
			  } else
				  finish();
		  }
	}
	return handled;
  }

  protected void onDestroy()
  {
    super.onDestroy();
  }

  /**
   * folderAdapter is only created after a permitted query in onResume that gave a cursor, so the
   * loader is touched only when the permission is held, and stopThumbnailLoader skips it while
   * there is none. Saving happens here, so any way of leaving stores confirmed choices.
   */
  protected void onPause()
  {
	if (!(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
	{
      super.onPause();
    }
    else
	  {
		  stopThumbnailLoader();
		  clearAdapter();
		  if (this.confirmed)
			  saveSettings();
		  super.onPause();
	  }
  }

  protected void onRestart()
  {
    super.onRestart();
  }

  /**
   * Without permission, the screen returns RESULT_CANCELED and closes. The edited fields outlive a
   * pause, so the query uses choices that are not yet saved.
   */
  protected void onResume()
  {
	  super.onResume();
	  if (!(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
		  setResult(RESULT_CANCELED, new Intent());
		  this.finish();
		  return;
	  }
	  if (!queryImages()) {
		  Toast.makeText(this, getString(R.string.StorageIsPrepare), Toast.LENGTH_LONG).show();
		  finish();
	  } else {
		  updateSelectedIndex();
		  selectFolder(selectedIndex);
		  setupListView();
	  }
  }

  protected void onStart()
  {
    super.onStart();
  }

  protected void onStop()
  {
    super.onStop();
  }

  /**
   * Returns false only when the resolver gives no cursor. The cursor is closed once loadBuckets
   * has copied what it needs.
   */
  private boolean queryImages()
  {
	  String[] cols = { "_id", "_data", "bucket_id","bucket_display_name","orientation"};
	  String selection = buildSelection(this.editedMimeMode, this.editedGpsMode);
	  String orderBy = getSortOrder();
	  String[] selectionArgs = null;
	  Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	  ContentResolver cr = getContentResolver();
	  Cursor cursor = cr.query(uri, cols, selection, selectionArgs, orderBy);
	if (cursor != null)
    {
		loadBuckets(cursor);
		cursor.close();
		return true;
    }
    return false;
  }

  /**
   * Each bucket keeps the id, path and rotation of its first row in cursor order, and later rows
   * only add to its count. Example: rows Camera, Camera, Screenshots give two entries with counts
   * 2 and 1, and imageCount 3. Clearing selectedBucket stops findBucket from matching an entry
   * from an earlier query.
   */
  private void loadBuckets(Cursor cursor)
  {
	this.buckets.clear();
	this.selectedBucket = null;
	this.imageCount = cursor.getCount();
	if ((cursor.getCount() > 0) && (cursor.moveToFirst()))
	{
		int idColumn = cursor.getColumnIndex("_id");
      int bucketPathColumn = cursor.getColumnIndex("_data");
      int bucketIdColumn = cursor.getColumnIndex("bucket_id");
      int bucketDisplayNameColumn = cursor.getColumnIndex("bucket_display_name");
      int orientationColumn = cursor.getColumnIndex("orientation");
      do
      {
		  int id = cursor.getInt(idColumn);
        String bucketPath = cursor.getString(bucketPathColumn);
        String bucketId = cursor.getString(bucketIdColumn);
        String bucketDisplayName = cursor.getString(bucketDisplayNameColumn);
        int orientation = cursor.getInt(orientationColumn);
        PhotoEntry existsBucket = findBucket(bucketId, this.buckets);
        if (existsBucket == null)
        {
          PhotoMeta newMeta = new PhotoMeta();
          newMeta.setId(id);
          newMeta.setPath(bucketPath);
          newMeta.setRotation(orientation);

          PhotoEntry newBucketEntry = new PhotoEntry();
          newBucketEntry.setBucketId(bucketId);
          newBucketEntry.setName(bucketDisplayName);
          newBucketEntry.setMeta(newMeta);
          newBucketEntry.setCount(1);
          this.buckets.add(newBucketEntry);
        }
        else
        {
          existsBucket.setCount(existsBucket.getCount() + 1);
        }
      }
      while (cursor.moveToNext());
    }
    if (this.buckets.size() >= 2)
      Collections.sort(this.buckets, new Comparator<PhotoEntry>()
      {
        public int compare(PhotoEntry first, PhotoEntry second)
        {
          return compareEntries(first, second);
        }

        public int compareEntries(PhotoEntry first, PhotoEntry second)
        {
          return first.getName().compareToIgnoreCase(second.getName());
        }
      });
  }

  /**
   * Sorting by bucket name groups rows of the same bucket, which keeps the findBucket cache
   * effective.
   */
  String getSortOrder()
  {
    return MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " ASC";
  }

  /**
   * Blocks until the loader thread ends. An interrupt is only logged and the wait is abandoned.
   * Does nothing while no adapter has been made, as when the first query gave no cursor.
   */
  void stopThumbnailLoader()
  {
    if (folderAdapter == null)
      return;
    folderAdapter.thumbnailLoader.stop();
    try
    {
      folderAdapter.thumbnailLoader.loaderThread.join();
      return;
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Builds a new adapter, and so a new ThumbnailLoader, on every call; callers stop the previous
   * loader first (refreshFolders here, onPause before onResume).
   */
  private void setupListView()
  {
    this.folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      // Marks the settings as changed even when the same row is tapped again.
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        selectFolder(selectedIndex);
        settingsChanged = true;
        folderAdapter.setSelectedPosition(selectedIndex);
        folderAdapter.notifyDataSetChanged();
      }
    });

    this.folderAdapter = new FolderAdapter(this, this.buckets, this.imageCount, this.selectedIndex);
    this.folderList.setAdapter(folderAdapter);
    this.folderList.setSelection(this.selectedIndex);
  }

  /**
   * A bucket matches only when both its id and its name equal the edited ones. If nothing matches,
   * for example when the saved folder has no photos left after the GPS filter, the result is 0 and
   * selectFolder then switches to all folders.
   */
  void updateSelectedIndex()
  {
    selectedIndex = 0;
    int found = 0;
    int currIndex = 0;
    for (int i = 0; i < this.buckets.size(); i++)
    {
      String bid = this.buckets.get(i).getBucketId();
      String bName = this.buckets.get(i).getName();
      if ((this.editedBucketId.equals(bid)) && (this.editedBucketName.equals(bName)))
      {
        currIndex = i;
        found = 1;
        break;
      }
    }
    // position 0 of the list is "all folders"
    if (found != 0)
      this.selectedIndex = (1 + currIndex);
  }

  /**
   * Sets the check boxes from the edited modes before any listener is attached.
   */
  private void bindViews()
  {
    backButton = ((Button)findViewById(R.id.btn_title_back));
    confirmButton = ((Button)findViewById(R.id.btn_title_confirm));
    jpegOnlyCheck = ((CheckedTextView)findViewById(R.id.ctv_only_select_jpeg));
    gpsOnlyCheck = ((CheckedTextView)findViewById(R.id.ctv_only_select_gps));
    bucketPathView = ((TextView)findViewById(R.id.tv_bucket_pre_path));
    bucketNameView = ((TextView)findViewById(R.id.tv_bucket_name));
    folderList = ((ListView)findViewById(R.id.lv_folder_filter));
    if (editedMimeMode == 1)
      jpegOnlyCheck.setChecked(true);
    else
      jpegOnlyCheck.setChecked(false);
    if (editedGpsMode == 1)
      gpsOnlyCheck.setChecked(true);
    else
      gpsOnlyCheck.setChecked(false);

    backButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			confirmed = false;
			finish();
		}
	});
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmed = true;
        finish();
      }
    });
    jpegOnlyCheck.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The view is toggled here, and its new state picks the mode.
        jpegOnlyCheck.toggle();
        if (jpegOnlyCheck.isChecked())
        {
          editedMimeMode = 1;
        } else {
          editedMimeMode = 0;
        }
        // The new query uses the edited mode at once, before it is confirmed or saved.
        refreshFolders();
        settingsChanged = true;
      }
    });
    gpsOnlyCheck.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        gpsOnlyCheck.toggle();
        if (gpsOnlyCheck.isChecked())
        {
          editedGpsMode = 1;
        } else {
          editedGpsMode = 0;
        }
        refreshFolders();
        settingsChanged = true;
      }
    });
  }

  /**
   * Row 0 is a synthetic "all folders" row, and row p >= 1 shows buckets.get(p - 1), so getCount
   * is one more than the bucket count.
   */
  private static class FolderAdapter extends BaseAdapter
  {
    private LayoutInflater inflater;
    private Activity activity;
    ArrayList<PhotoEntry> buckets = new ArrayList<PhotoEntry>();
    int totalCount = 0;
    int selectedPosition = 0;
    private ThumbnailLoader thumbnailLoader;

    private FolderAdapter(Activity activity, ArrayList<PhotoEntry> buckets, int totalCount, int selectedPosition)
    {
      this.activity = activity;
      this.inflater = ((LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
      this.thumbnailLoader = new ThumbnailLoader(this.activity.getApplicationContext());
      this.buckets = buckets;
      this.totalCount = totalCount;
      this.selectedPosition = selectedPosition;
    }

    void setSelectedPosition(int position)
    {
      this.selectedPosition = position;
    }

    public int getCount()
    {
      return 1 + this.buckets.size();
    }

    /**
     * Returns the position itself, since the rows have no separate item objects.
     */
    public Object getItem(int position)
    {
      return Integer.valueOf(position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    /**
     * Holders are reused through setTag. Every path sets the radio state, texts and name colour,
     * so a reused row keeps nothing from its earlier position. Bucket thumbnails are passed to
     * thumbnailLoader with the first image's id and rotation.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ViewHolder holder;
      if (convertView == null)
      {
        holder = new ViewHolder();
        convertView = inflater.inflate(R.layout.item_photo_folder, null);
        holder.nameView = ((TextView)convertView.findViewById(R.id.lv_textView));
        holder.countView = ((TextView)convertView.findViewById(R.id.lv_countView));
        holder.thumbnail = ((ImageView)convertView.findViewById(R.id.lv_imageView));
        holder.radioButton = ((RadioButton)convertView.findViewById(R.id.lv_radioButton));
        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder)convertView.getTag();
      }
      if (position == this.selectedPosition)
        holder.radioButton.setChecked(true);
      else
        holder.radioButton.setChecked(false);
      Drawable allFolderIcon;
      String bucketName;
      if (position == 0)
      {
        allFolderIcon = this.activity.getResources().getDrawable(R.drawable.all_folders);
        holder.thumbnail.setImageDrawable(allFolderIcon);
        holder.nameView.setText(this.activity.getString(R.string.AllFolders));
        holder.countView.setText("(" + this.totalCount + ")");
        holder.nameView.setTextColor(Color.YELLOW);
      }
      else {
        int id = this.buckets.get(position - 1).getMeta().getId();
        int orientation = this.buckets.get(position - 1).getMeta().getRotation();
        this.thumbnailLoader.display(String.valueOf(id), orientation, this.activity, holder.thumbnail);
        bucketName = this.buckets.get(position - 1).getName();
        holder.nameView.setText(bucketName);
        holder.countView.setText("(" + this.buckets.get(position - 1).getCount() + ")");
        // GPS folder names win over the camera check.
        boolean isGpsFolder = (bucketName.equalsIgnoreCase("GpsMapCamera")) || (bucketName.equalsIgnoreCase("GpsPhotoViewer"));
        // The name is lowercased with the English locale, so the "camera" check ignores case the
        // same way under any device locale; "MyCamera" shows yellow.
        boolean isCameraFolder = (bucketName.toLowerCase(Locale.ENGLISH).contains("camera")) || (bucketName.equalsIgnoreCase("100MEDIA"));
        if (isGpsFolder)
          holder.nameView.setTextColor(Color.CYAN);
        else if (isCameraFolder)
          holder.nameView.setTextColor(Color.YELLOW);
        else
          holder.nameView.setTextColor(Color.WHITE);
      }
      return convertView;
    }

    private class ViewHolder {
      TextView nameView;
      TextView countView;
      ImageView thumbnail;
      RadioButton radioButton;
    }
  }
}
