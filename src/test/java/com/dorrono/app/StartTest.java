/*
 * Robolectric tests of MainActivity's start and lifecycle. Startup must serve the page from the
 * local controller with its token and register the active instance. It must also turn terminal
 * sessions left running in the database into restore audit entries. The second test checks that
 * pause, resume, night mode, low memory, back presses and destroy reach the browser windows, the
 * controller server and the page. tearDown only destroys a controller the test has not destroyed
 * itself, which is why the second test sets it to null.
 */
package com.dorrono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void startServesThePageWithItsTokenRegistersTheBridgeAndRestoresTerminals() throws Exception {
        // A session saved as running by a separate, closed database instance stands for one left
        // from an earlier run; after start the list is empty and the newest audit item is a
        // restore of it.
        MiraiDatabase earlier = new MiraiDatabase(RuntimeEnvironment.getApplication());
        earlier.terminalSaveSession("old", "t", "/workspace", "user", 0, 1, 1, "running", 0);
        earlier.close();

        controller = Device.start();
        MainActivity activity = controller.get();
        assertEquals(activity, MainActivity.sActiveInstance);
        JSONObject status = new JSONObject(Device.bridge(activity).webControllerStatus());
        assertTrue(status.getBoolean("running"));
        String token = status.getString("token");
        assertEquals("http://127.0.0.1:8080/?token=" + token, shadowOf(Device.page(activity)).getLastLoadedUrl());
        assertTrue(Device.http("GET", "http://127.0.0.1:8080/?token=" + token, null).startsWith("200 <!DOCTYPE html>"));

        MiraiDatabase database = new MiraiDatabase(activity);
        assertEquals(0, new JSONArray(database.terminalListSessionsJson()).length());
        JSONObject audit = new JSONObject(database.terminalAuditPageJson(0)).getJSONArray("items").getJSONObject(0);
        assertEquals("old", audit.getString("session_id"));
        assertEquals("restore", audit.getString("action"));
        database.close();
    }

    @Test
    public void lifecycleIsHandedToTheBrowserHostServerAndPage() throws Exception {
        controller = Device.start();
        MainActivity activity = controller.get();
        MiraiBridge bridge = Device.bridge(activity);
        bridge.browserOpen("https://example.org/a", false, false);
        bridge.browserOpen("https://example.org/b", true, true);
        // Takes child 1 of the page's parent as the browser host and its child 0 as the first
        // opened window, so this depends on that view order.
        WebView first = (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) Device.page(activity).getParent()).getChildAt(1)).getChildAt(0);

        controller.pause();
        assertTrue(shadowOf(first).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(first).wasOnResumeCalled());

        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        controller.configurationChange(night);
        assertEquals(android.graphics.Color.BLACK, shadowOf(first).getBackgroundColor());

        // After low memory one of the two windows remains; the first back press closes it without
        // finishing, and only the second finishes the activity.
        activity.onLowMemory();
        assertEquals(1, new JSONObject(bridge.browserList()).getInt("windowCount"));

        activity.onBackPressed();
        assertEquals(0, new JSONObject(bridge.browserList()).getInt("windowCount"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        controller = null;
        assertNull(MainActivity.sActiveInstance);
        assertTrue(shadowOf(Device.page(activity)).wasDestroyCalled());
        // After destroy the controller reports not running, yet the bridge still answers
        // statusJson.
        assertFalse(new JSONObject(bridge.webControllerStatus()).getBoolean("running"));
        assertNotNull(bridge.statusJson());
    }
}
