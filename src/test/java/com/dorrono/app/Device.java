/*
 * Makes the Robolectric application look like a device for the runtime and shares helpers across
 * tests. setUp fixes the native library directory, the ABI and the uid before start builds
 * MainActivity. page and bridge locate the main WebView and its JavaScript interface, idle runs
 * main-looper tasks, and pageEvent, waitTask and git poll until work started through the bridge
 * reports back. The remaining helpers install a root filesystem and runtimes by copying, build
 * Base64 ZIPs, scan /proc for processes and perform single HTTP exchanges.
 */
package com.dorrono.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** The host's part that a device does (GUIDE: Under Robolectric), and small helpers the tests share. */
final class Device {
    private Device() {}

    static void setUp() throws Exception {
        // The native library directory points at stubs/proot, so binaries the app looks for there
        // come from that folder.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs/proot").getAbsolutePath();
        String arch = System.getProperty("os.arch");
        // SUPPORTED_ABIS gets a single entry matching the host CPU: arm64-v8a on aarch64 or arm
        // hosts, x86_64 otherwise.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS",
                new String[]{arch.contains("aarch64") || arch.contains("arm") ? "arm64-v8a" : "x86_64"});
        // The "Uid:" line lists the real uid first (for example "Uid:\t1000\t1000\t1000\t1000"
        // gives 1000), so the shadowed process uid matches the host user that owns the files.
        for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
            if (line.startsWith("Uid:")) ShadowProcess.setUid(Integer.parseInt(line.split("\\s+")[1]));
        }
    }

    /** Puts the stand-in rootfs (stubs/rootfs/build.sh) where a finished install leaves it. */
    static File installRootfs() throws Exception {
        File rootfs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mcp-runtime/rootfs");
        rootfs.getParentFile().mkdirs();
        // cp -a keeps modes and links of the tree under target/stub-rootfs/root. A non-zero exit
        // means that tree was not built yet.
        Process copy = new ProcessBuilder("cp", "-a", new File("target/stub-rootfs/root").getAbsolutePath(),
                rootfs.getAbsolutePath()).inheritIO().start();
        if (copy.waitFor() != 0) throw new IllegalStateException("run stubs/rootfs/build.sh target/stub-rootfs first");
        Files.writeString(new File(rootfs, ".mirai-rootfs-ready").toPath(), "3.22.1");
        return rootfs;
    }

    /**
     * Puts the stand-in rootfs with python, pip, node and npm in place, installed once by the app's
     * own apk run (from the mirror stand-in) and copied from then on.
     */
    static File installRuntimes(MiraiBridge bridge) throws Exception {
        File rootfs = installRootfs();
        File cache = new File("target/stub-rootfs/runtimes");
        // The first run installs the runtime packages through the bridge and fails with the status
        // JSON unless the task ends in phase "ready". It then caches the whole rootfs, and later
        // runs only copy that cache in.
        if (!cache.isDirectory()) {
            bridge.installRuntimePackages("[\"python3\",\"py3-pip\",\"py3-setuptools\",\"nodejs\",\"npm\"]");
            if (!"ready".equals(waitTask(bridge).getString("phase"))) throw new IllegalStateException(bridge.statusJson());
            copy(rootfs, cache);
        } else {
            // Copying "cache/." puts the cache's contents into the existing rootfs rather than
            // nesting a runtimes folder inside it.
            copy(new File(cache, "."), rootfs);
        }
        return rootfs;
    }

    private static void copy(File from, File to) throws Exception {
        if (new ProcessBuilder("cp", "-a", from.getAbsolutePath(), to.getAbsolutePath()).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("cannot copy " + from);
        }
    }

    /** Waits until the runtime's task ends; returns the light status. */
    static JSONObject waitTask(MiraiBridge bridge) throws Exception {
        // Polls the light status every 100 ms while the task is still cancellable, giving up after
        // 120 seconds.
        long deadline = System.currentTimeMillis() + 120000;
        JSONObject status;
        while ((status = new JSONObject(bridge.statusJson(true))).getBoolean("cancellable")) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("task did not end");
            Thread.sleep(100);
        }
        return status;
    }

    /** A ZIP of name/content pairs, in Base64 as the page hands it to installPackage. */
    static String zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in pairs of name and content, each written as one UTF-8 ZIP entry.
            for (int index = 0; index < entries.length; index += 2) {
                zip.putNextEntry(new ZipEntry(entries[index]));
                zip.write(entries[index + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // NO_WRAP keeps the Base64 text on a single line.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    static ActivityController<MainActivity> start() throws Exception {
        // setUp runs first so the activity sees the adjusted ABI, uid and library directory from
        // its first lifecycle call.
        setUp();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView page(MainActivity activity) {
        android.widget.FrameLayout root = (android.widget.FrameLayout) activity.findViewById(android.R.id.content);
        // The content view's first child is a container whose first child is the page WebView.
        return (WebView) ((android.view.ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    static MiraiBridge bridge(MainActivity activity) {
        // The bridge is the object registered on the page under MainActivity.BRIDGE_NAME.
        return (MiraiBridge) shadowOf(page(activity)).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the page is handed a script that contains marker; returns that script. */
    static String pageEvent(MainActivity activity, String marker) throws Exception {
        // Each round runs the main looper first so posted scripts reach the page. Only the most
        // recent script is inspected, for up to 60 seconds.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            String js = shadowOf(page(activity)).getLastEvaluatedJavascript();
            if (js != null && js.contains(marker)) return js;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the page was not handed " + marker);
            Thread.sleep(50);
        }
    }

    /** manageGit as the page calls it; its answer comes back as a page event carrying the callback id. */
    static org.json.JSONObject git(MainActivity activity, String action, String args) throws Exception {
        // A nanoTime-based callback id lets this call's answer be told apart from any other page
        // event.
        String id = "cb" + System.nanoTime();
        bridge(activity).manageGit(action, args, "/workspace/repo", id);
        String js = pageEvent(activity, "\"callbackId\":\"" + id + "\"");
        // The JSON is cut from just after "{detail:" (8 characters) up to the last "}));" of the
        // dispatched script, and its "result" is returned.
        return new org.json.JSONObject(js.substring(js.indexOf("{detail:") + 8, js.lastIndexOf("}));")))
                .getJSONObject("result");
    }

    /** Whether a process of this machine runs with marker in its command line. */
    static boolean running(String marker) {
        // Only numeric /proc entries are processes. Their cmdline holds NUL-separated arguments,
        // turned into spaces before matching.
        for (File process : new File("/proc").listFiles((dir, name) -> name.matches("\\d+"))) {
            try {
                // A process can exit between listing and reading; that read fails and is skipped.
                if (new String(Files.readAllBytes(new File(process, "cmdline").toPath())).replace('\0', ' ').contains(marker)) return true;
            } catch (Exception gone) {
            }
        }
        return false;
    }

    /** One HTTP exchange; returns "status body". */
    static String http(String method, String url, String body, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Headers come in name/value pairs, and a trailing unpaired name is ignored.
        for (int index = 0; index + 1 < headers.length; index += 2) connection.setRequestProperty(headers[index], headers[index + 1]);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // For status 400 and above the body is read from the error stream, since getInputStream
        // throws for those. A missing stream yields an empty body, giving for example "404 ".
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) in.transferTo(bytes);
        return status + " " + bytes.toString(StandardCharsets.UTF_8);
    }
}
