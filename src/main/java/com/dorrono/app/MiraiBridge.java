/*
 * Exposes Java operations to the page's JavaScript: each method either forwards its arguments
 * straight to the runtime and returns that JSON string, or builds a small JSON receipt here.
 * Browser-window calls are moved onto the UI thread through onUi and wait for the answer. File
 * pickers are posted there without waiting. Git work is queued and answered later by a page event.
 * Every receipt built here goes through json, so a thrown exception reaches the page as an
 * {"error": ...} object instead of escaping into the WebView.
 */
package com.dorrono.app;

import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 页面进入 Java 侧的入口：每个 {@code @JavascriptInterface} 方法是一个调用，逐行转交给运行环境、
 * 网页控制器、闹钟或内置浏览器宿主。浏览器调用在 UI 线程上执行。
 */
final class MiraiBridge {
    /**
     * The activity is used to post work to the UI thread and to dispatch page events, and it is
     * the context handed to the alarm scheduler.
     */
    private final MainActivity activity;
    private final McpStdioRuntime runtime;
    private final WebControllerServer server;
    private final BuiltInBrowserHost browsers;

    /**
     * All four collaborators come from the caller and are kept for the bridge's lifetime; none is
     * checked for null here.
     */
    MiraiBridge(MainActivity activity, McpStdioRuntime runtime, WebControllerServer server, BuiltInBrowserHost browsers) {
        this.activity = activity;
        this.runtime = runtime;
        this.server = server;
        this.browsers = browsers;
    }

    // ---------------- 运行环境 ----------------

    @JavascriptInterface
    public String statusJson() { return runtime.statusJson(); }

    @JavascriptInterface
    public String statusJson(boolean light) { return runtime.statusJson(light); }

    /**
     * Every method in this section passes its result through unchanged, so the runtime's own error
     * shape, not json's, is what the page sees.
     */
    @JavascriptInterface
    public String installRuntime(String languagesJson) { return runtime.installRuntime(languagesJson); }

    @JavascriptInterface
    public String cancelTask(String taskId) { return runtime.cancelTask(taskId); }

    @JavascriptInterface
    public String setPipMirror(String value) { return runtime.setPipMirror(value); }

    @JavascriptInterface
    public String setNpmMirror(String value) { return runtime.setNpmMirror(value); }

    @JavascriptInterface
    public String setTerminalShell(String value) { return runtime.setTerminalShell(value); }

    @JavascriptInterface
    public String uninstallRuntime() { return runtime.uninstallRuntime(); }

    @JavascriptInterface
    public String listRuntimePackages() { return runtime.listRuntimePackages(); }

    @JavascriptInterface
    public String installRuntimePackages(String packagesJson) { return runtime.installRuntimePackages(packagesJson); }

    @JavascriptInterface
    public String installAndroidSdk(String packagesJson) { return runtime.installAndroidSdk(packagesJson); }

    @JavascriptInterface
    public String uninstallRuntimePackages(String packagesJson) { return runtime.uninstallRuntimePackages(packagesJson); }

    @JavascriptInterface
    public String installPackage(String id, String filename, String base64, String metadataJson) { return runtime.installPackage(id, filename, base64, metadataJson); }

    @JavascriptInterface
    public String uninstallPackage(String id) { return runtime.uninstallPackage(id); }

    @JavascriptInterface
    public String preparePackage(String packageId) { return runtime.preparePackage(packageId); }

    @JavascriptInterface
    public String request(String packageId, String message) { return runtime.request(packageId, message); }

    @JavascriptInterface
    public String notify(String packageId, String message) { return runtime.notify(packageId, message); }

    @JavascriptInterface
    public String stop(String packageId) { return runtime.stop(packageId); }

    @JavascriptInterface
    public String startManaged(String shellId, String launchJson) { return runtime.startManaged(shellId, launchJson); }

    @JavascriptInterface
    public String managedStatus(String shellId) { return runtime.managedStatus(shellId); }

    @JavascriptInterface
    public String stopManaged(String shellId) { return runtime.stopManaged(shellId); }

    @JavascriptInterface
    public String workspaceList() { return runtime.workspaceList(); }

    @JavascriptInterface
    public String workspaceScanList() { return runtime.workspaceScanList(); }

    @JavascriptInterface
    public String workspaceListDirectory(String path) { return runtime.workspaceListDirectory(path); }

    @JavascriptInterface
    public String workspaceRead(String path) { return runtime.workspaceRead(path); }

    @JavascriptInterface
    public String workspaceReadBase64(String path) { return runtime.workspaceReadBase64(path); }

    @JavascriptInterface
    public String workspaceWrite(String path, String content) { return runtime.workspaceWrite(path, content); }

    @JavascriptInterface
    public String workspaceWriteBase64(String path, String base64, String mimeType) { return runtime.workspaceWriteBase64(path, base64, mimeType); }

    @JavascriptInterface
    public String workspaceDelete(String path) { return runtime.workspaceDelete(path); }

