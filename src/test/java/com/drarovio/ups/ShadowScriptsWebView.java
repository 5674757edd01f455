/*
 * Replaces Robolectric's WebView shadow for tests that need every script sent to a WebView, kept
 * in call order.
 */
package com.drarovio.ups;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow, keeping every script handed to the page instead of only the last. */
@Implements(WebView.class)
public class ShadowScriptsWebView extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Each script is kept before the parent shadow handles it, so queries for the last script
        // keep working.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    public static List<String> scripts(WebView webview) {
        // Returns the live list, so clearing it resets the record. The WebView must be shadowed by
        // this class through @Config, or the cast fails.
        return ((ShadowScriptsWebView) Shadow.extract(webview)).scripts;
    }
}
