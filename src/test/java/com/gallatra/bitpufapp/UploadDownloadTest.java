/*
 * Tests transfers against a local S3-style bucket that stores each upload under a temporary folder
 * by its key and serves files placed there. Upload tests check the form fields posted with the
 * file, the progress results, sending the resized file after prepareMedia, how refusals with and
 * without an error body are reported, and cancelling both inside the uploader and through the
 * plugin while another upload waits. Download tests check where saveImage, saveVideo and openFile
 * put files, the media scanner broadcast, that repeated names do not overwrite, and the messages
 * for unreachable URLs. Each test gets its own bucket, started before it and stopped after it.
 */
package com.gallatra.bitpufapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.gallatra.bitpufapp.util.S3MultipartUploader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import s3.S3Bucket;

@RunWith(RobolectricTestRunner.class)
public class UploadDownloadTest extends PluginTestBase {

    /**
     * The bucket's storage: an object sent with key k is read back from folder.resolve(k), and
     * files written here can be downloaded from the bucket.
     */
    private Path folder;
    private S3Bucket bucket;

    @Before
    public void startBucket() throws Exception {
        folder = tmp.newFolder("bucket").toPath();
        bucket = new S3Bucket(0, folder);
    }

    @After
    public void stopBucket() {
        bucket.stop();
    }

    /**
     * Uploads to this test's bucket with a fresh callback.
     */
    private Recorder upload(String id, String key) throws Exception {
        return upload(id, key, bucket.url(), new Recorder(appView));
    }

    /**
     * Every upload posts the same fixed policy, signature and credential strings, so the posted
     * fields can be compared with them. postUrl lets a test point the upload at another server.
     */
    private Recorder upload(String id, String key, String postUrl, Recorder callback) throws Exception {
        return exec("uploadMedia", "{mediaId:'" + id + "', s3key:'" + key + "', postUrl:'" + postUrl
                + "', policy:'eyJwb2xpY3kiOjF9', signature:'abc123', credentials:'AKID/20240103/us-east-1/s3/aws4_request'}", callback);
    }

    @Test
    public void uploadPostsFileWithFormFields() throws Exception {
        Uri uri = addImage(1, 800, 600);
        pick("image", uri);
        Recorder callback = upload(mediaId(1), "u/1.jpg");

        // The first result is progress with status 0. Its percent is a fraction, not a hundredth
        // scale: 4096 sent of 8192 gives 0.5.
        JSONObject progress = json(callback.next());
        assertEquals(0, progress.getInt("status"));
        long total = progress.getLong("total");
        assertEquals((double) progress.getLong("sent") / total, progress.getDouble("percent"), 1e-9);
        JSONObject uploaded = json(callback.last(PluginResult.Status.OK));
        assertEquals(1, uploaded.getInt("status"));
        assertEquals(mediaId(1), uploaded.getString("id"));
        // The final status-1 result repeats the media id, and its size equals the total reported
        // during progress.
        assertEquals(total, uploaded.getLong("size"));

        File original = new File(MediaProvider.rows.get(1L).get("_data").toString());
        // No prepare ran before this upload, so the bucket must hold the original file byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(folder.resolve("u/1.jpg")));
        Map<String, String> fields = bucket.lastFields();
        assertEquals("u/1.jpg", fields.get("key"));
        assertEquals("private", fields.get("acl"));
        assertEquals("image/jpeg", fields.get("Content-Type"));
        assertEquals("AKID/20240103/us-east-1/s3/aws4_request", fields.get("X-Amz-Credential"));
        // Only the date part of X-Amz-Date may vary; the time is expected to be all zeros.
        assertTrue(fields.get("X-Amz-Date").matches("\\d{8}T000000Z"));
        assertEquals("eyJwb2xpY3kiOjF9", fields.get("Policy"));
        assertEquals("abc123", fields.get("X-Amz-Signature"));
    }

    /**
     * After prepareMedia at 'small', the upload sends the 640-wide resized file instead of the
     * 800-wide original.
     */
    @Test
    public void uploadAfterPrepareSendsResizedFile() throws Exception {
        pick("image", addImage(1, 800, 600));
        exec("prepareMedia", "{mediaId:'" + mediaId(1) + "', options:{size:'small'}}").last(PluginResult.Status.OK);
        upload(mediaId(1), "u/2.jpg").last(PluginResult.Status.OK);
        assertEquals(640, ImageIO.read(folder.resolve("u/2.jpg").toFile()).getWidth());
    }

    /**
     * An empty key makes the bucket refuse the post, and its XML error body becomes the ERROR
     * message.
     */
    @Test
    public void uploadRefusedByServerAnswersItsErrorBody() throws Exception {
        pick("image", addImage(1, 800, 600));
        String error = upload(mediaId(1), "").last(PluginResult.Status.ERROR).getStrMessage();
        assertTrue(error, error.contains("<Code>InvalidArgument</Code>"));
    }