    @JavascriptInterface
    public String workspaceWriteBatch(String operationsJson) { return runtime.workspaceWriteBatch(operationsJson); }

    @JavascriptInterface
    public String executeControlledCommand(String toolName, String argsJson, String cwd, int timeoutMs) { return runtime.executeControlledCommand(toolName, argsJson, cwd, timeoutMs); }

    /**
     * Unlike the four-argument form above, this one passes writableTool explicitly; the other
     * leaves that choice to the runtime's matching overload.
     */
    @JavascriptInterface
    public String executeControlledCommand(String toolName, String argsJson, String cwd, int timeoutMs, boolean writableTool) { return runtime.executeControlledCommand(toolName, argsJson, cwd, timeoutMs, writableTool); }

    @JavascriptInterface
    public String executeUserCommand(String command, String cwd, int timeoutMillis) { return runtime.executeUserCommand(command, cwd, timeoutMillis); }

    @JavascriptInterface
    public String terminalCreate(String name, String cwd, String source) { return runtime.terminalCreate(name, cwd, source); }

    @JavascriptInterface
    public String terminalList() { return runtime.terminalList(); }

    @JavascriptInterface
    public String terminalExec(String id, String command) { return runtime.terminalExec(id, command); }

    @JavascriptInterface
    public String terminalWrite(String id, String input) { return runtime.terminalWrite(id, input); }

    @JavascriptInterface
    public String terminalInterrupt(String id) { return runtime.terminalInterrupt(id); }

    @JavascriptInterface
    public String terminalSnapshot(String id, int cursor) { return runtime.terminalSnapshot(id, cursor); }

    @JavascriptInterface
    public String terminalClose(String id) { return runtime.terminalClose(id); }

    @JavascriptInterface
    public String terminalWait(String id, long timeoutMillis, int cursor) { return runtime.terminalWait(id, timeoutMillis, cursor); }

    @JavascriptInterface
    public String terminalSweep() { return runtime.terminalSweep(); }

    @JavascriptInterface
    public String terminalRestore() { return runtime.terminalRestore(); }

    @JavascriptInterface
    public String terminalAuditQuery(int page) { return runtime.terminalAuditQuery(page); }

    /** Runs on the Git thread; the result reaches the page as a "mirai:git-result" event. */
    @JavascriptInterface
    public String manageGit(String action, String argsJson, String cwd, String callbackId) {
        // The Git answer is parsed back into a JSONObject so it is nested in the event as an
        // object rather than a string. The echoed callbackId is what lets the page pair the event
        // with the queued receipt below.
        runtime.submitGitIo(() -> activity.dispatchPageEvent("mirai:git-result", json(() -> new JSONObject()
                .put("callbackId", callbackId).put("result", new JSONObject(runtime.manageGit(action, argsJson, cwd))))));
        // Returns at once, before the queued work has run, so queued:true only means the job was
        // submitted.
        return json(() -> new JSONObject().put("queued", true).put("callbackId", callbackId));
    }

    // ---------------- 网页控制器、文件选择、闹钟 ----------------

    @JavascriptInterface
    public String webControllerStatus() {
        // Running state, error and token are read from the server on every call, so a later call
        // reflects any change; the port is the fixed WebControllerServer.PORT constant.
        return json(() -> new JSONObject().put("running", server.isRunning()).put("error", server.getError())
                .put("token", server.getToken()).put("port", WebControllerServer.PORT));
    }

    /**
     * Posted without waiting, so the page gets no return value and the picker opens only when the
     * UI thread reaches it.
     */
    @JavascriptInterface
    public void pickWorkspaceImport(String directory) { activity.runOnUiThread(() -> activity.pickWorkspaceImport(directory)); }

    @JavascriptInterface
    public void pickWorkspaceExport(String path) { activity.runOnUiThread(() -> activity.pickWorkspaceExport(path)); }

    /**
     * The scheduler calls run directly on the calling bridge thread, not via the UI thread, with
     * the activity as context.
     */
    @JavascriptInterface
    public void armChainCare(String agentId) { AgentEventScheduler.armChainCare(activity, agentId); }

    @JavascriptInterface
    public void cancelChain(String agentId) { AgentEventScheduler.cancelChain(activity, agentId); }

    @JavascriptInterface
    public void armFollowup(String chatId, String reason, long dueAt) { AgentEventScheduler.armFollowup(activity, chatId, reason, dueAt); }

    // ---------------- 内置浏览器 ----------------

    @JavascriptInterface
    public String browserOpen(String url, boolean background, boolean newWindow) {
        // When openUrl yields null, receipt falls back to the host's over-cap error text because
        // no other message is given.
        return onUi(() -> receipt(browsers.openUrl(url, background, newWindow), null));
    }

    @JavascriptInterface
    public String browserOpenWorkspace(String name) {
        // A null window here is reported with a message naming the workspace instead of the
        // generic over-cap text.
        return onUi(() -> receipt(browsers.openWorkspaceVisible(name), "无法打开工作区「" + name + "」：没有 index.html"));
    }

