package com.gallatra.bitpufapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Utility for resizing images: scales to a width keeping the aspect, turns by the Android
 * orientation and encodes as JPEG.
 */
public class BpImageUtil {

	private static final int JPEG_QUALITY = 85;

	/**
	 * A resized image file and its length in bytes.
	 */
	public static class FileInfo {
		public final String path;
		public final long fileSize;

		FileInfo(String path, long fileSize) {
			this.path = path;
			this.fileSize = fileSize;
		}
	}

	/**
	 * Writes the resized picture to a new temporary JPEG file.
	 */
	public static FileInfo resizeImage(String path, int orientation, int width) throws IOException {
		Bitmap bmp = getResizedBitmap(path, orientation, width);
		File resizedFile = File.createTempFile("resized", ".jpg");
		OutputStream os = new FileOutputStream(resizedFile);
		try {
			bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
		} finally {
			os.close();
			bmp.recycle();
		}
		// The length is read only after the stream is closed, so it counts every written byte.
		return new FileInfo(resizedFile.getPath(), resizedFile.length());
	}

	/**
	 * Returns the resized picture as a base64 JPEG data URI.
	 */
	public static String resizeImageB64(String path, int orientation, int width) throws IOException {
		Bitmap bmp = getResizedBitmap(path, orientation, width);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
		bmp.recycle();
		return "data:image/jpeg;base64,"+Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Decodes the file, sampled down by powers of two while it stays at least the target width,
	 * then scales it to the width (-1 keeps its own) and rotates it by the orientation in degrees.
	 */
	private static Bitmap getResizedBitmap(String path, int orientation, int width) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int sampleSize = 1;
		// Doubles the sample size while halving again would still give at least the target width,
		// so the decoder never goes below it. For an 1500 wide file and width 640: 1500/2 = 750 >=
		// 640 gives 2, then 1500/4 = 375 stops, so it decodes 750 wide. A width of -1 skips the
		// loop.
		while (width > 0 && options.outWidth / (sampleSize * 2) >= width) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bmp = BitmapFactory.decodeFile(path, options);
		if (bmp == null) {
			throw new IOException("Unable to decode image: " + path);
		}

		if (width > 0 && bmp.getWidth() != width) {
			// Keeps the aspect: 800x600 to 640 gives 480. The floor of 1 stops a very wide, short
			// image from scaling to zero height.
			int height = Math.max(1, Math.round((float)bmp.getHeight() * width / bmp.getWidth()));
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
			bmp.recycle();
			bmp = scaled;
		}

		// Rotation comes after scaling, so the width applies to the unturned picture. A 90 degree
		// turn makes 640x480 into 480x640.
		if (orientation != 0) {
			Matrix matrix = new Matrix();
			matrix.setRotate(orientation);
			Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			bmp.recycle();
			bmp = rotated;
		}
		return bmp;
	}
}
