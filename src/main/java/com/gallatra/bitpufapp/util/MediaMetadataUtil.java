/*
 * Looks up a picked image or video in the MediaStore and turns its row into a MediaMetadata. The
 * public getMetadata takes the numeric row id from the content URI, queries the matching external
 * table by that id and passes the first row to the private getMetadata. That method fills a string
 * map, reading the file itself when a column is empty or not numeric. Videos wider or taller than
 * 1920 pixels are marked unsupported and get no thumbnail; all others get a rotated JPEG thumbnail
 * as a base64 data URI.
 */
package com.gallatra.bitpufapp.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility for extracting media metadata
 */
public class MediaMetadataUtil {
	
	/**
	 * Every column read through getMetadataValue must be in the projection used for the query,
	 * since an absent column makes getColumnIndex return -1.
	 */
	private static final String[] IMAGE_PROJECTION = new String[] {
		MediaStore.Images.Media.DATA,
		MediaStore.Images.Media.MIME_TYPE,
		MediaStore.Images.Media.SIZE,
		MediaStore.Images.Media.WIDTH,
		MediaStore.Images.Media.ORIENTATION,
		MediaStore.Images.Media.DATE_MODIFIED,
	};
	
	private static final String[] VIDEO_PROJECTION = new String[] {
		MediaStore.Video.Media.DATA,
		MediaStore.Video.Media.MIME_TYPE,
		MediaStore.Video.Media.SIZE,
		MediaStore.Video.Media.WIDTH,
		MediaStore.Video.Media.HEIGHT,
		MediaStore.Video.Media.DURATION,
		MediaStore.Video.Media.DATE_MODIFIED,
	};
	
	private static final int THUMBNAIL_KIND = MediaStore.Images.Thumbnails.MINI_KIND;
	
