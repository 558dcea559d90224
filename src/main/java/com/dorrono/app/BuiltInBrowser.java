/*
 * Manages one in-app browser window: a container view in the host FrameLayout that holds its own
 * WebView and can be shown, hidden, raised and offset diagonally by a cascade level. The
 * WebViewClient records every request into this window's BrowserNetworkCollector and serves
 * workspace files from a fixed local origin. After each page load it reads cookies and then
 * performance timings to enrich those records. The WebChromeClient splits console output: lines
 * carrying the pick marker go to the element-selection listener, and the rest feed the collector
 * and a capped list of console errors.
 */
package com.dorrono.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 一个内置浏览器窗口：宿主 FrameLayout 里的一个容器，装着自己的 WebView，按错层级别偏移。
 * 工作区文件经固定的本地源由请求拦截层提供；网络记录交给本窗口的 {@link BrowserNetworkCollector}。
 */
final class BuiltInBrowser {
    static final String HOME_URL = "about:blank";
    /** Workspace files are served under this origin by shouldInterceptRequest. */
    static final String WORKSPACE_ORIGIN = "https://workspace.dorrono.local/";
    /**
     * Placed by the injected picker before the selected element's JSON; onConsoleMessage searches
     * for it.
     */
    static final String PICK_MARKER = "__MIRAI_PICK__";
    /**
     * Offset per cascade level in dp, converted to pixels using the display density.
     */
    private static final int CASCADE_STEP_DP = 24;
    /**
     * Once this many errors are kept, the oldest one is dropped.
     */
    private static final int MAX_CONSOLE_ERRORS = 50;

    private final Activity activity;
    private final FrameLayout parent;
    private final McpStdioRuntime runtime;
    private final FrameLayout container;
    private final WebView webView;
    private final BrowserNetworkCollector collector = new BrowserNetworkCollector();
    /**
     * Every read and write synchronizes on this array itself.
     */
    private final JSONArray consoleErrors = new JSONArray();
    /**
     * Also serves as the collector's id prefix and is stamped into picked elements.
     */
    private String windowId = "";
    private Consumer<JSONObject> elementSelectionListener;
    private int cascadeLevel;
    /**
     * Set true when a page starts and false when it finishes; volatile, so readers on other
     * threads see the latest value.
     */
    private volatile boolean loading;

