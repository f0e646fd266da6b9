package com.calletor.photopoi.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.calletor.photopoi.R;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

/**
 * Loads MediaStore micro thumbnails on one background thread, newest request first, and keeps them
 * in a soft-reference memory cache.
 */
public class ThumbnailLoader {
	private BitmapCache memoryCache = new BitmapCache();
	/**
	 * Holds the id each view last asked for. A finished load is shown only if it still matches,
	 * because grid cells are reused. Weak keys let dropped views be collected.
	 */
	private Map<ImageView, String> viewToId = Collections.synchronizedMap(
			new WeakHashMap<ImageView, String>());
	
	private TaskQueue taskQueue = new TaskQueue();
	public LoaderThread loaderThread = new LoaderThread();
	private final int placeholderRes = R.drawable.gray_16x16;
	private Context context;
	
	public ThumbnailLoader(Context context) {
		this.context = context;
		// Runs one step below normal priority so loading yields to UI work.
		loaderThread.setPriority(Thread.NORM_PRIORITY-1);
	}
	
	public void display(String id, int rotation, Activity activity, ImageView view) {
		// This must be recorded before the cache check, so that an older pending load for this
		// view cannot overwrite the result.
		viewToId.put(view, id);
		
		Bitmap bm = memoryCache.get(id);
		if (bm != null) {
			view.setImageBitmap(bm);
		} else {
			enqueue(id, rotation, activity, view);
			view.setImageResource(placeholderRes);
		}
	}
	
	private void enqueue(String id, int rotation, Activity activity, ImageView view) {
		synchronized (taskQueue.tasks) {
			// Runs under the same lock the loader thread waits on. Removing first keeps at most
			// one queued task per view.
			taskQueue.removeTasksFor(view);
			LoadTask task = new LoadTask(id, rotation, view);
			taskQueue.tasks.push(task);
			taskQueue.tasks.notifyAll();
		}

        
		// Started lazily on the first cache miss. A Thread can start only once, so after stop it
		// is never restarted.
		if (loaderThread.getState() == Thread.State.NEW) {
		    	loaderThread.start();
		}
	}

	/**
	 * id must parse as an integer MediaStore image id. Rotation is in degrees and only positive
	 * values rotate, and only before Android 10, whose thumbnails already come turned upright.
	 * Returns null when there is no thumbnail.
	 */
	private Bitmap loadThumbnail(String id, int rotation) {
		Bitmap ret = MediaStore.Images.Thumbnails.getThumbnail(
				context.getContentResolver(), 
				Integer.valueOf(id), 
				MediaStore.Images.Thumbnails.MICRO_KIND, 
				null);
		
		if (ret != null) {
			if (rotation > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);	
				ret = Bitmap.createBitmap(ret, 0, 0, ret.getWidth(), ret.getHeight(), matrix, true);
			}
		}
		return ret;
	} 
	
	public void stop() {
		loaderThread.interrupt();
	}
	
	public class LoaderThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) {					
					int tasksRemained = 0;
					LoadTask task = null;
					// The lock is held only to take a task, so decoding does not block enqueue.
					// wait releases the lock until notifyAll.
					synchronized (taskQueue.tasks) {
						tasksRemained = taskQueue.tasks.size();
						if (tasksRemained == 0)
							taskQueue.tasks.wait();
						else
							task = taskQueue.tasks.pop();	
					}

					if (tasksRemained != 0) {
						// Load thumbnail
	                    Bitmap bmp = loadThumbnail(task.id, task.rotation);
						// A null result is cached too. Its soft reference returns null, so the
						// next display queues the id again.
						memoryCache.put(task.id, bmp);
						
						// Display thumbnail
						String tag = viewToId.get(task.target);
						if (tag != null && tag.equals(task.id)) {
							DisplayRunnable displayRunnable = new DisplayRunnable(bmp, task.target, task.id);
							// The view's context must be an Activity so the result can be posted
							// to the UI thread.
							Activity a = (Activity)task.target.getContext();
							a.runOnUiThread(displayRunnable);
						}
					}
					
					// interrupted() clears the flag. An interrupt during wait arrives as
					// InterruptedException instead.
					if(Thread.interrupted())
				        break;
				}
			} catch (InterruptedException e) {
				// Nothing to do
			}
		}
	}	
	
	class TaskQueue {
		/**
		 * As a stack it serves the newest request first, which favors the cells shown last.
		 */
		final Stack<LoadTask> tasks = new Stack<ThumbnailLoader.LoadTask>();
		
		void removeTasksFor(ImageView view){
			for (int i=0;i<tasks.size();i++) {
				LoadTask task = tasks.get(i);
				if (task.target == view) {
					tasks.remove(i);
					break;
				}
			}
		}
	}
	
	class DisplayRunnable implements Runnable {
		Bitmap bitmap;
		ImageView view;
		String id;
		public DisplayRunnable(Bitmap bitmap, ImageView view, String id) {
			this.bitmap = bitmap;
			this.view = view;
			this.id = id;
		}
		
		@Override
		public void run() {
			// Runs on the UI thread. A view rebound to another photo meanwhile is left alone. A
			// failed load falls back to the placeholder.
			if (!id.equals(viewToId.get(view))) {
				return;
			}
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			} else {
				view.setImageResource(placeholderRes);
			}
		}		
	}
	
	private class LoadTask {
		String id;
		int rotation;
		ImageView target;
		LoadTask(String id, int rotation, ImageView target) {
			this.id = id;
			this.rotation = rotation;
			this.target = target;
		}
	}
	
	public class BitmapCache {
		/**
		 * Soft references let the VM reclaim bitmaps under memory pressure. get then returns null
		 * and the image is loaded again. Synchronized, as the UI thread reads while the loader
		 * thread puts.
		 */
		private Map<String, SoftReference<Bitmap>> entries = Collections.synchronizedMap(
				new HashMap<String, SoftReference<Bitmap>>());
		
		public Bitmap get(String id) {
			if (!entries.containsKey(id)) {
				return null;
			}
			SoftReference<Bitmap> ref = entries.get(id);
			return ref.get();
		}
		
		public void put(String id, Bitmap bitmap) {
			entries.put(id, new SoftReference<Bitmap>(bitmap));
		}
	}
}
