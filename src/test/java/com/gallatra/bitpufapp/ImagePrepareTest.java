/*
 * Tests image resizing through the plugin's actions: loadImage answers a scaled and turned JPEG
 * data URI, prepareMedia picks between the resized and the original file, and a later uploadMedia
 * sends whichever prepareMedia chose. Each test first picks images from the fake MediaStore rows
 * that PluginTestBase builds, then runs actions through the plugin's execute.
 */
package com.gallatra.bitpufapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallatra.bitpufapp.assets.BpAssetManager;
import com.gallatra.bitpufapp.util.MediaMetadata;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import s3.S3Bucket;

@RunWith(RobolectricTestRunner.class)
public class ImagePrepareTest extends PluginTestBase {

    /**
     * Adds an 800x600 JPEG as row 1 and picks it, then returns the id the plugin gives that row.
     */
    private String pickImage() throws Exception {
        pick("image", addImage(1, 800, 600));
        return mediaId(1);
    }

    /**
     * The asset metadata is read from BpPicker's private m_assetManager field by reflection,
     * because the answers carry neither the resized path nor the resized flag; renaming that field
     * breaks these tests.
     */
    private MediaMetadata asset(String id) throws Exception {
        Field field = BpPicker.class.getDeclaredField("m_assetManager");
        field.setAccessible(true);
        return ((BpAssetManager) field.get(plugin)).getAssetMetadata(id);
    }

    /**
     * prepareMedia is expected to send exactly two results: first status 1 carrying the size, then
     * a closing OK with status 2. next() takes the first result whatever its keep-callback flag,
     * and the first result is the one returned.
     */
    private JSONObject prepare(String id, String size) throws Exception {
        Recorder callback = exec("prepareMedia", "{mediaId:'" + id + "', options:{size:'" + size + "'}}");
        JSONObject prepared = json(callback.next());
        assertEquals(1, prepared.getInt("status"));
        assertEquals(2, json(callback.last(PluginResult.Status.OK)).getInt("status"));
        return prepared;
    }

    private BufferedImage loadImage(String id) throws Exception {
        JSONObject answer = json(exec("loadImage", "{imageId:'" + id + "', options:{size:'small'}}").next());
        String image = answer.getString("image");
        assertTrue(image.startsWith("data:image/jpeg;base64,"));
        // Android's Base64.DEFAULT breaks its output into lines, so the MIME decoder, which skips
        // line separators, is needed here.
        byte[] jpeg = Base64.getMimeDecoder().decode(image.substring(image.indexOf(',') + 1));
        return ImageIO.read(new ByteArrayInputStream(jpeg));
    }

    /**
     * At size 'small' an 800x600 image comes back 640 wide, and the height keeps the aspect: 600 *
     * 640 / 800 = 480. An orientation of 90 swaps the two sides to 480x640.
     */
    @Test
    public void loadImageAnswersJpegScaledToSizeWidthAndTurned() throws Exception {
        BufferedImage image = loadImage(pickImage());
        assertEquals(640, image.getWidth());
        assertEquals(480, image.getHeight());

        android.net.Uri turned = addImage(2, 800, 600);
        // The orientation is set on the row before it is picked.
        MediaProvider.rows.get(2L).put("orientation", "90");
        pick("image", turned);
        image = loadImage(mediaId(2));
        assertEquals(480, image.getWidth());
        assertEquals(640, image.getHeight());

        exec("loadImage", "{imageId:'nope', options:{size:'small'}}").last(PluginResult.Status.ERROR);
    }

    @Test
    public void prepareResizesImageWiderThanSize() throws Exception {
        String id = pickImage();
        JSONObject prepared = prepare(id, "small");

        MediaMetadata asset = asset(id);
        assertTrue(asset.wasResized());
        File resized = new File(asset.getResizedPath());
        assertEquals(resized.length(), prepared.getLong("size"));
        assertEquals(640, ImageIO.read(resized).getWidth());
    }

    /**
     * The test expects 'large' to leave an 800-wide image as it is, so both sizes answer the
     * original length and nothing is marked resized.
     */
    @Test
    public void prepareKeepsImageNotWiderThanSizeOrAtOriginal() throws Exception {
        String id = pickImage();
        long original = asset(id).getSize();
        assertEquals(original, prepare(id, "large").getLong("size"));
        assertEquals(original, prepare(id, "original").getLong("size"));
        assertFalse(asset(id).wasResized());
    }

    @Test
    public void prepareAtOriginalAfterResizeDropsTheResize() throws Exception {
        // A 1500-wide image is resized under 'large', so its prepared size differs from the file.
        // 'original' then drops that resize, and the upload has to send the original bytes.
        pick("image", addImage(3, 1500, 1000));
        String id = mediaId(3);
        File original = new File(MediaProvider.rows.get(3L).get("_data").toString());
        assertTrue(prepare(id, "large").getLong("size") != original.length());
        assertEquals(original.length(), prepare(id, "original").getLong("size"));

        Path folder = tmp.newFolder("bucket").toPath();
        S3Bucket bucket = new S3Bucket(0, folder);
        try {
            exec("uploadMedia", "{mediaId:'" + id + "', s3key:'o.jpg', postUrl:'" + bucket.url()
                    + "', policy:'p', signature:'s', credentials:'c'}").last(PluginResult.Status.OK);
        } finally {
            bucket.stop();
        }
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(folder.resolve("o.jpg")));
    }

    /**
     * cancelPrepare answers "[]" even when nothing is running, and a prepare started after it
     * still ends normally.
     */
    @Test
    public void prepareAfterCancelStillCompletes() throws Exception {
        String id = pickImage();
        assertEquals("[]", exec("cancelPrepare", null).last(PluginResult.Status.OK).getMessage());
        prepare(id, "small");
    }

    @Test
    public void prepareOfUnknownIdIsAnError() throws Exception {
        exec("prepareMedia", "{mediaId:'nope', options:{size:'small'}}").last(PluginResult.Status.ERROR);
    }
}
