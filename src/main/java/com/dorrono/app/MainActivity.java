/*
 * Hosts the app. onCreate opens the database, runtime and web controller server, then builds a
 * FrameLayout with the controller page's WebView beneath the built-in browser windows. It exposes
 * MiraiBridge to the page and loads the controller URL with its token and any chat id passed from
 * a notification. When the page asks to import or export workspace files, the system document
 * picker opens; the result is copied on the runtime's workspace IO executor and reported back to
 * the page as a DOM CustomEvent. Lifecycle callbacks are forwarded to the browser host, and
 * onDestroy tears down the windows, server, runtime, database and page.
 */
package com.dorrono.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 入口：建立本地存储、运行环境与网页控制器，在 WebView 里加载控制器提供的页面并挂上 {@link MiraiBridge}，
 * 内置浏览器窗口与页面同处一个 FrameLayout。
 */
public final class MainActivity extends Activity {
    static final String BRIDGE_NAME = "MiraiBridge";
    /**
     * Request codes that route onActivityResult to the import or export branch.
     */
    private static final int REQUEST_IMPORT = 41;
    private static final int REQUEST_EXPORT = 42;

    /**
     * Set at the end of onCreate and cleared in onDestroy only if it still points at this
     * instance, so a newer activity's registration survives an older one's teardown.
     */
    static volatile MainActivity sActiveInstance;

    private MiraiDatabase database;
    private McpStdioRuntime runtime;
    private WebControllerServer server;
    private BuiltInBrowserHost browserHost;
    private WebView pageView;
    /**
     * Kept across the picker round trip and copied into a local before the IO task runs, so a new
     * pick cannot change it during a copy.
     */
    private String importDirectory = "";
    private String exportPath = "";
    private int uiMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new MiraiDatabase(this);
        runtime = new McpStdioRuntime(this, database);
        server = new WebControllerServer(this, database);
        // Started before the page loads its URL.
        server.start();
        FrameLayout root = new FrameLayout(this);
        pageView = new WebView(this);
        pageView.getSettings().setJavaScriptEnabled(true);
        pageView.getSettings().setDomStorageEnabled(true);
        root.addView(pageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        browserHost = new BuiltInBrowserHost(this, root, runtime);
        // Each picked element is forwarded to the page as a mirai:element-selected event.
        browserHost.setElementSelectionListener(element -> dispatchPageEvent("mirai:element-selected", element.toString()));
        pageView.addJavascriptInterface(new MiraiBridge(this, runtime, server, browserHost), BRIDGE_NAME);
        setContentView(root);
        // Remembered so onConfigurationChanged can ignore changes that leave uiMode alone.
        uiMode = getResources().getConfiguration().uiMode;
        runtime.terminalRestore();
        String chatId = getIntent().getStringExtra(MiraiNotifications.EXTRA_CHAT_ID);
        // When opened from a notification, the URL gains a chatId parameter, e.g.
        // ...?token=T&chatId=c1.
        pageView.loadUrl("http://127.0.0.1:" + WebControllerServer.PORT + "/?token=" + Uri.encode(server.getToken())
                + (chatId == null ? "" : "&chatId=" + Uri.encode(chatId)));
        sActiveInstance = this;
    }

    /** Tells the page that chats changed in storage. */
    void notifyChatsUpdated() {
        dispatchPageEvent("mirai:chats-updated", "null");
    }

    /** Dispatches a DOM CustomEvent on the page's window, on the UI thread. */
    void dispatchPageEvent(String name, String detailJson) {
        // detailJson is inserted as raw script, so it must already be valid JSON; only the event
        // name is quoted.
        runOnUiThread(() -> pageView.evaluateJavascript("window.dispatchEvent(new CustomEvent("
                + JSONObject.quote(name) + ",{detail:" + detailJson + "}));", null));
    }

    void pickWorkspaceImport(String directory) {
        importDirectory = directory == null ? "" : directory.trim();
        // Multiple selection is allowed, so the result may arrive as ClipData or as a single data
        // URI.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQUEST_IMPORT);
    }

