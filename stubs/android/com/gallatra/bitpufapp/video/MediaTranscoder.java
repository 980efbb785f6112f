package com.gallatra.bitpufapp.video;

import com.gallatra.bitpufapp.video.format.MediaFormatStrategy;
import com.gallatra.bitpufapp.video.util.Cancellable;

import java.io.IOException;

/**
 * Stand-in for the device transcoder: real transcoding needs the device's hardware codecs and a
 * GL renderer, which are not available here, so each transcode copies the input to the output on
 * its own thread, reporting the fraction done. The format strategy is accepted and not used.
 */
public class MediaTranscoder {

	private static final MediaTranscoder INSTANCE = new MediaTranscoder();

	public interface Listener {
		void onTranscodeProgress(double progress);

		void onTranscodeCompleted();

		void onTranscodeCancelled();

		void onTranscodeFailed(Exception exception);
	}

	public static MediaTranscoder getInstance() {
		return INSTANCE;
	}

	/**
	 * Starts the copy and returns at once; cancel() on the result stops it.
	 */
	public Cancellable transcodeVideo(String inputPath, String outputPath, MediaFormatStrategy strategy, final Listener listener) {
		final VideoEncoder copier = new VideoEncoder(null, inputPath, outputPath);
		copier.setProgressListener(new VideoEncoder.Listener() {
			@Override
			public void progress(double progress) {
				listener.onTranscodeProgress(progress);
			}
		});
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (copier.copy()) {
						listener.onTranscodeCompleted();
					} else {
						listener.onTranscodeCancelled();
					}
				} catch (IOException e) {
					listener.onTranscodeFailed(e);
				}
			}
		}, "MediaTranscoder");
		thread.setDaemon(true);
		thread.start();
		return copier;
	}
}
