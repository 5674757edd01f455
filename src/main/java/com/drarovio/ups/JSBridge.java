/*
 * Gives the page in the WebView native features through its @JavascriptInterface methods: speech
 * recognition, text-to-speech, switching the call audio route between earpiece, speaker and
 * Bluetooth, saving app files to the gallery, in-app billing and Alipay. Results go back by
 * evaluating JavaScript on the UI thread (asrResult, onSpeakerChanged, onSaveAlbumResult), while
 * WebView invokes the bridge methods on its own background thread. The activity must call init
 * before onResume, onDestroy or any audio call, because audioManager is only assigned there. The
 * recognizer, TTS engine, billing and Alipay managers are created lazily on first use, and
 * onDestroy releases the audio mode, callback, recognizer and engine.
 */
package com.drarovio.ups;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

public class JSBridge {

    // =========================================================
    // 1. 常量定义
    // =========================================================
    private static final int AUDIO_ROUTE_EARPIECE  = 0;
    /**
     * These route codes are shared with the page: onSpeakerChanged receives them,
     * getCurrentSpeaker returns them and set_speaker accepts them, so the page must use the same
     * 0, 1 and 2.
     */
    private static final int AUDIO_ROUTE_SPEAKER   = 1;
    private static final int AUDIO_ROUTE_BLUETOOTH = 2;

    // =========================================================
    // 2. 成员变量
    // =========================================================
    private main activity = null; // 主活动实例

    // 音频
    private AudioManager audioManager;              // 音频管理器
    /**
     * Kept in a field so that onDestroy can unregister the same callback instance.
     */
    private AudioDeviceCallback audioDeviceCallback;// 音频设备回调

    // 内购
    private BillingManager billing = null;             // 内购管理器实例

    // 支付宝
    private AlipayManager alipayManager = null;   // 支付宝管理器

    // TTS
    private TextToSpeech tts = null;             // TTS引擎
    /**
     * TextToSpeech starts asynchronously, so this turns true only in the init listener after
     * SUCCESS, and speak or speakQueue calls made before that are dropped.
     */
    private boolean ttsReady = false;

    // 听写
    private Intent mRecognizerIntent;
    /**
     * Null until the first asrStart; asrStop destroys it and sets it back to null, so the next
     * session builds a new recognizer.
     */
    private SpeechRecognizer mSpeechRecognizer = null;

    /**
     * Cached route, written only on the UI thread by checkAndNotifyAudioRoute; getCurrentSpeaker
     * returns it, so it can lag a real change until the delayed check runs.
     */
    private int routeType = AUDIO_ROUTE_EARPIECE;

    // =========================================================
    // 3. 构造函数
    // =========================================================
    public JSBridge(main m) {
        activity = m;
    }

    /**
     * Must run before any other audio method, which use audioManager without a null check.
     */
    public void init() {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setupAudioDeviceCallback();
    }

    public void onResume(){
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The 100 ms delay lets the mode change settle before the route is read and reported to
        // the page.
        activity.webview.postDelayed(() -> checkAndNotifyAudioRoute(), 100);
    }

    public void onDestroy(){
        audioManager.setMode(AudioManager.MODE_NORMAL);

        // 对于音频来说，再次启动应用后不要再接受之前的回调，防止无谓的设置。
        if (audioDeviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
        }

        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
        }
        
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    // =========================================================
    // 4. 语音听写
    // =========================================================
    private void initSpeechRecognizer() {
        // SpeechRecognizer must be created on the main thread; the bridge thread waits for it.
        FutureTask<SpeechRecognizer> task = new FutureTask<>(() -> {
            // Runs on the UI thread; the listener is attached before the recognizer is handed
            // back.
            SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(new MyRecognitionListener());
            return recognizer;
        });
        activity.runOnUiThread(task);
        try {
            // get blocks the bridge thread until the UI thread has run the task; on failure the
            // field stays null and no intent is built, so asrStart returns without starting.
            mSpeechRecognizer = task.get();
        } catch (Exception e) {
            return;
        }
        mRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Partial results make onPartialResults fire, sending interim text to the page with
        // isFinal false.
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    }

    class MyRecognitionListener implements RecognitionListener {
        @Override
        public void onResults(Bundle results) {
            // Only the first hypothesis is sent, marked final.
            ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (data != null && !data.isEmpty()) {
                // 语音识别的结果可能有多个，只取第一个发送给网页
                sendResultToJS(data.get(0), true);
            }
        }

