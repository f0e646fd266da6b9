package com.calletor.photopoi;

import android.Manifest;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Copies samples/photos (Camera: beach.jpg with GPS and altitude, harbour.jpg with GPS; Trips:
 * hill.jpg and street.jpg without GPS, sketch.png) to a fresh folder and puts it into the
 * media-store stand-in, as the start command does.
 */
public class TestPhotos {
    public static File setUp(TemporaryFolder tmp) throws IOException {
        File root = tmp.newFolder("photos");
        Path from = new File("samples/photos").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, root.toPath().resolve(from.relativize(p).toString()),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        StartApp.addPhotos(RuntimeEnvironment.getApplication(), root);
        return root;
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    public static void grantStorage() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Lets background threads (thumbnails, image tasks, geocoding) work for about the given time
     * while the main looper runs what they post.
     */
    public static void settle(int millis) {
        for (int t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Settles until the condition holds, for at most the given time.
     */
    public static void settleUntil(BooleanSupplier condition, int maxMillis) {
        for (int t = 0; t < maxMillis && !condition.getAsBoolean(); t += 50) {
            settle(50);
        }
    }

    public static GoogleMap map(SupportMapFragment fragment) {
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap m) {
                map[0] = m;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }
}
