/*
 * Keeps a map of selected media metadata by id and, on one shared worker thread, prepares those
 * assets (videos through BpVideoUtil, images by resizing) and uploads them as an S3 form POST
 * through S3MultipartUploader. Callers set the cache directory and the prepare and upload
 * listeners, add assets, then request work. Results reach the listeners from the worker thread,
 * except for empty input, which is answered at once on the caller's thread. Cancel and pause are
 * volatile flags set by the caller and read by the worker to hold back callbacks, and the running
 * uploader is published so a cancel can reach it. It also copies media from a URL into a storage
 * folder without overwriting an existing file.
 */
package com.gallatra.bitpufapp.assets;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.gallatra.bitpufapp.util.BpImageUtil;
import com.gallatra.bitpufapp.util.BpVideoUtil;
import com.gallatra.bitpufapp.util.MediaMetadata;
import com.gallatra.bitpufapp.util.PolicyInfo;
import com.gallatra.bitpufapp.util.S3MultipartUploader;
import com.gallatra.bitpufapp.util.S3MultipartUploaderProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class BpAssetManager implements S3MultipartUploaderProgressListener {

    static final String LOG_TAG = BpAssetManager.class.getSimpleName();
    /**
     * A single thread runs queued tasks one at a time in submission order, so the shared flags and
     * m_currentUploader concern at most one running task. The pool is static, so every instance
     * shares this queue, and daemon threads do not keep the process alive.
     */
    static ExecutorService executor =  Executors.newFixedThreadPool(1,
                                                    new DaemonThreadFactory());

    /**
     * Each width is compared against the media's own width to decide whether to shrink it.
     */
    public enum MediaSize
    {
        SMALL(640),
        MEDIUM(960),
        LARGE(1280),
        /**
         * -1 marks "no resizing"; the resize check in PerformPrepareAsset skips ORIGINAL.
         */
        ORIGINAL(-1);

        int m_width;

        MediaSize(int width)
        {
            m_width = width;
        }

        public int getWidth()
        {
            return m_width;
        }
    }

    /**
     * Passed to BpVideoUtil.prepareVideo; null until setCacheDir is called.
     */
    private File m_cacheDir;

    /**
     * Set by the worker just before an upload and cleared in its finally; read by cancel, pause
     * and onProgress from other threads.
     */
    private volatile S3MultipartUploader m_currentUploader = null;
    /**
     * These flags are written by the caller's thread and read by the worker, so they are volatile.
     */
    private volatile boolean m_prepareCancelled = false;
    private volatile boolean m_uploadCancelled = false;
    private volatile boolean m_uploadPaused = false;

    /**
     * Read on the worker thread; set these before submitting work so the executor hand-off makes
     * them visible there.
     */
    private BpUploadListener m_uploadListener = null;
    private BpPrepareListener m_prepareListener = null;

    /**
     * Workers look assets up here by id, so an asset must be added first; an unknown id yields
     * null, and the resulting exception is reported as a failure.
     */
    private Map<String,MediaMetadata> m_assetMetadataMap = new HashMap<String,MediaMetadata>();

    /**
     * In this file it is only used by PerformUpload, which runs on the single worker.
     */
    SimpleDateFormat m_dateFormatter = new SimpleDateFormat("yyyyMMdd");


    public BpAssetManager()
    {
        // With UTC, the yyyyMMdd text plus T000000Z in PerformUpload names midnight of the current
        // UTC day.
        m_dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void setUploadListener(BpUploadListener uploadListener)
    {
        m_uploadListener = uploadListener;
    }

    public void setPrepareListener(BpPrepareListener prepareListener)
    {
        m_prepareListener = prepareListener;
    }

    public void setCacheDir(File cacheDir)
    {
        m_cacheDir = cacheDir;
    }

    /**
     * Unsupported assets are dropped; a second asset with the same id replaces the first.
     */
    public void addSelectedAssets(Collection<MediaMetadata> assets)
    {
        for (MediaMetadata mediaMetadata: assets)
        {
            if (mediaMetadata.isSupported())
            {
                m_assetMetadataMap.put(mediaMetadata.getId(), mediaMetadata);
            }
        }
    }

    public void removeAsset(String assetId)
    {
        m_assetMetadataMap.remove(assetId);
    }

    public MediaMetadata getAssetMetadata(String assetId)
    {
        return m_assetMetadataMap.get(assetId);
    }

    /**
     * Clears any earlier cancel so this request runs; a null or empty id calls assetsPrepared
     * immediately on this thread, which needs a prepare listener set.
     */
    public void prepareAssetForUpload(String assetId, MediaSize mediaSize)
    {
        m_prepareCancelled = false;

        if (assetId == null || assetId.isEmpty())
        {
            m_prepareListener.assetsPrepared();
        }
        else
        {
            executor.execute(new PerformPrepareAsset(assetId, mediaSize));
        }
    }

    /**
     * The passed listener is only called in the empty case; the worker reports to the listener set
     * by setPrepareListener.
     */
    public void prepareAssetsForUpload(List<String> assets, MediaSize mediaSize, BpPrepareListener prepareListener)
    {
        m_prepareCancelled = false;

        if (assets == null || assets.isEmpty())
        {
            prepareListener.assetsPrepared();
        }
        else
        {
            executor.execute(new PerformPrepareAssets(assets, mediaSize));
        }
    }

    /**
     * The flag is checked before each asset and before each callback; BpVideoUtil is asked to
     * cancel any video preparation in progress.
     */
    public void cancelPrepareAssetsForUpload()
    {
        m_prepareCancelled = true;
        BpVideoUtil.cancelPrepare();
    }

    /**
     * Queued behind any prepare or upload already submitted.
     */
    public void uploadAsset(String assetId, String postUrl, String s3key, PolicyInfo policyInfo)
    {
        executor.execute(new PerformUpload(assetId, postUrl, s3key, policyInfo));
    }

    // Called after a successful upload; nothing to clean up yet.
    private void cleanupAfterUploadComplete() {
    }

    private void cleanupUploadedAsset(String assetId) {

        MediaMetadata assetMetadata = m_assetMetadataMap.remove(assetId);

        if (assetMetadata.wasResized())
        {

        }

    }

    /**
     * Called from the uploader on the worker. The uploader field is read once into a local so the
     * check uses one value; progress is dropped after a cancel or when no upload is running.
     */
    @Override
    public void onProgress(String assetId, long numUploadedBytes, long totalDataBytes) {
        if (m_uploadListener != null) {

            S3MultipartUploader uploader = m_currentUploader;

            if (!m_uploadCancelled && uploader != null) {
                m_uploadListener.assetUploadProgress(assetId, numUploadedBytes, totalDataBytes);
            }
        }
    }

    public void resumeUploadAssets()
    {
        if (m_uploadPaused)
        {
            m_uploadPaused = false;
        }
    }

    /**
     * Only takes effect while an upload is running; in this file the flag suppresses failure
     * reports in PerformUpload, and resumeUploadAssets only clears it.
     */
    public void pauseUploadAssets()
    {
        if (m_currentUploader != null) {
            if (!m_uploadPaused) {
                m_uploadPaused = true;
            }
        }
    }

    public void cancelUploadAssets() {

        // Read once into a local so a finally that clears the field cannot change it between the
        // check and the call; a second cancel while the flag is set does nothing.
        S3MultipartUploader uploader = m_currentUploader;
        if (uploader != null) {
            if (!m_uploadCancelled) {
                // Set first, so the worker that the cancel ends sees it and reports no failure.
                m_uploadCancelled = true;
                uploader.cancelUpload();
            }
        }
    }

    /**
     * Copies the URL's bytes into saveDir and returns the file URI; IOExceptions from opening,
     * reading or writing propagate.
     */
    public Uri saveFile(URL mediaUrl, File saveDir, String fileName) throws IOException
    {
        // Prevent over-writing by modifying filename if it's a duplicate.
        File destinationFile = fileInDirectory(saveDir, fileName);
        if (destinationFile.exists()) {
            // lastIndexOf keeps only the last part as the extension, so a.b.jpg becomes
            // a.b-SUFFIX.jpg.
            int ext = fileName.lastIndexOf('.');
            if (ext < 0) {
                // no extension: append the suffix at the end
                ext = fileName.length();
            }
            // Seconds since the epoch; at 1234567 ms, photo.jpg becomes photo-1234.jpg.
            long suffix =  System.currentTimeMillis()/1000L;
            String updatedFileName = fileName.substring(0, ext) + "-" + suffix + fileName.substring(ext);
            destinationFile = fileInDirectory(saveDir, updatedFileName);
        }

        InputStream in = null;
        OutputStream out = null;

        try {
            in = mediaUrl.openStream();
            out = new FileOutputStream(destinationFile);

            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            for (int length; (length = in.read(buffer)) != -1;) {
                out.write(buffer, 0, length);
            }

        } finally {
            // Close errors are ignored so one cannot hide an exception from the copy or skip the
            // other close.
            if (out != null) try { out.close(); } catch (Exception ignore) {}
            if (in != null) try { in.close(); } catch (Exception ignore) {}
        }

        return Uri.fromFile(destinationFile);
    }

    /**
     * Rejects a name whose canonical path leaves dir, for example ../x or an absolute path, with
     * an IOException. The trailing separator stops a sibling such as /d2/x from passing for dir
     * /d, and a null dir uses the working directory as the base.
     */
    private static File fileInDirectory(File dir, String name) throws IOException
    {
        File file = new File(dir, name);
        String basePath = (dir == null ? new File("") : dir).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    public Uri saveMedia(URL mediaUrl, String fileName, boolean isImage) throws IOException {

        // Get the user's public pictures or movies directory
        String directoryType = isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
        File folder = new File(Environment.getExternalStoragePublicDirectory(directoryType), "gallatra");
        // mkdirs also returns false when the folder already exists, so this logs then too and the
        // save still goes ahead.
        if (!folder.mkdirs()) {
            Log.e(LOG_TAG, "Directory not created");
        }

        return saveFile(mediaUrl, folder, fileName);
    }

    private static boolean httpStatusSuccessful(int status)
    {
        // True for 200 through 299.
        return status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_OK + 100;
    }

    /**
     * Prepares one asset; video work and its progress go through BpVideoUtil with the prepare
     * listener.
     */
    private class PerformPrepareAsset implements Runnable
    {
        private final String m_assetId;
        private final MediaSize m_size;

        PerformPrepareAsset(String assetId, BpAssetManager.MediaSize mediaSize)
        {
            this.m_assetId = assetId;
            this.m_size = mediaSize;
        }

        public void run()
        {
            try {
                // If cancelled before the task starts, no callback is made at all.
                if (!m_prepareCancelled)
                {
                    MediaMetadata metadata = m_assetMetadataMap.get(m_assetId);

                    // Types other than VIDEO and IMAGE get no assetPrepared, but still get
                    // assetsPrepared.
                    if (metadata.getType() == MediaMetadata.Type.VIDEO)
                    {
                        BpVideoUtil.prepareVideo(metadata, m_size, m_cacheDir, m_prepareListener);
                    }
                    else if (metadata.getType() == MediaMetadata.Type.IMAGE)
                    {
                        // Images are only resized when they are wider than the target; otherwise
                        // the original size is reported. An earlier resize is dropped first.
                        metadata.reset();
                        // For example LARGE (1280) against a 4000-wide image resizes, while SMALL
                        // (640) against a 480-wide image reports the original size.
                        if (m_size != MediaSize.ORIGINAL && m_size.getWidth() < metadata.getWidth())
                        {
                            BpImageUtil.FileInfo info = BpImageUtil.resizeImage(metadata.getPath(),
                                    metadata.getAndroidOrientation(), m_size.getWidth());
                            metadata.resized(info.path, info.fileSize);
                            m_prepareListener.assetPrepared(m_assetId, info.fileSize);
                        }
                        else
                        {
                            m_prepareListener.assetPrepared(m_assetId, metadata.getSize());
                        }
                    }

                    // Checked again because a cancel can arrive while preparation is running.
                    if (!m_prepareCancelled && m_prepareListener != null)
                    {
                        m_prepareListener.assetsPrepared();
                    }
                }
            }
            catch (Throwable ex)
            {
                // After a cancel, failures are not reported.
                if (m_prepareListener != null && !m_prepareCancelled)
                {
                    m_prepareListener.assetPrepareFailed(Arrays.asList(m_assetId), ex);
                }
            }
        }
    }

    /**
     * Goes through the ids in order, passing only VIDEO assets to BpVideoUtil, and stops at the
     * first id seen after a cancel. If any asset throws, the failure is reported with every id in
     * the request.
     */
    private class PerformPrepareAssets implements Runnable
    {
        private final List<String> m_assets;
        private final MediaSize m_size;

        PerformPrepareAssets(List<String> assets, BpAssetManager.MediaSize mediaSize)
        {
            this.m_assets = assets;
            this.m_size = mediaSize;
        }

        public void run() {
            try {
                for (String assetId: m_assets)
                {
                    if (!m_prepareCancelled)
                    {
                        MediaMetadata metadata = m_assetMetadataMap.get(assetId);

                        if (metadata.getType() == MediaMetadata.Type.VIDEO)
                        {
                            BpVideoUtil.prepareVideo(metadata, m_size, m_cacheDir, m_prepareListener);
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                if (!m_prepareCancelled && m_prepareListener != null)
                {
                    m_prepareListener.assetsPrepared();
                }
            }
            catch (Throwable ex)
            {
                if (m_prepareListener != null && !m_prepareCancelled)
                {
                    // Gives the listener its own copy of the id list.
                    m_prepareListener.assetPrepareFailed(new ArrayList<String>(m_assets), ex);
                }
            }
        }
    }

    private class PerformUpload implements Runnable {
        private final String m_assetId;
        private final String m_postUrl;
        private final String m_s3key;
        private final PolicyInfo m_policyInfo;


        private PerformUpload(String assetId, String postUrl, String s3key, PolicyInfo policyInfo) {
            this.m_assetId = assetId;
            this.m_postUrl = postUrl;
            this.m_s3key = s3key;
            this.m_policyInfo = policyInfo;
        }

        public void run() {
            // Clearing the cancel flag when this upload starts, on the worker, stops a previous
            // upload's state from carrying over into this one without touching an upload that is
            // still running; the previous upload's finally has already cleared the uploader.
            m_uploadCancelled = false;

            try {
                MediaMetadata metadata = m_assetMetadataMap.get(m_assetId);
                // Only the UTC date is used, with a fixed midnight time.
                String amzDate = m_dateFormatter.format(new Date()) + "T000000Z";

                // Fields of an S3 browser POST: S3 checks them against the signed policy, so they
                // must match the policy and signature that come ready-made in PolicyInfo.
                Map<String, String> formData = new HashMap<String, String>();
                formData.put("key", m_s3key);
                formData.put("acl", "private");
                formData.put("Content-Type", metadata.getMimeType());
                formData.put("x-amz-server-side-encryption", "AES256");
                formData.put("X-Amz-Algorithm", "AWS4-HMAC-SHA256");
                formData.put("X-Amz-Credential", m_policyInfo.getCredentials());
                formData.put("X-Amz-Date", amzDate);
                formData.put("Policy", m_policyInfo.getPolicy());
                formData.put("X-Amz-Signature", m_policyInfo.getSignature());

                // Sends the resized copy when preparation made one.
                String assetPath = metadata.wasResized() ? metadata.getResizedPath() : metadata.getPath();
                S3MultipartUploader uploader =
                        new S3MultipartUploader(m_postUrl, Collections.<String, String>emptyMap(),
                                formData, metadata.getMimeType(), new File(assetPath));

                // Published before the blocking upload so cancelUploadAssets and onProgress can
                // see it; progress arrives through onProgress on this thread.
                m_currentUploader = uploader;
                S3MultipartUploader.Response response = uploader.upload(m_assetId, BpAssetManager.this);
                // A null response or any status outside 2xx counts as failure.
                if (response != null && httpStatusSuccessful(response.getStatus())) {
                    if (m_uploadListener != null) {
                        m_uploadListener.assetUploaded(m_assetId, metadata.getSize());
                    }

                    cleanupAfterUploadComplete();
                } else {
                    // Failures caused by a cancel or pause are not reported to the listener.
                    if (m_uploadListener != null && !m_uploadCancelled && !m_uploadPaused) {
                        m_uploadListener.assetUploadFailed(response.getData());
                    }
                }

            } catch (Throwable ex) {
                // Failures caused by a cancel or pause are not reported to the listener.
                if (m_uploadListener != null && !m_uploadCancelled && !m_uploadPaused) {
                    m_uploadListener.assetUploadFailed(ex.getMessage());
                }
            } finally {
                // Cleared on every exit path so later cancel, pause and progress calls see no
                // running upload.
                m_currentUploader = null;
            }
        }
    }

    /**
     * Each thread is marked daemon and named BpAssetManagerThread-N; the counter is static, so
     * numbers are unique across factories.
     */
    private static class DaemonThreadFactory implements ThreadFactory {
        static AtomicInteger m_nThreads = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {

            // addAndGet returns the incremented value, so the first thread is numbered 1.
            int n = m_nThreads.addAndGet(1);
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            thread.setName("BpAssetManagerThread-" + n);

            return thread;
        }
    }
}
