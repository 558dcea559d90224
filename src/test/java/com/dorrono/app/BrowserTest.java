/*
 * Robolectric tests for the built-in browser that MainActivity's bridge controls. Window tests
 * open, reuse, cap, select, focus, close and reveal windows through bridge calls, then read state
 * back through browserList. Network tests drive each window's WebViewClient and WebChromeClient by
 * hand: interceptions, HTTP errors, console marker lines and page-finished script answers all feed
 * the window's BrowserNetworkCollector, whose summary and detail the bridge returns. The last two
 * tests use BrowserNetworkCollector directly to pin its eviction, degradation, duplicate and
 * id-prefix rules.
 */
package com.dorrono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MiraiBridge bridge;

    @Before
    public void setUp() throws Exception {
        controller = Device.start();
        activity = controller.get();
        bridge = Device.bridge(activity);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** The window WebView that shows url. */
    private WebView view(String url) {
        // The page WebView's parent also holds the browser windows. Index 0 is the page itself,
        // and every later child is a window container whose first child is that window's WebView.
        ViewGroup root = (ViewGroup) Device.page(activity).getParent();
        for (int index = 1; index < root.getChildCount(); index++) {
            WebView view = (WebView) ((ViewGroup) root.getChildAt(index)).getChildAt(0);
            if (url.equals(view.getUrl())) return view;
        }
        throw new AssertionError("no window shows " + url);
    }

    /**
     * A minimal GET request. Its single Accept header is what later shows up as the record's
     * requestHeaders in the network detail.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", "text/html"); }
        };
    }

    private static void console(WebView view, String line) {
        // Feeds a line into the window's WebChromeClient the way the page's console would, which
        // is how marker lines reach the collector and the picker.
        shadowOf(view).getWebChromeClient().onConsoleMessage(new ConsoleMessage(line, "page.js", 1, ConsoleMessage.MessageLevel.LOG));
    }

    private JSONArray windows() throws Exception {
        return new JSONObject(bridge.browserList()).getJSONArray("windows");
    }

    @Test
    public void windowsOpenReuseCapCloseFocusSelectBackAndReveal() throws Exception {
        // The first window is w1 and is visible straight away. Each of the next two opens adds a
        // window, giving w2 and then w3 showing about:blank.
        JSONObject first = new JSONObject(bridge.browserOpen("https://a.test/", false, false));
        assertEquals("w1", first.getString("window"));
        assertTrue(first.getJSONObject("state").getBoolean("visible"));
        assertEquals("w2", new JSONObject(bridge.browserOpen("https://b.test/", true, true)).getString("window"));
        assertEquals("w3", new JSONObject(bridge.browserOpen("about:blank", true, true)).getString("window"));
        // With the third argument false, this open lands in w3 instead of creating a fourth
        // window, so a further new window is refused with the three-window limit message.
        assertEquals("w3", new JSONObject(bridge.browserOpen("https://c.test/", true, false)).getString("window"));
        assertTrue(new JSONObject(bridge.browserOpen("https://d.test/", true, true)).getString("error").startsWith("最多同时打开 3 个"));

        // Selecting w2 makes it the active window while w1 stays focused, so "active" and
        // "focused" are separate flags. An unknown id such as w9 only reports selected false.
        assertTrue(new JSONObject(bridge.browserSelect("w2")).getBoolean("selected"));
        assertFalse(new JSONObject(bridge.browserSelect("w9")).getBoolean("selected"));
        JSONArray list = windows();
        assertTrue(list.getJSONObject(1).getBoolean("active"));
        assertTrue(list.getJSONObject(0).getBoolean("focused"));
        assertEquals("https://b.test/", list.getJSONObject(1).getString("url"));

        // An empty id is accepted and closes one window, leaving two. Focusing w3 then makes it
        // the visible window and hides the other.
        assertTrue(new JSONObject(bridge.browserClose("")).getBoolean("closed"));
        assertEquals(2, windows().length());
        assertTrue(new JSONObject(bridge.browserFocus("w3")).getBoolean("focused"));
        assertTrue(windows().getJSONObject(1).getBoolean("visible"));
        assertFalse(windows().getJSONObject(0).getBoolean("visible"));

        // Back closes the window shown in front, leaving only w1. browserReveal then brings w1
        // back to visible.
        activity.onBackPressed();
        assertEquals("w1", windows().getJSONObject(0).getString("id"));
        assertEquals(1, windows().length());
        assertEquals("w1", new JSONObject(bridge.browserReveal()).getString("window"));
        assertTrue(windows().getJSONObject(0).getBoolean("visible"));
    }

    @Test
    public void workspaceIndexIsServedThroughTheIntercept() throws Exception {
        // A workspace folder lives under files/mcp-runtime/workspace. Opening "site" maps it to
        // WORKSPACE_ORIGIN + "site/index.html", and the intercept serves that file's bytes with
        // status 200.
        File site = new File(activity.getFilesDir(), "mcp-runtime/workspace/site");
        site.mkdirs();
        Files.writeString(new File(site, "index.html").toPath(), "<h1>site</h1>");
        JSONObject opened = new JSONObject(bridge.browserOpenWorkspace("site"));
        String url = opened.getJSONObject("state").getString("url");
        assertEquals(BuiltInBrowser.WORKSPACE_ORIGIN + "site/index.html", url);
        WebResourceResponse served = shadowOf(view(url)).getWebViewClient().shouldInterceptRequest(view(url), request(url, true));
        assertEquals(200, served.getStatusCode());
        assertEquals("<h1>site</h1>", new String(served.getData().readAllBytes(), StandardCharsets.UTF_8));
        // A folder that does not exist yields an error instead of a window.
        assertTrue(new JSONObject(bridge.browserOpenWorkspace("empty")).getString("error").contains("无法打开工作区"));
    }

    @Test
    public void networkRecordsPatchesSummaryDetailClearAndConsoleErrors() throws Exception {
        bridge.browserOpen("https://shop.test/", false, false);
        WebView view = view("https://shop.test/");
        // onPageStarted must inject the network hook script, recognised here by the
        // __miraiNetHooked flag.
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://shop.test/", null);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("__miraiNetHooked"));
        // Two intercepted requests become transport records w1-n1 (main frame) and the logo. The
        // HTTP error then sets 404 on the logo record and does not add a new one.
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request("https://shop.test/", true));
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request("https://shop.test/logo.png", false));
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, request("https://shop.test/logo.png", false),
                new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        // A marker line adds the page-side fetch record p1. A console-marker line adds "boom" to
        // the console errors.
        console(view, BrowserNetworkCollector.MARKER + "{\"id\":\"p1\",\"url\":\"https://shop.test/api\",\"kind\":\"fetch\",\"status\":200}");
        console(view, BrowserNetworkCollector.CONSOLE_MARKER + "{\"level\":\"error\",\"message\":\"boom\"}");

        shadowOf(view).getWebViewClient().onPageFinished(view, "https://shop.test/");
        // evaluateJavascript hands its result over as a JSON-encoded string, hence
        // JSONObject.quote. The first answer carries the cookie snapshot and the next one the
        // performance entries.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"cookie\":\"sid=1\",\"url\":\"https://shop.test/\"}"));
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(
                "{\"resources\":[{\"url\":\"https://shop.test/app.js\",\"durationMs\":5,\"initiatorType\":\"script\"},"
                + "{\"url\":\"https://shop.test/api\",\"transferSize\":10}],\"navigation\":{\"timingStart\":0,\"timingResponseEnd\":40}}"));

        // Four records result: n1, the logo, p1 and one timing record for app.js. The /api entry
        // merges into p1 (transferSize 10) instead of adding a record, and the navigation timing
        // marks n1 with hasTimingMarks.
        JSONObject summary = new JSONObject(bridge.browserNetworkSummary("w1"));
        JSONArray records = summary.getJSONArray("records");
        assertEquals(4, records.length());
        assertEquals("w1-n1", records.getJSONObject(0).getString("id"));
        assertTrue(records.getJSONObject(0).getBoolean("mainFrame"));
        assertTrue(records.getJSONObject(0).getBoolean("hasTimingMarks"));
        assertEquals(404, records.getJSONObject(1).getInt("status"));
        assertEquals("timing", records.getJSONObject(3).getString("source"));
        assertEquals("boom", summary.getJSONArray("consoleErrors").getJSONObject(0).getString("message"));
        // Page record ids get the window prefix, so p1 is looked up as w1-p1. It carries the
        // cookie snapshot taken at page finish.
        JSONObject detail = new JSONObject(bridge.browserNetworkDetail("w1", "w1-p1")).getJSONObject("record");
        assertEquals(10, detail.getInt("transferSize"));
        assertEquals("sid=1", detail.getString("cookieSnapshot"));
        assertEquals("text/html", new JSONObject(bridge.browserNetworkDetail("w1", "w1-n1"))
                .getJSONObject("record").getJSONObject("requestHeaders").getString("Accept"));

        // Clearing the window's collector empties the summary.
        bridge.browserNetworkClear("w1");
        assertEquals(0, new JSONObject(bridge.browserNetworkSummary("w1")).getJSONArray("records").length());
    }

    @Test
    public void pickedElementReachesThePage() throws Exception {
        bridge.browserOpen("https://pick.test/", false, false);
        WebView view = view("https://pick.test/");
        // Starting a pick with an empty window id targets w1 and injects a script carrying
        // PICK_MARKER.
        assertTrue(new JSONObject(bridge.browserPickElement("")).getBoolean("picking"));
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains(BuiltInBrowser.PICK_MARKER));
        // The window reports the picked element as a PICK_MARKER console line. After the main
        // looper runs, the page must receive mirai:element-selected with the selector and window
        // w1.
        console(view, BuiltInBrowser.PICK_MARKER + "{\"tag\":\"button\",\"id\":\"buy\",\"selector\":\"button#buy\",\"url\":\"https://pick.test/\"}");
        Device.idle();
        String js = shadowOf(Device.page(activity)).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("mirai:element-selected") && js.contains("\"selector\":\"button#buy\"") && js.contains("\"window\":\"w1\""));
    }

    @Test
    public void collectorEvictsByCountAndSizeDegradesAndKeepsFirstOfADuplicate() throws Exception {
        BrowserNetworkCollector collector = new BrowserNetworkCollector();
        // Adding MAX_RECORDS + 5 transport records keeps only the newest MAX_RECORDS, so the first
        // five added, n1 among them, are evicted.
        for (int i = 0; i < BrowserNetworkCollector.MAX_RECORDS + 5; i++) {
            collector.add(BrowserNetworkCollector.transportRecord(i, "intercept", "GET", "https://x.test/" + i));
        }
        assertEquals(BrowserNetworkCollector.MAX_RECORDS, collector.count());
        assertNull(collector.detail("n1"));

        collector.clear();
        String big = new String(new char[BrowserNetworkCollector.MAX_FIELD_CHARS]).replace('\0', 'a');
        // Each page record carries two full-size bodies, so perRecord is 2 × MAX_FIELD_CHARS.
        // Adding budget / perRecord + 2 records (12 if the budget held 10 such records) must
        // overflow the total-character budget.
        int perRecord = 2 * BrowserNetworkCollector.MAX_FIELD_CHARS;
        int needed = BrowserNetworkCollector.totalCharsBudget() / perRecord + 2;
        for (int i = 0; i < needed; i++) {
            collector.acceptPageRecord(new JSONObject().put("id", "p" + i).put("url", "https://x.test/" + i)
                    .put("requestBody", big).put("responseBody", big));
        }
        // Past the budget, only the oldest record p0 is dropped. The next one, p1, is kept with
        // its response body emptied and responseBodyOmitted recording the MAX_FIELD_CHARS removed.
        assertTrue(collector.totalChars() <= BrowserNetworkCollector.totalCharsBudget());
        assertEquals(needed - 1, collector.count());
        assertNull(collector.detail("p0"));
        assertEquals("", collector.detail("p1").getString("responseBody"));
        assertEquals(BrowserNetworkCollector.MAX_FIELD_CHARS, collector.detail("p1").getInt("responseBodyOmitted"));

        // A second record with id p1 is refused, and the first one's url stays.
        assertFalse(collector.acceptPageRecord(new JSONObject().put("id", "p1").put("url", "https://other.test/")));
        assertEquals("https://x.test/1", collector.detail("p1").getString("url"));
    }

    @Test
    public void collectorScopesIdsPerWindowAndAddsOneTimingRecordPerUrl() throws Exception {
        BrowserNetworkCollector first = new BrowserNetworkCollector();
        BrowserNetworkCollector second = new BrowserNetworkCollector();
        // Each collector prefixes ids with its window, so the same page id p1 becomes w1-p1 in one
        // collector and w2-p1 in the other.
        first.setIdPrefix("w1");
        second.setIdPrefix("w2");
        first.consumeConsoleMessage(BrowserNetworkCollector.MARKER + "{\"id\":\"p1\",\"url\":\"https://x.test/\"}");
        second.consumeConsoleMessage(BrowserNetworkCollector.MARKER + "{\"id\":\"p1\",\"url\":\"https://x.test/\"}");
        assertEquals("w1-p1", first.summary().getJSONObject(0).getString("id"));
        assertEquals("w2-p1", second.summary().getJSONObject(0).getString("id"));

        // A timing entry for a url not yet recorded adds one timing record, and reconcileTiming
        // returns the number added. Repeating it adds none, leaving p1 plus that one record.
        JSONArray timing = new JSONArray().put(new JSONObject().put("url", "https://x.test/font.woff2"));
        assertEquals(1, first.reconcileTiming(timing));
        assertEquals(0, first.reconcileTiming(timing));
        assertEquals(2, first.count());
    }
}
