/*
 * Tests the activity around its WebView. It covers starting the local engine and loading its page,
 * routing links, granting camera and microphone only to the local origin, and returning
 * file-chooser picks. It also covers resizing for the keyboard and reporting background,
 * foreground and shutdown to both the engine and the page. The engine is reached over HTTP at
 * localhost on appweb.getport(), and its /message endpoint returns the JSON messages queued for
 * it.
 */
package com.drarovio.ups;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewClient;

import com.drarovio.api.appweb;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScriptsWebView.class)
public class MainTest {
    private ActivityController<main> controller;
    private main activity;
    private String local;

    /**
     * Reads the whole response body as UTF-8. A refused connection surfaces as IOException, which
     * the shutdown test relies on.
     */
    public static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(main.class).setup();
        activity = controller.get();
        controller.windowFocusChanged(true);
        local = "http://localhost:" + appweb.getport();
    }

    @After
    public void close() {
        // The last test destroys the activity itself, so teardown only destroys an activity that
        // is still alive.
        if (!activity.isDestroyed()) controller.destroy();
    }

    @Test
    public void launchStartsEngineAndLoadsItsPage() throws Exception {
        assertEquals(local, shadowOf(activity.webview).getLastLoadedUrl());
        // The engine port is asserted to be 6000 or above.
        assertTrue(appweb.getport() >= 6000);
        assertTrue(get(local).contains("<h1>UPS</h1>"));
        // The first poll of /message carries the start message queued at launch.
        assertTrue(get(local + "/message").contains("{\"fid\":\"start\"}"));
        // The permissions are requested together, in this order.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    private boolean open(String url) {
        // The proxy answers every method with the parsed Uri, so only calls that return a Uri,
        // such as getUrl, give a usable value.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        WebViewClient client = shadowOf(activity.webview).getWebViewClient();
        return client.shouldOverrideUrlLoading(activity.webview, request);
    }

    @Test
    public void linksOpenOutsideOrOnTheLocalEngine() {
        // A link ending in #external opens in another app through ACTION_VIEW, with the fragment
        // removed.
        assertTrue(open("https://www.example.org/a?b=1#external"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/a?b=1", view.getDataString());
        assertTrue(open("https://www.example.org/a?b=1#internal"));
        // A #internal link is loaded inside the engine's main.htm, with the URL minus its fragment
        // percent-encoded as the uri parameter.
        assertEquals(local + "/resource/main.htm?uri=https%3A%2F%2Fwww.example.org%2Fa%3Fb%3D1",
                shadowOf(activity.webview).getLastLoadedUrl());
        assertTrue(open("call:+8610086"));
        // call: and chat: numbers go to the engine's dial and chat pages, with the plus sign
        // encoded as %2B.
        assertEquals(local + "/call/dial.htm?number=%2B8610086", shadowOf(activity.webview).getLastLoadedUrl());
        assertTrue(open("chat:+8610086"));
        assertEquals(local + "/chat/chat.htm?number=%2B8610086", shadowOf(activity.webview).getLastLoadedUrl());
        // A link with neither fragment nor special scheme returns false, so the WebView loads it
        // itself.
        assertFalse(open("https://www.example.org/"));
    }

    /**
     * Records what the chrome client grants or denies, without touching any capture device.
     */
    static class Request extends PermissionRequest {
        final String origin;
        String[] granted;
        boolean denied;

        Request(String origin) {
            this.origin = origin;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void cameraAndMicrophoneOnlyForTheLocalPage() {
        WebChromeClient chrome = shadowOf(activity.webview).getWebChromeClient();
        Request mine = new Request(local);
        chrome.onPermissionRequest(mine);
        assertArrayEquals(mine.getResources(), mine.granted);
        // A different scheme and host on the same port as the engine must be denied and get
        // nothing granted.
        Request other = new Request("https://localhost.example.org:" + appweb.getport());
        chrome.onPermissionRequest(other);
        assertTrue(other.denied);
        assertNull(other.granted);
    }

    /** Robolectric has no system WebView; this stands in for its parse of the chooser's result. */
    private static Field webViewProvider() throws Exception {
        // Every provider call returns this Statics proxy. The proxy maps RESULT_OK to an array
        // holding the result intent's data, and any other result code to null.
        Object statics = Proxy.newProxyInstance(MainTest.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        // The static provider field is replaced by reflection, so the caller must set it back to
        // null when done.
        Field provider = WebViewFactory.class.getDeclaredField("sProviderInstance");
        provider.setAccessible(true);
        provider.set(null, Proxy.newProxyInstance(MainTest.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> statics));
        return provider;
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() throws Exception {
        Field provider = webViewProvider();
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> picked[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        WebChromeClient chrome = shadowOf(activity.webview).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(activity.webview, callback, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri file = Uri.parse("content://media/external/images/media/7");
        // A RESULT_OK pick hands the page exactly the chosen content Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);
        chrome.onShowFileChooser(activity.webview, callback, params);
        // Cancelling a second chooser delivers null, which overwrites the earlier pick.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
        // Clearing the field keeps the replaced provider from reaching later tests in this
        // process.
        provider.set(null, null);
    }

    private void ime(boolean visible) {
        InsetsController insets = activity.webview.getViewRootImpl().getInsetsController();
        // Copies the current insets state and sets a 300-pixel IME source along the bottom of the
        // root view, shown or hidden as asked. It then lets 400 ms of main-looper time run so the
        // layout change takes effect.
        InsetsState state = new InsetsState(insets.getState(), true);
        int height = activity.webview.getRootView().getHeight();
        state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
                .setFrame(new Rect(0, height - 300, activity.webview.getRootView().getWidth(), height))
                .setVisible(visible);
        insets.onStateChanged(state);
        ShadowLooper.idleMainLooper(400, MILLISECONDS);
    }

    @Test
    public void keyboardResizesThePage() {
        int root = activity.webview.getRootView().getHeight();
        ime(true);
        // With a 300-pixel keyboard, the WebView height becomes the root height minus 300, so 1920
        // becomes 1620. The page is also asked to scroll to its bottom.
        assertEquals(root - 300, activity.webview.getLayoutParams().height);
        assertTrue(ShadowScriptsWebView.scripts(activity.webview).contains("(function(){scrollToBottom?.()})();"));
        ime(false);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.webview.getLayoutParams().height);
    }

    @Test
    public void backgroundForegroundAndCloseReachEngineAndPage() throws Exception {
        String engine = local + "/message";
        get(engine);
        controller.pause();
        assertTrue(get(engine).contains("{\"fid\":\"background\"}"));
        // Clearing the recorded broadcasts makes the register broadcast sent on resume the first
        // one listed.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        controller.resume();
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        String foreground = get(engine);
        // The background message was already taken by the previous poll, so the foreground poll
        // must not repeat it.
        assertTrue(foreground.contains("{\"fid\":\"foreground\"}") && !foreground.contains("background"));
        List<String> scripts = ShadowScriptsWebView.scripts(activity.webview);
        assertTrue(scripts.contains("window.onForeground && window.onForeground()"));
        // Resuming also reports the current audio route, 0 here, as the last page script.
        assertTrue(scripts.get(scripts.size() - 1).contains("onSpeakerChanged(0)"));
        assertEquals("com.privizo.OPENPUSH.REGISTER",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        controller.pause().stop().destroy();
        // After full teardown the engine stops listening, so the poll fails and main.running is
        // back to 0.
        assertThrows(IOException.class, () -> get(engine));
        assertEquals(0, main.running);
    }
}