    @JavascriptInterface
    public String browserReveal() {
        return onUi(() -> receipt(browsers.humanWindowForReveal(), null));
    }

    @JavascriptInterface
    public String browserClose(String windowId) {
        // closed is true only when closeWindow returned a non-null value; the window list is
        // appended after the close, so it no longer shows the closed window.
        return onUi(() -> windows(BuiltInBrowserHost.tag(new JSONObject().put("closed", browsers.closeWindow(windowId) != null), windowId)));
    }

    @JavascriptInterface
    public String browserFocus(String windowId) {
        return onUi(() -> windows(BuiltInBrowserHost.tag(new JSONObject().put("focused", browsers.focusWindow(windowId)), windowId)));
    }

    @JavascriptInterface
    public String browserSelect(String windowId) {
        return onUi(() -> windows(BuiltInBrowserHost.tag(new JSONObject().put("selected", browsers.selectWindow(windowId)), windowId)));
    }

    @JavascriptInterface
    public String browserList() {
        // An empty receipt with only the current window list added.
        return onUi(() -> windows(new JSONObject()));
    }

    @JavascriptInterface
    public String browserNetworkSummary(String windowId) {
        // Records and console errors are read from the same window in one UI-thread turn, so they
        // describe the same moment.
        return onUi(() -> inWindow(windowId, window -> new JSONObject().put("records", window.networkSummary())
                .put("consoleErrors", window.consoleErrors())));
    }

    @JavascriptInterface
    public String browserNetworkDetail(String windowId, String id) {
        return onUi(() -> inWindow(windowId, window -> new JSONObject().put("record", window.networkDetail(id))));
    }

    @JavascriptInterface
    public String browserNetworkClear(String windowId) {
        return onUi(() -> inWindow(windowId, window -> {
            // The clear runs before the receipt is built, so cleared:true is only returned once
            // clearNetwork has finished without throwing.
            window.clearNetwork();
            return new JSONObject().put("cleared", true);
        }));
    }

    @JavascriptInterface
    public String browserPickElement(String windowId) {
        return onUi(() -> inWindow(windowId, window -> {
            // This only starts picking; picking:true comes back at once and carries no picked
            // element.
            window.pickElement();
            return new JSONObject().put("picking", true);
        }));
    }

    // ---------------- 内部 ----------------

    private interface JsonCall {
        /**
         * Lets the lambdas above throw the checked exceptions of JSONObject.put; json turns them
         * into error objects.
         */
        JSONObject call() throws Exception;
    }

    private interface WindowCall {
        JSONObject call(BuiltInBrowser window) throws Exception;
    }

    /**
     * Shared answer for the open-style calls. On success it returns the window's state tagged with
     * its id, plus the full window list. On a null window it returns just an error, using failure
     * when given and the host's over-cap text otherwise.
     */
    private JSONObject receipt(BuiltInBrowser window, String failure) throws Exception {
        if (window == null) return new JSONObject().put("error", failure == null ? browsers.overCapError() : failure);
        return windows(BuiltInBrowserHost.tag(new JSONObject().put("state", window.state()), window.windowId()));
    }

    private JSONObject windows(JSONObject receipt) {
        // Mutates and returns the same object so it can be chained inside the lambdas.
        BuiltInBrowserHost.putWindows(receipt, browsers);
        return receipt;
    }

    private JSONObject inWindow(String windowId, WindowCall call) throws Exception {
        // Runs inside onUi, so looking the window up and using it happen in one UI-thread turn.
        BuiltInBrowser window = browsers.window(windowId);
        if (window == null) return new JSONObject().put("error", "没有打开的内置浏览器窗口");
        // The tag uses the id of the window actually found, not the raw argument.
        return BuiltInBrowserHost.tag(call.call(window), window.windowId());
    }

    private static String json(JsonCall call) {
        try {
            return call.call().toString();
        } catch (Exception error) {
            // The message passes through String.valueOf, so a null message becomes the text
            // "null"; quote escapes it so the result stays valid JSON.
            return "{\"error\":" + JSONObject.quote(String.valueOf(error.getMessage())) + "}";
        }
    }

    /** Runs the call on the UI thread and waits for its answer. */
    private String onUi(JsonCall call) {
        // If this is already the UI thread, posting a task and blocking on it would wait on itself
        // forever, so the call runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) return json(call);
        // The task wraps json, so failures inside the call come back as an error string; get
        // itself fails only on timeout or interruption.
        FutureTask<String> task = new FutureTask<>(() -> json(call));
        activity.runOnUiThread(task);
        try {
            // Waits at most 30 seconds. FutureTask's TimeoutException has no message, so a timeout
            // reaches the page as {"error":"null"}.
            return task.get(30, TimeUnit.SECONDS);
        } catch (Exception error) {
            // Rethrows the caught exception inside a JsonCall so timeouts and interruptions get
            // the same error formatting as every other failure.
            return json(() -> { throw error; });
        }
    }
}
