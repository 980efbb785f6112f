package com.gallatra.bitpufapp.video;

import com.gallatra.bitpufapp.video.format.VideoEncoderSettings;
import com.gallatra.bitpufapp.video.util.Cancellable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the device video encoder: real encoding needs the device's hardware codecs, which
 * are not available here, so encode() copies the input to the output in chunks, reporting the
 * fraction done. The settings and orientation hint are accepted and not used.
 */
public class VideoEncoder implements Cancellable {

	private static final int CHUNK_SIZE = 64 * 1024;

	public interface Listener {
		void progress(double progress);
	}

	private final String m_inputPath;
	private final String m_outputPath;
	private volatile boolean m_cancelled = false;
	private Listener m_listener;

	public VideoEncoder(VideoEncoderSettings settings, String inputPath, String outputPath) {
		m_inputPath = inputPath;
		m_outputPath = outputPath;
	}

	public void setOrientationHint(int orientation) {
	}

	public void setProgressListener(Listener listener) {
		m_listener = listener;
	}

	/**
	 * Returns true when the whole input was copied, false when cancelled or failed.
	 */
	public boolean encode() {
		try {
			return copy();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies the input to the output; returns false when cancelled before the end.
	 */
	boolean copy() throws IOException {
		InputStream in = new FileInputStream(m_inputPath);
		try {
			OutputStream out = new FileOutputStream(m_outputPath);
			try {
				long total = new File(m_inputPath).length();
				long done = 0;
				byte[] buffer = new byte[CHUNK_SIZE];
				for (int length; !m_cancelled && (length = in.read(buffer)) != -1;) {
					out.write(buffer, 0, length);
					done += length;
					if (m_listener != null) {
						m_listener.progress(total > 0 ? (double)done / total : 1.0);
					}
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return !m_cancelled;
	}

	@Override
	public void cancel() {
		m_cancelled = true;
	}

	@Override
	public boolean wasCancelled() {
		return m_cancelled;
	}
}
