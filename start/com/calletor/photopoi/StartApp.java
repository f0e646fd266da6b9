package com.calletor.photopoi;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.calletor.photopoi.geocoding.GeocodeFallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.GeocodeService;
import standin.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app under Robolectric over the photos of a folder.
 * mvn -q test -Dtest=StartApp -Dphotos=samples/photos -Dscreen=target/screen.png
 * It puts every image file below -Dphotos into the media-store stand-in, grants the permissions as
 * a user would, starts the manifest's launcher activity, lets it load, saves the screen as a PNG
 * to -Dscreen and prints how many photos the gallery shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Inserts to MediaStore.Images.Media.EXTERNAL_CONTENT_URI go to the authority media, so
        // the provider has to be registered under that name before addPhotos runs.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        GeocodeService geocoder = new GeocodeService();
        // This is a static field, so it has to be set before the activity starts any geocoding.
        GeocodeFallback.serviceUrl = geocoder.url();
        addPhotos(app, new File(System.getProperty("photos", "samples/photos")));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Thirty rounds: each sleeps 100 ms of real time for background threads, then advances the
        // main looper by 300 ms to run what they posted. That makes about 3 s of wall time in all.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }

        // setup already laid out the decor view, so its width and height are set; drawing it onto
        // a bitmap of that size captures the screen.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screen", "target/screen.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        GridView gallery = (GridView) activity.findViewById(R.id.gv_gallery);
        System.out.println("Photos shown: " + gallery.getAdapter().getCount());
        System.out.println("Screen saved: " + out.getAbsolutePath());
        geocoder.stop();
    }

    /**
     * listFiles gives null for a path that does not exist or is not a directory, so a wrong
     * -Dphotos adds nothing.
     */
    static void addPhotos(Application app, File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addPhotos(app, file);
            } else if (file.getName().matches("(?i).*\\.(jpe?g|png)")) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
    }
}
