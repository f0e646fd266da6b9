/*
 * Plain JUnit tests, with no Android runtime, for FileUtil's file naming, SampleSizeUtil's
 * power-of-two sample size and SkuDetails' parsing of product JSON.
 */
package com.calletor.photopoi.util;

import com.calletor.photopoi.billing.SkuDetails;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findAvailableNameCountsOnFromAnIndexOrAddsOne() throws Exception {
        String free = new File(tmp.getRoot(), "free.jpg").getPath();
        // A name that is not taken yet comes back unchanged.
        assertEquals(free, FileUtil.findAvailableName(free));

        tmp.newFile("trip-007.jpg");
        tmp.newFile("trip-8.jpg");
        // The trailing -007 reads as index 7, and counting goes on from there: trip-8 is taken, so
        // the result is trip-9, written without zero padding.
        assertEquals(new File(tmp.getRoot(), "trip-9.jpg").getPath(),
                FileUtil.findAvailableName(new File(tmp.getRoot(), "trip-007.jpg").getPath()));

        // no index, or one that is not a number: -0, -1, ...
        tmp.newFile("shot.jpg");
        tmp.newFile("shot-0.jpg");
        // shot has no index, so counting starts at -0; that name is taken too, giving shot-1.
        assertEquals(new File(tmp.getRoot(), "shot-1.jpg").getPath(),
                FileUtil.findAvailableName(new File(tmp.getRoot(), "shot.jpg").getPath()));
        tmp.newFile("my-day.png");
        // day is not a number, so -0 is added after the whole name.
        assertEquals(new File(tmp.getRoot(), "my-day-0.png").getPath(),
                FileUtil.findAvailableName(new File(tmp.getRoot(), "my-day.png").getPath()));

        assertEquals("a.jpg", FileUtil.getFileName("/x/y/a.jpg"));
        assertEquals("a.jpg", FileUtil.getFileName("a.jpg"));
    }

    @Test
    public void sampleSizeIsThePowerOfTwoThatFitsTheBudget() {
        // Each case sits on an edge: 20 x 25 x 2 is 1000 and fits at 1, while 20 x 26 x 2 is 1040
        // and needs 2. Across these cases the size doubles until width x height x 2, divided by
        // the size squared, is at most 1000.
        assertEquals(1, SampleSizeUtil.computeSampleSize(2, 1000, 20, 25));
        assertEquals(2, SampleSizeUtil.computeSampleSize(2, 1000, 20, 26));
        assertEquals(2, SampleSizeUtil.computeSampleSize(2, 1000, 40, 50));
        assertEquals(4, SampleSizeUtil.computeSampleSize(2, 1000, 40, 51));
        assertEquals(8, SampleSizeUtil.computeSampleSize(2, 1000, 160, 200));
        assertEquals(16, SampleSizeUtil.computeSampleSize(2, 1000, 320, 400));
        assertEquals(32, SampleSizeUtil.computeSampleSize(2, 1000, 320, 401));
    }

    @Test
    public void skuDetailsReadsTheProductJson() throws Exception {
        String json = "{\"productId\":\"pro\",\"type\":\"inapp\",\"price\":\"$1.99\",\"title\":\"Pro\"}";
        SkuDetails sku = new SkuDetails("inapp", json);
        assertEquals("pro", sku.getProductId());
        assertEquals("$1.99", sku.getPrice());
        assertEquals("SkuDetails:" + json, sku.toString());
        // A missing price reads as an empty string, not null.
        assertEquals("", new SkuDetails("inapp", "{}").getPrice());
    }

    @Test(expected = JSONException.class)
    public void skuDetailsRefusesWhatIsNotAnObject() throws Exception {
        new SkuDetails("inapp", "[1]");
    }
}