    void pickWorkspaceExport(String path) {
        exportPath = path == null ? "" : path.trim();
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_TITLE, new File(exportPath).getName()), REQUEST_EXPORT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or missing data counts as nothing picked: import gets an empty list
        // and export a null target.
        boolean picked = resultCode == RESULT_OK && data != null;
        if (requestCode == REQUEST_IMPORT) {
            JSONArray uris = new JSONArray();
            // A multiple selection arrives as ClipData, which is checked first; a single pick may
            // come only through getData.
            if (picked && data.getClipData() != null) {
                for (int index = 0; index < data.getClipData().getItemCount(); index++) {
                    uris.put(data.getClipData().getItemAt(index).getUri().toString());
                }
            } else if (picked && data.getData() != null) {
                uris.put(data.getData().toString());
            }
            final String directory = importDirectory;
            // Copying runs on the runtime's IO executor off the UI thread, and dispatchPageEvent
            // posts the result back to the UI thread.
            runtime.submitWorkspaceIo(() -> dispatchPageEvent("mirai:workspace-import", importAll(directory, uris)));
        } else if (requestCode == REQUEST_EXPORT) {
            final String path = exportPath;
            final Uri target = picked ? data.getData() : null;
            runtime.submitWorkspaceIo(() -> dispatchPageEvent("mirai:workspace-export", exportTo(path, target)));
        }
    }

    private String importAll(String directory, JSONArray uris) {
        JSONArray results = new JSONArray();
        try {
            for (int index = 0; index < uris.length(); index++) {
                Uri uri = Uri.parse(uris.getString(index));
                String name = displayName(uri);
                // Each file is placed under the chosen directory by its display name; for example,
                // directory docs and a.txt give docs/a.txt, and an empty directory puts the file
                // at the top.
                String path = directory.isEmpty() ? name : directory + "/" + name;
                String status;
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    // A failing file is recorded with the status error, and the loop moves on to
                    // the rest.
                    status = input == null ? "error" : runtime.workspaceImportStream(path, input, false);
                } catch (Exception error) {
                    status = "error";
                }
                results.put(new JSONObject().put("path", path).put("status", status));
            }
            // cancelled is true exactly when no URI was picked.
            return new JSONObject().put("cancelled", uris.length() == 0).put("results", results).toString();
        } catch (Exception error) {
            return errorDetail(error);
        }
    }

    private String exportTo(String path, Uri target) {
        try {
            // A null target means the user cancelled the picker.
            if (target == null) return new JSONObject().put("path", path).put("cancelled", true).toString();
            try (OutputStream output = getContentResolver().openOutputStream(target)) {
                long bytes = runtime.workspaceCopyFileTo(path, output);
                return new JSONObject().put("path", path).put("bytes", bytes).toString();
            }
        } catch (Exception error) {
            return errorDetail(error);
        }
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (Exception ignored) {
        }
        // Falls back to the URI's last path segment when the provider gives no display name.
        return uri.getLastPathSegment();
    }

    private static String errorDetail(Exception error) {
        // The message is quoted so the result is always valid JSON, with the text "null" when the
        // exception carries no message.
        return "{\"error\":" + JSONObject.quote(String.valueOf(error.getMessage())) + "}";
    }

    @Override
    protected void onPause() {
        super.onPause();
        browserHost.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        browserHost.onResume();
    }

    @Override
    public void onBackPressed() {
        if (!browserHost.handleBack()) super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only uiMode changes re-theme the browser windows; other configuration changes stop here.
        if (newConfig.uiMode == uiMode) return;
        uiMode = newConfig.uiMode;
        browserHost.onThemeChanged();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low memory releases only the browser windows in the background.
        browserHost.releaseBackgroundWindows();
    }

    @Override
    protected void onDestroy() {
        if (sActiveInstance == this) sActiveInstance = null;
        browserHost.destroyAll();
        server.stop();
        runtime.close();
        database.close();
        pageView.destroy();
        super.onDestroy();
    }
}
