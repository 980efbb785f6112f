/*
 * Callback for upload progress: bytes sent so far against the file's total size.
 */
package com.gallatra.bitpufapp.util;

public interface S3MultipartUploaderProgressListener {
	public void onProgress(String context, long currentBytes, long totalBytes);
}
