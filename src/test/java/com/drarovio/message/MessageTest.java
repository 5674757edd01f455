/*
 * Runs the push path end to end. The activity launches and its channels are checked, and the push
 * service it starts logs in to the push server. The token then reaches the engine's /message poll.
 * Finally, a call message sent while the activity is paused is both forwarded and shown on the
 * call channel, with a tap intent that opens main.
 */
package com.drarovio.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.drarovio.api.appweb;
import com.drarovio.ups.MainTest;
import com.drarovio.ups.R;
import com.drarovio.ups.main;
import com.privizo.openpush.PushService;
import com.privizo.openpush.PushServiceTest;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    @Test
    public void registerBringsTokenAndBackgroundMessageReachesEngineAndNotifies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server address must be stored before the activity starts the service, because the
        // service connects to the server_addr kept in these preferences.
        PushServiceTest.config().edit().putString("server_addr", PushServiceTest.server().address()).commit();
        ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertTrue(nm.getNotificationChannel("call").getSound().toString().endsWith("/" + R.raw.ringin));
        assertTrue(nm.getNotificationChannel("message").getSound().toString().endsWith("/" + R.raw.message));

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        ServiceController<PushService> service = PushServiceTest.startService(start);
        StringBuilder engine = new StringBuilder();
        String engineUrl = "http://127.0.0.1:" + appweb.getport() + "/message";
        // Poll bodies are appended, so a message that arrived in any earlier poll still counts.
        // The expected token is the stored device id plus .001.
        PushServiceTest.await(() -> engine.append(MainTest.get(engineUrl)).indexOf("{\"fid\":\"push_token\",\"token\":\""
                + PushServiceTest.config().getString("device_id", null) + ".001\"") >= 0);
        String deviceId = PushServiceTest.config().getString("device_id", null);

        // Pausing leaves main.running below 2, so the incoming message also produces a
        // notification.
        controller.pause();
        PushServiceTest.post(PushServiceTest.config().getString("send_url", null) + "?device_id=" + deviceId,
                "{\"type\":\"call\",\"title\":\"Hi\",\"text\":\"Hello\"}");
        PushServiceTest.await(() -> engine.append(MainTest.get(engineUrl)).indexOf("\"fid\":\"push\"") >= 0);
        assertTrue(engine.toString().contains("\"title\":\"Hi\""));
        List<Notification> shown = shadowOf(nm).getAllNotifications().stream()
                .filter(n -> !n.getChannelId().equals("openpush_service")).collect(Collectors.toList());
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("call", notification.getChannelId());
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(main.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        service.destroy();
        controller.destroy();
    }
}
