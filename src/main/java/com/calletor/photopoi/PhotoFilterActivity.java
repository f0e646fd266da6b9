package com.calletor.photopoi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
   * One entry per folder. List position p shows entry p-1, because position 0 is the all-folders
   * row.
   */
  final ArrayList<PhotoEntry> buckets = new ArrayList();
  int imageCount = 0;
  int selectedIndex = 0;
  PhotoEntry selectedBucket;
  /**
   * When true, Back asks whether to keep the changes.
   */
  Boolean settingsChanged = Boolean.valueOf(false);
  /**
   * onPause writes the settings only when this is true.
   */
  Boolean confirmed = Boolean.valueOf(false);
  int mimeMode = 0;
  int gpsMode = 0;
  int folderMode = 0;
  String bucketId = "";
  String bucketName = "";
  /**
   * The initial* fields hold the choices being edited on this screen. saveSettings copies them
   * into the plain fields before writing.
   */
  int initialMimeMode = 0;
  int initialGpsMode = 0;
  int initialFolderMode = 0;
  String initialBucketId = "";
  String initialBucketName = "";

  /**
   * Mode 1 adds a clause and any other value adds none. Both 0 gives null, meaning no filter.
   * Example: (1,1) gives "mime_type='image/jpeg' AND latitude<>'null'".
   */
  static String buildSelection(int paramInt1, int paramInt2)
  {
    String selection = null;
	if ((paramInt1 != 0) || (paramInt2 != 0))
    {

      int j = 0;
      if (paramInt1 == 1)
      {
        j = 1;
        selection = "mime_type='image/jpeg'";
      }

      if (paramInt2 == 1)
      {
        if (j == 0)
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
   * The last match is cached in selectedBucket. Rows arrive ordered by folder name, so consecutive
   * rows usually hit it without a scan. Returns null when no entry has the id.
   */
  PhotoEntry findBucket(String paramString, ArrayList<PhotoEntry> paramArrayList)
  {
    if ((this.selectedBucket == null) || (!this.selectedBucket.getBucketId().equals(paramString)))
    {
      Iterator<PhotoEntry> iterator = paramArrayList.iterator();
      while (iterator.hasNext())
      {
        PhotoEntry localPhotoEntry = iterator.next();
        if (localPhotoEntry.getBucketId().equals(paramString))
        {
          this.selectedBucket = localPhotoEntry;
          return localPhotoEntry;
        }
      }
      return null;
    }
    return this.selectedBucket;
  }

  /**
   * With nothing stored, only mimeMode defaults to 1 (JPEG only). The others default to 0 and
   * empty.
   */
  void loadSettings()
  {
    SharedPreferences sp = this.getSharedPreferences("JK.FinalFantasy_PoiPhoto_V1.0.0.ini", 0);
	
    mimeMode = sp.getInt("mimeMode", 1);
    gpsMode = sp.getInt("gpsMode", 0);
    folderMode = sp.getInt("folderMode", 0);
    bucketId = sp.getString("bucketId", "");
    bucketName = sp.getString("bucketName", "");
    initialMimeMode = mimeMode;
    initialGpsMode = gpsMode;
    initialFolderMode = folderMode;
    initialBucketId = bucketId;
    initialBucketName = bucketName;
  }

  void saveSettings()
  {
    mimeMode = initialMimeMode;
    gpsMode = initialGpsMode;
    folderMode = initialFolderMode;
    bucketId = initialBucketId;
    bucketName = initialBucketName;
    // apply() writes in the background and does not report failure.
    getSharedPreferences("JK.FinalFantasy_PoiPhoto_V1.0.0.ini", 0).edit().putInt("mimeMode", mimeMode).putInt("gpsMode", gpsMode).putInt("folderMode", folderMode).putString("bucketId", bucketId).putString("bucketName", bucketName).apply();
  }

  /**
   * The loader is stopped and the adapter detached before the query, because loadBuckets refills
   * the same list the adapter holds.
   */
  void refreshFolders()
  {
    stopThumbnailLoader();
    clearAdapter();
    if (!queryImages())
    {
      Toast.makeText(this, getString(R.string.StorageIsPrepare), 1).show();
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
   * Example: cover path "/sdcard/DCIM/Camera/a.jpg" gives prePath "/sdcard/DCIM/Camera". The path
   * view shows "/sdcard/DCIM/" and the name view shows "Camera", taken from the path, not from the
   * bucket name.
   */
  void selectFolder(int paramInt)
  {
    if (paramInt == 0)
    {
      initialFolderMode = 0;
      initialBucketId = "";
      initialBucketName = "";
      bucketPathView.setText("");
      bucketNameView.setText(getString(R.string.AllFolders));
      return;
    }
    initialFolderMode = 1;
    initialBucketId = ((PhotoEntry)buckets.get(paramInt - 1)).getBucketId();
    initialBucketName = ((PhotoEntry)buckets.get(paramInt - 1)).getName();
    String fullpath = ((PhotoEntry)buckets.get(paramInt - 1)).getMeta().getPath();
    String prePath = fullpath.substring(0, fullpath.lastIndexOf('/'));
    int lastXiebian = prePath.lastIndexOf('/');
    bucketPathView.setText(prePath.substring(0,lastXiebian+1));
    bucketNameView.setText(prePath.substring(lastXiebian+1));
  }

  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // No title bar and full screen. requestWindowFeature must run before setContentView.
    requestWindowFeature(1);
    getWindow().setFlags(1024, 1024);
    setContentView(R.layout.activity_photo_filter);
    loadSettings();
    bindViews();
  }

  /**
   * Back is handled on key-up only. Both key-down and key-up return true, so the default Back
   * action never runs on its own.
   */
  public boolean dispatchKeyEvent(KeyEvent paramKeyEvent)
  {
    boolean bool = true;
    int i = paramKeyEvent.getAction();
    switch(paramKeyEvent.getKeyCode())
    {
      default:
        bool = super.dispatchKeyEvent(paramKeyEvent);
		  break;
      case 4://KEYCODE_BACK
		  if (i == KeyEvent.ACTION_UP) {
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
	return bool;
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
		  if (this.confirmed.booleanValue())
			  saveSettings();
		  super.onPause();
	  }
  }

  protected void onRestart()
  {
    super.onRestart();
  }

  /**
   * Queries again on every resume, so the list follows media changes made while away. Without the
   * permission it returns a cancelled result and closes.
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
   * Returns false only when the resolver gives no cursor. Filter values are written into the
   * selection, so there are no arguments.
   */
  private boolean queryImages()
  {
	  String[] cols = { "_id", "_data", "bucket_id","bucket_display_name","orientation"};
	  String selection = buildSelection(this.initialMimeMode, this.initialGpsMode);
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
   * imageCount is the row total after filtering, shown on the all-folders row. A folder's first
   * row becomes its cover and later rows only raise its count.
   */
  private void loadBuckets(Cursor paramCursor)
  {
	this.buckets.clear();
	this.selectedBucket = null;
	this.imageCount = paramCursor.getCount();
	if ((paramCursor.getCount() > 0) && (paramCursor.moveToFirst()))
	{
		int idColumn = paramCursor.getColumnIndex("_id");
      int bucketPathColumn = paramCursor.getColumnIndex("_data");
      int bucketIdColumn = paramCursor.getColumnIndex("bucket_id");
      int bucketDisplayNameColumn = paramCursor.getColumnIndex("bucket_display_name");
      int orientationColumn = paramCursor.getColumnIndex("orientation");
      do
      {
		  int _id = paramCursor.getInt(idColumn);
        String bucketPath = paramCursor.getString(bucketPathColumn);
        String bucketId = paramCursor.getString(bucketIdColumn);
        String bucketDisplayName = paramCursor.getString(bucketDisplayNameColumn);
        int orientation = paramCursor.getInt(orientationColumn);
        PhotoEntry existsBucket = findBucket(bucketId, this.buckets);
        if (existsBucket == null)
        {
          PhotoMeta newMeta = new PhotoMeta();
          newMeta.setId(_id);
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
      while (paramCursor.moveToNext());
    }
    // Folders are re-sorted by name, ignoring case. The query order compares case-sensitively.
    if (this.buckets.size() >= 2)
      Collections.sort(this.buckets, new Comparator()
      {
        public int compare(Object paramObject1, Object paramObject2)
        {
          return compareEntries((PhotoEntry)paramObject1, (PhotoEntry)paramObject2);
        }

        public int compareEntries(PhotoEntry paramPhotoEntry1, PhotoEntry paramPhotoEntry2)
        {
          return paramPhotoEntry1.getName().compareToIgnoreCase(paramPhotoEntry2.getName());
        }
      });
  }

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
    catch (InterruptedException localInterruptedException)
    {
      localInterruptedException.printStackTrace();
    }
  }

  /**
   * Each call builds a new adapter, and with it a new ThumbnailLoader.
   */
  private void setupListView()
  {
    final PhotoFilterActivity progDlg = this;
    progDlg.folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        progDlg.selectedIndex = position;
        progDlg.selectFolder(progDlg.selectedIndex);
        progDlg.settingsChanged = true;
        progDlg.folderAdapter.setSelectedPosition(progDlg.selectedIndex);
        progDlg.folderAdapter.notifyDataSetChanged();
      }
    });

    this.folderAdapter = new FolderAdapter(this, this.buckets, this.imageCount, this.selectedIndex);
    this.folderList.setAdapter(folderAdapter);
    this.folderList.setSelection(this.selectedIndex);
  }

  /**
   * Both id and name must match. Otherwise the all-folders row is chosen, for example when a
   * filter hides the saved folder.
   */
  void updateSelectedIndex()
  {
    selectedIndex = 0;
    int found = 0;
    int currIndex = 0;
    for (int i = 0; i < this.buckets.size(); i++)
    {
      String bid = ((PhotoEntry)this.buckets.get(i)).getBucketId();
      String bName = ((PhotoEntry)this.buckets.get(i)).getName();
      if ((this.initialBucketId.equals(bid)) && (this.initialBucketName.equals(bName)))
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
   * The check boxes start from the edited modes. CheckedTextView does not toggle on click, so the
   * handlers call toggle() themselves.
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
    if (initialMimeMode == 1)
      jpegOnlyCheck.setChecked(true);
    else
      jpegOnlyCheck.setChecked(false);
    if (initialGpsMode == 1)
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
      public void onClick(View paramView) {
        confirmed = true;
        finish();
      }
    });
    jpegOnlyCheck.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View paramView) {
        jpegOnlyCheck.toggle();
        if (jpegOnlyCheck.isChecked())
        {
          initialMimeMode = 1;
        } else {
          initialMimeMode = 0;
        }
        // Re-queries at once with the new filter. This resets the folder choice to the all-folders
        // row if the saved folder is filtered out.
        refreshFolders();
        settingsChanged = true;
      }
    });
    gpsOnlyCheck.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View paramView) {

        gpsOnlyCheck.toggle();
        if (gpsOnlyCheck.isChecked())
        {
          initialGpsMode = 1;
        } else {
          initialGpsMode = 0;
        }
        refreshFolders();
        settingsChanged = true;
      }
    });
  }

  /**
   * Row 0 is the all-folders row, so there is one row more than buckets. buckets is the activity's
   * own list, not a copy.
   */
  private static class FolderAdapter extends BaseAdapter
  {
    private LayoutInflater inflater;
    private Activity activity;
    ArrayList<PhotoEntry> buckets = new ArrayList();
    int totalCount = 0;
    int selectedPosition = 0;
    private ThumbnailLoader thumbnailLoader;

    private FolderAdapter(Activity paramActivity, ArrayList<PhotoEntry> paramArrayList, int paramInt1, int paramInt2)
    {
      this.activity = paramActivity;
      this.inflater = ((LayoutInflater)this.activity.getSystemService("layout_inflater"));
      this.thumbnailLoader = new ThumbnailLoader(this.activity.getApplicationContext());
      this.buckets = paramArrayList;
      this.totalCount = paramInt1;
      this.selectedPosition = paramInt2;
    }

    void setSelectedPosition(int paramInt)
    {
      this.selectedPosition = paramInt;
    }

    public int getCount()
    {
      return 1 + this.buckets.size();
    }

    /**
     * Rows carry no item object, so the position itself is returned.
     */
    public Object getItem(int paramInt)
    {
      return Integer.valueOf(paramInt);
    }

    public long getItemId(int paramInt)
    {
      return paramInt;
    }

    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
      ViewHolder holder;
      if (paramView == null)
      {
        holder = new ViewHolder();
        paramView = inflater.inflate(R.layout.item_photo_folder, null);
        holder.nameView = ((TextView)paramView.findViewById(R.id.lv_textView));
        holder.countView = ((TextView)paramView.findViewById(R.id.lv_countView));
        holder.thumbnail = ((ImageView)paramView.findViewById(R.id.lv_imageView));
        holder.radioButton = ((RadioButton)paramView.findViewById(R.id.lv_radioButton));
        paramView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder)paramView.getTag();
      }
      // Set on every call because recycled rows keep the previous row's radio state.
      if (paramInt == this.selectedPosition)
        holder.radioButton.setChecked(true);
      else
        holder.radioButton.setChecked(false);
      Drawable allFolderIcon;
      String bucketName;
      if (paramInt == 0)
      {
        allFolderIcon = this.activity.getResources().getDrawable(R.drawable.all_folders);
        holder.thumbnail.setImageDrawable(allFolderIcon);
        holder.nameView.setText(this.activity.getString(R.string.AllFolders));
        int count = this.totalCount;
        holder.countView.setText("(" + count + ")");
        // -256 is ARGB 0xFFFFFF00, opaque yellow.
        holder.nameView.setTextColor(-256);
      }
      else {
        int _id = this.buckets.get(paramInt - 1).getMeta().getId();
        int orientation = this.buckets.get(paramInt - 1).getMeta().getRotation();
        this.thumbnailLoader.display(String.valueOf(_id), orientation, this.activity, holder.thumbnail);
        bucketName = this.buckets.get(paramInt - 1).getName();
        holder.nameView.setText(bucketName);
        int count2 = this.buckets.get(paramInt - 1).getCount();
        holder.countView.setText("(" + count2 + ")");
        // GPS folder names win over the camera check. -16711681 is 0xFF00FFFF, cyan, and -1 is
        // white.
        boolean isGpsFolder = (bucketName.equalsIgnoreCase("GpsMapCamera")) || (bucketName.equalsIgnoreCase("GpsPhotoViewer"));
        boolean isCmaeraFolder = (bucketName.toLowerCase(Locale.ENGLISH).contains("camera")) || (bucketName.equalsIgnoreCase("100MEDIA"));
        if (isGpsFolder)
          holder.nameView.setTextColor(-16711681);
        else if (isCmaeraFolder)
          holder.nameView.setTextColor(-256);
        else
          holder.nameView.setTextColor(-1);
      }
      return paramView;
    }

    private class ViewHolder {
      TextView nameView;
      TextView countView;
      ImageView thumbnail;
      RadioButton radioButton;
    }
  }
}
