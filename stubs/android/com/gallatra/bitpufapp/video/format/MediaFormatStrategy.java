package com.gallatra.bitpufapp.video.format;

/**
 * Stand-in for a transcoding format strategy: it only carries the target size of the longer side.
 */
public class MediaFormatStrategy {

	public final int targetSize;

	MediaFormatStrategy(int targetSize) {
		this.targetSize = targetSize;
	}
}
