/*
 * Pages a list of photos as BigImageView pages, where each page object is the view itself.
 * Creating a page starts a scaled-down load and records it by position, so destroyItem can cancel
 * it before recycling both of the view's bitmaps. Full-size loads go through executeBigLoad, which
 * keeps only the latest task in bigTask, gives every such task one shared lock and does nothing
 * while paused. For both kinds of load, sampling is tuned by the heap limit read at construction.
 */
package com.calletor.photopoi.ProcessBigImages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.calletor.photopoi.model.PhotoMeta;

import java.util.ArrayList;
import java.util.List;

public class BigImagePagerAdapter extends PagerAdapter
{
    private Activity activity;
    private Context context;
    ImageViewPager viewPager;
    ArrayList<PhotoMeta> photos;
    List<PendingTask> tasks = new ArrayList<PendingTask>();
    PendingTask bigTask = null;
    /**
     * Placeholder of 16 MB; the constructor replaces it with the runtime heap limit.
     */
    long maxMemory = 2 * 8  * 1024 * 1024l;
    /**
     * Passed to every BigImageLoadTask so their decodes never overlap.
     */
    Object lock = new Object();
    boolean paused = false;

    public BigImagePagerAdapter(Activity activity, ArrayList<PhotoMeta> photos, ImageViewPager pager)
    {
        context = activity;
        this.activity = activity;
        this.photos = photos;
        viewPager = pager;
        maxMemory = Runtime.getRuntime().maxMemory();//-Xmx size
    }

    @Override
    public int getCount() {
        return photos.size();
   }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((BigImageView) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        BigImageView imgView = new BigImageView(context);
        // The tag carries the position as a string.
        imgView.setTag(String.valueOf(position));
        imgView.setImageViewPager(viewPager);

        loadSmallImage(position, imgView);

        ((ViewPager)container).addView(imgView, 0);

        return imgView;
    }

   @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Cancels and forgets the first small-load record for this position; bigTask is left
        // alone.
        for(int i = 0; i < tasks.size(); i++)
        {
            PendingTask task = tasks.get(i);
            if(task.position == position)
            {
                if(task.task != null) {
                    task.task.cancel(true);
                }
                tasks.remove(i);
                break;
            }
        }

        Bitmap smallBmp = ((BigImageView) object).getSmallBitmap();
        if(smallBmp != null && !smallBmp.isRecycled()) {
            smallBmp.recycle();
        }

        Bitmap bigBmp = ((BigImageView) object).getBigBitmap();
        if(bigBmp != null && !bigBmp.isRecycled()){
            bigBmp.recycle();
        }

        ((ViewPager) container).removeView((BigImageView) object);
    }

    public void loadSmallImage(int position, BigImageView imageView){
        executeSmallLoad(position, photos.get(position).getPath(), imageView, photos.get(position).getRotation());
    }

    public void loadBigImage(int position, BigImageView imageView){
        executeBigLoad(position, photos.get(position).getPath(), imageView, photos.get(position).getRotation());
    }

    public void executeSmallLoad(int position, String path, BigImageView view, int rotation){
        SmallImageLoadTask loadTask = new SmallImageLoadTask(view, rotation, maxMemory);
        boolean hasTask = false;
        for(int i = 0; i < tasks.size(); i++){
            PendingTask task = tasks.get(i);
            if(task.position == position){
                hasTask = true;
                break;
            }
        }
        // If a task is already recorded for this position, the new one still runs but is not
        // recorded, so destroyItem can cancel only the earlier one.
        if(!hasTask) {
            PendingTask cTask = new PendingTask(position, loadTask);
            tasks.add(cTask);
        }
        loadTask.execute(new String[]{path});
    }

     public void executeBigLoad(int position, String path, BigImageView view, int rotation){
        if(paused) return;
        // Any previous big task is replaced in bigTask without being cancelled; the shared lock
        // keeps the two decodes from overlapping.
        BigImageLoadTask loadTask = new BigImageLoadTask(view, rotation, maxMemory, lock);
        bigTask = new PendingTask(position, loadTask);
        loadTask.execute(new String[]{path});
    }

    /**
     * While paused no full-size load starts, and the running one is cancelled.
     */
    public void pause()
    {
        paused = true;
        cancelBigLoad();
    }

    public void resume()
    {
        // Only clears the flag; a load cancelled by pause is not restarted here.
        paused = false;
    }

    public void cancelBigLoad()
    {
        if(bigTask != null && bigTask.task != null)
        {
            bigTask.task.cancel(true);
            bigTask = null;
        }
    }

    public void clearTasks(){
        // Drops the records without cancelling their tasks.
        tasks.clear();
    }
}
