/*
 * Keeps the app running for a set time against a push server started in this process. It plays the
 * part of Android's service starts and main-looper scheduling, and prints the loaded page and the
 * device's send URL once the push service has stored them.
 */
package com.drarovio.ups;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import pushserver.PushServer;

/**
 * The start (README): runs the app under Robolectric as Android's launcher would, with the push server
 * stand-in from stubs/, for -Dseconds (default 60); every service the app starts is created and started.
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences config = app.getSharedPreferences("openpush_config", Context.MODE_PRIVATE);
        // The server address is stored before launch, so the push service that the activity starts
        // connects to this server.
        config.edit().putString("server_addr", new PushServer().address()).commit();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, main.class);
        // The launcher intent starts the activity as a tap on its home-screen icon would.
        ActivityController<main> controller = Robolectric.buildActivity(main.class, launcher).setup();
        controller.windowFocusChanged(true);
        System.out.println("page: " + shadowOf(controller.get().webview).getLastLoadedUrl());

        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        boolean printed = false;
        int startId = 0;
        // -Dseconds is given in seconds, so -Dseconds=5 ends the loop 5000 ms after this point.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
        while (System.currentTimeMillis() < end) {
            // Drains every service start requested since the last pass. Each service class gets
            // one controller, created once, and every start reaches it with its own intent and the
            // next startId: 1, 2 and so on.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                    services.put(name, service);
                }
                service.withIntent(started).startCommand(0, ++startId);
            }
            // The ids are printed only once, and only after both values are saved.
            if (!printed && config.contains("device_id") && config.contains("send_url")) {
                printed = true;
                System.out.println("device id: " + config.getString("device_id", null));
                System.out.println("send URL: " + config.getString("send_url", null) + "?device_id=" + config.getString("device_id", null));
            }
            // Runs 100 ms of queued main-looper work, then sleeps 100 ms of real time so network
            // threads can progress.
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            Thread.sleep(100);
        }
        // Teardown stops the activity before the services it started.
        controller.pause().stop().destroy();
        services.values().forEach(ServiceController::destroy);
    }
}