    BuiltInBrowser(Activity activity, FrameLayout parent, McpStdioRuntime runtime) {
        this.activity = activity;
        this.parent = parent;
        this.runtime = runtime;
        container = new FrameLayout(activity);
        // Starts hidden until reveal() is called.
        container.setVisibility(View.GONE);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new Chrome());
        container.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Applies the initial day or night background.
        onThemeChanged();
    }

    void setWindowId(String id) {
        windowId = id == null ? "" : id;
        // A null id is stored as the empty string, and the collector gets the same prefix.
        collector.setIdPrefix(windowId);
    }

    String windowId() {
        return windowId;
    }

    void setElementSelectionListener(Consumer<JSONObject> listener) {
        elementSelectionListener = listener;
    }

    void setFloatCascade(int level) {
        cascadeLevel = Math.max(0, level);
        // Example: level 2 at density 3 gives 2 × 24 × 3 = 144 px on both axes. Negative levels
        // clamp to 0.
        float offset = cascadeLevel * CASCADE_STEP_DP * activity.getResources().getDisplayMetrics().density;
        container.setTranslationX(offset);
        container.setTranslationY(offset);
    }

    void loadHome() {
        webView.loadUrl(HOME_URL);
    }

    void ensureHome() {
        // Loads about:blank only when nothing has been loaded yet.
        if (webView.getUrl() == null) loadHome();
    }

    void open(String url, boolean background) {
        webView.loadUrl(url);
        // A background open loads the page without changing visibility or z-order.
        if (!background) reveal();
    }

    boolean hasContent() {
        String url = webView.getUrl();
        // The blank home page counts as no content.
        return url != null && !url.isEmpty() && !HOME_URL.equals(url);
    }

    /** Loads the workspace's index.html from the local origin; null when it has none. */
    String openWorkspace(String name) {
        // A null or blank name gives "/index.html"; for example, "demo " becomes
        // "demo/index.html".
        String path = (name == null ? "" : name.trim()) + "/index.html";
        // A negative size means the runtime has no such file.
        if (runtime.workspaceFileSize(path) < 0) return null;
        // Encodes each segment but keeps the slashes, so spaces become %20 while the path shape
        // survives.
        String url = WORKSPACE_ORIGIN + Uri.encode(path, "/");
        open(url, false);
        return url;
    }

    void reveal() {
        container.setVisibility(View.VISIBLE);
        // Raises this window above the page and sibling windows in the shared FrameLayout.
        container.bringToFront();
    }

    void conceal() {
        container.setVisibility(View.GONE);
    }

    boolean isVisible() {
        return container.getVisibility() == View.VISIBLE;
    }

    void setWindowActive(boolean active) {
        // Inactive windows draw at 90% opacity, and state() reads alpha back to report whether the
        // window is active.
        container.setAlpha(active ? 1f : 0.9f);
        if (active && isVisible()) container.bringToFront();
    }

    JSONObject state() throws Exception {
        return new JSONObject()
                .put("url", webView.getUrl() == null ? "" : webView.getUrl())
                .put("title", webView.getTitle() == null ? "" : webView.getTitle())
                .put("loading", loading)
                .put("visible", isVisible())
                .put("panelVisible", isVisible() && container.getParent() == parent)
                .put("floating", new JSONObject()
                        .put("level", cascadeLevel)
                        .put("offsetX", Math.round(container.getTranslationX()))
                        .put("offsetY", Math.round(container.getTranslationY()))
                        .put("active", container.getAlpha() >= 1f));
    }

    void onThemeChanged() {
        // Compares only the night bits of uiMode.
        boolean night = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        container.setBackgroundColor(night ? Color.BLACK : Color.WHITE);
        webView.setBackgroundColor(night ? Color.BLACK : Color.WHITE);
    }

    void onPause() {
        webView.onPause();
    }

    void onResume() {
        webView.onResume();
    }

    void destroy() {
        // Detaches the container before destroying the WebView, then releases the collector's
        // memory.
        parent.removeView(container);
        webView.destroy();
        collector.releaseMemory();
    }

    // ---------------- 网络与页面 ----------------

    JSONArray networkSummary() {
        return collector.summary();
    }

    JSONObject networkDetail(String id) {
        return collector.detail(id);
    }

    void clearNetwork() {
        collector.clear();
        // Clears console errors under the same lock that the console callback uses.
        synchronized (consoleErrors) {
            while (consoleErrors.length() > 0) consoleErrors.remove(0);
        }
    }

    JSONArray consoleErrors() throws Exception {
        synchronized (consoleErrors) {
            // Returns a copy rebuilt from the JSON text, so callers never hold the shared list.
            return new JSONArray(consoleErrors.toString());
        }
    }

    /** Injects the picker; the next tapped element comes back as a console line behind PICK_MARKER. */
    void pickElement() {
        // The script blocks double injection with window.__miraiPicking and captures the next
        // click in the capture phase, stopping it. It then logs the tag, id, classes, the first
        // 500 characters of text, a selector of up to 8 levels that stops at the first ancestor
        // with an id, and the page URL.
        webView.evaluateJavascript("(function(){if(window.__miraiPicking)return 'picking';window.__miraiPicking=true;"
                + "document.addEventListener('click',function h(ev){ev.preventDefault();ev.stopPropagation();"
                + "document.removeEventListener('click',h,true);window.__miraiPicking=false;var t=ev.target;"
                + "function sel(e){var p=[];while(e&&e.nodeType===1&&p.length<8){var s=e.tagName.toLowerCase();"
                + "if(e.id){p.unshift(s+'#'+e.id);break;}var i=1,x=e;while((x=x.previousElementSibling))if(x.tagName===e.tagName)i++;"
                + "p.unshift(s+':nth-of-type('+i+')');e=e.parentElement;}return p.join(' > ');}"
                + "console.log('" + PICK_MARKER + "'+JSON.stringify({tag:t.tagName.toLowerCase(),id:t.id||'',"
                + "classes:Array.prototype.slice.call(t.classList||[]),text:String(t.innerText||'').slice(0,500),"
                + "selector:sel(t),url:location.href}));},true);return 'picking';})()", null);
    }

    /**
     * Maps each resource entry and the navigation entry to rounded timings and sizes. Any script
     * error yields empty results, so the reader still gets valid JSON.
     */
    private static final String TIMING_SCRIPT = "(function(){try{function m(e){var o={url:e.name,"
            + "initiatorType:e.initiatorType||'',durationMs:Math.round(e.duration||0),transferSize:e.transferSize||0,"
            + "encodedBodySize:e.encodedBodySize||0,decodedBodySize:e.decodedBodySize||0,protocol:e.nextHopProtocol||'',"
            + "timingStart:Math.round(e.startTime),timingDomainLookupStart:Math.round(e.domainLookupStart),"
            + "timingDomainLookupEnd:Math.round(e.domainLookupEnd),timingConnectStart:Math.round(e.connectStart),"
            + "timingConnectEnd:Math.round(e.connectEnd),timingSecureConnectionStart:Math.round(e.secureConnectionStart||0),"
            + "timingRequestStart:Math.round(e.requestStart),timingResponseStart:Math.round(e.responseStart),"
            + "timingResponseEnd:Math.round(e.responseEnd)};if(e.responseStatus)o.responseStatus=e.responseStatus;"
            + "if(e.redirectStart!==undefined){o.timingRedirectStart=Math.round(e.redirectStart);o.timingRedirectEnd=Math.round(e.redirectEnd);}return o;}"
            + "var n=performance.getEntriesByType('navigation')[0];"
            + "return JSON.stringify({resources:performance.getEntriesByType('resource').map(m),navigation:n?m(n):null});"
            + "}catch(e){return JSON.stringify({resources:[],navigation:null});}})()";

    private void readTiming(String result) {
        try {
            // evaluateJavascript returns the script's string result JSON-encoded, so a quoted
            // string is unwrapped once before parsing; any other result is parsed as it is.
            Object value = new JSONTokener(result).nextValue();
            JSONObject timing = new JSONObject(value instanceof String ? (String) value : result);
            collector.reconcileTiming(timing.optJSONArray("resources"));
            collector.patchNavigationTiming(timing.optJSONObject("navigation"));
        } catch (Exception ignored) {
        }
    }

    private WebResourceResponse serveWorkspace(String url) {
        // Strips the origin, query and fragment, then decodes; for example, .../demo/a%20b.js?v=1
        // becomes demo/a b.js.
        String path = Uri.decode(url.substring(WORKSPACE_ORIGIN.length()).split("[?#]", 2)[0]);
        try {
            long size = runtime.workspaceFileSize(path);
            WebResourceResponse response = new WebResourceResponse(mimeType(path), null,
                    runtime.workspaceOpenInputStream(path));
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Length", String.valueOf(size));
            response.setStatusCodeAndReasonPhrase(200, "OK");
            response.setResponseHeaders(headers);
            return response;
        } catch (Exception error) {
            // If opening the file fails, the request gets an empty 404 response instead of going
            // on to the network.
            WebResourceResponse missing = new WebResourceResponse("text/plain", "utf-8",
                    new ByteArrayInputStream(new byte[0]));
            missing.setStatusCodeAndReasonPhrase(404, "Not Found");
            return missing;
        }
    }

    private static String mimeType(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".js") || lower.endsWith(".mjs")) return "text/javascript";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        // Unlisted extensions fall back to a generic binary type.
        return "application/octet-stream";
    }

    private final class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            // Runs on every page start, so each new document gets the collector hook.
            BrowserNetworkCollector.install(view, null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            // The cookie probe's answer comes first, then the timing read.
            view.evaluateJavascript(BrowserNetworkCollector.cookieProbeScript(), cookie -> {
                collector.patchCookieSnapshot(BrowserNetworkCollector.parseCookieProbe(cookie));
                // Nested inside the cookie callback, so timing is read only after the cookie
                // snapshot has been patched.
                view.evaluateJavascript(TIMING_SCRIPT, BuiltInBrowser.this::readTiming);
            });
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Every request, whether workspace or network, is recorded with a fresh sequence
            // number before the code decides how to serve it.
            JSONObject record = collector.transportFor(collector.nextSequence(), "intercept",
                    request.getMethod(), url);
            try {
                JSONObject headers = new JSONObject();
                if (request.getRequestHeaders() != null) {
                    for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                        headers.put(header.getKey(), header.getValue());
                    }
                }
                record.put("requestHeaders", headers);
                record.put("mainFrame", request.isForMainFrame());
            } catch (Exception ignored) {
            }
            collector.add(record);
            // Returning null lets the WebView load everything outside the workspace origin itself.
            return url.startsWith(WORKSPACE_ORIGIN) ? serveWorkspace(url) : null;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Matched by URL, so the status goes to whatever record the collector finds for that
            // URL.
            collector.patchByUrl(request.getUrl().toString(), "status", response.getStatusCode());
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            collector.patchByUrl(request.getUrl().toString(), "error", String.valueOf(error.getDescription()));
        }
    }

    private final class Chrome extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            String text = message.message();
            int pick = text == null ? -1 : text.indexOf(PICK_MARKER);
            if (pick >= 0) {
                // Read once into a local, so a listener change during the callback cannot come
                // between the null check and the call.
                Consumer<JSONObject> listener = elementSelectionListener;
                try {
                    JSONObject element = new JSONObject(text.substring(pick + PICK_MARKER.length()));
                    // Adds the window id so the listener knows which window the pick came from.
                    // Malformed JSON is dropped.
                    if (listener != null) listener.accept(element.put("window", windowId));
                } catch (Exception ignored) {
                }
                // Returning true keeps pick lines out of the default console handling and out of
                // the collector.
                return true;
            }
            // Other lines go to the collector first and are then checked for an error entry.
            collector.consumeConsoleMessage(text);
            JSONObject error = BrowserNetworkCollector.parseConsoleMessage(text);
            if (error != null) {
                synchronized (consoleErrors) {
                    // Keeps at most 50 errors, removing the oldest first.
                    if (consoleErrors.length() >= MAX_CONSOLE_ERRORS) consoleErrors.remove(0);
                    consoleErrors.put(error);
                }
            }
            // Returning false lets the WebView's default console handling proceed.
            return false;
        }
    }
}
