/*
 * Tests how media is picked and used: getMedia starts a chooser that wraps a multi-select pick
 * intent and answers a JSON object keyed by media id. The older MultiImageChooserActivity path is
 * reached through getMediaOld. The tests also cover forgetting deleted media, sharing a link and
 * playing a picked video. Picker results are delivered through PluginTestBase.answer, which
 * replies to the activity that was started last for a result.
 */
package com.gallatra.bitpufapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.synconset.MultiImageChooserActivity;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaPickTest extends PluginTestBase {

    /**
     * Two images are picked in one result. Each is answered under the id built from its row's size
     * and modified time, with its type, file name, width and a JPEG data-URI thumbnail.
     */
    @Test
    public void getMediaAnswersPickedImagesKeyedById() throws Exception {
        Uri first = addImage(1, 800, 600);
        Uri second = addImage(2, 400, 300);
        Recorder callback = exec("getMedia", "{type:'image'}");
        // answer returns the chooser intent that was started, so the pick intent inside it can be
        // checked after the result is delivered.
        Intent chooser = answer(Activity.RESULT_OK, picked(first, second));

        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        JSONObject items = json(callback.last(PluginResult.Status.OK));
        assertEquals(2, items.length());
        JSONObject image = items.getJSONObject(mediaId(1));
        assertEquals("image", image.getString("type"));
        // The file name comes from the name of the row's file, img1.jpg as written by addImage.
        assertEquals("img1.jpg", image.getString("fileName"));
        assertEquals(800, image.getInt("width"));
        assertTrue(image.getString("thumbnail").startsWith("data:image/jpeg;base64,"));
        assertEquals(400, items.getJSONObject(mediaId(2)).getInt("width"));
    }

    /**
     * The row's duration of 12500 milliseconds is expected back as 12, whole seconds with the
     * fraction dropped.
     */
    @Test
    public void getMediaForVideosUsesVideoPickerAndReadsDuration() throws Exception {
        Uri video = addVideo(3, 1000);
        Recorder callback = exec("getMedia", "{type:'video'}");
        Intent chooser = answer(Activity.RESULT_OK, picked(video));

        assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        JSONObject item = json(callback.last(PluginResult.Status.OK)).getJSONObject(mediaId(3));
        assertEquals("video", item.getString("type"));
        assertEquals(12, item.getInt("duration"));
        assertTrue(item.getBoolean("supported"));
    }

    /**
     * An OK result with no ClipData items ends the call with ERROR instead of an empty answer.
     */
    @Test
    public void pickerResultWithoutItemsIsAnError() throws Exception {
        Recorder callback = exec("getMedia", "{type:'image'}");
        answer(Activity.RESULT_OK, new Intent());
        callback.last(PluginResult.Status.ERROR);
    }

    /**
     * After mediaDeleted the id is forgotten, so loading it fails.
     */
    @Test
    public void deletedMediaIsNoLongerKnown() throws Exception {
        pick("image", addImage(1, 800, 600));
        assertEquals("[]", exec("mediaDeleted", "{mediaId:'" + mediaId(1) + "'}").last(PluginResult.Status.OK).getMessage());
        exec("loadImage", "{imageId:'" + mediaId(1) + "', options:{size:'small'}}").last(PluginResult.Status.ERROR);
    }

    /**
     * With maxItems 2 and type 'photo', the chooser is started with MAX_IMAGES 2 and TYPE "IMAGE".
     * The chooser activity is then built from that very intent and driven through its views.
     */
    @Test
    public void oldChooserReturnsTickedItems() throws Exception {
        addImage(1, 800, 600);
        addImage(2, 400, 300);
        addImage(3, 200, 100);
        Recorder callback = new Recorder(appView);
        plugin.getMediaOld(callback, new JSONObject("{maxItems:2, type:'photo'}"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, started.intent.getIntExtra("MAX_IMAGES", 0));
        assertEquals("IMAGE", started.intent.getStringExtra("TYPE"));

        Activity chooser = Robolectric.buildActivity(MultiImageChooserActivity.class, started.intent).setup().get();
        // Steps into the chooser's content view to reach its item list. The test depends on this
        // nesting: children 1 to 3 are the three items, and a click on child 0 finishes the
        // chooser.
        ViewGroup list = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        for (int i = 1; i <= 3; ++i) {
            list.getChildAt(i).performClick();
        }
        // The third tick is refused because the limit of two is already reached.
        assertFalse(((CheckBox) list.getChildAt(3)).isChecked());
        list.getChildAt(0).performClick();

        assertTrue(chooser.isFinishing());
        // The chooser ran as its own Robolectric activity, so its result code and data are handed
        // to the main activity by hand.
        shadowOf(activity).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        JSONObject items = json(callback.last(PluginResult.Status.OK));
        assertEquals(2, items.length());
        // Only the two ticked rows are answered, and the first picked image can then be loaded.
        assertEquals(400, items.getJSONObject(mediaId(2)).getInt("width"));
        exec("loadImage", "{imageId:'" + mediaId(1) + "', options:{size:'small'}}").last(PluginResult.Status.OK);
    }

    /**
     * A cancelled chooser carrying an ERRORMESSAGE extra ends with that text as an ERROR. A cancel
     * with no data ends OK with "[]".
     */
    @Test
    public void oldChooserCancelAnswersErrorOrEmpty() throws Exception {
        Recorder failed = new Recorder(appView);
        plugin.getMediaOld(failed, new JSONObject("{}"));
        answer(Activity.RESULT_CANCELED, new Intent().putExtra("ERRORMESSAGE", "no storage"));
        assertEquals("no storage", failed.last(PluginResult.Status.ERROR).getStrMessage());

        Recorder cancelled = new Recorder(appView);
        plugin.getMediaOld(cancelled, new JSONObject("{}"));
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("[]", cancelled.last(PluginResult.Status.OK).getMessage());
    }

    /**
     * shareLink starts a chooser wrapping an ACTION_SEND intent that carries the subject and the
     * body as its text, and then answers "[]".
     */
    @Test
    public void shareLinkSendsSubjectAndBody() throws Exception {
        Recorder callback = exec("shareLink", "{subject:'Look', body:'http://example.test/a'}");
        Intent chooser = answer(Activity.RESULT_OK, null);

        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://example.test/a", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("[]", callback.last(PluginResult.Status.OK).getMessage());
    }

    /**
     * playVideo starts an ACTION_VIEW for the picked file for a result. Once the file is deleted,
     * the same id ends with "Unable to play video".
     */
    @Test
    public void playVideoViewsFileOrFailsWhenItIsGone() throws Exception {
        Uri video = addVideo(3, 1000);
        pick("video", video);
        exec("playVideo", "{videoId:'" + mediaId(3) + "'}");
        Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File file = new File(view.getData().getPath());
        assertEquals("vid3.mp4", file.getName());

        assertTrue(file.delete());
        Recorder gone = exec("playVideo", "{videoId:'" + mediaId(3) + "'}");
        assertEquals("Unable to play video", gone.last(PluginResult.Status.ERROR).getStrMessage());
    }
}
