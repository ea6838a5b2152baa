/*
 * Static helpers for loading a photo file. decodeFile shrinks it by a power of two while it still
 * covers the requested size, and adjustImageOrientation rotates the result according to its EXIF
 * tag.
 */
package com.telvalio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class Smart_CutPasteBitmapCompression {

	/** Decodes f at the largest power-of-two sample that keeps it at least reqWidth x reqHeight. */
	public static Bitmap decodeFile(File f, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), options);
		int sampleSize = 1;
		// Example: 4000x3000 requested at 1000x750 doubles to 2, then to 4 (1000x750 still fits),
		// and stops before 8 because 500 < 1000.
		while (options.outWidth / (sampleSize * 2) >= reqWidth
				&& options.outHeight / (sampleSize * 2) >= reqHeight)
			sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(f.getPath(), options);
	}

	/** Turns bitmap upright by the EXIF orientation of f. */
	public static Bitmap adjustImageOrientation(File f, Bitmap bitmap) {
		int orientation;
		try {
			orientation = new ExifInterface(f.getPath()).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			// If the EXIF data cannot be read, the bitmap is returned as it is.
			return bitmap;
		}
		int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
				: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		if (degrees == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
