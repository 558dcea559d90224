/*
 * Drives the app's network jobs against the mirror directory named by the mirror.dir property:
 * runtime install and cancel, Android SDK install, plugin packages with pip and npm dependencies,
 * and git fetch, pull and push. Jobs start through MiraiBridge and are followed by polling
 * statusJson, through phasesUntilDone or Device.waitTask, until they end in ready, error or
 * cancelled. Files the jobs download, such as wheels, npm tarballs and bare repositories, are
 * written into the mirror directory by the test before the job asks for them, with host() running
 * the host commands this needs.
 */
package com.dorrono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The jobs that reach fixed HTTPS hosts, against the mirror stand-in (stubs/run-tests.sh starts it). */
@RunWith(RobolectricTestRunner.class)
public class MirrorTest {
    /**
     * Defaults to target/mirror when the property is unset; the wheels, npm and repos folders and
     * the token and pip-indexes files are read or written under it.
     */
    private static final File MIRROR = new File(System.getProperty("mirror.dir", "target/mirror"));
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MiraiBridge bridge;
    private File rootfs;

    @Before
    public void setUp() throws Exception {
        controller = Device.start();
        activity = controller.get();
        bridge = Device.bridge(activity);
        // Where the runtime gets installed; several assertions check files under it directly.
        rootfs = new File(activity.getFilesDir(), "mcp-runtime/rootfs");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Polls the status until the task ends; returns every phase seen on the way, the last one last. */
    private Set<String> phasesUntilDone() throws Exception {
        // Insertion order keeps phases in the order first seen; 5 ms polls keep short phases from
        // being missed, and the 120-second deadline fails the test instead of hanging it.
        Set<String> phases = new LinkedHashSet<>();
        long deadline = System.currentTimeMillis() + 120000;
        JSONObject status;
        do {
            status = new JSONObject(bridge.statusJson(true));
            phases.add(status.getString("phase"));
            assertTrue("task did not end: " + phases, System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        } while (status.getBoolean("cancellable"));
        // Removing and re-adding moves the final phase to the end even if it was seen earlier:
        // seen as ready, downloading, ready, the set would be {ready, downloading}, and this turns
        // it into {downloading, ready}.
        phases.remove(status.getString("phase"));
        phases.add(status.getString("phase"));
        return phases;
    }

    @Test
    public void installRuntimeDownloadsExtractsInstallsLanguagesAndIsReady() throws Exception {
        // setUp installs no rootfs, so the status starts not ready.
        assertFalse(new JSONObject(bridge.statusJson()).getBoolean("rootfsReady"));
        bridge.installRuntime("[\"python\",\"node\",\"java\"]");
        Set<String> phases = phasesUntilDone();
        // All of downloading, extracting and installing must show up, and ready must come last.
        assertTrue(phases.toString(), phases.containsAll(java.util.Arrays.asList("downloading", "extracting", "installing")));
        assertEquals("ready", phases.toArray()[phases.size() - 1]);
        // The installed rootfs links bin/sh, has an executable busybox and carries the
        // .mirai-rootfs-ready marker, which the download-cancel test checks is absent.
        assertTrue(Files.isSymbolicLink(new File(rootfs, "bin/sh").toPath()));
        assertTrue(new File(rootfs, "bin/busybox").canExecute());
        assertTrue(new File(rootfs, ".mirai-rootfs-ready").isFile());
        assertTrue(new JSONObject(bridge.listRuntimePackages()).getJSONArray("packages").toString().contains("py3-pip"));
        JSONObject status = new JSONObject(bridge.statusJson());
        // Each requested language must report its tools in the status and then run inside the
        // rootfs: python3 prints 4, node prints 3, and java -version names an OpenJDK 17 build.
        for (String tool : new String[]{"python", "pip", "node", "npm", "java"}) assertTrue(tool, status.getBoolean(tool));
        assertEquals("4\n", run("python3 -c 'print(2 + 2)'").getString("output"));
        assertEquals("3\n", run("node -e 'console.log(1 + 2)'").getString("output"));
        JSONObject java = run("java -version");
        assertEquals(0, java.getInt("exitCode"));
        assertTrue(java.getString("output"), java.getString("output").contains("openjdk version \"17"));
    }

    /**
     * Runs a user command from /workspace with a 60-second limit, long enough for runtime
     * start-up.
     */
    private JSONObject run(String command) throws Exception {
        return new JSONObject(bridge.executeUserCommand(command, "/workspace", 60000));
    }

    @Test
    public void pythonAndNodePluginsAnswerOnTheirDefaultCommands() throws Exception {
        // The py package has no runtime field yet answers under Python, its reply carrying
        // sys.version[:4], which must be 3.11.
        Device.installRuntimes(bridge);
        bridge.installPackage("py", "py.zip", Device.zip("server.py", "import json, sys\n"
                + "for line in sys.stdin:\n"
                + "    message = json.loads(line)\n"
                + "    print(json.dumps({'jsonrpc': '2.0', 'id': message['id'], 'result': {'runtime': sys.version[:4]}}), flush=True)\n"),
                "{\"args\":[\"${PLUGIN}/server.py\"]}");
        // The reply's id must echo the request's 7, and stop must leave no server.py process
        // running.
        JSONObject answer = new JSONObject(bridge.request("py", "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"ping\"}"));
        assertEquals(7, answer.getInt("id"));
        assertEquals("3.11", answer.getJSONObject("result").getString("runtime"));
        assertEquals("{\"stopped\":true}", bridge.stop("py"));
        assertFalse(Device.running("/server.py"));

        // With runtime node the same line-per-message JSON-RPC exchange runs under Node, whose
        // process.release.name is node.
        bridge.installPackage("js", "js.zip", Device.zip("package.json", "{\"name\":\"js\",\"version\":\"1.0.0\"}",
                "server.js", "require('readline').createInterface({input: process.stdin}).on('line', line => {\n"
                + "  const message = JSON.parse(line);\n"
                + "  console.log(JSON.stringify({jsonrpc: '2.0', id: message.id, result: {runtime: process.release.name}}));\n"
                + "});\n"),
                "{\"runtime\":\"node\",\"args\":[\"${PLUGIN}/server.js\"]}");
        answer = new JSONObject(bridge.request("js", "{\"jsonrpc\":\"2.0\",\"id\":8,\"method\":\"ping\"}"));
        assertEquals("node", answer.getJSONObject("result").getString("runtime"));
        assertEquals("{\"stopped\":true}", bridge.stop("js"));
        assertFalse(Device.running("/server.js"));
    }

    /** A wheel of one module, module.hello() answering greeting, in the pip index stand-in's folder. */
    private static void wheel(String module, String greeting) throws Exception {
        // A RECORD line for each file with empty hash and size is enough for the wheel to install;
        // Device.zip returns Base64, which is decoded before writing.
        String info = module + "-1.0.dist-info/";
        String[] files = {module + ".py", "def hello():\n    return '" + greeting + "'\n",
                info + "METADATA", "Metadata-Version: 2.1\nName: " + module + "\nVersion: 1.0\n",
                info + "WHEEL", "Wheel-Version: 1.0\nGenerator: test\nRoot-Is-Purelib: true\nTag: py3-none-any\n",
                info + "RECORD", module + ".py,,\n" + info + "METADATA,,\n" + info + "WHEEL,,\n" + info + "RECORD,,\n"};
        // The file name follows the wheel pattern name-version-python-abi-platform, so pip can
        // match the module at 1.0 for py3-none-any.
        Files.write(new File(MIRROR, "wheels/" + module + "-1.0-py3-none-any.whl").toPath(),
                android.util.Base64.decode(Device.zip(files), android.util.Base64.NO_WRAP));
    }

    private String pythonPlugin(String id, String requirement) throws Exception {
        // The server imports the requirement and answers with its hello(); naming requirements.txt
        // in the manifest is what makes preparePackage install it with pip.
        return bridge.installPackage(id, id + ".zip", Device.zip("requirements.txt", requirement + "\n", "server.py",
                "import json, sys\nimport " + requirement + "\nfor line in sys.stdin:\n    message = json.loads(line)\n"
                + "    print(json.dumps({'jsonrpc': '2.0', 'id': message['id'], 'result': {'hello': " + requirement + ".hello()}}), flush=True)\n"),
                "{\"args\":[\"${PLUGIN}/server.py\"],\"requirements\":\"requirements.txt\"}");
    }

    @Test
    public void pythonPluginDependenciesComeFromTheChosenPipIndex() throws Exception {
        Device.installRuntimes(bridge);
        // pip-indexes lists index URLs; the tuna choice is expected to use the line containing
        // tuna and the default choice the last line.
        java.util.List<String> indexes = Files.readAllLines(new File(MIRROR, "pip-indexes").toPath());
        for (String mirror : new String[]{"tuna", "default"}) {
            // Each round gets its own module whose hello returns the mirror name, so the reply
            // proves the wheel came from that round's install and not the earlier one.
            String module = "stub_greet_" + mirror;
            wheel(module, mirror);
            bridge.setPipMirror(mirror);
            pythonPlugin(mirror, module);
            bridge.preparePackage(mirror);
            assertEquals(bridge.statusJson(), "ready", Device.waitTask(bridge).getString("phase"));
            String index = mirror.equals("tuna") ? indexes.stream().filter(url -> url.contains("tuna")).findFirst().get()
                    : indexes.get(indexes.size() - 1);
            // lastOutput must mention the chosen index's host, showing pip was pointed at it.
            assertTrue(new JSONObject(bridge.statusJson()).getString("lastOutput").contains(java.net.URI.create(index).getHost()));
            JSONObject answer = new JSONObject(bridge.request(mirror, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}"));
            assertEquals(mirror, answer.getJSONObject("result").getString("hello"));
            bridge.stop(mirror);
        }
    }

    @Test
    public void aRequirementTheIndexLacksEndsInPipsError() throws Exception {
        Device.installRuntimes(bridge);
        // No wheel for this module is written into the mirror, so pip fails, the task ends in
        // error and pip's own message reaches lastOutput.
        pythonPlugin("lacking", "stub_not_in_index");
        bridge.preparePackage("lacking");
        assertEquals("error", Device.waitTask(bridge).getString("phase"));
        assertTrue(new JSONObject(bridge.statusJson()).getString("lastOutput").contains("No matching distribution found for stub_not_in_index"));
    }

    @Test
    public void cancelDuringThePipStepEndsItCancelled() throws Exception {
        Device.installRuntimes(bridge);
        wheel("stub_greet_cancel", "x");
        pythonPlugin("cancel", "stub_greet_cancel");
        String taskId = new JSONObject(bridge.preparePackage("cancel")).getString("taskId");
        long deadline = System.currentTimeMillis() + 20000;
        // The cancel must land while pip runs: the loop waits for its process, the extra 300 ms
        // lets it get under way, and after cancel the task ends cancelled with no pip left
        // running.
        while (!Device.running("-m pip install")) {
            assertTrue("pip did not start", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        Thread.sleep(300);
        bridge.cancelTask(taskId);
        assertEquals("cancelled", Device.waitTask(bridge).getString("phase"));
        assertFalse(Device.running("-m pip install"));
    }

    @Test
    public void nodePluginAndItsSidecarGetTheirDependenciesFromTheRegistry() throws Exception {
        // npm tarballs keep their files under a top-level package folder, so tar archives package
        // from a temporary source folder.
        File tarball = new File(MIRROR, "npm/stub-pad-1.0.0.tgz");
        File source = Files.createTempDirectory("npm").toFile();
        new File(source, "package").mkdirs();
        Files.writeString(new File(source, "package/package.json").toPath(), "{\"name\":\"stub-pad\",\"version\":\"1.0.0\",\"main\":\"index.js\"}");
        Files.writeString(new File(source, "package/index.js").toPath(), "module.exports = s => '[' + s + ']';\n");
        host("tar", "-czf", tarball.getAbsolutePath(), "-C", source.getAbsolutePath(), "package");
        Device.installRuntimes(bridge);
        bridge.setNpmMirror("tencent");
        // Completes both package.json strings, so the plugin and its side sidecar each depend on
        // stub-pad ^1.0.0, which the 1.0.0 tarball satisfies.
        String dependsOnPad = "\"version\":\"1.0.0\",\"dependencies\":{\"stub-pad\":\"^1.0.0\"}}";
        bridge.installPackage("np", "np.zip", Device.zip("package.json", "{\"name\":\"np\"," + dependsOnPad,
                "side/package.json", "{\"name\":\"side\"," + dependsOnPad,
                "server.js", "const pad = require('stub-pad');\n"
                + "require('readline').createInterface({input: process.stdin}).on('line', line => {\n"
                + "  console.log(JSON.stringify({jsonrpc: '2.0', id: JSON.parse(line).id, result: {padded: pad('x')}}));\n"
                + "});\n"),
                "{\"runtime\":\"node\",\"args\":[\"${PLUGIN}/server.js\"],\"sidecars\":[{\"packageDir\":\"side\"}]}");
        bridge.preparePackage("np");
        assertEquals(bridge.statusJson(), "ready", Device.waitTask(bridge).getString("phase"));
        // After prepare, the plugin folder and its sidecar folder must each hold their own
        // node_modules/stub-pad, and the server answers pad('x') as [x].
        File plugin = new File(activity.getFilesDir(), "mcp-runtime/workspace/.dorrono/mcp/np");
        assertTrue(new File(plugin, "node_modules/stub-pad/index.js").isFile());
        assertTrue(new File(plugin, "side/node_modules/stub-pad/index.js").isFile());
        JSONObject answer = new JSONObject(bridge.request("np", "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"ping\"}"));
        assertEquals("[x]", answer.getJSONObject("result").getString("padded"));
        bridge.stop("np");
    }

    @Test
    public void uninstallingNodejsTakesNodeAway() throws Exception {
        Device.installRuntimes(bridge);
        // Removing nodejs clears the node flag but leaves python, and node then exits 127, the
        // shell's code for a command not found.
        assertEquals(0, run("node -e 1").getInt("exitCode"));
        bridge.uninstallRuntimePackages("[\"nodejs\"]");
        assertEquals("ready", Device.waitTask(bridge).getString("phase"));
        assertFalse(new JSONObject(bridge.statusJson()).getBoolean("node"));
        assertTrue(new JSONObject(bridge.statusJson()).getBoolean("python"));
        assertEquals(127, run("node -e 1").getInt("exitCode"));
    }

    @Test
    public void cancelDuringTheDownloadEndsTheTaskCancelled() throws Exception {
        // An empty language list still starts a download; waiting for progress 3 puts the cancel
        // inside it, after which the task ends cancelled and no ready marker exists.
        String taskId = new JSONObject(bridge.installRuntime("[]")).getString("taskId");
        long deadline = System.currentTimeMillis() + 10000;
        while (new JSONObject(bridge.statusJson(true)).getInt("progress") < 3) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
        bridge.cancelTask(taskId);
        Set<String> phases = phasesUntilDone();
        assertEquals("cancelled", phases.toArray()[phases.size() - 1]);
        assertFalse(new File(rootfs, ".mirai-rootfs-ready").exists());
    }

    @Test
    public void installAndroidSdkRunsSdkmanagerAndWritesTheProfile() throws Exception {
        // The SDK job must end ready with the androidSdk flag, a license file, a profile script
        // mentioning ANDROID_HOME and sdkmanager's report of installing build-tools 35.0.0.
        bridge.installAndroidSdk("[]");
        Set<String> phases = phasesUntilDone();
        assertEquals(phases.toString(), "ready", phases.toArray()[phases.size() - 1]);
        JSONObject status = new JSONObject(bridge.statusJson());
        assertTrue(status.getBoolean("androidSdk"));
        assertTrue(new File(rootfs, "opt/android-sdk/licenses/android-sdk-license").isFile());
        assertTrue(Files.readString(new File(rootfs, "etc/profile.d/dorrono-android.sh").toPath()).contains("ANDROID_HOME"));
        assertTrue(status.getString("lastOutput").contains("Installed build-tools;35.0.0"));
    }

    private JSONObject git(String action, String args) throws Exception {
        return Device.git(activity, action, args);
    }

    private static String host(String... command) throws Exception {
        // Runs a command on the host, not in the rootfs, with stderr merged; output is read to the
        // end before waitFor so a full pipe cannot stall the process, and a non-zero exit fails
        // with the output as message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    @Test
    public void gitFetchPullAndPushWithASavedToken() throws Exception {
        Device.installRootfs();
        // A nanoTime suffix gives each run a fresh bare repository, under a path that matches the
        // github.com/me URL passed to connect below.
        String name = "repo" + System.nanoTime();
        File remote = new File(MIRROR, "repos/github.com/me/" + name);
        host("git", "init", "-q", "--bare", "-b", "main", remote.getAbsolutePath());
        String token = Files.readString(new File(MIRROR, "token").toPath()).trim();

        bridge.workspaceWrite("repo/a.txt", "a");
        String repo = "/workspace/repo";
        // The local repository is set up through writable controlled git, then committed and
        // connected through the panel.
        bridge.executeControlledCommand("git", "[\"init\",\"-b\",\"main\"]", repo, 10000, true);
        bridge.executeControlledCommand("git", "[\"config\",\"--local\",\"user.name\",\"T\"]", repo, 10000, true);
        bridge.executeControlledCommand("git", "[\"config\",\"--local\",\"user.email\",\"t@example.org\"]", repo, 10000, true);
        git("commit", "{\"paths\":[\"a.txt\"],\"message\":\"one\"}");
        git("connect", "{\"url\":\"https://github.com/me/" + name + "\"}");

        // Push is refused until a GitHub token is saved; after saving, push succeeds, no reply
        // text contains the token, and the bare repository's log on the host shows the commit.
        assertTrue(git("push", "{}").getString("error").contains("尚未保存 GitHub 访问令牌"));
        git("saveAccount", "{\"provider\":\"github\",\"token\":\"" + token + "\"}");
        JSONObject pushed = git("push", "{}");
        assertTrue(pushed.toString(), pushed.has("output"));
        assertFalse(pushed.toString().contains(token));
        assertTrue(host("git", "--git-dir=" + remote, "log", "--format=%s", "main").contains("one"));

        // A host clone pushes a second commit, so fetch and pull have something to bring in, and
        // b.txt then appears in the workspace.
        File other = Files.createTempDirectory("clone").toFile();
        host("git", "clone", "-q", remote.getAbsolutePath(), other.getAbsolutePath());
        Files.writeString(new File(other, "b.txt").toPath(), "b");
        host("git", "-C", other.getAbsolutePath(), "add", "b.txt");
        host("git", "-C", other.getAbsolutePath(), "-c", "user.name=O", "-c", "user.email=o@example.org", "commit", "-q", "-m", "two");
        host("git", "-C", other.getAbsolutePath(), "push", "-q", "origin", "main");
        assertTrue(git("fetch", "{}").has("output"));
        assertTrue(git("pull", "{}").has("output"));
        assertEquals("b\n", new JSONObject(bridge.workspaceRead("repo/b.txt")).getString("content"));

        // Saving a wrong token over the good one makes fetch fail, and the error must not echo the
        // wrong token either.
        git("saveAccount", "{\"provider\":\"github\",\"token\":\"wrong-token\"}");
        JSONObject refused = git("fetch", "{}");
        assertTrue(refused.has("error"));
        assertFalse(refused.toString().contains("wrong-token"));
    }
}
