package com.gallatra.bitpufapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as the launcher does and runs plugin actions the way Cordova runs them: through
 * the BpPicker that the activity's plugin manager created from config.xml.
 */
public abstract class PluginTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected MainActivity activity;
    protected CordovaWebView appView;
    protected BpPicker plugin;

    @Before
    public void startApp() throws Exception {
        // Rows are static and would carry over between tests in the same JVM, so they are cleared
        // first.
        MediaProvider.rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is a field of CordovaActivity and is read by reflection.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
        plugin = (BpPicker) appView.getPluginManager().getPlugin("BpPicker");
    }

    protected Recorder exec(String action, String params) throws JSONException {
        return exec(action, params, new Recorder(appView));
    }

    protected Recorder exec(String action, String params, Recorder callback) throws JSONException {
        // Cordova passes arguments as a JSON array, so params become its single element, and null
        // gives an empty array.
        plugin.execute(action, new JSONArray(params == null ? "[]" : "[" + params + "]"), callback);
        return callback;
    }

    /** The started activity's intent, answered with the given result through Cordova. */
    protected Intent answer(int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no activity started", started);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    /** Writes a real JPEG and adds its MediaStore row; returns the row's content URI. */
    protected Uri addImage(long id, int width, int height) throws Exception {
        File file = tmp.newFile("img" + id + ".jpg");
        // A real all-black JPEG of the given size, so decoders read true dimensions from it.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        Map<String, Object> row = row(id, file, "image/jpeg");
        row.put("width", width);
        // Stored as a string, as the plugin reads it; a test may overwrite it before picking.
        row.put("orientation", "0");
        return Uri.parse("content://media/external/images/media/" + id);
    }

    /** Adds a video row whose file holds the given number of bytes; the retriever gets its rotation. */
    protected Uri addVideo(long id, int bytes) throws Exception {
        File file = tmp.newFile("vid" + id + ".mp4");
        java.nio.file.Files.write(file.toPath(), new byte[bytes]);
        Map<String, Object> row = row(id, file, "video/mp4");
        row.put("width", 640);
        row.put("height", 360);
        // A duration of 12500 ms.
        row.put("duration", "12500");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
                android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        return Uri.parse("content://media/external/video/media/" + id);
    }

    private static Map<String, Object> row(long id, File file, String mimeType) {
        Map<String, Object> row = new HashMap<>();
        row.put("_id", id);
        row.put("_data", file.getPath());
        row.put("mime_type", mimeType);
        row.put("_size", file.length());
        // Adding the id keeps the modified time, and so the media id, different for each row.
        row.put("date_modified", 1700000000L + id);
        MediaProvider.rows.put(id, row);
        return row;
    }

    /** The id that the plugin gives the MediaStore row: its size joined to its modified time. */
    protected static String mediaId(long id) {
        Map<String, Object> row = MediaProvider.rows.get(id);
        // Starting with "" makes both values be appended as text, so size 1234 and time 1700000001
        // give "12341700000001".
        return "" + row.get("_size") + row.get("date_modified");
    }

    /** Picks the given items through getMedia and the picker's result; returns the answer. */
    protected JSONObject pick(String type, Uri... uris) throws Exception {
        Recorder callback = exec("getMedia", "{type:'" + type + "'}");
        answer(Activity.RESULT_OK, picked(uris));
        return json(callback.last(PluginResult.Status.OK));
    }

    /** A picker's result holding the given items in its ClipData. */
    protected static Intent picked(Uri... uris) {
        // The first item makes the ClipData, so at least one URI is required; none throws.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; ++i) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    protected static JSONObject json(PluginResult result) throws JSONException {
        return new JSONObject(result.getMessage());
    }

    /** The device's MediaStore: one table of rows, images and videos told apart by the URI. */
    public static class MediaProvider extends ContentProvider {
        static final Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One table serves both: the URI path picks videos or images, matched by mime type
            // prefix.
            String mime = uri.getPath().contains("/video/") ? "video/" : "image/";
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : rows.values()) {
                // Any selection is taken as a match of _id against the first argument. A null
                // selection returns every row.
                boolean selected = selection == null || row.get("_id").toString().equals(args[0]);
                if (selected && row.get("mime_type").toString().startsWith(mime)) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; ++i) {
                        // Columns a row lacks come back as null.
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Records what the plugin sends; results may come from the asset manager's worker. */
    public static class Recorder extends CallbackContext {
        /**
         * A blocking queue, because results may be sent from another thread while the test waits.
         */
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Recorder(CordovaWebView webView) {
            super("callback", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        PluginResult next() throws InterruptedException {
            // Waits up to 20 seconds, then fails with "no answer".
            PluginResult result = results.poll(20, TimeUnit.SECONDS);
            assertNotNull("no answer", result);
            return result;
        }

        /** Skips progress results and returns the one that ends the call, checking its status. */
        PluginResult last(PluginResult.Status status) throws InterruptedException {
            PluginResult result = next();
            // Results that keep the callback are progress and are skipped.
            while (result.getKeepCallback()) {
                result = next();
            }
            // getStatus is the status ordinal, and the message is shown if the check fails.
            assertEquals(result.getMessage(), status.ordinal(), result.getStatus());
            return result;
        }
    }
}
