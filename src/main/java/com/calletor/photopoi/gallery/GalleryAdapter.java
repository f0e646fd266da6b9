/*
 * Builds the grid cells for a list of PhotoMeta items. Each cell is a square FrameLayout with
 * sides of imageSize + iconSize. It holds a padded thumbnail, a camera mark above a GPS mark in
 * the left column, a title strip at the bottom right and a check icon at the top right. getView
 * reuses cells through a ViewHolder tag, sets each overlay from the item, checkedItems and status
 * on every call, then hands the thumbnail to a ThumbnailLoader that fills it in the background.
 * Call shutdown to interrupt the loader's thread and wait for it to end.
 */
package com.calletor.photopoi.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calletor.photopoi.R;
import com.calletor.photopoi.StatusHolder;
import com.calletor.photopoi.exif.ExifHelper;
import com.calletor.photopoi.exif.ExifInfo;
import com.calletor.photopoi.model.PhotoMeta;
import com.calletor.photopoi.model.ViewState;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryAdapter extends BaseAdapter {

    private Context context;
    /**
     * Indexed by grid position, and getCount returns its size.
     */
    ArrayList<PhotoMeta> items;
    /**
     * Keyed by grid position. Only whether a key is present is checked here; the ViewState value
     * is never read.
     */
    HashMap<Integer, ViewState> checkedItems;
    /**
     * status.currentPosition is the highlighted position, and status.active turns on the check
     * icons.
     */
    StatusHolder status;
    
    /**
     * Sizes in pixels, used directly as layout params. For example, imageSize 100 and iconSize 24
     * give a 124 by 124 cell.
     */
    int imageSize = 0;
    int padding = 0;
    int iconSize = 0;
    
    /**
     * Caches the child views in the cell's tag, so a recycled cell is rebound without building or
     * finding its children again.
     */
    public class ViewHolder {
    	
    	ImageView gpsIcon;
    	ImageView cameraIcon;
        public ImageView thumbnail;
        TextView label;
        ImageView checkBox;
    };
    
    private Activity activity;
    /**
     * Built from the application context. Its worker thread starts on the first queued load.
     */
    public ThumbnailLoader imageLoader;
    
    Resources getResources() {
    	return activity.getResources();
    }

    public GalleryAdapter(Activity activity,
                           ArrayList<PhotoMeta> items, 
                           HashMap<Integer, ViewState> checkedItems, 
                           StatusHolder status,
                           int imageSize,
                           int padding,
                           int iconSize) {

        this.context = activity;
        this.activity = activity;
        this.items = items;
        this.checkedItems = checkedItems;
        this.status = status;
        
        this.imageSize = imageSize;
        this.padding = padding;
        this.iconSize = iconSize;
        imageLoader = new ThumbnailLoader(this.activity.getApplicationContext());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the PhotoMeta.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {
            // Create basic view
            FrameLayout imageFrame = new FrameLayout(context);
            rowView = imageFrame;
            // Both sides are imageSize + iconSize, which leaves a column iconSize wide for the
            // marks beside a square image.
            imageFrame.setLayoutParams(new AbsListView.LayoutParams(imageSize + iconSize, imageSize + iconSize));
            
            // Create GPS available mark
            ImageView gpsIcon = new ImageView(context);
            FrameLayout.LayoutParams markLayoutParams = 
            		new FrameLayout.LayoutParams(iconSize, iconSize);
            markLayoutParams.leftMargin = 0;
            // Pushes the GPS mark one icon down, so it stacks under the camera mark at top 0.
            markLayoutParams.topMargin = iconSize;
            markLayoutParams.gravity = Gravity.TOP;
            gpsIcon.setLayoutParams(markLayoutParams);

            // Create camera available mark
            ImageView cameraIcon = new ImageView(context);
            FrameLayout.LayoutParams cameraMarkLayoutParams = 
            		new FrameLayout.LayoutParams(iconSize, iconSize);
            cameraMarkLayoutParams.leftMargin = 0;
            cameraMarkLayoutParams.topMargin = 0;
            cameraMarkLayoutParams.gravity = Gravity.TOP;
            cameraIcon.setLayoutParams(cameraMarkLayoutParams);

            // Create image area
            ImageView imageView = new ImageView(context);
            FrameLayout.LayoutParams imageLayoutParams = 
            		new FrameLayout.LayoutParams(imageSize, imageSize);
            // Shifts the image right by iconSize, so it never covers the marks column.
            imageLayoutParams.leftMargin = iconSize;
            imageLayoutParams.topMargin = 0;
            imageLayoutParams.gravity = Gravity.RIGHT;
            imageView.setLayoutParams(imageLayoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(padding, padding, padding, padding);
            
            // Create label area
            TextView label = new TextView(context);
            FrameLayout.LayoutParams labelLayoutParams = 
            		new FrameLayout.LayoutParams(imageSize, iconSize);
            labelLayoutParams.rightMargin = 0;
            labelLayoutParams.bottomMargin = 0;
            labelLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            label.setLayoutParams(labelLayoutParams);
            label.setTextSize(12f);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setTextColor(Color.YELLOW);
            
            // Create selection area
            ImageView checkBox = new ImageView(context);
            FrameLayout.LayoutParams checkBoxLayoutParams = 
            		new FrameLayout.LayoutParams(iconSize, iconSize);
            checkBoxLayoutParams.rightMargin = 0;
            checkBoxLayoutParams.topMargin = 0;
            checkBoxLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
            checkBox.setLayoutParams(checkBoxLayoutParams);
            
            // Set views
            imageFrame.addView(cameraIcon);
            imageFrame.addView(gpsIcon);
            imageFrame.addView(imageView);
            imageFrame.addView(label);
            imageFrame.addView(checkBox);
            
            holder = new ViewHolder();
            holder.gpsIcon = gpsIcon;
            holder.cameraIcon = cameraIcon;
            holder.thumbnail = imageView;
            holder.label = label;
            holder.checkBox = checkBox;

            // Set tag
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        
        // Set background color
        if (position == status.currentPosition) {
       		holder.thumbnail.setBackgroundColor(Color.WHITE);
        } else{
        	holder.thumbnail.setBackgroundColor(Color.GRAY);
        }
        
        // Set camera mark status
        String originalPath = items.get(position).getPath();
        if (originalPath != null) {
	        // The EXIF data is read again on every bind of this cell, not cached.
	        ExifHelper exifHelper = new ExifHelper(originalPath);
	        ExifInfo exifInfo = exifHelper.getInfo();
	        
	        boolean exifResult = (exifHelper.getExifInterface() != null);
	        exifHelper.readMake();
	        
	        // The camera mark appears only when an EXIF interface was obtained and a make is
	        // non-null after readMake. Otherwise it is cleared, which resets a recycled cell.
	        if (exifResult == false || exifInfo.getMake() == null) {
	        	holder.cameraIcon.setBackgroundColor(Color.TRANSPARENT);
	        }
	        else
	        {
	        	holder.cameraIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.camera_icon_64x64));
	        }	
        } else {
        	holder.cameraIcon.setBackgroundColor(Color.TRANSPARENT);
        }

        // Set GPS mark status
    	if (items.get(position).getDateTaken() == null) {
    		holder.gpsIcon.setBackgroundColor(Color.TRANSPARENT);
    	} else {
    		holder.gpsIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.gps_icon_64x64));
    	}
        
        // Set overlap mark
        String label = items.get(position).getTitle();
        if (label != null) {
        	holder.label.setText(label);
        } else {
        	holder.label.setText("");
        }
        
        // Add "Checked" icon if selection mode is ready
        if (status.active == true) {
        	if (checkedItems.get(position) != null) {
        		holder.checkBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.check_enable));
        	} else {
        		holder.checkBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.check_disable));
        	}
        } else {
        	holder.checkBox.setBackgroundColor(Color.TRANSPARENT);
        }

        // Get the thumbnail
        int photoId = items.get(position).getId();
        int photoRotation = items.get(position).getRotation();
        imageLoader.display(String.valueOf(photoId), 
                photoRotation, 
                activity,
        		holder.thumbnail);
        
        return rowView;
    }
    
    /**
     * Interrupts the loader thread, then blocks the caller until that thread exits. If the thread
     * never started, join returns immediately.
     */
    public void shutdown() {
    	if (imageLoader != null) {
    		imageLoader.stop();
    		try {
				imageLoader.loaderThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }
}
