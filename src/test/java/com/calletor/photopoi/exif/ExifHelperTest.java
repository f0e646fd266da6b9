/*
 * Tests ExifHelper on a real JPEG that each test writes into a temporary folder. Values go in
 * through writeGpsLocation or writeOrientation, or straight through ExifInterface. They come back
 * through a fresh ExifHelper, so each check reads what the file holds rather than state kept in an
 * object. Reading GPS takes three calls in order: readGpsTags, then buildSnapshot, then
 * getSnapshot.
 */
package com.calletor.photopoi.exif;

import android.graphics.Bitmap;
import android.support.media.ExifInterface;

import com.calletor.photopoi.geo.GeoPoint;
import com.calletor.photopoi.snapshot.ExifSnapshot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The name is fixed, so this may run at most once per test: TemporaryFolder.newFile throws
     * when the file already exists.
     */
    String makeJpeg() throws Exception {
        File file = tmp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    static ExifSnapshot read(String path) {
        ExifHelper helper = new ExifHelper(path);
        helper.readGpsTags();
        helper.buildSnapshot();
        return helper.getSnapshot();
    }

    @Test
    public void writtenPointReadsBackWithItsHemispheres() throws Exception {
        String path = makeJpeg();
        ExifSnapshot none = read(path);
        assertNull(none.latitude);
        assertFalse(none.hasAltitude);

        new ExifHelper(path).writeGpsLocation(new GeoPoint(-33.8688, 151.2093));
        ExifSnapshot south = read(path);
        assertEquals(-33.8688, south.latitude, 1e-6);
        assertEquals(151.2093, south.longitude, 1e-6);
        // EXIF stores coordinates as unsigned rationals, so the sign of -33.8688 has to travel in
        // the ref tag, here S.
        assertEquals("S", new ExifInterface(path).getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));

        // Rewriting the same file with the opposite hemispheres shows that the refs are replaced,
        // not kept from the first write.
        new ExifHelper(path).writeGpsLocation(new GeoPoint(40.7268, -74.0776));
        ExifSnapshot north = read(path);
        assertEquals(40.7268, north.latitude, 1e-6);
        assertEquals(-74.0776, north.longitude, 1e-6);
        assertEquals("W", new ExifInterface(path).getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
    }

    @Test
    public void writesToAFileThatCouldNotBeOpenedAreSkipped() {
        File missing = new File(tmp.getRoot(), "missing.jpg");
        ExifHelper helper = new ExifHelper(missing.getPath());
        helper.writeGpsLocation(new GeoPoint(1, 2));
        helper.writeOrientation("6");
        // Neither write throws, and neither creates the file.
        assertFalse(missing.exists());
    }

    @Test
    public void altitudeIsSignedByItsRef() throws Exception {
        String path = makeJpeg();
        ExifInterface exif = new ExifInterface(path);
        exif.setLatLong(1, 2);
        // 125/10 is 12.5 metres, and ref 1 means below sea level, so the snapshot has to give
        // -12.5.
        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, "125/10");
        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "1");
        exif.saveAttributes();
        ExifSnapshot below = read(path);
        assertTrue(below.hasAltitude);
        assertEquals(-12.5, below.altitude, 1e-9);
    }

    @Test
    public void orientationCodesRotateAndAreWritten() throws Exception {
        // Each pair is {code, expected}. Left runs 1 to 8 to 3 to 6 and back to 1, and right runs
        // the reverse, 1 to 6 to 3 to 8 to 1. A code of 0 behaves like 1, and the other codes
        // tried give 1.
        String[][] left = {{"1", "8"}, {"0", "8"}, {"8", "3"}, {"3", "6"}, {"6", "1"}, {"2", "1"}};
        for (String[] pair : left) {
            assertEquals(pair[1], ExifHelper.rotateOrientationLeft(pair[0]));
        }
        String[][] right = {{"1", "6"}, {"0", "6"}, {"6", "3"}, {"3", "8"}, {"8", "1"}, {"5", "1"}};
        for (String[] pair : right) {
            assertEquals(pair[1], ExifHelper.rotateOrientationRight(pair[0]));
        }

        String path = makeJpeg();
        new ExifHelper(path).writeOrientation(ExifHelper.rotateOrientationRight("1"));
        ExifHelper helper = new ExifHelper(path);
        helper.readOrientation();
        assertEquals("6", helper.getInfo().getOrientation());
    }
}
