/*
 * Checks the JavaScript bridge the activity registers as Android by calling its methods directly.
 * Results are read from the page scripts that ShadowScriptsWebView records, or from the state kept
 * by Robolectric's speech, audio and content-resolver shadows. The tests cover dictation results,
 * speech queueing, audio route switching, saving app files to the media store, and the purchase
 * results posted to the aiframe page.
 */
package com.drarovio.ups;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.privizo.openpush.PushServiceTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScriptsWebView.class)
public class JSBridgeTest {
    private ActivityController<main> controller;
    private main activity;
    private JSBridge bridge;
    private List<String> scripts;

    @Before
    public void launch() {
        // Setup, window focus and ten seconds of main-looper time let the startup scripts run. The
        // list is then cleared, so each test sees only the scripts it caused.
        controller = Robolectric.buildActivity(main.class).setup();
        activity = controller.get();
        controller.windowFocusChanged(true);
        bridge = (JSBridge) shadowOf(activity.webview).getJavascriptInterface("Android");
        ShadowLooper.idleMainLooper(10, SECONDS);
        scripts = ShadowScriptsWebView.scripts(activity.webview);
        scripts.clear();
    }

    @After
    public void close() {
        controller.destroy();
    }

    private String last() {
        return scripts.get(scripts.size() - 1);
    }

    /**
     * Wraps one text in the result list that a recognizer hands to its listener.
     */
    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    @Test
    public void dictationSendsPartialFinalAndErrorResults() {
        bridge.asrStart();
        shadowOf(Looper.getMainLooper()).idle();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(first).triggerOnPartialResults(results("it's"));
        shadowOf(first).triggerOnResults(results("it's done"));
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(Looper.getMainLooper()).idle();
        // Partial results end in false and final ones in true, while an error is reported as an
        // empty final result. The apostrophe is escaped because the text sits inside a
        // single-quoted JavaScript string.
        assertEquals(List.of("asrResult('it\\'s',false)", "asrResult('it\\'s done',true)", "asrResult('',true)"), scripts);

        bridge.asrStop();
        bridge.asrStart();
        shadowOf(Looper.getMainLooper()).idle();
        // After stop, a new start creates a fresh recognizer instead of reusing the first one.
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void speechStartsWhenReadyFlushesOrQueuesAndStops() {
        bridge.ttsStart(1.5f, 0.8f);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech shadow = shadowOf(tts);
        // Text spoken before the engine reports SUCCESS is dropped, as the final spoken list
        // shows.
        bridge.speak("too early");
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        bridge.speak("one");
        // speak flushes anything already queued, while speakQueue adds its text behind it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadow.getQueueMode());
        bridge.speakQueue("two");
        assertEquals(TextToSpeech.QUEUE_ADD, shadow.getQueueMode());
        // Empty text is never passed to the engine.
        bridge.speak("");
        assertEquals(List.of("one", "two"), shadow.getSpokenTextList());
        bridge.ttsStop();
        assertTrue(shadow.isShutdown());
    }

    @Test
    public void audioRouteIsSwitchedAndReported() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        ShadowAudioManager shadow = shadowOf(audio);
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        // Both devices are offered, so the bridge can pick either one for communication.
        shadow.setAvailableCommunicationDevices(List.of(speaker, headset));

        // Connecting the Bluetooth headset is reported to the page as route 2 without any call
        // from the page.
        shadow.addOutputDevice(headset, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last().contains("onSpeakerChanged(2)"));
        assertTrue(bridge.isBluetoothConnected());

        bridge.set_speaker(1);
        // The route change and its report are asserted only after 200 ms of main-looper time have
        // run.
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals(speaker, audio.getCommunicationDevice());
        assertTrue(last().contains("onSpeakerChanged(1)"));
        assertEquals(1, bridge.getCurrentSpeaker());

        // Route 0 chooses the headset while one is available, and the bridge then reports 2 rather
        // than 0.
        bridge.set_speaker(0);
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals(headset, audio.getCommunicationDevice());
        assertEquals(2, bridge.getCurrentSpeaker());
    }

    @Test
    public void albumGetsPicturesAndVideosOnlyFromTheFilesFolder() throws Exception {
        File dir = new File(activity.getFilesDir(), "shots");
        dir.mkdirs();
        Files.write(new File(dir, "a.JPG").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(dir, "b.mp4").toPath(), new byte[]{4});
        Files.write(new File(dir, "c.txt").toPath(), new byte[]{5});
        Files.write(new File(activity.getFilesDir().getParentFile(), "d.jpg").toPath(), new byte[]{6});
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The shadow resolver is expected to give the first and second inserts ids 1 and 2, so
        // these two streams receive the copied image and video bytes.
        resolver.registerOutputStream(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), copy);
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        resolver.registerOutputStream(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("2").build(), video);

        bridge.save_album("shots/a.JPG");
        bridge.save_album("shots/b.mp4");
        // A missing file, a path that leaves the files folder through .., and a non-media
        // extension must each fail without inserting a row.
        for (String name : new String[]{"shots/none.jpg", "../d.jpg", "shots/c.txt"}) bridge.save_album(name);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new byte[]{1, 2, 3}, copy.toByteArray());
        assertArrayEquals(new byte[]{4}, video.toByteArray());
        ContentValues picture = resolver.getInsertStatements().get(0).getContentValues();
        // The upper-case .JPG extension still maps to image/jpeg and the Pictures folder, and the
        // video goes to Movies.
        assertEquals("image/jpeg", picture.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_PICTURES, picture.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(Environment.DIRECTORY_MOVIES,
                resolver.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(2, resolver.getInsertStatements().size());
        // Each call reports exactly once, in call order, through a javascript: URL rather than a
        // bare script.
        assertEquals(List.of("javascript:onSaveAlbumResult(true)", "javascript:onSaveAlbumResult(true)",
                "javascript:onSaveAlbumResult(false)", "javascript:onSaveAlbumResult(false)",
                "javascript:onSaveAlbumResult(false)"), scripts);
    }

    /**
     * Waits for the postMessage script that carries the event and cuts out its quoted first
     * argument. It unquotes that argument by reading it as the string value m of a small JSON
     * object. For example, aiframe.contentWindow.postMessage("{\"alipay_result\":{}}", '*');
     * yields {"alipay_result":{}}, and the alipay_result object is returned.
     */
    private JSONObject pageMessage(String event) throws Exception {
        String prefix = "aiframe.contentWindow.postMessage(";
        PushServiceTest.await(() -> scripts.stream().anyMatch(s -> s.startsWith(prefix) && s.contains(event)));
        String script = scripts.stream().filter(s -> s.contains(event)).findFirst().get();
        String quoted = script.substring(prefix.length(), script.lastIndexOf(", '*');"));
        return new JSONObject(new JSONObject("{\"m\":" + quoted + "}").getString("m")).getJSONObject(event);
    }

    @Test
    public void playPurchaseWithoutStoreReportsProductsFailed() throws Exception {
        bridge.getProducts("[\"coins_100\"]");
        // With no store connection, the product query ends in iap_products_failed carrying error
        // 1.
        assertEquals(1, pageMessage("iap_products_failed").getInt("error"));
    }

    @Test
    public void alipayOutcomeReachesThePageUnpaid() throws Exception {
        // This order string cannot complete a payment, so the test only expects a resultStatus
        // other than 9000.
        bridge.alipay_buy("app_id=2021000000000000&biz_content=%7B%7D&method=alipay.trade.app.pay");
        JSONObject result = pageMessage("alipay_result");
        assertTrue(result.has("resultStatus"));
        assertNotEquals("9000", result.getString("resultStatus"));
    }
}
