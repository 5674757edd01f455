/*
 * Keeps a foreground service that holds one UDP socket to a push server and turns the server's
 * replies into broadcasts inside the app. A worker thread loops forever: without a device id it
 * asks for one, once the login deadline has passed it sends a login, and otherwise it waits on the
 * socket in slices of at most six seconds. Each reply is handled in readUDP. A reply can redirect
 * the server address, store a new device id, or clear all state on an error. It can also reset the
 * login deadline and URLs, or trigger an HTTP fetch whose messages are broadcast one by one.
 * Configuration lives in static fields mirrored to shared preferences, and a connectivity receiver
 * zeroes the deadline so the loop logs in again at once.
 */
package com.privizo.openpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushService extends Service {

    private static final String TAG = "openpush";

    /**
     * Preference file and keys that persist the server address, device id and both URLs; onCreate
     * reads them back into the static fields.
     */
    private static final String PREFS = "openpush_config";
    private static final String KEY_SERVER_ADDR = "server_addr";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_SEND_URL = "send_url";
    private static final String KEY_FETCH_URL = "fetch_url";


    /**
     * Action sent by stop(); onStartCommand stops the service on it instead of starting the loop.
     */
    private static final String ACTION_STOP = "com.privizo.OPENPUSH.STOP";

    private static final String NOTIFY_CHANNEL_SERVICE = "openpush_service";

    private static final String serverAddr_default = "push.example:6600";
    /**
     * Held as "host:port"; every sender and isFromServer split it on ':' and use port 6600 when no
     * port is given.
     */
    private static       String serverAddr;
    /**
     * Set to 1 when the device id or a URL changes, and back to 0 after the three values are saved
     * or after an error reply; gates saving config and sending the token.
     */
    private static       int    changed            = 0;
    private static       String deviceId           = null;
    private static       String serverFetchUrl     = null;
    private static       String serverSendUrl      = null;
    /**
     * Last nonzero message number seen; a reply repeating it does not start another fetch.
     */
    private static       int    last_message       = 0;

    /**
     * Epoch milliseconds; 0 makes the loop log in on its next pass. Written by the connectivity
     * receiver and by readUDP, and read by the worker thread.
     */
    private static volatile long loginTimeout = 0; //超过该时间则去登陆

    private PowerManager.WakeLock     wakeLock;
    private BroadcastReceiver         connectivityReceiver;
    private Thread                    mainThread;
    /**
     * Cleared only in onDestroy; the worker loop and restart() stop or skip restarting once it is
     * false.
     */
    private volatile boolean          running;
    /**
     * Created and bound by the worker thread; onDestroy closes it so a blocked receive returns at
     * once.
     */
    private DatagramSocket            udpSocket     = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Static fields are overwritten from storage each time the service is created.
        SharedPreferences preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        serverAddr = preferences.getString(KEY_SERVER_ADDR, serverAddr_default);
        deviceId = preferences.getString(KEY_DEVICE_ID, null);
        serverSendUrl = preferences.getString(KEY_SEND_URL, null);
        serverFetchUrl = preferences.getString(KEY_FETCH_URL, null);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "openpush:wakelock");
        // Not reference counted, so one release frees it no matter how often it was acquired.
        wakeLock.setReferenceCounted(false);

        createNotifyChannels();
        registerConnectivityReceiver();
        Log.e(TAG, "开始");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Called on every start command, since a service launched by startForegroundService must
        // enter the foreground promptly.
        startForegroundNotification();
        // Returns early while the worker is alive, so repeated start commands never create a
        // second loop.
        startMainLoop();

        // If the system kills the service it recreates it, possibly with a null intent, which the
        // check above allows for.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "结束");
        // Cleared first so the worker's finally block sees a stop, not a failure, and does not
        // schedule a restart.
        running = false;

        if (udpSocket != null && !udpSocket.isClosed()) {
            // Closing makes a blocked receive throw; readUDP logs it and the loop then exits
            // because running is false.
            try { udpSocket.close(); } catch (Exception ignored) {} finally { udpSocket = null; }
            try { Thread.sleep(1); } catch (InterruptedException ignored) { }
        }
        if (mainThread != null) {
            mainThread.interrupt();
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        unregisterConnectivityReceiver();
        super.onDestroy();
    }

    // ========== 通知 ==========

    private void createNotifyChannels() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Low importance keeps the ongoing notification quiet; recreating an existing channel id
        // on each create does not duplicate it.
        NotificationChannel serviceChannel = new NotificationChannel(
                NOTIFY_CHANNEL_SERVICE, "Push Service",
                NotificationManager.IMPORTANCE_LOW);
        serviceChannel.setShowBadge(false);
        nm.createNotificationChannel(serviceChannel);
    }

    private void startForegroundNotification() {
        String appName;
        PackageManager pm = getPackageManager();
        try {
            appName = pm.getApplicationLabel(pm.getApplicationInfo(getPackageName(), 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the log tag as the title if the app's own package cannot be looked up.
            appName = TAG;
        }
        Notification notification = new NotificationCompat.Builder(this, NOTIFY_CHANNEL_SERVICE)
                .setContentTitle(appName)
                .setContentText("正在运行")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        startForeground(1, notification);
    }

    // ========== 主循环（合并心跳+监听） ==========

    private void startMainLoop() {
        // A live worker means the loop already runs.
        if (mainThread != null && mainThread.isAlive()) return;
        running = true;

        mainThread = new Thread(() -> {
            try {
                // Created unbound so address reuse can be set before binding; port 0 lets the
                // system pick an ephemeral port, where server replies arrive.
                udpSocket = new DatagramSocket(null);
                udpSocket.setReuseAddress(true);
                udpSocket.bind(new InetSocketAddress(0));

                Log.v(TAG, "UDP on port " + udpSocket.getLocalPort());
                while (running) {
                    // With no id, request one and wait up to 6 s for the reply; this repeats each
                    // pass until a device_id arrives.
                    if (deviceId == null) {
                        sendGetDeviceId();
                        readUDP(6000);
                        continue;
                    }

                    // Negative once the deadline has passed; the deadline starts at 0, so the
                    // first pass after getting an id always logs in.
                    long remain = loginTimeout - System.currentTimeMillis();
                    if (remain < 0) {
                        sendLogin();
                        readUDP(6000);
                        continue;
                    }

                    Log.v(TAG, "remain " + remain);
                    // Example: with remain 20000 the loop waits 6000, then 6000, 6000 and 2000 ms,
                    // so a deadline zeroed by a network change is seen within 6 s.
                    readUDP(Math.min(remain, 6000)); // 分段等待，网络变化后及时重登
                    Log.v(TAG, "remain out");
                }
            } catch (Exception e) {
                Log.e(TAG, "main loop error: " + e.getMessage());
            } finally {
                if (udpSocket != null && !udpSocket.isClosed()) {
                    try { udpSocket.close(); } catch (Exception ignored) {} finally { udpSocket = null; }
                }
                // Any failure while still running, such as a bind error, leads to a delayed new
                // loop.
                if (running) {
                    restart();
                }
            }
        });
        mainThread.setDaemon(true);
        mainThread.start();
    }

    /**
     * Waits 2 s on its own thread before starting a new loop. If the loop is still not alive
     * afterwards and the service is running, it schedules itself again.
     */
    private void restart() {
        new Thread(() -> {
            try {
                Log.v(TAG, "延时 2s 后重启");
                Thread.sleep(2000);
                if (running) startMainLoop();
            } catch (InterruptedException e) {
                Log.e(TAG, "重启延迟被中断");
            } finally {
                if (running && !mainThread.isAlive()) restart();
            }
        }).start();
    }

    // ========== UDP 消息 ==========
    private void sendGetDeviceId() {
        try {
            // Example: "h:7000" gives host h and port 7000, and "h" alone gives port 6600. A
            // non-numeric port throws, is logged, and nothing is sent.
            String[] parts = serverAddr.split(":");
            String host = parts[0];
            int port = parts.length > 1 ? Integer.parseInt(parts[1]) : 6600;

            JSONObject packet = new JSONObject();
            packet.put("action", "get_device_id");

            byte[] data = packet.toString().getBytes("UTF-8");
            DatagramPacket dp = new DatagramPacket(data, data.length,
                    InetAddress.getByName(host), port);
            udpSocket.send(dp);
        } catch (Exception e) {
            Log.e(TAG, "sendGetDeviceId error: " + e.getMessage());
        }
    }
    private void sendLogin() {
        try {
            String[] parts = serverAddr.split(":");
            String host = parts[0];
            int port = parts.length > 1 ? Integer.parseInt(parts[1]) : 6600;

            JSONObject packet = new JSONObject();
            packet.put("action", "login");
            // Login carries the current device id; the server's reply sets the next deadline and
            // the URLs.
            packet.put("device_id", deviceId);

            byte[] data = packet.toString().getBytes("UTF-8");
            DatagramPacket dp = new DatagramPacket(data, data.length,
                    InetAddress.getByName(host), port);
            udpSocket.send(dp);
        } catch (Exception e) {
            Log.e(TAG, "sendLogin error: " + e.getMessage());
        }
    }
    private void readUDP(long waitMs) {
        try {
            // A timeout of 0 would block forever, so a remain of exactly 0 becomes a 100 ms wait
            // instead.
            udpSocket.setSoTimeout((int) Math.max(waitMs, 100)); // 至少 100ms
            // Datagrams longer than 1024 bytes are cut off, which makes the JSON parse below fail
            // and be logged.
            byte[] buf = new byte[1024];
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                udpSocket.receive(dp);
            } catch (SocketTimeoutException e) {
                // 超时，正常
                return;
            }
            // Only datagrams whose source matches the configured host and port are handled.
            if (!isFromServer(dp)) {
                Log.w(TAG, "readUDP ignore packet from " + dp.getAddress() + ":" + dp.getPort());
                return;
            }
            String raw = new String(dp.getData(), 0, dp.getLength(), "UTF-8");
            Log.v(TAG, "readUDP recv: " + raw);

            JSONObject json = new JSONObject(raw);

            // 重定向
            String redirect = json.optString("redirect", null);
            if (redirect != null && !redirect.isEmpty()) {
                // A redirect wins over every other field in the same reply; the new address is
                // persisted and used by the next send and the next source check.
                serverAddr = redirect;
                getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putString(KEY_SERVER_ADDR, serverAddr).apply();
                return;
            }

            // 获取新 device_id
            String newDeviceId = json.optString("device_id", null);
            if (newDeviceId != null && !newDeviceId.isEmpty()) {
                // Not persisted yet; because changed becomes 1, it is saved with the URLs after
                // the first login reply that brings both.
                deviceId = newDeviceId;
                changed = 1;
                return;
            }

            if (deviceId != null) {
                // 错误响应
                String err = json.optString("error", null);
                if (err != null && !err.isEmpty()) {
                    // An error wipes the id and URLs from memory and storage, so the loop goes
                    // back to requesting a new id.
                    deviceId = null;
                    serverSendUrl = null;
                    serverFetchUrl = null;

                    getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit()
                            .remove(KEY_DEVICE_ID)
                            .remove(KEY_SEND_URL)
                            .remove(KEY_FETCH_URL)
                            .apply();
                    changed = 0;
                    return;
                }

                // 登陆响应
                int timeout = json.optInt("timeout", -1);
                if (timeout > 0) {
                    // Renews before expiry: a timeout of 300 gives a deadline 240000 ms away, 80%
                    // of 300 seconds.
                    loginTimeout = System.currentTimeMillis() + (timeout * 800L); //80%

                    String fetchUrl = json.optString("fetch_url", null);
                    String sendUrl = json.optString("send_url", null);

                    // A URL missing from the reply keeps the current value; only a different value
                    // marks a change.
                    if (fetchUrl != null && ! fetchUrl.equals(serverFetchUrl)) {
                        serverFetchUrl = fetchUrl;
                        changed = 1;
                    }

                    if (sendUrl != null && ! sendUrl.equals(serverSendUrl)) {
                        serverSendUrl = sendUrl;
                        changed = 1;
                    }

                    Log.v(TAG, "changed = " + changed);
                    Log.v(TAG, "deviceId = " + deviceId);
                    Log.v(TAG, "serverSendUrl = " + serverSendUrl);
                    Log.v(TAG, "serverFetchUrl = " + serverFetchUrl);

                    // 保存
                    if (changed > 0 && deviceId != null && serverSendUrl != null && serverFetchUrl != null) {
                        Log.v(TAG, "save config");
                        getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .edit()
                                .putString(KEY_DEVICE_ID, deviceId)
                                .putString(KEY_SEND_URL, serverSendUrl)
                                .putString(KEY_FETCH_URL, serverFetchUrl)
                                .apply();
                        changed = 0;
                        sendTokenToHost(this);
                    }
                    return;
                }

                // message 通知：有新消息，去 fetch_url 拉取
                int message = json.optInt("message", 0);
                // Checked only when the reply has no timeout, since a login reply returns earlier.
                if (message != 0 && message != last_message) {
                    last_message = message;
                    Log.v(TAG, "get new message");
                    handleMessage();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "readUDP error: " + e.getMessage());
        }
    }

    private boolean isFromServer(DatagramPacket dp) {
        try {
            String[] parts = serverAddr.split(":");
            int port = parts.length > 1 ? Integer.parseInt(parts[1]) : 6600;
            // The port is compared first, then the host name is resolved on every packet and any
            // of its addresses is accepted.
            if (dp.getPort() != port || dp.getAddress() == null) return false;
            for (InetAddress addr : InetAddress.getAllByName(parts[0])) {
                if (addr.equals(dp.getAddress())) return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "isFromServer error: " + e.getMessage());
        }
        return false;
    }

    // ========== fetch_url 拉取消息 ==========

    private void handleMessage() {
        // Needs both a device id and a fetch URL; otherwise the notice is dropped, although
        // last_message was already updated.
        if (deviceId == null || serverFetchUrl == null) return;
        HttpURLConnection conn = null;
        try {
            if (!wakeLock.isHeld()) {
                // Keeps the CPU awake for up to 30 s during the fetch; the lock expires by itself
                // or is released in onDestroy.
                wakeLock.acquire(30 * 1000L);
            }

            String url = serverFetchUrl;
            // A URL that already has a query gets "&device_id=…", otherwise "?device_id=…", with
            // the id URL-encoded.
            url += (url.contains("?") ? "&" : "?") + "device_id=" + URLEncoder.encode(deviceId, "UTF-8");

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // Any status other than 200 is ignored without a log.
            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                String body = sb.toString().trim();
                // The body must be a JSON array of objects; an empty body or "[]" means nothing
                // new, and each element is broadcast on its own.
                if (!body.isEmpty() && !body.equals("[]")) {
                    JSONArray messages = new JSONArray(body);
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject msg = messages.getJSONObject(i);
                        deliverMessage(msg);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "fetch error: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void deliverMessage(JSONObject msg) throws Exception {
        // Broadcast only to this app's package, with the message object as a JSON string extra.
        Intent intent = new Intent("com.privizo.OPENPUSH.MESSAGE");
        intent.setPackage(getPackageName());
        intent.putExtra("message", msg.toString());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
    }

    // ========== 发送 Token ==========

    public static void sendTokenToHost(Context context) {
        if (deviceId == null || serverSendUrl == null) return;
        // Example: device id "abc" gives token "abc.001".
        String token = deviceId + ".001";
        Intent intent = new Intent("com.privizo.OPENPUSH.MESSAGE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("token", token);
        intent.putExtra("server", serverSendUrl);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

    // ========== 网络变化 ==========

    private void registerConnectivityReceiver() {
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Zeroing the deadline makes the loop log in again within at most one 6 s wait.
                loginTimeout = 0; //网络变化立即重连
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            // Unregistering a receiver that is not registered throws; that case is ignored here.
            try { unregisterReceiver(connectivityReceiver); } catch (Exception ignored) {}
            connectivityReceiver = null;
        }
    }

    // ========== 静态 API ==========

    public static void start(Context context) {
        // onStartCommand then calls startForeground, as a foreground service start requires.
        context.startForegroundService(new Intent(context, PushService.class));
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(ACTION_STOP);
        // Delivered through onStartCommand, which calls stopSelf when it sees this action.
        context.startService(intent);
    }
}
