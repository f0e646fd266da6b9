package com.calletor.photopoi.util;

import android.content.Context;

public class DisplayUtils {
	/**
	 * Rounds to the nearest pixel for this display's density, for example 10 dp at 1.5 gives 15.
	 */
	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
