package com.calletor.photopoi.ProcessBigImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * One pager page. It keeps the scaled-down bitmap and, once asked for, the full-size one, so the
 * pager can show the first at once and free the second when the page goes off screen.
 */
public class BigImageView extends ImageView
{
    ImageViewPager viewPager;
    Bitmap smallBitmap;
    Bitmap bigBitmap;
    /**
     * True while a full-size bitmap is wanted. A finished big load that finds it false is dropped.
     */
    boolean bigBitmapNeedLoaded = false;
    int realPhotoWidth;
    int realPhotoHeight;

    public BigImageView(Context context)
    {
        super(context);
    }

    public void setImageViewPager(ImageViewPager pager)
    {
        viewPager = pager;
    }

    public Bitmap getSmallBitmap()
    {
        return smallBitmap;
    }

    public void setSmallBitmap(Bitmap bitmap)
    {
        smallBitmap = bitmap;
    }

    public Bitmap getBigBitmap()
    {
        return bigBitmap;
    }

    public void setBigBitmap(Bitmap bitmap)
    {
        bigBitmap = bitmap;
    }

    public boolean getBigBitmapNeedLoaded()
    {
        return bigBitmapNeedLoaded;
    }

    public void setBigBitmapNeedLoaded(boolean needLoaded)
    {
        bigBitmapNeedLoaded = needLoaded;
    }

    public void setRealPhotoWidth(int width)
    {
        realPhotoWidth = width;
    }

    public void setRealPhotoHeight(int height)
    {
        realPhotoHeight = height;
    }

    /**
     * Withdraws a pending request for the full-size bitmap.
     */
    public void resetLoading()
    {
        bigBitmapNeedLoaded = false;
    }
}
