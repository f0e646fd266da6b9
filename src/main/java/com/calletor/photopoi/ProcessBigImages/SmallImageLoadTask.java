/*
 * Decodes a heavily sampled copy of a photo off the UI thread so a BigImageView has something to
 * show quickly. The bounds pass records the file's own width and height. showResult later stores
 * these on the view together with the bitmap. Unlike the big-image task, this one takes no lock
 * and installs any non-null result whenever the view is still reachable.
 */
package com.calletor.photopoi.ProcessBigImages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.calletor.photopoi.util.SampleSizeUtil;

import java.lang.ref.WeakReference;

//load scaled Bitmap
class SmallImageLoadTask  extends AsyncTask {
    private final WeakReference<BigImageView> viewRef;
    private String path = "";
    private int orientation;
    long memory;
    /**
     * The defaults of 100 are overwritten by the bounds decode with the unsampled, unrotated file
     * size, so a photo rotated 90 degrees reports its stored width, not its displayed one.
     */
    int width = 100;
    int height = 100;

    public SmallImageLoadTask(BigImageView view, int orientation, long memory)
    {
        viewRef = new WeakReference<BigImageView>(view);
        this.orientation = orientation;
        this.memory = memory;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // execute receives a String[], so the cast holds; only the first path is used.
        return decodeInBackground((String [])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Bitmap)result);

    }

    protected Bitmap decodeInBackground(final String... uri) {
        path = uri[0];
        // Cancellation is checked once, before decoding; a cancel arriving mid-decode still lets
        // the decode finish.
        return isCancelled() ? null : decodeRotatedBitmap(path, orientation);
    }

    protected void showResult(Bitmap bitmap)
    {
        if(viewRef != null && bitmap != null)
        {
            final BigImageView imageView = viewRef.get();
            if(imageView != null)
            {
                imageView.setRealPhotoWidth(width);
                imageView.setRealPhotoHeight(height);
                imageView.setSmallBitmap(bitmap);
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    public Bitmap decodeRotatedBitmap(String path, int rotation) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        width = options.outWidth;
        height = options.outHeight;

        // Calculate inSampleSize
        int sampleSize = 2;
        // Budgets are far smaller than for big loads: 1024*1024 pixels from 63 MB up, else
        // 512*1024. A 40 MB heap, for example, falls in the 31 MB tier and gets 512*1024.
        if(memory >= 127 * 1024 * 1024)
        {
            sampleSize = computeSampleSize(2, 1024 * 1024, options.outWidth, options.outHeight);
        }
        else if(memory >= 63 * 1024 * 1024)
        {
            sampleSize = computeSampleSize(2, 1024 * 1024, options.outWidth, options.outHeight);
        }
        else if(memory >= 31 * 1024 * 1024)
        {
            sampleSize = computeSampleSize(2, 512 * 1024, options.outWidth, options.outHeight);
        }
        else if(memory >= 15 * 1024 * 1024)
        {
            sampleSize = computeSampleSize(2, 512 * 1024, options.outWidth, options.outHeight);
        }
        else if(memory >= 7 * 1024 * 1024)
        {
            sampleSize = computeSampleSize(2, 512 * 1024, options.outWidth, options.outHeight);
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

        // Positive angles produce a filtered rotated copy and recycle the original; zero or
        // negative angles return the decode as it is.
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
