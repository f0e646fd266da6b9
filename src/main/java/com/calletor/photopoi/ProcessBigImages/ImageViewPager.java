package com.calletor.photopoi.ProcessBigImages;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of BigImageView pages, declared in fragment_main_photo_big_images.
 */
public class ImageViewPager extends ViewPager
{
    public ImageViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
