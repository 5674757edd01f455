/*
 * Starts an Alipay payment for the order string on a worker thread. The result map is then posted
 * to the page's aiframe as a JSON string of the form {"alipay_result":{...}}.
 */
package com.drarovio.ups;

import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONObject;

public class AlipayManager {
    private final main activity;

    public AlipayManager(main activity) {
        this.activity = activity;
    }

    // 支付宝的 payV2 会阻塞，必须在子线程调用；结果原样交给网页
    public void pay(String orderInfo) {
        new Thread(() -> {
            Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
            Log.v("applog", "alipay result: " + result);
            String msg = "{\"alipay_result\":" + new JSONObject(result) + "}";
            // The WebView is only touched on the UI thread. JSONObject.quote turns the JSON text
            // into a JavaScript string literal.
            activity.runOnUiThread(() -> {
                String js = "aiframe.contentWindow.postMessage(" + JSONObject.quote(msg) + ", '*');";
                activity.webview.evaluateJavascript(js, null);
            });
        }).start();
    }
}
