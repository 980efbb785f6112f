package com.gallatra.bitpufapp.video.format;

/**
 * Stand-in settings for the video encoder: they only carry the target size of the longer side.
 */
public class VideoEncoderSettings {

	public static final VideoEncoderSettings SMALL_SETTINGS = new VideoEncoderSettings(320);
	public static final VideoEncoderSettings MEDIUM_SETTINGS = new VideoEncoderSettings(640);
	public static final VideoEncoderSettings LARGE_SETTINGS = new VideoEncoderSettings(1280);

	public final int targetSize;

	VideoEncoderSettings(int targetSize) {
		this.targetSize = targetSize;
	}
}
