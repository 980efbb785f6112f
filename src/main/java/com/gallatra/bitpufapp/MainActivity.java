/*
 * Cordova host activity that loads the configured start page and, on devices below Lollipop, swaps
 * in a web view whose keyboard input connection can be replaced. When BpPicker reports its
 * keyboard mode enabled, that web view resets the keyboard and gives the input method a
 * BSInputConnection, which turns a one-character delete before the cursor into real DEL key
 * events. Otherwise the stock input connection is used. An "exit" message sends the task to the
 * back rather than passing the message on.
 */
package com.gallatra.bitpufapp;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first so Cordova's setup, which fills inherited fields such as launchUrl, is done
        // before the page is loaded.
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
    }

    /**
     * Handle the "exit" message by moving the task to the back instead of
     * calling the base implementation
     */
    @Override
    public Object onMessage(String id, Object data) {
        // id must be non-null, since equals is called on it.
        if (id.equals("exit")) {

            moveTaskToBack(true);
            return null;
        } else {
            return super.onMessage(id, data);
        }
    }

    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        CordovaWebViewEngine engine = null;

        // use the customized SystemWebView on devices older than Lollipop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The activity is the view's context, and the engine wraps this view with the
            // activity's Cordova preferences.
            final SystemWebView webView = new V4SystemWebView(this);
            engine = new SystemWebViewEngine(webView, preferences);
        } else {
            // for all other cases use super class implementation
            engine = super.makeWebViewEngine();
        }

        return engine;
    }

    /**
     * Created by V4SystemWebView with fullEditor false.
     */
    public class BSInputConnection extends BaseInputConnection {

        public BSInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            boolean ok = true;
            // Only exactly one character before and none after is sent as a DEL key press and
            // release; for example (1,0) becomes DEL down then up, while (2,0) or (1,1) take the
            // default path. The non-short-circuit & sends the release even if the press fails, and
            // ok is true only if both succeed.
            if (beforeLength == 1 && afterLength == 0) {
                // backspace
                ok = super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        & super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            } else {
                ok = super.deleteSurroundingText(beforeLength, afterLength);
            }
            return ok;
        }
    }

    public class V4SystemWebView extends SystemWebView {

        public V4SystemWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public V4SystemWebView(Context context) {
            super(context);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            InputConnection conn = null;
            // In this branch outAttrs is left as given, and resetKeyboard runs each time the input
            // method asks for a new connection.
            if (BpPicker.isBSKeyboardEnabled()) {
                BpPicker.resetKeyboard();
                conn = new BSInputConnection(this, false);
            } else {
                conn = super.onCreateInputConnection(outAttrs);
            }
            return conn;
        }
    }
}
