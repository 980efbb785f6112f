/*
 * Tests MainActivity as Cordova hosts it: the start page, registration of BpPicker, the messages
 * its plugin manager posts, the device details for a landscape screen, the one-shot backspace
 * keyboard input connection, and suspend going to the home screen.
 */
package com.gallatra.bitpufapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import android.view.Window;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;


import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PluginTestBase {

    @Test
    public void startLoadsStartPageAndRegistersPlugin() {
        assertEquals("file:///android_asset/www/index.html", appView.getUrl());
        assertTrue(plugin instanceof BpPicker);
    }

    /**
     * The 'exit' message sends the task to the back without finishing the activity.
     */
    @Test
    public void exitMessageMovesTaskToBack() {
        appView.getPluginManager().postMessage("exit", null);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otherMessagesGoToCordova() {
        appView.getPluginManager().postMessage("onPageStarted", "x");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    /**
     * With 420dpi the density is 420 / 160 = 2.625. The expected pixel sizes are the dp sizes
     * times the density, truncated (411 * 2.625 = 1078.875 gives 1078). The screen sizes are those
     * pixels divided back, truncated (1078 / 2.625 = 410.67 gives 410). The short side is reported
     * as the width.
     */
    @Test
    @Config(qualifiers = "w731dp-h411dp-land-420dpi")
    public void deviceDetailsGiveShortSideAsWidthInLandscape() throws Exception {
        JSONObject details = json(exec("getDeviceDetails", "{}").last(PluginResult.Status.OK));
        assertEquals(1078, details.getInt("deviceWidth"));
        assertEquals(1918, details.getInt("deviceHeight"));
        assertEquals(410, details.getInt("screenWidth"));
        assertEquals(730, details.getInt("screenHeight"));
        assertEquals(2.625, details.getDouble("density"), 0.001);
    }

    @Test
    public void backspaceKeyboardSendsDelDownAndUpOnce() throws Exception {
        MainActivity.V4SystemWebView webView = activity.new V4SystemWebView(activity);
        activity.setContentView(webView);
        List<KeyEvent> keys = new ArrayList<>();
        Window.Callback window = activity.getWindow().getCallback();
        // The window callback is wrapped in a proxy that records every dispatchKeyEvent and then
        // passes each call on to the original callback, so dispatch still works.
        activity.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dispatchKeyEvent")) {
                        keys.add((KeyEvent) args[0]);
                    }
                    return method.invoke(window, args);
                }));
        ShadowViewRootImpl root = Shadow.extract(webView.getViewRootImpl());
        // Gives the view window focus before any key events are sent to it.
        root.callWindowFocusChanged(true);

        exec("enableBSKeyboard", null).last(PluginResult.Status.OK);
        InputConnection connection = webView.onCreateInputConnection(new EditorInfo());
        assertTrue(connection instanceof MainActivity.BSInputConnection);
        // Only the first input connection created after enableBSKeyboard is the backspace kind.
        // The next one is ordinary, so the mode lasts for one connection only.
        assertFalse(webView.onCreateInputConnection(new EditorInfo()) instanceof MainActivity.BSInputConnection);

        // Deleting one character before the cursor must produce exactly one KEYCODE_DEL down and
        // one up. The events are only seen after the main looper runs its queued work.
        connection.deleteSurroundingText(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_DEL, keys.get(1).getKeyCode());
    }

    @Test
    public void suspendStartsHomeScreen() throws Exception {
        exec("suspend", null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
