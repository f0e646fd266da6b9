/*
 * Maps a bitmap's byte count to a power-of-two sample size from 1 to 32, each band allowing four
 * times the bytes. For example, 4000×3000 at 4 bytes is 48,000,000, which with maxMega 4,000,000
 * gives scale 4.
 */
package com.calletor.photopoi.util;

public class SampleSizeUtil {	
    public static int computeSampleSize(int bytePerPixel, int maxMega, int width, int height) {

        long sum = (long) width * height * bytePerPixel;
        
        int scale = 1;
        if (sum <= maxMega* 1) {
            scale = 1;
        } else if (sum <= maxMega * 4) {
            scale = 2;
        } else if (sum <= maxMega * 16) {
            scale = 4;
        } else if (sum <= maxMega * 64) {
            scale = 8;
        } else if (sum <= maxMega * 256L) {
            scale = 16;
        } else {
            scale = 32;
        }

        return scale;
    }
}
