/*
 * Bridges a Cordova web layer to native media picking, per-asset preparation and upload, saving
 * downloads, opening files, sharing and display queries. execute routes each action name to a
 * handler. A handler either answers at once or parks its CallbackContext in one of two maps. The
 * first is keyed by activity request code, and onActivityResult finishes those calls. The second
 * is keyed by "prepareMedia" or "uploadMedia", and BpAssetManager listener events stream kept
 * progress results there before one final success or error. Metadata registered from a picker
 * result is what later id-based calls look up in the shared asset manager.
 */
package com.gallatra.bitpufapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import com.gallatra.bitpufapp.assets.BpAssetManager;
import com.gallatra.bitpufapp.assets.BpPrepareListener;
import com.gallatra.bitpufapp.assets.BpUploadListener;
import com.gallatra.bitpufapp.util.BpImageUtil;
import com.gallatra.bitpufapp.util.MediaMetadata;
import com.gallatra.bitpufapp.util.MediaMetadataUtil;
import com.gallatra.bitpufapp.util.PolicyInfo;
import com.synconset.MultiImageChooserActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the plugin and as the asset manager's prepare and upload listener, so asset work reports
 * back into this instance's callback maps.
 */
public class BpPicker extends CordovaPlugin implements BpUploadListener, BpPrepareListener {
    public static String TAG = "ImagePicker";
    /**
     * These strings are matched exactly against the action name that Cordova passes to execute.
     */
    private static final String ACTION_SHARELINK = "shareLink";
    private static final String ACTION_GETMEDIA = "getMedia";
    private static final String ACTION_MEDIADELETED = "mediaDeleted";
    private static final String ACTION_PREPARE_MEDIA = "prepareMedia";
    private static final String ACTION_PREPARE_MULTIPLEMEDIA = "prepareMultipleMedia";
    private static final String ACTION_PREPARE_CANCEL = "cancelPrepare";
    private static final String ACTION_UPLOAD_MEDIA = "uploadMedia";
    private static final String ACTION_UPLOAD_CANCEL = "cancelUpload";
    private static final String ACTION_SAVE_IMAGE = "saveImage";
    private static final String ACTION_SAVE_VIDEO = "saveVideo";
    private static final String ACTION_PLAY_VIDEO = "playVideo";
    private static final String ACTION_LOAD_IMAGE = "loadImage";
    private static final String ACTION_OPEN_FILE = "openFile";
    private static final String ACTION_GETDEVICEDETAILS = "getDeviceDetails";
    private static final String ACTION_ENABLE_BSKEYBOARD = "enableBSKeyboard";
    public static final String ACTION_SUSPEND_APP = "suspend";

    /**
     * Static, so the flag is shared by every plugin instance in the process; enableBSKeyboard sets
     * it and resetKeyboard clears it.
     */
    private static boolean ENABLE_BSKEYBOARD = false;

    /**
     * Each request code selects a result branch in onActivityResult; codes 2, 3 and 5 go to the
     * media handlers and the rest fall to the generic branch.
     */
    private static final int ACTIVITY_CODE_SHARELINK = 1;
    private static final int ACTIVITY_CODE_GETMEDIA_IMAGES = 2;
    private static final int ACTIVITY_CODE_GETMEDIA_VIDEOS = 3;
    private static final int ACTIVITY_CODE_PLAY_VIDEO = 4;
    private static final int ACTIVITY_CODE_GETMEDIA_OLD = 5;

    /**
     * Holds at most one callback per key, "prepareMedia" or "uploadMedia", so a second prepare or
     * upload replaces the callback of one still running.
     */
    Map<String, CallbackContext> m_callbackMap = new HashMap<String, CallbackContext>();
    /**
     * One pending callback per request code; starting the same activity twice before a result
     * overwrites the first caller's callback.
     */
    Map<Integer, CallbackContext> m_callbackCodeMap = new HashMap<Integer, CallbackContext>();
    /**
     * Owns the selected assets for the plugin's lifetime; ids returned by the picker results are
     * keys into it.
     */
    private final BpAssetManager m_assetManager = new BpAssetManager();

