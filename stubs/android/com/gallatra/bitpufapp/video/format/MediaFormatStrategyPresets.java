package com.gallatra.bitpufapp.video.format;

/**
 * Stand-in presets for the transcoder's format strategies.
 */
public class MediaFormatStrategyPresets {

	public static MediaFormatStrategy create320Strategy() {
		return new MediaFormatStrategy(320);
	}

	public static MediaFormatStrategy create640Strategy() {
		return new MediaFormatStrategy(640);
	}

	public static MediaFormatStrategy create1280Strategy() {
		return new MediaFormatStrategy(1280);
	}
}
