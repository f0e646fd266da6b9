/*
 * Pages through a host-owned list of photos in a ViewPager and lets the host drive loading and
 * freeing of the full-size bitmaps. The host must call setPhotos before showPhotoAt, which builds
 * the adapter on its first call and afterwards only moves to a page. Page selections and
 * full-screen taps go back through PhotoListener. The bitmap methods find page views by their
 * position as a string tag, so they reach only pages the pager currently holds and do nothing for
 * others.
 */
package com.calletor.photopoi.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calletor.photopoi.ProcessBigImages.BigImagePagerAdapter;
import com.calletor.photopoi.ProcessBigImages.BigImageView;
import com.calletor.photopoi.ProcessBigImages.ImageViewPager;
import com.calletor.photopoi.R;
import com.calletor.photopoi.model.PhotoMeta;
import com.calletor.photopoi.util.DisplayUtils;
import com.calletor.photopoi.util.ViewUtils;

import java.util.ArrayList;

public class PhotoFragment extends Fragment {
    /*  ProcessBigImages relative */
    ImageViewPager viewPager;
    /**
     * Null until the first showPhotoAt; releaseAdapter sets it back to null so the next
     * showPhotoAt builds a new one.
     */
    BigImagePagerAdapter adapter = null;
    /**
     * Set photos before view page created, and these photos are owned by host class
     */
    public void setPhotos(ArrayList<PhotoMeta> photos) {
        // Keeps the host's list itself; the adapter and recycleNeighborImages read it, so the
        // host's changes show up here.
        this.photos = photos;
    }
    ArrayList<PhotoMeta> photos;

    // Other controlled components
    Button fullScreenButton;

    /**
     * Set in onActivityCreated, so showPhotoAt must not run before then.
     */
    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Check if Activity implements PhotoListener
        try {
            // A host that is not a PhotoListener leaves listener null, and every callback checks
            // for that.
            listener = (PhotoListener) getActivity();
        } catch (ClassCastException e) { }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set UI components - Fragment for displaying photos
        View cview = inflater.inflate(R.layout.fragment_main_photo_big_images, container, false);

        viewPager = (ImageViewPager) cview.findViewById(R.id.content0_viewPager);

        // Full screen button
        fullScreenButton = (Button) cview.findViewById(R.id.btn_content0_normal_full_screen);
        fullScreenButton.getBackground().setAlpha(170);       // 170/255 opacity
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onPhotoFullScreenClicked();
            }
        });

        return cview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /*   Photo controls  */
    /**
     * Creates the adapter on first use, then moves to the given page.
     * @param index start loading index
     */
    public void showPhotoAt(int index){
        if(adapter == null) {
            adapter = new BigImagePagerAdapter(this.activity, this.photos, this.viewPager);
            // A 10 dp gap between pages, converted to pixels for the pager.
            viewPager.setPageMargin(DisplayUtils.dpToPx(activity, 10));
            viewPager.setAdapter(adapter);
            viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int i) {
                    if(listener != null){
                        listener.onPhotoPageSelected(i);
                    }
                }
            });
            // For a non-zero index this move fires onPageSelected through the listener above; for
            // 0 the pager is already on that page, so no callback comes, hence the direct
            // notification.
            viewPager.setCurrentItem(index);
            // Notify the listener for the first page directly
            if(index == 0 && listener!=null) listener.onPhotoPageSelected(0);
        }
        else{
            // Later calls only move the pager and keep the existing adapter and listener.
            viewPager.setCurrentItem(index);
        }
    }

    /**
     * pos is the page index as a string, e.g. "3"; a page not held by the pager is skipped.
     */
    public void loadBigImage(String pos) {
        BigImageView imageView = (BigImageView) viewPager.findViewWithTag(pos);
        if(imageView!=null) imageView.resetLoading();
    }

    /**
     * Marks the page as needing its big bitmap and asks the adapter to load it, parsing the same
     * string as the index; returns false when the pager holds no page with that tag.
     */
    public boolean requestBigImage(String pos){
        BigImageView imageView = (BigImageView) viewPager.findViewWithTag(pos);
        if(imageView!=null) {
            imageView.setBigBitmapNeedLoaded(true);
            adapter.loadBigImage(Integer.valueOf(pos), imageView);
            return true;
        }
        return  false;
    }

    public void setFullScreenIcon(boolean setToFull){
        // No readiness check here, unlike MapFragment, so this needs the view to be created first.
        if(setToFull) ViewUtils.setBackground(fullScreenButton, getResources().getDrawable(R.drawable.selector_to_full_screen));
        else ViewUtils.setBackground(fullScreenButton, getResources().getDrawable(R.drawable.selector_to_normal_screen));
        // setBackground replaces the drawable, so the alpha has to be set again.
        fullScreenButton.getBackground().setAlpha(170);     // 170/255 opacity
    }

    /**
     * Pause big image loading.
     */
    public void pauseBigImages(){
        if(adapter!=null) adapter.pause();
    }

    public void resumeBigImages(){
        // Counterpart of pauseBigImages; does nothing before the adapter exists.
        if (adapter != null) adapter.resume();
    }

    /**
     * Detach and drop the adapter.
     */
    public void releaseAdapter() {
        if (adapter != null) {
            // Detaches the adapter from the pager before dropping the reference; the next
            // showPhotoAt creates a new one and registers the page listener again.
            viewPager.setAdapter(null);
            adapter = null;
        }
    }

    // Recycle memory for current page's neighbor images
    public void recycleNeighborImages(int position) {
        // Left neighbour first; at position 0 it is skipped, and the right one is skipped at the
        // last page, e.g. position 4 of 5 photos gives index 5, which equals the size.
        int index = position - 1;
        if (index >= 0) {
            String tag = String.valueOf(index);
            BigImageView imageView = (BigImageView) viewPager.findViewWithTag(tag);
            if (imageView != null) {
                imageView.resetLoading();
                Bitmap bigBitmap = imageView.getBigBitmap();//获取大图
                if (bigBitmap != null) {
                    // The small bitmap is shown before the big one is recycled, so the view does
                    // not keep drawing a recycled bitmap.
                    imageView.setImageBitmap(imageView.getSmallBitmap());//显示小图
                    if (!bigBitmap.isRecycled()) {
                        bigBitmap.recycle();
                    }
                    // Clearing the reference and the flag lets a later requestBigImage load the
                    // full image again.
                    imageView.setBigBitmap(null);
                    imageView.setBigBitmapNeedLoaded(false);
                }
            }
        }

        index = position + 1;
        // Reads photos.size(), so setPhotos must have been called with a non-null list.
        if (index < photos.size()) {
            String tag = String.valueOf(index);
            BigImageView imageView = (BigImageView) viewPager.findViewWithTag(tag);
            if (imageView != null) {
                imageView.resetLoading();
                Bitmap bigBitmap = imageView.getBigBitmap();
                if (bigBitmap != null) {
                    imageView.setImageBitmap(imageView.getSmallBitmap());
                    if (!bigBitmap.isRecycled()) {
                        bigBitmap.recycle();
                    }
                    imageView.setBigBitmap(null);
                    imageView.setBigBitmapNeedLoaded(false);
                }
            }
        }
    }
    /*
        Listener Related
     */
    public interface PhotoListener {
        void onPhotoFullScreenClicked();
        void onPhotoPageSelected(int i); //page selected, also working as photo selected
    }
    /**
     * Null when the host does not implement PhotoListener; each use checks it first.
     */
    PhotoListener listener;
}
