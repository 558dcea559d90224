/*
 * Drives the app headlessly under Robolectric. It starts MainActivity through Device and prints
 * the web controller address with the token from the bridge. It then turns each stdin line into a
 * MiraiBridge call, a pass that fires the scheduled alarms, or an answer to the open picker. A
 * daemon thread feeds stdin lines into a queue, and the main loop polls that queue every 100 ms,
 * idles the device each turn and echoes any script newly handed to the page. When input closes,
 * the reader queues a sentinel; the loop stops on it, and the activity is then paused, stopped and
 * destroyed.
 */
package com.dorrono.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start example: runs MainActivity with the device's parts set, prints the web controller's
 * address, then reads lines "method [json array of arguments]" and calls that MiraiBridge method as
 * the page would; "alarms" fires every scheduled alarm as AlarmManager delivers it, and "pick PATH" answers
 * the open document picker with the file at PATH (import) or a new document there (export). It ends
 * when its input closes.
 * Run with examples/start.sh (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * A fresh String instance that is compared by reference below, so an input line that happens
     * to read "end of input" is still handled as an ordinary line.
     */
    private static final String END = new String("end of input");

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Device.start();
        MainActivity activity = controller.get();
        MiraiBridge bridge = Device.bridge(activity);
        WebView page = Device.page(activity);
        // The token comes from the JSON that webControllerStatus returns, and getString throws if
        // the key is absent, which ends the run before the loop starts.
        System.out.println("web controller: http://127.0.0.1:" + WebControllerServer.PORT + "/?token="
                + new JSONObject(bridge.webControllerStatus()).getString("token"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Reads stdin on its own thread, so the main loop keeps idling the device and echoing page
        // scripts while it waits for input.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) {
            }
            // Queued after the read loop ends for any reason, whether end of input or an
            // exception, so the main loop always receives its stop signal.
            lines.add(END);
        });
        // As a daemon thread, it does not keep the JVM alive if readLine is still blocked when the
        // test returns.
        reader.setDaemon(true);
        reader.start();
        // Baseline, so that only scripts evaluated after startup are echoed.
        String handed = shadowOf(page).getLastEvaluatedJavascript();
        while (true) {
            // Waits at most 100 ms. Null means no line arrived, but the device is still idled and
            // the page script is still checked on that turn.
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            Device.idle();
            String js = shadowOf(page).getLastEvaluatedJavascript();
            // Reference comparison: prints whenever the last evaluated script object differs from
            // the one seen on the previous turn.
            if (js != handed) System.out.println("page <- " + js);
            handed = js;
            // Checked only after idling and echoing, so scripts produced by the final call are
            // printed before the loop stops.
            if (line == END) break;
            if (line == null || line.trim().isEmpty()) continue;
            try {
                System.out.println("-> " + call(activity, bridge, line.trim()));
            } catch (Exception error) {
                // Reflection wraps exceptions thrown by bridge methods in
                // InvocationTargetException, so the cause is printed when there is one.
                System.out.println("!! " + (error.getCause() == null ? error : error.getCause()));
            }
        }
        controller.pause().stop().destroy();
    }

    /** Answers the open document picker as the system's would: the file to import, or the new document to export to. */
    private static Object pick(MainActivity activity, File file) throws Exception {
        // Consumes the next result request recorded by the shadow. It is null when the activity
        // has started none since the previous pick.
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        if (open == null) return "no picker is open";
        Uri uri = Uri.parse("content://picker/document/" + Uri.encode(file.getName()));
        // Any action other than ACTION_OPEN_DOCUMENT is treated as an export, so the file is
        // opened for writing and truncated by FileOutputStream.
        if (Intent.ACTION_OPEN_DOCUMENT.equals(open.intent.getAction())) {
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        } else {
            shadowOf(activity.getContentResolver()).registerOutputStream(uri, new FileOutputStream(file));
        }
        // Delivers RESULT_OK with the URI as data, which reaches MainActivity.onActivityResult as
        // a single picked document.
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return "picked " + file;
    }

    private static Object call(MainActivity activity, MiraiBridge bridge, String line) throws Exception {
        if ("alarms".equals(line)) {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
            int fired = 0;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                alarms.fireAlarm(alarm);
                fired++;
            }
            return fired + " alarm(s) fired";
        }
        if (line.startsWith("pick ")) return pick(activity, new File(line.substring(5).trim()));
        // Splits once, at the first run of whitespace. For example, foo [1,"a"] gives the name foo
        // and the argument text [1,"a"], which must parse as a JSON array.
        String[] parts = line.split("\\s+", 2);
        JSONArray args = parts.length > 1 ? new JSONArray(parts[1]) : new JSONArray();
        // Uses the first public method that matches the name and argument count and carries
        // @JavascriptInterface, which mirrors what the page can reach. Overloads with the same
        // arity are not told apart.
        for (Method method : MiraiBridge.class.getMethods()) {
            if (!method.getName().equals(parts[0]) || method.getParameterCount() != args.length()
                    || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] values = new Object[args.length()];
            Class<?>[] types = method.getParameterTypes();
            for (int index = 0; index < values.length; index++) {
                // Converts each argument by its parameter type. int, long and boolean use
                // JSONArray's coercion; every other argument becomes a string, and JSON null stays
                // null, so a JSON object argument arrives as its text.
                values[index] = types[index] == int.class ? args.getInt(index)
                        : types[index] == long.class ? args.getLong(index)
                        : types[index] == boolean.class ? args.getBoolean(index)
                        : args.isNull(index) ? null : args.get(index).toString();
            }
            Object result = method.invoke(bridge, values);
            // Void methods print "(done)" instead of null.
            return method.getReturnType() == void.class ? "(done)" : result;
        }
        throw new IllegalArgumentException("MiraiBridge has no method " + parts[0] + " taking " + args.length() + " argument(s)");
    }
}
