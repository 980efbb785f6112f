/*
 * Runs the plugin's video prepare actions under Robolectric and checks the JSON results that each
 * one streams back through a single callback. results reads them in order: the kept ones first,
 * then the closing one. A test can therefore pick out progress (status 0), the prepared item
 * (status 1) and the closing status 2 by position. The cancel test times its cancel from inside
 * the first result the prepare delivers.
 */
package com.gallatra.bitpufapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPrepareTest extends PluginTestBase {

    /**
     * The copying transcoder needs five 64 KiB reads for this size, so its first progress report,
     * 65536 / 300000 ≈ 0.22, lies strictly between 0 and 1.
     */
    private static final int VIDEO_BYTES = 300_000;

    /** Every result of a prepare up to its final one. */
    private static List<JSONObject> results(Recorder callback) throws Exception {
        List<JSONObject> results = new ArrayList<>();
        PluginResult result;
        // A do-while, so the closing result, whose keepCallback is false, is also checked for OK
        // and kept.
        do {
            result = callback.next();
            assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
            results.add(json(result));
        } while (result.getKeepCallback());
        return results;
    }

    @Test
    public void prepareVideoReportsProgressThenKeepsOriginalWhenCopyIsNotSmaller() throws Exception {
        pick("video", addVideo(3, VIDEO_BYTES));
        List<JSONObject> results = results(exec("prepareMedia", "{mediaId:'" + mediaId(3) + "', options:{size:'small'}}"));

        JSONObject progress = results.get(0);
        assertEquals(0, progress.getInt("status"));
        assertTrue(progress.getDouble("percent") > 0 && progress.getDouble("percent") < 1);
        // The prepared item is second to last, just before the closing status 2.
        JSONObject prepared = results.get(results.size() - 2);
        assertEquals(1, prepared.getInt("status"));
        assertEquals(mediaId(3), prepared.getString("id"));
        assertEquals(VIDEO_BYTES, prepared.getLong("size"));
        assertEquals(2, results.get(results.size() - 1).getInt("status"));
    }

    @Test
    public void prepareVideoAtOriginalIsPreparedAtOnce() throws Exception {
        pick("video", addVideo(3, VIDEO_BYTES));
        List<JSONObject> results = results(exec("prepareMedia", "{mediaId:'" + mediaId(3) + "', options:{size:'original'}}"));
        // At the original size there is no progress, only the prepared item and the closing
        // result.
        assertEquals(2, results.size());
        assertEquals(VIDEO_BYTES, results.get(0).getLong("size"));
    }

    @Test
    public void prepareVideoWhoseTranscodeFailsIsAnError() throws Exception {
        pick("video", addVideo(3, VIDEO_BYTES));
        // Removing the file behind media row 3 makes the transcode fail when it opens its input,
        // so the prepare ends with ERROR.
        new File(MediaProvider.rows.get(3L).get("_data").toString()).delete();
        exec("prepareMedia", "{mediaId:'" + mediaId(3) + "', options:{size:'small'}}").last(PluginResult.Status.ERROR);
    }

    @Test
    public void prepareMultipleMediaPreparesVideosAndSkipsImages() throws Exception {
        pick("video", addVideo(3, VIDEO_BYTES), addVideo(4, 1000));
        pick("image", addImage(1, 800, 600));
        String items = "['" + mediaId(3) + "','" + mediaId(1) + "','" + mediaId(4) + "']";
        List<String> prepared = new ArrayList<>();
        for (JSONObject result : results(exec("prepareMultipleMedia", "{items:" + items + ", options:{size:'medium'}}"))) {
            // Only prepared items are counted, so the expected list shows that the image gave
            // none.
            if (result.getInt("status") == 1) {
                prepared.add(result.getString("id"));
            }
        }
        assertEquals(List.of(mediaId(3), mediaId(4)), prepared);

        exec("prepareMultipleMedia", "{items:['nope'], options:{size:'medium'}}").last(PluginResult.Status.ERROR);
    }

    @Test
    public void cancelPrepareStopsRunningPrepare() throws Exception {
        // A 4,000,000-byte video takes 62 reads of 64 KiB, so the copy is still running when the
        // cancel arrives.
        pick("video", addVideo(3, 4_000_000));
        Recorder cancelled = new Recorder(appView);
        Recorder callback = new Recorder(appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                super.sendPluginResult(result);
                // Cancels from within a prepare result, until the cancel has itself answered.
                if (cancelled.results.isEmpty()) {
                    try {
                        exec("cancelPrepare", null, cancelled);
                    } catch (JSONException e) {
                        // sendPluginResult cannot throw checked exceptions, so a JSON failure is
                        // turned into a test failure.
                        throw new AssertionError(e);
                    }
                }
            }
        };
        exec("prepareMedia", "{mediaId:'" + mediaId(3) + "', options:{size:'small'}}", callback);
        assertEquals("[]", cancelled.next().getMessage());

        // the worker runs one task at a time: once a later (failing) upload is answered, the
        // cancelled prepare has ended
        exec("uploadMedia", "{mediaId:'nope', s3key:'k', postUrl:'http://127.0.0.1:9/', policy:'p', signature:'s', credentials:'c'}")
                .last(PluginResult.Status.ERROR);
        // A zero timeout drains only what is already queued; a status 2 among these would mean the
        // cancelled prepare still finished.
        for (PluginResult result; (result = callback.results.poll(0, TimeUnit.SECONDS)) != null;) {
            assertNotEquals(2, json(result).getInt("status"));
        }
    }
}