    /**
     * Registration happens at construction so listener events can reach this instance from the
     * first prepare or upload.
     */
    public BpPicker() {
        m_assetManager.setPrepareListener(this);
        m_assetManager.setUploadListener(this);
    }

    /**
     * Any exception from a handler, including a JSONException on a missing key or a
     * NullPointerException when params is null, is caught and sent as an error with the
     * exception's message.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only the first argument is read; with no arguments params is null, and handlers that
        // read it then fail into the catch below.
        JSONObject params = args.length() == 0 ? null : args.getJSONObject(0);
        try {
            if (ACTION_GETMEDIA.equals(action)) {
                getMedia(callbackContext, params);
            } else if (ACTION_MEDIADELETED.equals(action)) {
                mediaDeleted(callbackContext, params);
            } else if (ACTION_PREPARE_MULTIPLEMEDIA.equals(action)) {
                prepareMultipleMedia(callbackContext, params);
            } else if (ACTION_PREPARE_MEDIA.equals(action)) {
                prepareMedia(callbackContext, params);
            } else if (ACTION_PREPARE_CANCEL.equals(action)) {
                cancelPrepare(callbackContext, params);
            } else if (ACTION_UPLOAD_MEDIA.equals(action)) {
                uploadMedia(callbackContext, params);
            } else if (ACTION_UPLOAD_CANCEL.equals(action)) {
                cancelUpload(callbackContext, params);
            } else if (ACTION_SHARELINK.equals(action)) {
                shareLink(callbackContext, params);
            } else if (ACTION_GETDEVICEDETAILS.equals(action)) {
                getDeviceDetails(callbackContext, params);
            } else if (ACTION_LOAD_IMAGE.equals(action)) {
                loadImage(callbackContext, params);
            } else if (ACTION_PLAY_VIDEO.equals(action)) {
                playVideo(callbackContext, params);
            } else if (ACTION_SAVE_IMAGE.equals(action)) {
                saveImage(callbackContext, params);
            } else if (ACTION_SAVE_VIDEO.equals(action)) {
                saveVideo(callbackContext, params);
            } else if (ACTION_ENABLE_BSKEYBOARD.equals(action)) {
                enableBSKeyboard(callbackContext, params);
            } else if (ACTION_SUSPEND_APP.equals(action)) {
                // Starting the home activity sends the app to the background without finishing it;
                // no result is sent to the callback for this action.
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                cordova.getActivity().startActivity(i);
            } else if (ACTION_OPEN_FILE.equals(action)) {
                openFile(callbackContext, params);
            } else {
                return false;
            }
        } catch (Exception ex) {
            callbackContext.error(ex.getMessage());
        }

        // An unknown action returns false above, so Cordova answers it as an invalid action.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Removing the callback first means a result can be delivered for a request code only
        // once.
        CallbackContext callbackContext = m_callbackCodeMap.remove(requestCode);
        if (requestCode == ACTIVITY_CODE_GETMEDIA_OLD) {
            onActivityResultGetMediaOld(callbackContext, resultCode, data);
        }
        else if (requestCode == ACTIVITY_CODE_GETMEDIA_IMAGES || requestCode == ACTIVITY_CODE_GETMEDIA_VIDEOS) {
            onActivityResultGetMedia(callbackContext, resultCode, data, requestCode == ACTIVITY_CODE_GETMEDIA_IMAGES);
        } else {
            // Shared by share (code 1) and video playback (code 4): a cancel carrying data reports
            // its ERRORMESSAGE extra, OK or a bare cancel succeeds with an empty array, and any
            // other code is an error.
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                String error = data.getStringExtra("ERRORMESSAGE");
                callbackContext.error(error);
            } else if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                JSONArray res = new JSONArray();
                callbackContext.success(res);
            } else {
                callbackContext.error("No images selected");
            }
        }
    }

    // Get device details
    public void getDeviceDetails(final CallbackContext callbackContext, final JSONObject params) throws JSONException {
        // Reads pixel metrics of the default display to report both raw pixels and
        // density-independent sizes.
        DisplayMetrics metrics = new DisplayMetrics();
        cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int deviceHeight = metrics.heightPixels;
        int deviceWidth = metrics.widthPixels;
        // Taking min and max reports portrait dimensions whatever the current rotation, so
        // 1920x1080 and 1080x1920 both give width 1080, height 1920.
        int truePixelWidth = Math.min(deviceHeight, deviceWidth);  // width in pixels
        int truePixelHeight = Math.max(deviceHeight, deviceWidth);  // height in pixels
        // Divides by density and truncates: at density 2.625, 1080 px gives 411 and 1920 px gives
        // 731.
        int screenWidth = (int) ((double)truePixelWidth / metrics.density);
        int screenHeight = (int) ((double)truePixelHeight / metrics.density);
        JSONObject details = new JSONObject();
        details.put("deviceWidth", truePixelWidth);
        details.put("deviceHeight", truePixelHeight);
        details.put("screenWidth", screenWidth);
        details.put("screenHeight", screenHeight);
        details.put("density", metrics.density);

        callbackContext.success(details);
    }

    // Get media
    public void getMedia(final CallbackContext callbackContext, final JSONObject params) throws JSONException {
        // Any type other than "video", in any case, or no type at all, selects images; params must
        // be non-null here.
        boolean isVideo = params.has("type") && "video".equalsIgnoreCase(params.getString("type"));

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        // Multiple selection is requested only on API 18 and later, where the extra exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        if(isVideo) {
            photoPickerIntent.setType("video/*");
        } else {
            photoPickerIntent.setType("image/*");
        }
        // Prefer the Google Photos picker when it is installed
        boolean googlePhotos = false;
        // MATCH_DEFAULT_ONLY limits the search to activities that accept the default category, the
        // same set a plain startActivity would consider.
        PackageManager packageManager = cordova.getActivity().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(photoPickerIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for(ResolveInfo info : list) {
            if("com.google.android.apps.plus".equals(info.activityInfo.packageName)) {
                googlePhotos = true;
                break;
            }
        }

        Intent intent;
        if(googlePhotos) {
            photoPickerIntent.setPackage("com.google.android.apps.plus");
            intent = photoPickerIntent;
        } else {
            /* create intent with title and add it to the chooser */
            intent = Intent.createChooser(photoPickerIntent, isVideo ? "Select Videos" : "Select Photos");
        }
        // The request code carries the image or video choice, which onActivityResult turns back
        // into the isImage flag.
        if(cordova != null) {
            int code = isVideo ? ACTIVITY_CODE_GETMEDIA_VIDEOS : ACTIVITY_CODE_GETMEDIA_IMAGES;
            m_callbackCodeMap.put(code, callbackContext);
            cordova.startActivityForResult(this, intent, code);
        }
    }

    /**
     * Builds metadata for each picked item, registers it with the asset manager and answers with a
     * JSON object keyed by media id.
     */
    private void onActivityResultGetMedia(CallbackContext callbackContext, int resultCode, Intent data, boolean isImage) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                Context applicationContext = cordova.getActivity().getApplicationContext();

                List<MediaMetadata> metadatas = null;
                // A single pick arrives as getData with no ClipData; otherwise each ClipData item
                // URI is read in order.
                if(data.getData() != null && data.getClipData() == null) {
                    metadatas = new ArrayList<>(1);
                    metadatas.add(MediaMetadataUtil.getMetadata(applicationContext, data.getData(), isImage));
                } else {
                    int numItems = data.getClipData().getItemCount();
                    metadatas = new ArrayList<MediaMetadata>(numItems);
                    for(int i = 0; i < numItems; ++i) {
                        ClipData.Item item = data.getClipData().getItemAt(i);
                        metadatas.add(MediaMetadataUtil.getMetadata(applicationContext, item.getUri(), isImage));
                    }
                }

                // Registration must happen before the reply so ids handed to the web layer can be
                // resolved by later loadImage, prepare or upload calls.
                m_assetManager.addSelectedAssets(metadatas);

                JSONObject res = new JSONObject();
                // Each thumbnail is released only after that item's JSON has been built and put
                // into the result.
                for(MediaMetadata metadata : metadatas) {
                    res.put(metadata.getId(), metadata.toJSONObject());
                    metadata.releaseThumbnail();
                }
                callbackContext.success(res);
            } catch (Throwable th) {
                // Any failure while reading metadata is reported with the ERRORMESSAGE extra,
                // which is null when the picker set none.
                String error = data.getStringExtra("ERRORMESSAGE");
                callbackContext.error(error);
            }
        } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
            String error = data.getStringExtra("ERRORMESSAGE");
            callbackContext.error(error);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            JSONArray res = new JSONArray();
            callbackContext.success(res);
        } else {
            callbackContext.error("No images selected");
        }
    }

    // Get media
    @Deprecated
    public void getMediaOld(final CallbackContext callbackContext, final JSONObject params) throws JSONException {
        // Defaults apply when a key is absent: 50 items, width and height 0, quality 100 and type
        // "IMAGE".
        Intent intent = new Intent(cordova.getActivity(), MultiImageChooserActivity.class);
        int max = 50;
        int desiredWidth = 0;
        int desiredHeight = 0;
        int quality = 100;
        String type = "IMAGE";

        if (params.has("maxItems")) {
            max = params.getInt("maxItems");
        }

        if (params.has("width")) {
            desiredWidth = params.getInt("width");
        }

        if (params.has("height")) {
            desiredHeight = params.getInt("height");
        }

        if (params.has("quality")) {
            quality = params.getInt("quality");
        }

        if (params.has("type")) {
            type = params.getString("type");
            // Only "photo" is mapped, so "IMAGE"; any other type string such as "video" is passed
            // through unchanged.
            if("photo".equalsIgnoreCase(type)) {
                type = "IMAGE";
            }
        }

        intent.putExtra("MAX_IMAGES", max);
        intent.putExtra("WIDTH", desiredWidth);
        intent.putExtra("HEIGHT", desiredHeight);
        intent.putExtra("QUALITY", quality);
        intent.putExtra("TYPE", type);
        // Code 5 routes the result to onActivityResultGetMediaOld.
        if(this.cordova != null) {
            m_callbackCodeMap.put(ACTIVITY_CODE_GETMEDIA_OLD, callbackContext);
            this.cordova.startActivityForResult(this, intent, ACTIVITY_CODE_GETMEDIA_OLD);
        }
    }

    /**
     * Same reply shape as onActivityResultGetMedia, but the metadata arrives already built as a
     * serialized map in the METADATAS extra.
     */
    @SuppressWarnings( "unchecked")
    @Deprecated
    private void onActivityResultGetMediaOld(CallbackContext callbackContext, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Only the map's values are used; the reply is keyed by each metadata's own id.
            Map<String, MediaMetadata> metadataMap = (Map<String, MediaMetadata>)data.getSerializableExtra("METADATAS");
            Collection<MediaMetadata> metadatas = metadataMap.values();
            m_assetManager.addSelectedAssets(metadatas);

            JSONObject res = new JSONObject();
            try {
                for(MediaMetadata metadata : metadatas) {
                    res.put(metadata.getId(), metadata.toJSONObject());
                    metadata.releaseThumbnail();
                }
                callbackContext.success(res);
            }
            catch (Throwable th) {
                String error = data.getStringExtra("ERRORMESSAGE");
                callbackContext.error(error);
            }
        } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
            String error = data.getStringExtra("ERRORMESSAGE");
            callbackContext.error(error);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            JSONArray res = new JSONArray();
            callbackContext.success(res);
        } else {
            callbackContext.error("No images selected");
        }
    }

    //Media deleted
    public void mediaDeleted(final CallbackContext callbackContext, final JSONObject params) throws JSONException {
        // Drops the asset from the manager by id and answers with an empty array.
        String mediaId = params.getString("mediaId");
        m_assetManager.removeAsset(mediaId);
        JSONArray res = new JSONArray();
        callbackContext.success(res);
    }

    //Load image
    public void loadImage(final CallbackContext callbackContext, final JSONObject params) throws JSONException {
        // Looks the image up among registered assets and returns it Base64 encoded, resized to the
        // width of the requested size.
        String imageId = params.getString("imageId");
        MediaMetadata metadata = m_assetManager.getAssetMetadata(imageId);
        JSONObject options = params.getJSONObject("options");
        String sizeStr = options.getString("size");
        BpAssetManager.MediaSize size = getMediaSize(sizeStr);

        try {
            // The asset's Android orientation is passed so the resize can account for how the
            // image was captured; any exception here becomes "Unable to load image".
            String imageB64 = BpImageUtil.resizeImageB64(metadata.getPath(), metadata.getAndroidOrientation(), size.getWidth());
            JSONObject progress = new JSONObject();
            progress.put("image", imageB64);
            // No keepCallback is set, so this single OK result ends the call.
            PluginResult progressResult = new PluginResult(PluginResult.Status.OK, progress);
            callbackContext.sendPluginResult(progressResult);
        }
        catch (Exception ex) {
            callbackContext.error("Unable to load image");
        }
    }

    //Play video
    public void playVideo(final CallbackContext callbackContext, final JSONObject params) throws JSONException {
        // Opens a registered video in an external viewer; the viewer's result returns through code
        // 4 and the generic branch of onActivityResult.
        String videoId = params.getString("videoId");
        MediaMetadata metadata = m_assetManager.getAssetMetadata(videoId);
        File videoFile = new File(metadata.getPath());
        if(videoFile.exists()) {
            Uri path = Uri.fromFile(videoFile);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(path, URLConnection.guessContentTypeFromName(path.toString()));

            m_callbackCodeMap.put(ACTIVITY_CODE_PLAY_VIDEO, callbackContext);
            this.cordova.startActivityForResult(this, intent, ACTIVITY_CODE_PLAY_VIDEO);
        }
        else {
            callbackContext.error("Unable to play video");
        }
    }

    //Save image
    public void saveImage(final CallbackContext callbackContext, final JSONObject params) throws JSONException {
        // Takes the text after the last slash, cut before the first '?':
        // ".../photos/pic.jpg?sig=abc" gives "pic.jpg".
        String imageURL = params.getString("imageURL");
        // file name is the last path segment, without the query string
        int fromIdx = imageURL.lastIndexOf('/') + 1;
        int toIdx = imageURL.indexOf('?');
        String imageName = null;
        if (toIdx == -1) {
            imageName = imageURL.substring(fromIdx);
        } else {
            imageName = imageURL.substring(fromIdx, toIdx);
        }

        try {
            // Passes true, where saveVideo passes false; the returned content URI is then used for
            // the scanner broadcast.
            Uri contentUri = m_assetManager.saveMedia(new URL(imageURL), imageName, true);
            // The scan broadcast asks the media scanner to index the saved file so it appears in
            // media queries.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(contentUri);
            cordova.getActivity().sendBroadcast(mediaScanIntent);
            callbackContext.success();
        }
        catch(Exception ex) {
            callbackContext.error("Error saving image: " + ex.getLocalizedMessage());
        }
    }

    //Save video
    public void saveVideo(final CallbackContext callbackContext, final JSONObject params) throws JSONException {
        // Derives the file name the same way as saveImage, then saves without a scanner broadcast.
        String videoURL = params.getString("videoURL");
        // file name is the last path segment, without the query string
        int fromIdx = videoURL.lastIndexOf('/') + 1;
        int toIdx = videoURL.indexOf('?');
        String videoName = null;
        if (toIdx == -1) {
            videoName = videoURL.substring(fromIdx);
        } else {
            videoName = videoURL.substring(fromIdx, toIdx);
        }

        try {
            m_assetManager.saveMedia(new URL(videoURL), videoName, false);
            callbackContext.success();
        }
        catch(Exception ex) {
            callbackContext.error("Error saving video: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Clears the process-wide flag that enableBSKeyboard sets.
     */
    public static void resetKeyboard() {
        ENABLE_BSKEYBOARD = false;
    }

    public static boolean isBSKeyboardEnabled() {
        return ENABLE_BSKEYBOARD;
    }

    //Enable BS Keyboard
    public void enableBSKeyboard(final CallbackContext callbackContext, final JSONObject params) throws JSONException {

        // Sets the static flag for every instance; it stays set until resetKeyboard is called.
        ENABLE_BSKEYBOARD = true;

        callbackContext.success();
    }

    /**
     * Attempts to retrieve the MIME type from the file URL.
     * @param url the File URL.
     * @return the MIME type or null if it could not be determined.
     */
    private static String getMimeType(String url) {
        // The extension is taken from the URL by MimeTypeMap, which ignores a query string, so
        // ".../report.pdf?token=x" maps to application/pdf.
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        }

        // Logged to standard output; the null result, when no type is known, is returned as is.
        System.out.println("Mime type: " + mimeType);
        return mimeType;
    }

    /**
     * Copies the contents of the inFile to the outFile.
     * @param inFile
     * @param outFile
     * @throws IOException
     */
    public void copy(File inFile, File outFile) throws IOException {
        // Overwrites outFile with the full contents of inFile through file channels.
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(inFile).getChannel();
            outChannel = new FileOutputStream(outFile).getChannel();
            // Copies from position 0 for the input's whole size in a single transferTo call.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            // Close failures are swallowed so they cannot replace an exception from the copy
            // itself.
            if (inChannel != null) {
                try {
                    inChannel.close();
                }
                catch(Exception ex) {
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                }
                catch(Exception ex) {
                }
            }
        }
    }

    //Open file
    public void openFile(final CallbackContext callbackContext, final JSONObject params) throws JSONException {
        // Downloads the file into the external cache directory and opens it in a viewer, falling
        // back to the Downloads folder when no viewer exists.
        String fileURL = params.getString("fileURL");
        Context applicationContext = cordova.getActivity().getApplicationContext();

        int fromIdx = fileURL.lastIndexOf('/') + 1;
        int toIdx = fileURL.indexOf('?');
        String fileName = null;
        if (toIdx == -1) {
            fileName = fileURL.substring(fromIdx);
        } else {
            fileName = fileURL.substring(fromIdx, toIdx);
        }

        Uri uri = null;
        try {
            String mime = getMimeType(fileURL);
            // The name comes from the URL the same way as in saveImage; uri stays null if this
            // download throws.
            uri = m_assetManager.saveFile(new URL(fileURL), applicationContext.getExternalCacheDir(), fileName);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The Normalize variant lowercases the URI scheme and MIME type before matching
            // viewers.
            intent.setDataAndTypeAndNormalize(uri, mime);
            cordova.getActivity().startActivity(intent);
            callbackContext.success();
        }
        catch (Exception ex) {
            // The fallback needs a downloaded file, so it runs only for a missing viewer after
            // saveFile has returned a URI.
            if(ex instanceof ActivityNotFoundException && uri != null) {
                // no viewer available: copy the file to the public downloads directory instead
                File inFile = new File(uri.getPath());
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File outFile = new File(downloadDir, inFile.getName());
                try {
                    copy(inFile, outFile);
                    callbackContext.success();
                    return;
                }
                catch(Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            else {
                ex.printStackTrace();
            }

            callbackContext.error("Unable to view file");
        }
    }

    //Prepare media
    private void prepareMedia(final CallbackContext callbackContext, final JSONObject params) throws JSONException {
        // Preparation is asynchronous; the callback is parked and answered by the prepare listener
        // methods below.
        String mediaId = params.getString("mediaId");
        JSONObject options = params.getJSONObject("options");
        String sizeStr = options.getString("size");

        BpAssetManager.MediaSize size = getMediaSize(sizeStr);
        // Shares the "prepareMedia" key with prepareMultipleMedia, so only one prepare can report
        // at a time.
        m_callbackMap.put("prepareMedia", callbackContext);
        Context applicationContext = cordova.getActivity().getApplicationContext();
        // The cache directory is set before each prepare so the manager has a location when work
        // starts.
        m_assetManager.setCacheDir(applicationContext.getCacheDir());
        m_assetManager.prepareAssetForUpload(mediaId, size);
    }

    //Prepare multiple media
    public void prepareMultipleMedia(final CallbackContext callbackContext, final JSONObject params) throws JSONException {
        // Collects item ids in array order; every item uses the single size given in options.
        JSONArray items = params.getJSONArray("items");
        String sizeStr = params.getJSONObject("options").getString("size");
        List<String> ids = new ArrayList<>();
        for(int i = 0; i < items.length(); ++i) {
            ids.add(items.getString(i));
        }

        BpAssetManager.MediaSize size = getMediaSize(sizeStr);
        m_callbackMap.put("prepareMedia", callbackContext);
        Context applicationContext = cordova.getActivity().getApplicationContext();
        m_assetManager.setCacheDir(applicationContext.getCacheDir());
        m_assetManager.prepareAssetsForUpload(ids, size, this);
    }

    //Cancels current prepare process
    public void cancelPrepare(final CallbackContext callbackContext, final JSONObject params) {
        // Answers at once with an empty array, without waiting for the running prepare to stop.
        m_assetManager.cancelPrepareAssetsForUpload();
        JSONArray res = new JSONArray();
        callbackContext.success(res);
    }

    /**
     * Reports one finished asset with status 1; the callback is kept open for further events.
     */
    @Override
    public void assetPrepared(String id, long size) {
        CallbackContext callbackContext = m_callbackMap.get("prepareMedia");
        try {
            JSONObject prepared = new JSONObject();
            prepared.put("id", id);
            prepared.put("size", size);
            prepared.put("status", 1);
            reportProgress(callbackContext, prepared);
        }
        catch (JSONException e) {
            // On a JSON failure the callback is removed and errored, so later events for this
            // prepare find no callback.
            m_callbackMap.remove("prepareMedia");
            reportException(callbackContext, e);
        }
    }

    /**
     * Status 0 marks an in-progress update; the percent value is passed through as received.
     */
    @Override
    public void assetPrepareProgress(String id, double percent) {
        CallbackContext callbackContext = m_callbackMap.get("prepareMedia");
        try {
            JSONObject progress = new JSONObject();
            progress.put("id", id);
            progress.put("percent", percent);
            progress.put("status", 0);
            reportProgress(callbackContext, progress);
        }
        catch (JSONException e) {
            m_callbackMap.remove("prepareMedia");
            reportException(callbackContext, e);
        }
    }

    /**
     * Status 2 is the final event; removing the callback ends the prepare call.
     */
    @Override
    public void assetsPrepared() {
        CallbackContext callbackContext = m_callbackMap.remove("prepareMedia");
        try {
            JSONObject res = new JSONObject();
            res.put("status", 2);
            callbackContext.success(res);
        } catch (JSONException e) {
            reportException(callbackContext, e);
        }
    }

    /**
     * Removes the callback and fails the call with the error's message.
     */
    @Override
    public void assetPrepareFailed(List<String> pendingPrepares, Throwable error) {
        CallbackContext callbackContext = m_callbackMap.remove("prepareMedia");
        callbackContext.error(error.getMessage());
    }

    //Upload media
    private void uploadMedia(final CallbackContext callbackContext, final JSONObject params) throws JSONException {
        // Every key is required; a missing one throws before any callback is stored.
        String mediaId = params.getString("mediaId");
        String s3key = params.getString("s3key");
        String postUrl = params.getString("postUrl");
        String policy = params.getString("policy");
        String signature = params.getString("signature");
        String credentials = params.getString("credentials");
        // Policy, signature and credentials are bundled into one PolicyInfo for the manager's
        // upload.
        PolicyInfo policyInfo = new PolicyInfo(policy, signature, credentials);
        // A second upload started before this one ends replaces the stored callback.
        m_callbackMap.put("uploadMedia", callbackContext);

        m_assetManager.uploadAsset(mediaId, postUrl, s3key, policyInfo);
    }

    //Upload pause
    public void pauseUpload(final CallbackContext callbackContext, final JSONObject params) {
        // Answers at once with an empty array after asking the manager to pause.
        m_assetManager.pauseUploadAssets();
        JSONArray res = new JSONArray();
        callbackContext.success(res);
    }

    //Upload resume
    public void resumeUpload(final CallbackContext callbackContext, final JSONObject params) {
        m_assetManager.resumeUploadAssets();
        JSONArray res = new JSONArray();
        callbackContext.success(res);
    }

    //Upload cancel
    public void cancelUpload(final CallbackContext callbackContext, final JSONObject params) {
        // Answers at once; any later upload event is reported to whichever callback is still
        // stored.
        m_assetManager.cancelUploadAssets();
        JSONArray res = new JSONArray();
        callbackContext.success(res);
    }

    /**
     * Completion removes the callback and sends status 1 with the id and byte size as the final
     * result.
     */
    @Override
    public void assetUploaded(String id, long size) {
        CallbackContext callbackContext = m_callbackMap.remove("uploadMedia");
        try {
            JSONObject result = new JSONObject();
            result.put("id", id);
            result.put("status", 1);
            result.put("size", size);
            callbackContext.success(result);
        } catch (JSONException e) {
            reportException(callbackContext, e);
        }
    }

    @Override
    public void assetUploadProgress(String id, long sent, long total) {
        CallbackContext callbackContext = m_callbackMap.get("uploadMedia");
        try {
            JSONObject progress = new JSONObject();
            progress.put("id", id);
            progress.put("sent", sent);
            progress.put("total", total);
            progress.put("status", 0);
            // Gives a fraction, not a percentage: 250 of 1000 bytes sent is 0.25. When total is 0
            // the result is NaN or infinite, which JSONObject.put rejects, so the catch path fails
            // the upload.
            double percent = (double)sent / (double)total;
            progress.put("percent", percent);
            reportProgress(callbackContext, progress);
        } catch (JSONException e) {
            m_callbackMap.remove("uploadMedia");
            reportException(callbackContext, e);
        }
    }

    /**
     * Removes the callback and fails the call with the given message.
     */
    @Override
    public void assetUploadFailed(String error) {
        CallbackContext callbackContext = m_callbackMap.remove("uploadMedia");
        callbackContext.error(error);
    }


    //Share link
    public void shareLink(final CallbackContext callbackContext, final JSONObject params) throws JSONException {
        // Sends body and subject as plain text through a chooser titled "Share".
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, params.getString("body"));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, params.getString("subject"));

        if(this.cordova != null) {
            m_callbackCodeMap.put(ACTIVITY_CODE_SHARELINK, callbackContext);
            // The chooser's result returns through code 1 and the generic branch of
            // onActivityResult.
            this.cordova.startActivityForResult(this, Intent.createChooser(sendIntent, "Share"), ACTIVITY_CODE_SHARELINK);
        }
    }

    /**
     * Sends an OK result without ending the call; a null callback is ignored.
     */
    public static void reportProgress(CallbackContext callbackContext, JSONObject progress) {
        if(callbackContext != null) {
            PluginResult progressResult = new PluginResult(PluginResult.Status.OK, progress);
            // keepCallback leaves the web-side callback registered, so later progress or a final
            // result can still arrive.
            progressResult.setKeepCallback(true);
            callbackContext.sendPluginResult(progressResult);
        }
    }

    /**
     * Logs the stack trace, then sends the message as an error if a callback exists.
     */
    private static void reportException(CallbackContext callbackContext, Exception ex) {
        ex.printStackTrace();

        if(callbackContext != null) {
            callbackContext.error(ex.getMessage());
        }
    }

    /**
     * Maps a size string to a MediaSize: an enum name in any case, or "1280" for LARGE, "960" for
     * MEDIUM, and anything else for SMALL.
     */
    BpAssetManager.MediaSize getMediaSize(String mediaSizeString) {
        BpAssetManager.MediaSize mediaSize = null;
        try {
            // An unknown name throws from valueOf and a null string throws from toUpperCase; both
            // are swallowed, leaving mediaSize null for the numeric checks.
            mediaSize = BpAssetManager.MediaSize.valueOf(mediaSizeString.toUpperCase());
        }
        catch(Exception ex) {
        }

        // "large" resolves above; "1280" fails valueOf and lands here as LARGE; "800" or null
        // becomes SMALL.
        if(mediaSize == null) {
            if ("1280".equals(mediaSizeString)) {
                mediaSize = BpAssetManager.MediaSize.LARGE;
            } else if ("960".equals(mediaSizeString)) {
                mediaSize = BpAssetManager.MediaSize.MEDIUM;
            } else {
                mediaSize = BpAssetManager.MediaSize.SMALL;
            }
        }
        return mediaSize;
    }


}
