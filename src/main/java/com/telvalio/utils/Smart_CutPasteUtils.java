/*
 * Static fields that pass values between screens without going through intents.
 */
package com.telvalio.utils;

import android.graphics.Bitmap;

public class Smart_CutPasteUtils {
	/** The editor's captured frame, shown by the next screen. */
	public static Bitmap bmp;
	public static boolean isGallary;
}
