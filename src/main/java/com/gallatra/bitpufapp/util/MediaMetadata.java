/*
 * Holds one picked image or video, built from a string map of MediaStore values, and tracks
 * whether a smaller copy replaced the source. resized records the copy's path and size; reset
 * clears the copy and restores the original size. getSize therefore returns the copy's size after
 * resized and the original after reset. For images the constructor reconciles the file's EXIF
 * orientation tag with the store's degree value; for videos it takes the degrees from the map and
 * converts the duration to seconds.
 */
package com.gallatra.bitpufapp.util;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaMetadata implements Serializable {
	
	private String m_id
			,m_s3Key
			,m_path
			,m_resizedPath
			,m_name
			,m_mimeType
			,m_thumbnail
			;

	/**
	 * The current size, either the original or the resized copy's. m_originalSize keeps the value
	 * that reset() restores, and both are -1 when fileSize was missing or not a number.
	 */
	private long m_size;
	
	private long m_originalSize;

	/**
	 * Only m_duration starts at -1, so images, and videos with no duration, export -1, while the
	 * other fields default to 0.
	 */
	private int m_exifOrientation
			,m_andOrientation
			,m_width
			,m_duration = -1
			;

	private boolean m_resized		//image prepares and ORIGINAL video prepares reset first, so a new resize replaces an earlier one
			;

	private final boolean m_supported;

	private Type m_type;
	public enum Type {
		IMAGE, VIDEO
	}
	
	public MediaMetadata(Type type, Map<String,String> info, boolean supported) {
		m_type = type;
		m_id = info.get("id");
		m_mimeType = info.get("mimeType");
		m_size = this.getLongValue(info.get("fileSize"));
		m_originalSize = m_size;
		m_width = this.getIntValue(info.get("width"));
		m_path = info.get("path");
		m_name = info.get("fileName");
		m_thumbnail = info.get("thumbnail");

		String orientationStr = info.get("orientation");

		m_supported = supported;

		if (type == Type.IMAGE) {
			// Order matters. The Android degrees are derived while the EXIF value is still the
			// file's own, and only then is a missing (0) EXIF tag filled in from the degrees.
			// Example: orientation "90" with no EXIF tag gives 90 degrees and EXIF
			// ORIENTATION_ROTATE_90.
			m_exifOrientation = getExifOrientation(m_path);
			m_andOrientation = getAndOrientation(orientationStr, m_exifOrientation);

			if (m_exifOrientation == 0 && orientationStr != null) {
				m_exifOrientation = getExifFromAndOrientation(orientationStr);
			}
		} else {
			String durationStr = info.get("duration");
			if (durationStr != null) {
				// Stored in seconds by integer division: "125400" ms becomes 125, and a failed
				// lookup stored as "-1" becomes 0.
				m_duration = Integer.parseInt(durationStr) / 1000;
			}
			// Videos carry no EXIF value, so toJSONObject exports orientation 0 for them.
			m_andOrientation = Integer.parseInt(orientationStr);
			m_exifOrientation = 0;
		}
	}
	
	public void reset() {
		m_resized = false;
		m_resizedPath = null;
		m_size = m_originalSize;
	}

	/**
	 * Returns -1 for null or non-numeric text instead of throwing; getIntValue does the same for
	 * ints.
	 */
	private long getLongValue(String value) {
		long l = -1;
		try {
			l = Long.valueOf(value);
		} catch (Exception e) {}
		return l;
	}

	private int getIntValue(String value) {
		int i = -1;
		try {
			i = Integer.valueOf(value);
		} catch (Exception e) {}
		return i;
	}
	
	/**
	 * Returns 0 when the tag is absent or the file cannot be read; the constructor treats 0 as "no
	 * EXIF orientation".
	 */
	private int getExifOrientation(String filePath) {
		int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(filePath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		} catch (IOException e) {
		}
		return orientation;
	}
	
	/**
	 * Degrees other than 0, 90, 180 and 270 map to 0.
	 */
	private int getExifFromAndOrientation(String orientationStr) {
		int orientation = Integer.parseInt(orientationStr)
				, exifOrientation = 0;
		
		switch (orientation) {
		case 0:
			exifOrientation = ExifInterface.ORIENTATION_NORMAL;
			break;
		case 90:
			exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
			break;
		case 180:
			exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
			break;
		case 270:
			exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
			break;
		}
		
		return exifOrientation;
	}
	
	/**
	 * The store's degrees win when present; otherwise EXIF codes for flips, or unknown codes, give
	 * 0.
	 */
	private int getAndOrientation(String orientationStr, int exifOrientation) {
		int orientation = 0;
		
		if (orientationStr != null) {
			orientation = Integer.parseInt(orientationStr);
		} else {
			switch (exifOrientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				orientation = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				orientation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				orientation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				orientation = 270;
				break;
			}
		}
		
		return orientation;
	}
	
	public String getId() {
		return m_id;
	}

	public String getPath() {	
		return m_path;
	}

	public String getName() {
		return m_name;
	}

	public Type getType() {
		return m_type;
	}
	
	public String getMimeType() {
		return m_mimeType;
	}
	
	public long getSize() {
		return m_size;
	}
	
	public void resized(String path, long newSize) {
		m_resized = true;
		m_resizedPath = path;
		m_size = newSize;
	}
	
	public String getResizedPath() {
		return m_resizedPath;
	}

	public boolean wasResized() {
		return m_resized;
	}
	
	public int getExifOrientation() {
		return m_exifOrientation;
	}
	
	public int getAndroidOrientation() {
		return m_andOrientation;
	}

	public int getWidth() {
		return m_width;
	}

	public String getS3Key() {
		return m_s3Key;
	}

	public void setS3Key(String s3Key) {
		m_s3Key = s3Key;
	}

	public String getThumbnail() {
		return m_thumbnail;
	}
	
	public void releaseThumbnail() {
		m_thumbnail = null;
	}

	public boolean isSupported() {
		return m_supported;
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jobj = new JSONObject();
		jobj.put("id", m_id);
		jobj.put("type", m_type.name().toLowerCase());
		jobj.put("mimeType", m_mimeType);
		jobj.put("fileName", m_name);
		jobj.put("fileSize", m_size);
		jobj.put("width", m_width);
		// Exports the EXIF code, not degrees.
		jobj.put("orientation", m_exifOrientation);
		jobj.put("thumbnail", m_thumbnail);
		jobj.put("duration", m_duration);
		jobj.put("supported", m_supported);
		return jobj;
	}
}
