/*
 * Stand-in for the WebView's JavaScript engine: Robolectric's WebView runs no script, so this
 * shadow keeps each window.Capacitor.fromNative(...) answer the bridge evaluates, for the start to
 * hand back to its caller as the web layer would receive it.
 */
package com.obdanex.app.device;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
    private static final String PREFIX = "window.Capacitor.fromNative(";
    private static final List<JSONObject> ANSWERS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (script.startsWith(PREFIX)) {
            try {
                synchronized (ANSWERS) {
                    ANSWERS.add(new JSONObject(script.substring(PREFIX.length(), script.length() - 1)));
                }
            } catch (JSONException error) {
                throw new IllegalStateException("Unreadable bridge answer: " + script, error);
            }
        }
    }

    /** Removes and returns the answer to the given call, or null while there is none. */
    public static JSONObject takeAnswer(String callbackId) {
        synchronized (ANSWERS) {
            for (Iterator<JSONObject> answers = ANSWERS.iterator(); answers.hasNext(); ) {
                JSONObject answer = answers.next();
                if (callbackId.equals(answer.optString("callbackId"))) {
                    answers.remove();
                    return answer;
                }
            }
            return null;
        }
    }
}
