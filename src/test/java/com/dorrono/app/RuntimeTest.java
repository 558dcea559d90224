/*
 * Robolectric tests that drive the MiraiBridge of a freshly started MainActivity over a rootfs
 * that Device puts in place. They cover settings and status, runtime removal, apk packages with
 * mirror fallback, MCP package import and preparation, stdio MCP servers, managed services and
 * workspace files. Each test gets its own activity from setUp, and tearDown destroys it.
 * Long-running calls only start a task, which the test awaits with Device.waitTask before
 * asserting its phase. The workspace field is the host folder behind the /workspace paths the
 * bridge reports, so tests check files there directly.
 */
package com.dorrono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RuntimeTest {
    /** A small MCP server: starts a child process, answers each request line with its id, exits on "exit". */
    private static final String SERVER = "sleep 3033 &\nwhile IFS= read -r line; do\n"
            + "  case \"$line\" in *'\"exit\"'*) exit 0;; esac\n"
            + "  id=$(echo \"$line\" | sed -n 's/.*\"id\":\\([0-9]*\\).*/\\1/p')\n"
            + "  [ -n \"$id\" ] && echo \"{\\\"jsonrpc\\\":\\\"2.0\\\",\\\"id\\\":$id,\\\"result\\\":{\\\"pid\\\":$$}}\"\n"
            + "done\n";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MiraiBridge bridge;
    private File rootfs;
    private File workspace;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // The rootfs folder is kept so the uninstall test can check that it is gone afterwards.
        rootfs = Device.installRootfs();
        controller = Device.start();
        activity = controller.get();
        bridge = Device.bridge(activity);
        workspace = new File(activity.getFilesDir(), "mcp-runtime/workspace");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Installs SERVER as package id, zipped as server.sh inside id.zip, run by /bin/sh. Keys in
     * extra are copied over the defaults, and since JSONObject.put replaces, an extra command or
     * args would win. For example, installEcho("echo", {name:"Echo", storageKind:"plugin"}) sends
     * {command, args, name, storageKind}.
     */
    private String installEcho(String id, JSONObject extra) throws Exception {
        // ${PLUGIN} is a plain Java string, so it reaches installPackage unexpanded; the stdio
        // test only passes if the runtime resolves it to the package folder.
        JSONObject metadata = new JSONObject().put("command", "/bin/sh").put("args", new JSONArray().put("${PLUGIN}/server.sh"));
        for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            metadata.put(key, extra.get(key));
        }
        return bridge.installPackage(id, id + ".zip", Device.zip("server.sh", SERVER), metadata.toString());
    }

    @Test
    public void statusAndSettings() throws Exception {
        bridge.setPipMirror("tuna");
        bridge.setNpmMirror("npmmirror");
        // The test expects the name to be trimmed and lowercased (" Ash " gives /bin/ash), and an
        // unknown name such as tcsh to leave terminalShell at default.
        bridge.setTerminalShell(" Ash ");
        JSONObject status = new JSONObject(bridge.statusJson());
        assertEquals("tuna", status.getString("pipMirror"));
        assertEquals("npmmirror", status.getString("npmMirror"));
        assertEquals("/bin/ash", status.getString("terminalShellPath"));
        bridge.setTerminalShell("tcsh");
        status = new JSONObject(bridge.statusJson());
        assertEquals("default", status.getString("terminalShell"));
        JSONArray shells = status.getJSONArray("shells");
        // Depends on the order of the shells array: entry 2 must be present in the installed
        // rootfs and entry 3 must not.
        assertTrue(shells.getJSONObject(2).getBoolean("available"));
        assertFalse(shells.getJSONObject(3).getBoolean("available"));
        assertTrue(status.getBoolean("rootfsReady"));
    }

    @Test
    public void uninstallRemovesTheRootfsAndKeepsTheWorkspace() throws Exception {
        bridge.workspaceWrite("keep.txt", "x");
        JSONObject status = new JSONObject(bridge.uninstallRuntime());
        assertEquals("idle", status.getString("phase"));
        assertFalse(rootfs.exists());
        // Text written through the bridge reads back with a trailing newline, here "x\n".
        assertEquals("x\n", new JSONObject(bridge.workspaceRead("keep.txt")).getString("content"));
    }

    @Test
    public void apkPackagesListInstallUninstallAndUnknown() throws Exception {
        JSONObject listed = new JSONObject(bridge.listRuntimePackages());
        // Depends on the order and versions the installed rootfs reports; a newly installed jq is
        // expected after these three, at index 3.
        assertEquals("[\"busybox\",\"alpine-baselayout\",\"git\"]", listed.getJSONArray("packages").toString());
        assertEquals("1.37.0-r18", listed.getJSONArray("details").getJSONObject(0).getString("version"));
        bridge.installRuntimePackages("[\"jq\"]");
        assertEquals("ready", Device.waitTask(bridge).getString("phase"));
        JSONObject jq = new JSONObject(bridge.listRuntimePackages()).getJSONArray("details").getJSONObject(3);
        assertEquals("jq", jq.getString("name"));
        assertTrue(jq.getLong("time") > 0);
        bridge.uninstallRuntimePackages("[\"jq\"]");
        assertEquals("ready", Device.waitTask(bridge).getString("phase"));
        assertEquals(3, new JSONObject(bridge.listRuntimePackages()).getJSONArray("packages").length());
        // A missing package fails on every mirror, and lastOutput holds one section per attempt,
        // each starting with "[mirror ". Splitting on that gives the leading text plus four
        // attempts (length 5). Every attempt names the missing package, and the last one is
        // dl-cdn.alpinelinux.org.
        bridge.installRuntimePackages("[\"no-such-pkg\"]");
        assertEquals("error", Device.waitTask(bridge).getString("phase"));
        String[] tries = new JSONObject(bridge.statusJson()).getString("lastOutput").split("\\[mirror ");
        assertEquals(5, tries.length);
        for (int index = 1; index < tries.length; index++) assertTrue(tries[index], tries[index].contains("no-such-pkg (no such package)"));
        assertTrue(tries[4].startsWith("https://dl-cdn.alpinelinux.org/"));
    }

    @Test
    public void pluginImportKeepsItsStateOnReimportAndUninstalls() throws Exception {
        // storageKind plugin places the package under .dorrono/plugins/<id> with its metadata in
        // .mirai-mcp.json; without it, as for tool below, it goes under .dorrono/mcp/<id>.
        JSONObject installed = new JSONObject(installEcho("echo", new JSONObject().put("name", "Echo").put("storageKind", "plugin")));
        assertEquals("/workspace/.dorrono/plugins/echo", installed.getString("path"));
        File dir = new File(workspace, ".dorrono/plugins/echo");
        assertEquals("Echo", new JSONObject(Files.readString(new File(dir, ".mirai-mcp.json").toPath())).getString("name"));
        // A state file inside the package folder must survive reinstalling the same id, while
        // uninstallPackage removes the whole folder.
        new File(dir, ".dorrono").mkdirs();
        Files.writeString(new File(dir, ".dorrono/state.json").toPath(), "{\"n\":1}");
        installEcho("echo", new JSONObject().put("storageKind", "plugin"));
        assertEquals("{\"n\":1}", Files.readString(new File(dir, ".dorrono/state.json").toPath()));
        bridge.uninstallPackage("echo");
        assertFalse(dir.exists());
        installEcho("tool", new JSONObject());
        assertEquals("/workspace/.dorrono/mcp/tool", new JSONObject(bridge.uninstallPackage("tool")).getString("path"));
        assertFalse(new File(workspace, ".dorrono/mcp/tool").exists());
    }

    @Test
    public void prepareInstallsSystemPackagesWaitsForResourcesAndCancels() throws Exception {
        installEcho("dep", new JSONObject().put("systemPackages", new JSONArray().put("jq")));
        bridge.preparePackage("dep");
        assertEquals("ready", Device.waitTask(bridge).getString("phase"));
        assertTrue(new JSONObject(bridge.listRuntimePackages()).getJSONArray("packages").toString().contains("jq"));

        // A preflight that needs a .gguf file, with none present, parks preparation in
        // waiting-resource at 99 percent instead of failing.
        installEcho("model", new JSONObject().put("preflight", new JSONObject()
                .put("requiredFileSuffixes", new JSONArray().put(".gguf")).put("message", "请放入模型文件")));
        bridge.preparePackage("model");
        JSONObject waiting = Device.waitTask(bridge);
        assertEquals("waiting-resource", waiting.getString("phase"));
        assertEquals(99, waiting.getInt("progress"));

        installEcho("slow", new JSONObject().put("systemPackages", new JSONArray().put("openjdk17-jre-headless")));
        // preparePackage returns the task id at once. The loop waits until the current item names
        // the aliyun mirror, and the 1.5 s sleep lets apk add start, so cancelTask has a live
        // process to end. Afterwards no process naming the package may remain.
        JSONObject started = new JSONObject(bridge.preparePackage("slow"));
        while (!new JSONObject(bridge.statusJson(true)).getString("currentItem").contains("mirrors.aliyun.com")) Thread.sleep(20);
        Thread.sleep(1500);
        assertTrue(Device.running("add --no-cache openjdk17-jre-headless"));
        bridge.cancelTask(started.getString("taskId"));
        assertEquals("cancelled", Device.waitTask(bridge).getString("phase"));
        assertFalse(Device.running("openjdk17-jre-headless"));
    }

    @Test
    public void mcpStdioRequestNotifyStopAndRestartAfterExit() throws Exception {
        installEcho("echo", new JSONObject());
        JSONObject first = new JSONObject(bridge.request("echo", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}"));
        assertEquals(1, first.getInt("id"));
        // notify only reports that the line was sent; the exit notification makes SERVER quit, and
        // the 1.5 s pause gives it time to do so.
        assertEquals("{\"sent\":true}", bridge.notify("echo", "{\"jsonrpc\":\"2.0\",\"method\":\"exit\"}"));
        Thread.sleep(1500);
        // The dead server must be started again on demand, shown by a pid different from the first
        // reply.
        JSONObject again = new JSONObject(bridge.request("echo", "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"ping\"}"));
        assertEquals(2, again.getInt("id"));
        assertTrue(first.getJSONObject("result").getInt("pid") != again.getJSONObject("result").getInt("pid"));
        assertEquals("{\"stopped\":true}", bridge.stop("echo"));
        // stop must also end SERVER's background sleep, not only the shell.
        assertFalse(Device.running("sleep 3033"));
    }

    @Test
    public void managedServiceRunsDegradesAndStops() throws Exception {
        // The main process runs busybox httpd in the foreground on 18777 while the sidecar exits
        // after 2 s. After the 3 s sleep, one of the two processes has ended, so the service
        // reports degraded while httpd still answers (any reply, here 404).
        JSONObject launch = new JSONObject().put("command", "/bin/sh").put("cwd", "/workspace")
                .put("args", new JSONArray().put("-c").put("echo main up; busybox httpd -f -p 18777 -h /workspace"))
                .put("sidecars", new JSONArray().put(new JSONObject().put("command", "/bin/sh").put("cwd", "/workspace")
                        .put("args", new JSONArray().put("-c").put("echo side up; sleep 2"))));
        JSONObject running = new JSONObject(bridge.startManaged("svc", launch.toString()));
        assertEquals("running", running.getString("phase"));
        assertEquals(2, running.getInt("processes"));
        Thread.sleep(3000);
        JSONObject degraded = new JSONObject(bridge.managedStatus("svc"));
        assertEquals("degraded", degraded.getString("phase"));
        assertTrue(degraded.getString("log").contains("main up"));
        assertTrue(Device.http("GET", "http://127.0.0.1:18777/", null).startsWith("404"));
        assertEquals("stopped", new JSONObject(bridge.stopManaged("svc")).getString("phase"));
        assertFalse(Device.running("httpd -f -p 18777"));
        // After stopManaged the connect must fail with ConnectException; reaching the throw means
        // something still listens on 18777.
        try (java.net.Socket closed = new java.net.Socket("127.0.0.1", 18777)) {
            throw new AssertionError("port 18777 is still open");
        } catch (java.net.ConnectException expected) {
        }
        // A node runtime with no package.json must fail with an error naming package.json and
        // leave no sidecar (sleep 3045) running.
        JSONObject failed = new JSONObject(bridge.startManaged("svc", new JSONObject().put("runtime", "node").put("command", "/bin/sh")
                .put("sidecars", new JSONArray().put(new JSONObject().put("command", "/bin/sh").put("cwd", "/workspace")
                        .put("args", new JSONArray().put("-c").put("sleep 3045")))).toString()));
        assertTrue(failed.getString("error").contains("package.json"));
        assertFalse(Device.running("sleep 3045"));
    }

    @Test
    public void workspaceFiles() throws Exception {
        bridge.workspaceWrite("docs/a.txt", "alpha");
        bridge.workspaceWriteBase64("docs/b.bin", Base64.encodeToString(new byte[]{1, 2}, Base64.NO_WRAP), "application/octet-stream");
        bridge.workspaceWrite("node_modules/x/i.js", "x");
        assertEquals("alpha\n", new JSONObject(bridge.workspaceRead("/workspace/docs/a.txt")).getString("content"));
        assertEquals("AQI=", new JSONObject(bridge.workspaceReadBase64("docs/b.bin")).getString("base64"));
        assertTrue(bridge.workspaceList().contains("i.js"));
        // node_modules content shows in workspaceList but not in workspaceScanList.
        assertFalse(bridge.workspaceScanList().contains("i.js"));
        assertTrue(bridge.workspaceListDirectory("docs").contains("a.txt"));
        // Paths that climb out of the workspace, relative or absolute, get an error object.
        assertTrue(new JSONObject(bridge.workspaceRead("../secret")).has("error"));
        assertTrue(new JSONObject(bridge.workspaceWrite("/etc/passwd/../../x", "y")).has("error"));

        // The batch stops at the first bad path: failedAt is 1 and e.txt after it is never
        // written, while c.txt before it stays, as the last assertion checks.
        JSONObject batch = new JSONObject(bridge.workspaceWriteBatch("[{\"path\":\"c.txt\",\"content\":\"c\"},"
                + "{\"path\":\"../d.txt\",\"content\":\"d\"},{\"path\":\"e.txt\",\"content\":\"e\"}]"));
        assertEquals(1, batch.getInt("failedAt"));
        assertFalse(new File(workspace, "e.txt").exists());

        assertTrue(new JSONObject(bridge.workspaceDelete("docs/a.txt")).getBoolean("deleted"));
        // docs still holds b.bin here, so a non-empty folder is deleted whole; the workspace root
        // itself is refused.
        assertTrue(new JSONObject(bridge.workspaceDelete("docs")).getBoolean("deleted"));
        assertFalse(new File(workspace, "docs").exists());
        assertTrue(new JSONObject(bridge.workspaceDelete("/workspace/")).has("error"));
        assertTrue(new File(workspace, "c.txt").exists());
    }

    @Test
    public void workspaceImportAndExportThroughThePickers() throws Exception {
        Uri source = Uri.parse("content://picker/doc/report.txt");
        shadowOf(activity.getContentResolver()).registerInputStream(source, new ByteArrayInputStream("report".getBytes()));
        bridge.pickWorkspaceImport("in");
        // Device.idle lets the queued picker intent start, so it can be read back and answered.
        Device.idle();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(source));
        // After the RESULT_OK answer the test waits for the mirai:workspace-import page event; the
        // document lands in the chosen folder under its last path segment.
        Device.pageEvent(activity, "mirai:workspace-import");
        assertEquals("report", Files.readString(new File(workspace, "in/report.txt").toPath()));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri target = Uri.parse("content://picker/doc/out.txt");
        shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        bridge.pickWorkspaceExport("in/report.txt");
        Device.idle();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("report.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        // The export event's byte count is 6, the length of "report".
        assertTrue(Device.pageEvent(activity, "mirai:workspace-export").contains("\"bytes\":6"));
        assertEquals("report", saved.toString());
    }
}
