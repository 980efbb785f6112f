/*
 * Uploads one file to an HTTP endpoint as a multipart/form-data POST, writing the caller's form
 * fields before the file part. upload() makes up to four attempts through performUpload().
 * performUpload() builds the text preamble, streams the file in 16 KB reads while reporting
 * progress, and hands off to finish(), which closes the body and reads the status into a Response.
 * cancelUpload() sets a volatile flag that the copy loop, finish() and the retry loop all check,
 * so it can be called from another thread.
 */
package com.gallatra.bitpufapp.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class S3MultipartUploader {
	private final static int MAX_RETRIES = 3;
	private final static int RETRY_WAIT = 30; // milliseconds
	private final static int BUFFER_SIZE = 16384;
	private final static int MAX_CHUNK_SIZE = 65536;
	private final static String S3_REQUEST_TIMEOUT_STR = "RequestTimeout";
	private final static String LINE_FEED = "\r\n";

	private final String m_requestURL;
	private final Map<String, String> m_headers;
	private final String m_boundary;
	private final Map<String, String> m_formfields;
	private final String m_mimeType;
	private final File m_file;
	/**
	 * Written by cancelUpload() and read on the uploading thread; volatile makes that write
	 * visible across threads.
	 */
	private volatile boolean m_cancelled = false;

	public S3MultipartUploader(String requestURL,
			Map<String, String> headers,
			Map<String, String> formFields,
			String mimeType,
			File file) throws IOException {
		m_requestURL = requestURL;
		m_mimeType = mimeType;
		m_file = file;

		m_headers = new HashMap<String, String>();
		int urlLastIdx;
		if (requestURL.endsWith("/")) {
			urlLastIdx = requestURL.length() - 1;
		}
		else {
			urlLastIdx = requestURL.length();
		}
		String host;
		if (requestURL.startsWith("https")) {
			host = requestURL.substring(8, urlLastIdx);
		}
		else {
			host = requestURL.substring(7, urlLastIdx);
		}
		m_headers.put("Host", host);
		m_headers.put("User-Agent", "Gallatra Android App");
		m_headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		m_headers.put("Accept-Language", "en-US,en;q=0.5");
		m_headers.put("Accept-Encoding", "gzip, deflate");
		m_headers.put("DNT", "1");
		m_headers.put("Connection", "keep-alive");

		// Caller headers are applied after the defaults, so they replace any default of the same
		// name.
		m_headers.putAll(headers);

		// The boundary is fixed per uploader instance and reused for every attempt.
		m_boundary = "-------------" + System.currentTimeMillis();

		// This is put last, so the boundary-bearing Content-Type always overrides a caller's
		// value.
		m_headers.put("Content-Type", "multipart/form-data; boundary=" + m_boundary);

		m_formfields = new HashMap<String, String>();
		m_formfields.putAll(formFields);
	}

	/**
	 * Retries while shouldRetry() accepts the response or the attempt throws, for at most four
	 * attempts in total; the cancel flag also ends the loop.
	 */
	public Response upload(String context, S3MultipartUploaderProgressListener progressListener) throws IOException {
		boolean retry;
		int retryCount = 0;
		Response response = null;
		do {
			try {
				response = performUpload(context, progressListener);
				// A cancelled attempt returns no response and is not retried.
				retry = response != null && shouldRetry(response);
			}
			catch (IOException ex) {
				retry = true;
				// An exception on the fourth attempt (retryCount already 3) is rethrown; earlier
				// ones fall through to a wait and another try.
				if (retryCount >= MAX_RETRIES) {
					throw ex;
				}
			}
			if (retry) {
				// retryCount values 1, 2 and 3 give waits of 2*30 = 60, 120 and 240 ms.
				++retryCount;
				// Exponential backoff before the next attempt
				int wait = (int)Math.pow(2, retryCount) * RETRY_WAIT;
				try {
					Thread.sleep(wait);
				}
				catch (InterruptedException e) {
					// Restores the interrupt flag before converting to an IOException, so callers
					// can still see it.
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Upload interrupted");
				}
			}
		} while (!m_cancelled && retry && retryCount <= MAX_RETRIES);
		// This is null when the last attempt was cancelled; otherwise it is the last server
		// response, which may still be an error status once retries run out.
		return response;
	}

	public Response performUpload(String context, S3MultipartUploaderProgressListener progressListener) throws IOException {
		// Clearing the flag here means a cancelUpload() made before this attempt starts does not
		// stop it.
		m_cancelled = false;
		// The preamble is a blank line, each form-field part, then the file part's headers; the
		// file bytes are streamed separately instead of being built into this string.
		StringBuilder entityBuilder = new StringBuilder();
		entityBuilder.append(LINE_FEED);
		for (Map.Entry<String, String> entry : m_formfields.entrySet()) {
			addFormField(entityBuilder, entry.getKey(), entry.getValue());
		}
		addFilePartHeader(entityBuilder);
		String entityBody = entityBuilder.toString();

		FileInputStream fis = new FileInputStream(m_file);
		try {
			long fileSize = m_file.length();
			// The sum of the preamble's UTF-8 length, the file size and getBoundaryLength().
			long contentLength = entityBody.getBytes("UTF-8").length + fileSize + getBoundaryLength();

			HttpURLConnection httpConn = (HttpURLConnection)(new URL(m_requestURL)).openConnection();
			httpConn.setUseCaches(false);
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setRequestMethod("POST");
			httpConn.setChunkedStreamingMode(MAX_CHUNK_SIZE);

			for (Map.Entry<String, String> entry : m_headers.entrySet()) {
				httpConn.setRequestProperty(entry.getKey(), entry.getValue());	
			}

			httpConn.setRequestProperty("Content-Length", String.valueOf(contentLength));

			OutputStream outputStream = httpConn.getOutputStream();
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);

			// The preamble goes through the UTF-8 writer and the file bytes go straight to the
			// underlying stream, so flushing first keeps the two in order.
			writer.append(entityBody);
			writer.flush();

			addFilePartContent(outputStream, context, fis, fileSize, progressListener);
			return finish(httpConn, writer);
		}
		finally {
			// The file stream is closed on every path, including exceptions from the connection.
			fis.close();
		}
	}

	/**
	 * Retries 409, 500 and 503, and a 400 whose body contains the RequestTimeout marker; every
	 * other status is final.
	 */
	private boolean shouldRetry(Response response) {
		boolean retry = false;
		switch (response.getStatus()) {
		case HttpURLConnection.HTTP_CONFLICT:
		case HttpURLConnection.HTTP_INTERNAL_ERROR:
		case HttpURLConnection.HTTP_UNAVAILABLE:
			retry = true;
			break;

		case HttpURLConnection.HTTP_BAD_REQUEST:
			// Check if it was a RequestTimeout
			if (response.getData().contains(S3_REQUEST_TIMEOUT_STR)) {
				retry = true;
			}
			break;
		}
		return retry;
	}

	public void cancelUpload() {
		m_cancelled = true;
	}

	/**
	 * Each field becomes a part opened by the boundary line, with a blank line between its headers
	 * and its value.
	 */
	private void addFormField(StringBuilder builder, String name, String value) {
		builder.append("--").append(m_boundary).append(LINE_FEED);
		builder.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
		builder.append("Content-Type: multipart/form-data; charset=ISO-8859-1").append(LINE_FEED);
		builder.append("Content-Transfer-Encoding: 8bit").append(LINE_FEED);
		builder.append(LINE_FEED);
		builder.append(value).append(LINE_FEED);
	}

	private void addFilePartHeader(StringBuilder builder) {
		builder.append("--").append(m_boundary).append(LINE_FEED);
		builder
			.append("Content-Disposition: form-data; name=\"file\"")
			.append(LINE_FEED);
		builder.append("Content-Type: ").append(m_mimeType).append(LINE_FEED);
		builder
			.append("Content-Transfer-Encoding: binary")
			.append(LINE_FEED);
		builder.append(LINE_FEED);
	}

	/**
	 * Flushes after each buffer and reports the running total against fileSize; a cancel stops the
	 * loop after the current buffer, leaving the body incomplete.
	 */
	private void addFilePartContent(OutputStream outputStream, String context, FileInputStream fis, long fileSize, S3MultipartUploaderProgressListener progressListener) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int bytesRead = -1;
		long bytesWritten = 0;
	    while (!m_cancelled && (bytesRead = fis.read(buffer)) != -1) {
	    	outputStream.write(buffer, 0, bytesRead);
	    	outputStream.flush();
	    	bytesWritten += bytesRead;
			if (progressListener != null) {
				progressListener.onProgress(context, bytesWritten, fileSize);
			}
	    }
		outputStream.flush();
	}

	/**
	 * Counts characters, which match bytes because the boundary is ASCII; a 26-character boundary
	 * gives 2+2+26+2+2 = 34.
	 */
	private int getBoundaryLength() {
		return (LINE_FEED + "--" +  m_boundary + "--" + LINE_FEED).length();
	}

	/**
	 * On cancel, this closes the writer and connection, ignores their errors and returns null
	 * without writing the closing delimiter.
	 */
	private Response finish(HttpURLConnection httpConn, Writer writer) throws IOException {
		Response response = null;
		if (m_cancelled) {
			try {
				writer.flush();
			}
			catch (Exception e) {
			}
			try {
				writer.close();
			}
			catch (Exception e) {
			}
			try {
				httpConn.disconnect();
			}
			catch (Exception e) {
			}
		}
		else {
			writer.append(LINE_FEED).append("--").append(m_boundary).append("--").append(LINE_FEED);
			writer.flush();
			writer.close();
			
			// getResponseCode() blocks until the server replies to the completed body.
			int status = httpConn.getResponseCode();
			try {
				// A 204 carries no body, so its data stays null.
				if (status == HttpURLConnection.HTTP_NO_CONTENT) {
					response = new Response(status, null);
				}
				else if (status == HttpURLConnection.HTTP_OK) {
					StringBuilder data = new StringBuilder();
					String line;
					BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
					// readLine() drops line terminators, so a multi-line body is joined without
					// separators.
					while ((line = reader.readLine()) != null) {
						data.append(line);
					}
					reader.close();
					response = new Response(status, data.toString());
				}
				else {
					StringBuilder data = new StringBuilder();
					String line;
					// An error without a body has no error stream, and reads as empty data.
					InputStream errorStream = httpConn.getErrorStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])));
					while ((line = reader.readLine()) != null) {
						data.append(line);
					}
					reader.close();
					System.err.println("Error Uploading: " + data.toString());
					response = new Response(status, data.toString());
				}
			}
			finally {
				try {
					// Disconnect runs even if reading the body throws, and its own failures are
					// ignored so they don't replace the response or the original exception.
					httpConn.disconnect();
				}
				catch (Throwable e) {
				}
			}
		}
		return response;
	}

	/**
	 * Pairs the HTTP status with the body text; data is null only for a 204.
	 */
	public static class Response {
		final int m_status;
		final String m_data;

		public Response(int status, String data) {
			m_status = status;
			m_data = data;
		}

		public int getStatus() {
			return m_status;
		}

		public String getData() {
			return m_data;
		}
	}
}