        @Override public void onReadyForSpeech(Bundle params) {}
        @Override
        public void onBeginningOfSpeech() { }
        @Override
        public void onRmsChanged(float rmsdB) {}
        @Override
        public void onBufferReceived(byte[] buffer) {}
        @Override
        public void onEndOfSpeech() { }

        /**
         * The page gets an empty final result, the same signal as when startListening throws, so
         * it cannot tell a failure from silence.
         */
        @Override
        public void onError(int error) {
            // 识别失败，ERROR是识别失败的错误码
            sendResultToJS("", true);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            // 部分结果，一般只取第一个数据，当用户一边说话一边识别时会实时调用此方法
            ArrayList<String> data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (data != null && !data.isEmpty()) {
                sendResultToJS(data.get(0), false);
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {}
    }

    @JavascriptInterface
    public void asrStart() {
        // Checked twice because initSpeechRecognizer can leave the field null when creation fails.
        if (mSpeechRecognizer == null) initSpeechRecognizer();
        if (mSpeechRecognizer == null) {
            return;
        }

        activity.runOnUiThread(()->{
            try {
                // startListening is called on the UI thread; any exception is reported to the page
                // as an empty final result.
                mSpeechRecognizer.startListening(mRecognizerIntent);
            }catch (Exception e){
                // 发生了错误
                sendResultToJS("", true);
            }
        });
    }

    @JavascriptInterface
    public void asrStop() {
        // This check runs on the bridge thread, while the nulling below happens later on the UI
        // thread.
        if (mSpeechRecognizer == null) return;

        activity.runOnUiThread(()->{
            // The recognizer is stopped and destroyed, not kept, so each asrStart after a stop
            // creates and configures a fresh one.
            mSpeechRecognizer.stopListening();
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        });
    }

    private void sendResultToJS(String text, boolean isFinal) {
        activity.runOnUiThread(()->{
            // 转义单引号和双引号，防止 JS 语法报错
            String safeText = text.replace("'", "\\'").replace("\"", "\\\"");
            // For example, text It's with isFinal false becomes asrResult('It\'s',false).
            String jsCode = "asrResult('" + safeText + "'," + (isFinal ? "true" : "false") + ")";
            activity.webview.evaluateJavascript(jsCode, null);
        });
    }

    // =========================================================
    // 5. TTS语音合成
    // =========================================================
    @JavascriptInterface
    public void ttsStart(float speed, float pitch) {
        // Any previous engine is shut down first, so each call builds a fresh engine with the new
        // rate and pitch, and ttsReady stays false until its listener reports success.
        ttsStop();
        tts = new TextToSpeech(activity.getApplicationContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                Log.v("applog", "TTS 初始化成功");

                // In the TextToSpeech API 1.0 is the normal rate and pitch, so speed 1.5 speaks
                // half again as fast.
                tts.setSpeechRate(speed);
                tts.setPitch(pitch);

                ttsReady = true;
            } else {
                Log.v("applog", "TTS 初始化失败");
            }
        });
    }

    @JavascriptInterface
    public void ttsStop(){
        if (tts == null) return;
        tts.stop();
        tts.shutdown();
        tts = null;
        ttsReady = false;
    }