	public static MediaMetadata getMetadata(Context context, Uri contentUri, boolean isImage) {
		String[] projection = null;
		Cursor cursor = null;
		MediaMetadata metadata = null;
		
		try {
			projection = (isImage ? IMAGE_PROJECTION : VIDEO_PROJECTION);
			long mediaId = getMediaId(contentUri);
			Uri uri = (isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			// The cursor is closed in finally even when reading the row throws.
			cursor = context.getContentResolver().query(uri, projection, "_id=? ", new String[] {String.valueOf(mediaId)}, null);
			cursor.moveToFirst();
			
			metadata = getMetadata(context, cursor, mediaId, isImage);
						
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return metadata;
	}

	/**
	 * Retrieves the media id from the URI
	 */
	private static long getMediaId(Uri contentUri) {
		// For the Google Photos provider, the real content URI is embedded in the path and ends
		// before "/ACTUAL", and the id is that URI's last segment. Otherwise the id is the URI's
		// own last segment, e.g. ".../media/1234" gives 1234. A non-numeric segment throws
		// NumberFormatException to the caller.
		String path = contentUri.getPath();
		long id = -1;
		String idStr = null;

		if (isNewGooglePhotosUri(contentUri)) {
			String newUriString = path.substring(path.indexOf("content"), path.lastIndexOf("/ACTUAL"));
			Uri newUri = Uri.parse(newUriString);
			String newPath = newUri.getPath();
			int lastSlashIdx = newPath.lastIndexOf('/');
			idStr = newPath.substring(lastSlashIdx+1);
			id = Long.parseLong(idStr);
		} else {
			int lastSlashIdx = path.lastIndexOf('/');
			idStr = path.substring(lastSlashIdx+1);
			id = Long.parseLong(idStr);
		}

		return id;
	}

	public static boolean isNewGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
	}
	
	private static MediaMetadata getMetadata(Context context, Cursor cursor, long mediaId, boolean isImage) {	
		Map<String, String> metadata = new HashMap<String, String>();

		boolean supported = true;

		// These Images.Media column names are MediaColumns constants that the video table shares,
		// so they also resolve for videos.
		String path = getMetadataValue(cursor, MediaStore.Images.Media.DATA);
		metadata.put("path", path);
		metadata.put("id", getImageId(cursor, path));
		metadata.put("mimeType", getMetadataValue(cursor, MediaStore.Images.Media.MIME_TYPE));		
		String fileName = path.substring(path.lastIndexOf("/")+1);
		metadata.put("fileName", fileName);
		metadata.put("fileSize", getMetadataValue(cursor, MediaStore.Images.Media.SIZE));

		int orientation = 0;
		MediaMetadata.Type type;
		// Only images set the local orientation, so video thumbnails are never rotated.
		if (isImage) {
			type = MediaMetadata.Type.IMAGE;
			metadata.put("type", "image");
			metadata.put("width", getImageWidth(cursor, path));
			String orientationStr = getMetadataValue(cursor, MediaStore.Images.Media.ORIENTATION);
			metadata.put("orientation", orientationStr);
			try {
				orientation = Integer.valueOf(orientationStr);
			} catch (Throwable e) {}			
		} else {
			type = MediaMetadata.Type.VIDEO;
			metadata.put("type", "video");
			String widthStr = getVideoWidth(cursor, path);
			String heightStr = getVideoHeight(cursor, path);
			try {
				int width = Integer.parseInt(widthStr)
						, height = Integer.parseInt(heightStr)
						;
				// Example: 3840x2160 is unsupported and 1920x1080 is supported. If either value
				// fails to parse, the video stays supported.
				if (width > 1920 || height > 1920) {
					supported = false;
				}
			} catch (Exception e) {
				// ignore
			}
			metadata.put("width", widthStr);
			// Video orientation comes from the file, not the store row.
			metadata.put("orientation", BpVideoUtil.getVideoOrientation(path));
			String duration = getMetadataValue(cursor, MediaStore.Video.Media.DURATION);
			// The store gives milliseconds; the file fallback gives "-1" on failure.
			if (duration == null) {
				duration = String.valueOf(BpVideoUtil.getVideoDuration(path));
			}
			metadata.put("duration", duration);
		}

		if (supported) {
			metadata.put("thumbnail", getThumbnail(context.getContentResolver(), mediaId, orientation, path, isImage));
		}

		return new MediaMetadata(type, metadata, supported);
	}

	/**
	 * Concatenates the size and modification-time strings, e.g. "5000" and "1700" give "50001700",
	 * using the file's own time when the column is empty. Returns null when reading fails.
	 */
	private static String getImageId(Cursor cursor, String path) {
		String id = null;
		try {
			String size = getMetadataValue(cursor, MediaStore.Images.Media.SIZE);
			String modified = getMetadataValue(cursor, MediaStore.Images.Media.DATE_MODIFIED);
			if (modified == null) {
				File f = new File(path);
				modified = String.valueOf(f.lastModified());
			}

			id = size + modified;
		} catch (Exception e) {}

		return id;
	}

	/**
	 * The cursor value is kept only if it parses as an int. Otherwise the width of a decoded frame
	 * is used, which is "-1" if that fails; getVideoHeight does the same for height.
	 */
	private static String getVideoWidth(Cursor cursor, String path) {
		String width = getMetadataValue(cursor, MediaStore.Video.Media.WIDTH);

		if (width != null) {
			try {
				Integer.parseInt(width);
			} catch (Exception e) {
				width = null;
			}
		}

		if (width == null) {
			width = String.valueOf(BpVideoUtil.getVideoWidth(path));
		}

		return width;
	}

	private static String getVideoHeight(Cursor cursor, String path) {
		String height = getMetadataValue(cursor, MediaStore.Video.Media.HEIGHT);

		if (height != null) {
			try {
				Integer.parseInt(height);
			} catch (Exception e) {
				height = null;
			}
		}

		if (height == null) {
			height = String.valueOf(BpVideoUtil.getVideoHeight(path));
		}

		return height;
	}

	private static String getImageWidth(Cursor cursor, String path) {
		String widthStr = getMetadataValue(cursor, MediaStore.Images.Media.WIDTH);

		if (widthStr != null) {
			try {
				Integer.parseInt(widthStr);
			} catch (Exception e) {
				widthStr = null;
			}
		}

		if (widthStr == null) {
			// Reads only the bounds, not the pixels; outWidth is -1 when decoding fails.
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path,options);
			widthStr = String.valueOf(options.outWidth);
		}

		return widthStr;

	}

	private static String getMetadataValue(Cursor cursor, String columnName) {
		return cursor.getString(cursor.getColumnIndex(columnName));
	}
	
	/**
	 * Tries the store's mini thumbnail, then for videos one built from the file, then a blank
	 * 320x240 bitmap, so there is always a bitmap to rotate by the given degrees and encode as
	 * JPEG at quality 50.
	 */
	@SuppressWarnings("deprecation")
	private static String getThumbnail(ContentResolver cr, long mediaId, int orientation, String path, boolean isImage) {		
		Bitmap bmp = null;

		if (isImage) {
			bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, mediaId, THUMBNAIL_KIND, null);
		} else {
			bmp = MediaStore.Video.Thumbnails.getThumbnail(cr, mediaId, THUMBNAIL_KIND, null);
			if (bmp == null) {
				bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND); 
			}
		}

		if (bmp == null) {		// it is possible the thumbnail generation failed
			// just create a blank thumbnail bitmap
			bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		}

		if (orientation != 0) {
			// rotate the thumbnail image if necessary
			Matrix matrix = new Matrix();
			matrix.setRotate(orientation);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);   
		}
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 50, os);
		byte[] byteArray = os.toByteArray();
		// Base64.DEFAULT inserts line breaks into the encoded text.
		return "data:image/jpeg;base64,"+Base64.encodeToString(byteArray, Base64.DEFAULT);
	}
}