    /**
     * A bare server reads the whole request and then answers 403 with no body (length -1). The
     * error message is expected to be an empty string.
     */
    @Test
    public void uploadRefusedWithEmptyBodyAnswersIt() throws Exception {
        pick("image", addImage(1, 800, 600));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        try {
            String postUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertEquals("", upload(mediaId(1), "e.jpg", postUrl, new Recorder(appView)).last(PluginResult.Status.ERROR).getStrMessage());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Calls S3MultipartUploader directly, with a progress callback that cancels at its first
     * report. The upload then returns null, and the bucket stores nothing under the key.
     */
    @Test
    public void cancelWhileSendingEndsUploadWithoutResponse() throws Exception {
        File file = tmp.newFile("big.bin");
        Files.write(file.toPath(), new byte[100_000]);
        S3MultipartUploader uploader = new S3MultipartUploader(bucket.url(), Collections.<String, String>emptyMap(),
                Collections.singletonMap("key", "big.bin"), "application/octet-stream", file);
        assertNull(uploader.upload("big", (context, sent, total) -> uploader.cancelUpload()));
        assertFalse(Files.exists(folder.resolve("big.bin")));
    }

    @Test
    public void cancelAfterQueuingAnotherUploadStopsTheRunningOne() throws Exception {
        // Two videos are picked: a 300,000-byte one to upload first and a 1000-byte one to queue
        // behind it.
        pick("video", addVideo(3, 300_000), addVideo(4, 1000));
        Recorder second = new Recorder(appView);
        Recorder first = new Recorder(appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                try {
                    // The results queue is still empty only at the first result, so the second
                    // upload and cancelUpload are sent once, while the first upload runs.
                    // sendPluginResult cannot throw checked exceptions, so failures are rethrown
                    // as AssertionError.
                    if (results.isEmpty()) {
                        upload(mediaId(4), "u/b.mp4", bucket.url(), second);
                        exec("cancelUpload", null);
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                super.sendPluginResult(result);
            }
        };
        // Waiting for the first result is what starts the queuing and cancelling. The cancel must
        // stop only the running upload: the queued one ends OK under its own id, and nothing is
        // stored for the first.
        upload(mediaId(3), "u/a.mp4", bucket.url(), first).next();
        assertEquals(mediaId(4), json(second.last(PluginResult.Status.OK)).getString("id"));
        assertFalse(Files.exists(folder.resolve("u/a.mp4")));
    }

    /**
     * With no upload running, cancel, pause and resume each still end OK with "[]".
     */
    @Test
    public void cancelPauseAndResumeUploadAnswerEmpty() throws Exception {
        assertEquals("[]", exec("cancelUpload", null).last(PluginResult.Status.OK).getMessage());
        Recorder paused = new Recorder(appView);
        plugin.pauseUpload(paused, null);
        assertEquals("[]", paused.last(PluginResult.Status.OK).getMessage());
        Recorder resumed = new Recorder(appView);
        plugin.resumeUpload(resumed, null);
        assertEquals("[]", resumed.last(PluginResult.Status.OK).getMessage());
    }

    /**
     * Places a small known file in the bucket's folder, creating parent folders for nested keys,
     * so it can be downloaded by that key.
     */
    private byte[] store(String key) throws Exception {
        byte[] content = ("content of " + key).getBytes();
        Files.createDirectories(folder.resolve(key).getParent());
        Files.write(folder.resolve(key), content);
        return content;
    }

    @Test
    public void saveImageWritesIntoPicturesAndTellsScanner() throws Exception {
        byte[] content = store("pics/photo.jpg");
        // The query string is not part of the saved name. The file goes to Pictures/gallatra as
        // photo.jpg, and a media scanner broadcast for its file URI follows.
        String url = bucket.url() + "pics/photo.jpg?X-Amz-Expires=60";
        exec("saveImage", "{imageURL:'" + url + "'}").last(PluginResult.Status.OK);

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gallatra/photo.jpg");
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());

        // Saving the same URL again keeps the first file, so the folder then holds photo.jpg and
        // one photo-N.jpg.
        exec("saveImage", "{imageURL:'" + url + "'}").last(PluginResult.Status.OK);
        assertEquals(2, saved.getParentFile().list((dir, name) -> name.matches("photo(-\\d+)?\\.jpg")).length);

        // Nothing answers on port 1, so the download fails and the message starts with "Error
        // saving image: ".
        String error = exec("saveImage", "{imageURL:'http://localhost:1/x.jpg'}").last(PluginResult.Status.ERROR).getStrMessage();
        assertTrue(error, error.startsWith("Error saving image: "));
    }

    /**
     * Videos are saved under Movies/gallatra, keeping the file name from the URL.
     */
    @Test
    public void saveVideoWritesIntoMovies() throws Exception {
        byte[] content = store("vids/clip.mp4");
        exec("saveVideo", "{videoURL:'" + bucket.url() + "vids/clip.mp4'}").last(PluginResult.Status.OK);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "gallatra/clip.mp4");
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
    }

    /**
     * openFile downloads into the app's external cache folder and starts an ACTION_VIEW for that
     * file with the PDF type.
     */
    @Test
    public void openFileDownloadsToCacheAndStartsViewer() throws Exception {
        byte[] content = store("docs/a.pdf");
        exec("openFile", "{fileURL:'" + bucket.url() + "docs/a.pdf'}").last(PluginResult.Status.OK);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File downloaded = new File(view.getData().getPath());
        assertEquals(activity.getExternalCacheDir(), downloaded.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void openFileWithoutViewerCopiesToDownloads() throws Exception {
        byte[] content = store("docs/b.pdf");
        // With activity checking on, Robolectric makes startActivity fail when no activity can
        // handle the intent. The file is then copied to Downloads under its own name, and the call
        // still ends OK.
        shadowOf(activity.getApplication()).checkActivities(true);
        exec("openFile", "{fileURL:'" + bucket.url() + "docs/b.pdf'}").last(PluginResult.Status.OK);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "b.pdf");
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));

        // A download that cannot connect ends with "Unable to view file".
        String error = exec("openFile", "{fileURL:'http://localhost:1/c.pdf'}").last(PluginResult.Status.ERROR).getStrMessage();
        assertEquals("Unable to view file", error);
    }
}
