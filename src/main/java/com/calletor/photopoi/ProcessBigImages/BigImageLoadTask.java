/*
 * Decodes a larger sampled copy of a photo file off the UI thread and hands it to a BigImageView.
 * The background step holds the lock given at construction, so tasks sharing that object decode
 * one at a time. It then picks an inSampleSize from the heap limit, decodes as RGB_565 and rotates
 * when asked. On the UI thread showResult installs the bitmap only while the view still asks for
 * it, and recycles it otherwise.
 */
package com.calletor.photopoi.ProcessBigImages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.calletor.photopoi.util.SampleSizeUtil;

import java.lang.ref.WeakReference;

//Load Big Bitmap
class BigImageLoadTask  extends AsyncTask {
    /**
     * Weak, so a pending decode does not keep a removed page's view alive.
     */
    private final WeakReference<BigImageView> viewRef;
    private String path = "";
    private int orientation;
    long memory;
    /**
     * Shared by the big-image tasks of one adapter; holding it keeps their decodes from
     * overlapping.
     */
    Object lock;

    public BigImageLoadTask(BigImageView view, int orientation, long memory, Object lock)
    {
        viewRef = new WeakReference<BigImageView>(view);
        this.orientation = orientation;
        this.memory = memory;
        this.lock = lock;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // execute receives a String[], so the cast holds; only the first path is read.
        return decodeInBackground((String [])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Bitmap)result);

    }

    protected Bitmap decodeInBackground(final String... uri) {
        path = uri[0];
        synchronized (lock) {
            // Checked after the lock is taken, so a task cancelled while waiting returns null
            // without touching the file.
            return isCancelled() ? null : decodeRotatedBitmap(path, orientation);
        }
    }

    protected void showResult(Bitmap bitmap)
    {
        if(viewRef != null && bitmap != null)
        {
            final BigImageView imageView = viewRef.get();
            if(imageView != null)
            {
                if(imageView.getBigBitmapNeedLoaded())
                {
                    imageView.setBigBitmap(bitmap);
                    imageView.setImageBitmap(bitmap);
                    // Clearing the flag makes any later result for this view be recycled instead
                    // of shown.
                    imageView.setBigBitmapNeedLoaded(false);
                }
                else if(bitmap != null && !bitmap.isRecycled())
                {
                    bitmap.recycle();
                }
            }
        }
    }

    public Bitmap decodeRotatedBitmap(String path, int rotation) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        int sampleSize = 2;
        // The heap tier sets the pixel budget: 8192*1024 from 63 MB up, then halving each tier
        // down to 512*1024 below 7 MB. A 48 MB heap, for example, lands in the 31 MB tier and gets
        // 4096*1024.
        if(memory >= 127 * 1024 * 1024)
        {
            sampleSize = computeSampleSize(2, 8192 * 1024, options.outWidth, options.outHeight);
        }
        else if(memory >= 63 * 1024 * 1024)
        {
            sampleSize = computeSampleSize(2, 8192 * 1024, options.outWidth, options.outHeight);
        }
        else if(memory >= 31 * 1024 * 1024)
        {
            sampleSize = computeSampleSize(2, 4096 * 1024, options.outWidth, options.outHeight);
        }
        else if(memory >= 15 * 1024 * 1024)
        {
            sampleSize = computeSampleSize(2, 2048 * 1024, options.outWidth, options.outHeight);
        }
        else if(memory >= 7 * 1024 * 1024)
        {
            sampleSize = computeSampleSize(2, 1024 * 1024, options.outWidth, options.outHeight);
        }
        else
        {
            sampleSize = computeSampleSize(2, 512 * 1024, options.outWidth, options.outHeight);
        }
        options.inSampleSize = sampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap originBitmap = BitmapFactory.decodeFile(path, options);

        if(originBitmap == null)
            return originBitmap;

        // Only positive angles rotate; the filtered copy replaces the decode, which is recycled at
        // once.
        if(rotation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotatedBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
            if(!originBitmap.isRecycled()){
                originBitmap.recycle();
            }
            return rotatedBitmap;
        }
        return originBitmap;
    }

    public int computeSampleSize(int sampleSizeStart, int maxPixels, int imageWidth, int imageHeight){
        return SampleSizeUtil.computeSampleSize(sampleSizeStart, maxPixels, imageWidth, imageHeight);
    }
}
