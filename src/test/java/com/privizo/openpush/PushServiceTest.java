/*
 * Tests the push service against a push server in this process, and against raw UDP sockets that
 * the test answers by hand. The first test follows boot, device id, login, token broadcast, a
 * single message delivery and stopping. The second scripts the server's error, redirect and login
 * replies packet by packet. The static helpers for the server, the service's preferences, polling
 * and HTTP posting are shared with MessageTest.
 */
package com.privizo.openpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private static PushServer server;

    /** One push server for all tests: PushService keeps the last message number in a static field. */
    public static PushServer server() throws Exception {
        // Created on first use and kept for later tests and classes.
        if (server == null) server = new PushServer();
        return server;
    }

    public static SharedPreferences config() {
        // These preferences hold server_addr, device_id and send_url, and the tests both seed and
        // read them.
        return RuntimeEnvironment.getApplication().getSharedPreferences("openpush_config", Context.MODE_PRIVATE);
    }

    /** Creates and starts the service; its login deadline is static and outlives a test, so a network change clears it first. */
    public static ServiceController<PushService> startService(Intent intent) {
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class, intent).create();
        // The connectivity broadcast is run through the looper before the first start command, so
        // that start sees the cleared deadline.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return controller.startCommand(0, 1);
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Tries up to 200 times, 50 ms apart (about 10 seconds), running main-looper work between
        // tries. If the condition is still false, the final check fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    public static void post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        // Any response other than HTTP 200 fails the caller.
        assertEquals(200, conn.getResponseCode());
    }

    /**
     * Returns only the message broadcasts that carry the given extra, token or message, out of all
     * broadcasts sent so far.
     */
    static List<Intent> broadcasts(String extra) {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.privizo.OPENPUSH.MESSAGE".equals(i.getAction()) && i.hasExtra(extra))
                .collect(Collectors.toList());
    }

    @Test
    public void bootStartsServiceThatGetsIdLogsInSendsTokenAndFetchesMessagesOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        config().edit().putString("server_addr", server().address()).commit();
        // The boot broadcast is what queues the service start taken off below.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<PushService> controller = startService(shadowOf(app).getNextStartedService());

        await(() -> !broadcasts("token").isEmpty());
        String deviceId = config().getString("device_id", null);
        String sendUrl = config().getString("send_url", null);
        Intent token = broadcasts("token").get(0);
        // The token is the stored device id plus .001, and its server extra is the send URL. The
        // broadcast goes only to this package.
        assertEquals(deviceId + ".001", token.getStringExtra("token"));
        assertEquals(sendUrl, token.getStringExtra("server"));
        assertEquals(app.getPackageName(), token.getPackage());

        post(sendUrl + "?device_id=" + deviceId, "{\"title\":\"Hi\",\"text\":\"Hello\"}");
        await(() -> !broadcasts("message").isEmpty());
        // Waiting longer before counting shows that the message is delivered once and not fetched
        // again.
        Thread.sleep(500);
        List<Intent> messages = broadcasts("message");
        assertEquals(1, messages.size());
        assertEquals("Hello", new JSONObject(messages.get(0).getStringExtra("message")).getString("text"));

        PushService.stop(app);
        // stop works by starting the service with a new intent. Feeding that intent to the service
        // here makes it stop itself.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    private SocketAddress client;

    /** The next packet the service sends to this stand-in server socket, checked for its action. */
    private JSONObject receive(DatagramSocket socket, String action) throws Exception {
        // Packets over 1024 bytes are cut to that size and would then fail to parse.
        DatagramPacket dp = new DatagramPacket(new byte[1024], 1024);
        socket.receive(dp);
        // The sender's address is kept so that reply answers the same service socket.
        client = dp.getSocketAddress();
        JSONObject json = new JSONObject(new String(dp.getData(), 0, dp.getLength(), "UTF-8"));
        assertEquals(action, json.getString("action"));
        return json;
    }

    private void reply(DatagramSocket socket, String json) throws Exception {
        byte[] data = json.getBytes("UTF-8");
        socket.send(new DatagramPacket(data, data.length, client));
    }

    @Test
    public void errorDropsIdRedirectSavesServerNetworkChangeLogsInAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (DatagramSocket first = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             DatagramSocket second = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            // Each receive waits at most 10 seconds, so a packet that never comes fails the test
            // instead of hanging it.
            first.setSoTimeout(10000);
            second.setSoTimeout(10000);
            config().edit().putString("server_addr", "127.0.0.1:" + first.getLocalPort())
                    .putString("device_id", "old").commit();
            ServiceController<PushService> controller = startService(new Intent(app, PushService.class));

            assertEquals("old", receive(first, "login").getString("device_id"));
            // An error reply makes the service drop its stored id and ask the same server for a
            // new one.
            reply(first, "{\"error\":\"unknown device_id\"}");
            receive(first, "get_device_id");
            assertFalse(config().contains("device_id"));

            String redirect = "127.0.0.1:" + second.getLocalPort();
            // A redirect moves the service to the second socket and saves that address as
            // server_addr.
            reply(first, "{\"redirect\":\"" + redirect + "\"}");
            receive(second, "get_device_id");
            assertEquals(redirect, config().getString("server_addr", null));

            reply(second, "{\"device_id\":\"new\"}");
            assertEquals("new", receive(second, "login").getString("device_id"));
            // A login reply carrying a timeout and the fetch and send URLs completes the login,
            // after which the new id is stored.
            reply(second, "{\"timeout\":300,\"fetch_url\":\"http://127.0.0.1:1/f\",\"send_url\":\"http://127.0.0.1:1/s\"}");
            await(() -> "new".equals(config().getString("device_id", null)));
            Thread.sleep(500); // the service now waits out the login interval
            // The connectivity broadcast triggers a fresh login with the new id long before the
            // 300 timeout runs out.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("new", receive(second, "login").getString("device_id"));
            controller.destroy();
        }
    }
}
