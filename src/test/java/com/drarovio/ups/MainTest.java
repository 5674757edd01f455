package com.drarovio.ups;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.drarovio.api.appweb;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    public static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void launchStartsEngineAndLoadsItsPage() throws Exception {
        ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
        main activity = controller.get();
        controller.windowFocusChanged(true);

        String url = shadowOf(activity.webview).getLastLoadedUrl();
        assertEquals("http://localhost:" + appweb.getport(), url);
        assertTrue(appweb.getport() >= 6000);
        assertTrue(get(url).contains("<h1>UPS</h1>"));
        assertTrue(get(url + "/message").contains("{\"fid\":\"start\"}"));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        controller.destroy();
    }
}
