/*
 * Re-encodes a video into the cache directory at a smaller size before upload, and reads basic
 * facts (rotation, frame width and height, duration) from a video file. prepareVideo blocks its
 * caller. On API 21+ it starts an asynchronous transcode and waits on a latch that the transcoder
 * callbacks release; on API 18–20 it runs the VideoEncoder synchronously. The running job is
 * stored in CURRENT_ENCODER so that cancelPrepare, called from another thread, can stop it, and
 * prepareVideo clears it when it finishes. A re-encoded file replaces the source in MediaMetadata
 * only when it saves enough space.
 */
package com.gallatra.bitpufapp.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.gallatra.bitpufapp.assets.BpAssetManager;
import com.gallatra.bitpufapp.assets.BpPrepareListener;
import com.gallatra.bitpufapp.video.MediaTranscoder;
import com.gallatra.bitpufapp.video.VideoEncoder;
import com.gallatra.bitpufapp.video.format.MediaFormatStrategy;
import com.gallatra.bitpufapp.video.format.MediaFormatStrategyPresets;
import com.gallatra.bitpufapp.video.format.VideoEncoderSettings;
import com.gallatra.bitpufapp.video.util.Cancellable;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class BpVideoUtil {
	
	/**
	 * The job currently preparing, or null; volatile because prepareVideo writes it on the
	 * encoding thread while cancelPrepare reads it from another.
	 */
	public static volatile Cancellable CURRENT_ENCODER;
	
	private static final String TAG = BpVideoUtil.class.getSimpleName();
	
	public static void cancelPrepare() {
		// Read once into a local so that a concurrent reset to null between the check and cancel()
		// cannot leave a null to call.
		Cancellable encoder = CURRENT_ENCODER;
		if (encoder != null) {
			encoder.cancel();
			CURRENT_ENCODER = null;
		}
	}
	
	/**
	 * Prepare video for upload by resizing it and possibly compressing it.
	 * 
	 * @param metadata	Media metadata
	 * @param mediaSize	Media size
	 * @param cacheDir	Cache dir
	 * @param listener	Prepare listener
	 */
	public static void prepareVideo(final MediaMetadata metadata, BpAssetManager.MediaSize mediaSize, File cacheDir, final BpPrepareListener listener) {
		
		// Released by the completed, cancelled or failed callback; only the API 21+ path waits on
		// it.
		final CountDownLatch doneSignal = new CountDownLatch(1);
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		
		if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {		//min api 18
			
			// ORIGINAL skips encoding: reset drops any earlier resized path and size, so the
			// listener is given the original size.
			if (mediaSize == BpAssetManager.MediaSize.ORIGINAL) {
				// No resizing needed
				metadata.reset();				
				if (listener != null) {
					listener.assetPrepared(metadata.getId(), metadata.getSize());
				}
				return;
			}
			
			String inputFile = metadata.getPath()
					, outputFile
				;

			// The name runs from just after the last '/' up to the last '.' in the file name, or to
			// its end when it has none. Two inputs with the same base name map to the same cache
			// file.
			int start = inputFile.lastIndexOf('/')
					, index = inputFile.lastIndexOf('.')
					;

			// Example: "/sdcard/DCIM/clip.v1.mov" gives "clip.v1", because only the last '.' is
			// cut; for "/sdcard/movie" the last '.' lies before the last '/', so the whole "movie"
			// is kept.
			String name = inputFile.substring(start+1, index > start ? index : inputFile.length());	
			outputFile = cacheDir.getPath()+"/"+name+".mp4";			
			
			try {
				boolean encoded;
				// API 21+ uses the asynchronous transcoder; API 18–20 falls through to the
				// blocking VideoEncoder.
				if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					MediaTranscoder transcoder = MediaTranscoder.getInstance();
					MediaFormatStrategy strategy = getEncoderStrategy(mediaSize);
					final AtomicBoolean encodedAB = new AtomicBoolean(false)
							,failedAB = new AtomicBoolean(false);

					MediaTranscoder.Listener transcoderListener = new MediaTranscoder.Listener() {
						@Override
						public void onTranscodeProgress(double progress) {
							if (listener != null) {
								listener.assetPrepareProgress(metadata.getId(), progress);
							}
						}
						
						@Override
						public void onTranscodeCancelled() {
							encodedAB.set(false);
							doneSignal.countDown();
						}
						
						@Override
						public void onTranscodeCompleted() {
							encodedAB.set(true);
							doneSignal.countDown();
						}
						
						@Override
						public void onTranscodeFailed(Exception e) {
							// A failure counts as "not encoded" and sets failedAB, which is read
							// after the wait and thrown as an error.
							encodedAB.set(false);
							failedAB.set(true);
							doneSignal.countDown();
						}
					};
					
					// Stored before waiting so that cancelPrepare can reach the job. If the thread
					// is interrupted while await blocks, the InterruptedException reaches the
					// catch below and is rethrown as a RuntimeException.
					CURRENT_ENCODER = transcoder.transcodeVideo(inputFile, outputFile, strategy, transcoderListener);
					doneSignal.await();
					CURRENT_ENCODER = null;
					encoded = encodedAB.get();
					if (failedAB.get()) {
						throw new Exception("Transcoding failed");
					}
				} else {
					// The metadata's Android orientation in degrees is handed to the encoder as
					// its orientation hint.
					int orientation = metadata.getAndroidOrientation();
					VideoEncoderSettings settings = getEncoderSettings(mediaSize);
					VideoEncoder encoder = new VideoEncoder(settings, inputFile, outputFile);
					encoder.setOrientationHint(orientation);

					if (listener != null) {
						encoder.setProgressListener(new VideoEncoder.Listener() {
							
							@Override
							public void progress(double progress) {
								listener.assetPrepareProgress(metadata.getId(), progress);
							}
						});
					}
					
					CURRENT_ENCODER = encoder;
					encoded = encoder.encode();
				}
				
				// When encoding was cancelled, assetPrepared is not called, so the listener hears
				// nothing further; a failed transcode has thrown above.
				if (encoded) {
					// re-encoded okay, determine if it actually saved space..
					File resizedFile = new File(outputFile);

					// The output is kept only if it is under 75% of the current size. Example: a
					// 10,000,000-byte source needs a result below 7,500,000 bytes; an
					// 8,000,000-byte result is deleted, and the metadata keeps the source path and
					// size.
					long resizedLength = resizedFile.length();
					if (resizedLength < (long)(metadata.getSize() * 0.75)) {
						metadata.resized(outputFile, (int)resizedFile.length());
					} else {
						try {
							resizedFile.delete();
						} catch (Exception e) {}
					}
					// Called whether or not the smaller file was kept; the size passed is the
					// resized one only when it was kept.
					if (listener != null) {
						listener.assetPrepared(metadata.getId(), metadata.getSize());
					}
				}
			} catch (Exception e) {
				// Any failure, including a failed transcode, reaches the caller as an unchecked
				// exception.
				Log.e(TAG, "Error resizing video", e);
				throw new RuntimeException("Error resizing video", e);
			} finally {
				// Cleared on every exit so that a later cancelPrepare does not act on a finished
				// job.
				CURRENT_ENCODER = null;
			}
		}
		
		// Below API 18 nothing is encoded and the listener is never called.
		if (currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {		//min api 18
			Log.w(TAG, "Resizing of video not supported on API level: "+currentapiVersion);
		}
	}

	/**
	 * Maps a size to a transcoder preset. Any constant not listed, such as ORIGINAL, yields null,
	 * and prepareVideo returns before reaching here for ORIGINAL.
	 */
	private static MediaFormatStrategy getEncoderStrategy(BpAssetManager.MediaSize mediaSize) {
		MediaFormatStrategy strategy = null;
		switch (mediaSize) {
			case MEDIUM:
				strategy = MediaFormatStrategyPresets.create640Strategy();
				break;
			case SMALL:
				strategy = MediaFormatStrategyPresets.create320Strategy();
				break;
			case LARGE:
				strategy = MediaFormatStrategyPresets.create1280Strategy();
				break;
		}
		return strategy;
	}
	
	/**
	 * The same mapping for the pre-21 encoder, using fixed settings objects.
	 */
	private static VideoEncoderSettings getEncoderSettings(BpAssetManager.MediaSize mediaSize) {
		VideoEncoderSettings settings = null;
		switch (mediaSize) {
			case MEDIUM:
				settings = VideoEncoderSettings.MEDIUM_SETTINGS;
				break;
			case SMALL:
				settings = VideoEncoderSettings.SMALL_SETTINGS;
				break;
			case LARGE:
				settings = VideoEncoderSettings.LARGE_SETTINGS;
				break;
		}
		return settings;
	}

	/**
	 * Returns the container's rotation tag as a string of degrees, which MediaMetadata later
	 * parses, or "0" when reading fails.
	 */
	public static String getVideoOrientation(String absolutePathOfVideo) {
		String rotation;
		try {
			MediaMetadataRetriever mr = new MediaMetadataRetriever();
			mr.setDataSource(absolutePathOfVideo);
			rotation = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			mr.release();
			Log.d("Rotation from File: ", rotation);
		} catch (Exception ex) {
			Log.e(TAG, "Error determining video orientation", ex);
			rotation = "0";
		}
		return rotation;
	}

	/**
	 * Takes the width of a decoded frame rather than a stored tag, so each call decodes a frame;
	 * returns -1 when no frame comes back or reading fails. getVideoHeight works the same way.
	 */
	public static int getVideoWidth(String absolutePathOfVideo) {
		int width = -1;
		try {
			MediaMetadataRetriever mr = new MediaMetadataRetriever();
			mr.setDataSource(absolutePathOfVideo);
			Bitmap bmp = mr.getFrameAtTime();
			mr.release();
			if (bmp != null) {
				width = bmp.getWidth();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error determining video width", ex);
		}
		Log.d("Width from File: ", String.valueOf(width));
		return width;
	}

	public static int getVideoHeight(String absolutePathOfVideo) {
		int height = -1;
		try {
			MediaMetadataRetriever mr = new MediaMetadataRetriever();
			mr.setDataSource(absolutePathOfVideo);
			Bitmap bmp = mr.getFrameAtTime();
			mr.release();
			if (bmp != null) {
				height = bmp.getHeight();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error determining video height", ex);
		}
		Log.d("Height from File: ", String.valueOf(height));
		return height;
	} 

	/**
	 * Duration in milliseconds parsed from the container's tag; -1 when the tag is missing or not
	 * a number, or the file cannot be read.
	 */
	public static int getVideoDuration(String absolutePathOfVideo) {
		int duration = -1;
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(absolutePathOfVideo);
			String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			retriever.release();

			long timeInmillisec = Long.parseLong( time );
			duration = (int)timeInmillisec;

		} catch (Exception ex) {
			Log.e(TAG, "Error determining video width", ex);
			Log.d("Width from File: ", String.valueOf(duration));
		}
		return duration;
	}
}