    @JavascriptInterface
    public void speak(String text) {
        // Calls made before the engine is ready, after ttsStop, or with empty text are ignored,
        // with nothing reported to the page.
        if (tts == null || !ttsReady || text == null || text.isEmpty()) {
            return;
        }

        // QUEUE_FLUSH = 立即播放，清空之前的队列
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), "tts");
    }

    @JavascriptInterface
    public void speakQueue(String text) {
        if (tts == null || !ttsReady || text == null || text.isEmpty()) {
            return;
        }

        // QUEUE_ADD = 加入队列末尾，等之前的内容播放完再播放
        tts.speak(text, TextToSpeech.QUEUE_ADD, new Bundle(), "tts");
    }

    // =========================================================
    // 6. 音频设备管理
    // =========================================================
    private void setupAudioDeviceCallback() {
        // Reacts only to Bluetooth devices; the break means several Bluetooth devices in one event
        // still trigger a single route check.
        audioDeviceCallback = new AudioDeviceCallback() {

            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                for (AudioDeviceInfo device : addedDevices) {
                    if (isBluetoothDevice(device)) {
                        Log.v("applog", "蓝牙设备已连接");
                        checkAndNotifyAudioRoute();
                        break;
                    }
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                for (AudioDeviceInfo device : removedDevices) {
                    if (isBluetoothDevice(device)) {
                        Log.v("applog", "蓝牙设备已断开");
                        checkAndNotifyAudioRoute();
                        break;
                    }
                }
            }
        };

        // A null handler means the callbacks arrive on the main looper.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
    }

    private boolean isBluetoothDevice(AudioDeviceInfo device) {
        int type = device.getType();
        // SCO carries call audio and A2DP media audio; either type counts as Bluetooth.
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
    }

    private boolean isBluetoothHeadsetConnected() {
        // Only output devices are checked, so a Bluetooth microphone alone does not count.
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : devices) {
            if (isBluetoothDevice(device)) {
                return true;
            }
        }
        return false;
    }

    private int getCurrentAudioRouteType() {
        // On Android 12 and later the chosen communication device decides; any type that is
        // neither Bluetooth nor the built-in speaker, such as a wired headset, maps to earpiece
        // (0). With no device chosen, the checks below apply.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            AudioDeviceInfo commDevice = audioManager.getCommunicationDevice();
            if (commDevice != null) {
                if (isBluetoothDevice(commDevice)) {
                    return AUDIO_ROUTE_BLUETOOTH;
                } else if (commDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    return AUDIO_ROUTE_SPEAKER;
                } else {
                    return AUDIO_ROUTE_EARPIECE;
                }
            }
        }

        // Speakerphone is checked before Bluetooth, and Bluetooth is reported whenever any
        // Bluetooth output is connected, even if audio is not routed to it.
        if (audioManager.isSpeakerphoneOn()) {
            return AUDIO_ROUTE_SPEAKER;
        }
        if (isBluetoothHeadsetConnected()) {
            return AUDIO_ROUTE_BLUETOOTH;
        }
        return AUDIO_ROUTE_EARPIECE;
    }

    private void checkAndNotifyAudioRoute() {
        activity.runOnUiThread(() -> {
            routeType = getCurrentAudioRouteType();

            // The typeof guard keeps pages that lack onSpeakerChanged from raising an error.
            String js = "javascript:if(typeof onSpeakerChanged === 'function'){" +
                    "onSpeakerChanged(" + routeType + ");" +
                    "}";
            activity.webview.evaluateJavascript(js, null);
        });
    }

    @JavascriptInterface
    public void set_speaker(int speaker) {
        activity.runOnUiThread(() -> {
            // Communication mode is set again before routing, in case it was changed after init or
            // onResume.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (speaker == AUDIO_ROUTE_SPEAKER) {
                    // If no built-in speaker is listed, the false result is ignored and the route
                    // stays as it was.
                    setCommunicationDeviceByType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                } else {
                    // Any value other than speaker means earpiece or Bluetooth: a connected
                    // headset that can take calls is preferred, otherwise the default
                    // communication device is restored.
                    if (!isBluetoothHeadsetConnected()
                            || !setCommunicationDeviceByType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
                        audioManager.clearCommunicationDevice();
                    }
                }
            } else {
                // Below Android 12 routing uses speakerphone and SCO flags; turning the speaker on
                // also ends any active SCO link.
                if (speaker == AUDIO_ROUTE_SPEAKER) {
                    audioManager.setSpeakerphoneOn(true);
                    if (audioManager.isBluetoothScoOn()) {
                        audioManager.setBluetoothScoOn(false);
                        audioManager.stopBluetoothSco();
                    }
                } else {
                    audioManager.setSpeakerphoneOn(false);
                    if (isBluetoothHeadsetConnected()) {
                        try {
                            // A failure to start SCO is ignored, leaving speakerphone off so audio
                            // falls back to the earpiece.
                            audioManager.startBluetoothSco();
                            audioManager.setBluetoothScoOn(true);
                        } catch (Exception e) {}
                    }
                }
            }

            // After 200 ms the route actually applied is read and sent to the page, which may
            // differ from the one requested.
            activity.webview.postDelayed(() -> checkAndNotifyAudioRoute(), 200);
        });
    }

    private boolean setCommunicationDeviceByType(int type) {
        // This API exists only from Android 12; it is called only from that branch of set_speaker.
        List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == type) {
                // Only the first matching device is used; with no match the current route is left
                // unchanged and false is returned.
                audioManager.setCommunicationDevice(device);
                return true;
            }
        }
        return false;
    }

    @JavascriptInterface
    public int getCurrentSpeaker() {
        // Returns the cached value rather than querying the system.
        return routeType;
    }

    @JavascriptInterface
    public boolean isBluetoothConnected() {
        // Unlike getCurrentSpeaker, this queries the connected outputs on each call.
        return isBluetoothHeadsetConnected();
    }

    // =========================================================
    // 7. 相册保存
    // =========================================================
    @JavascriptInterface
    public void save_album(String filename) {
        // The name is taken as relative to the app's internal files directory.
        String sourcePath = activity.getFilesDir() + "/" + filename;

        boolean success = false;

        try {
            // ---------- 构造源 ----------
            File sourceFile = new File(sourcePath);
            // Canonical paths reject names such as ../x.jpg that resolve outside the files
            // directory; if canonicalization throws, the catch below reports false.
            if (!isInsideDir(activity.getFilesDir(), sourceFile)) {
                save_album_callback(false);
                return;
            }
            if (!sourceFile.exists()) {
                save_album_callback(false);
                return;
            }

            // ---------- 确定 MIME ----------
            String mimeType = getMimeType(filename);
            if (mimeType == null) {
                save_album_callback(false);
                return;
            }

            // ---------- ContentValues ----------
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

            // Android 10+ 分区存储
            if (mimeType.startsWith("video/")) {
                // RELATIVE_PATH is honoured from Android 10; videos go to Movies, everything else
                // to Pictures.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        android.os.Environment.DIRECTORY_MOVIES);
            } else {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        android.os.Environment.DIRECTORY_PICTURES);
            }

            // ---------- 插入 MediaStore ----------
            ContentResolver resolver = activity.getContentResolver();
            // The collection follows the same video/ test as the folder above.
            Uri targetUri = resolver.insert(
                    mimeType.startsWith("video/")
                            ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
            );

            // A null insert result leaves success false without throwing.
            if (targetUri != null) {
                // ---------- 拷贝文件 ----------
                try (OutputStream os = resolver.openOutputStream(targetUri);
                     FileInputStream fis = new FileInputStream(sourceFile)) {

                    // Copies in 8 KB chunks until read returns -1 at end of file.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = fis.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }

                // Set only after try-with-resources has closed both streams without an exception.
                success = true;
            }

        } catch (Exception e) {
            Log.v("applog", "保存到相册失败", e);
        }

        // Every path reaches the page exactly once: the early returns call the callback
        // themselves, and all other paths, including exceptions, end here.
        save_album_callback(success);
    }

    private boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator stops a sibling such as files2 from matching the prefix and
        // excludes the directory itself.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void save_album_callback(boolean success) {
        activity.runOnUiThread(() -> {
            // The boolean is written into the script as true or false.
            activity.webview.evaluateJavascript(
                    "javascript:onSaveAlbumResult(" + success + ")", null);
        });
    }

    private String getMimeType(String filename) {
        // The last dot is used, so a.b.PNG gives png and image/png; photo. gives an empty
        // extension and null.
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex == -1) return null;

        String extension = filename.substring(dotIndex + 1).toLowerCase();
        switch (extension) {
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "png":  return "image/png";
            case "gif":  return "image/gif";
            case "webp": return "image/webp";
            case "bmp":  return "image/bmp";
            case "mp4":  return "video/mp4";
            case "mov":  return "video/quicktime";
            case "mkv":  return "video/x-matroska";
            case "webm": return "video/webm";
            case "3gp":  return "video/3gpp";
            default:     return null;
        }
    }

    // =========================================================
    // 8. 应用内购接口
    // =========================================================
    /**
     * 查询商品信息
     *
     * @param productIdsJson 商品ID数据
     */
    @JavascriptInterface
    public void getProducts(String productIdsJson) {
        Log.v("applog","JS getProducts");

        // 延迟初始化 BillingManager
        if (billing == null) {
            // Only getProducts creates the billing manager.
            billing = new BillingManager(activity);
        }

        billing.getProducts(productIdsJson);
    }

    /**
     * 发起购买
     *
     * @param productId 商品ID
     */
    @JavascriptInterface
    public void buy(String productId) {
        Log.v("applog","JS buy");
        // Precondition: getProducts must have run first, because billing is created only there.
        billing.buy(productId);
    }

    /**
     * 检查是否有未完成的购买
     */
    @JavascriptInterface
    public void checkPending() {
        Log.v("applog","JS checkPending");

        // Does nothing until getProducts has created the billing manager.
        if(billing != null){
            billing.checkPendingPurchases();
        }
    }


    // =========================================================
    // 9. 阿里支付宝
    // =========================================================
    @JavascriptInterface
    public void alipay_buy(String orderInfo) {
        Log.v("applog", "alipay_buy called: " + orderInfo);

        // 延迟初始化，仅在需要支付宝时才创建
        if (alipayManager == null) {
            // Created once and reused for later payments.
            alipayManager = new AlipayManager(activity);
        }

        alipayManager.pay(orderInfo);
    }



}
