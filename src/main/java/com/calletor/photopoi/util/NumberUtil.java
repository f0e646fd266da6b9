/*
 * Rounds by scaling: round(3.14159, 2) gives Math.round(314.159) / 100 = 3.14.
 */
package com.calletor.photopoi.util;

public class NumberUtil {
	public static double round(double value, int decimal) {
		double r = Math.pow(10, decimal);
		return Math.round(value*r)/r;
	}
}
