/*
 * Exercises the app's git panel, its allowlisted tool commands, one-shot user commands and
 * long-lived terminal sessions through MiraiBridge, checking the JSON text each call returns.
 * setUp gives every test a newly started activity whose rootfs is already installed, and tearDown
 * runs that activity through to destroy so tests never share one. Successful calls carry fields
 * such as exitCode, output, commit or items, while refusals carry an error field whose text some
 * tests match. The git tests start from repo(), which leaves a two-file repository at
 * /workspace/repo, the directory every controlled() call runs in.
 */
package com.dorrono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GitTerminalTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MiraiBridge bridge;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // The rootfs is installed before Device.start, so the activity comes up with it present;
        // MirrorTest skips this step and expects rootfsReady to be false.
        Device.installRootfs();
        controller = Device.start();
        activity = controller.get();
        bridge = Device.bridge(activity);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * The args string is a JSON object, and the reply comes back parsed, so assertions read fields
     * such as error, output or accounts directly.
     */
    private JSONObject git(String action, String args) throws Exception {
        return Device.git(activity, action, args);
    }

    /**
     * Runs one allowlisted tool with a JSON array of arguments in /workspace/repo under a
     * 10-second limit; writable chooses the writing set of git commands instead of the read-only
     * set, and the two sets do not overlap, since ls is refused with writable true.
     */
    private JSONObject controlled(String tool, String args, boolean writable) throws Exception {
        return new JSONObject(bridge.executeControlledCommand(tool, args, "/workspace/repo", 10000, writable));
    }

    /**
     * Workspace paths are relative to /workspace, so repo/a.txt lands in the directory
     * controlled() runs in; each git step must exit 0, so a broken setup fails here and not in a
     * later, less clear assertion.
     */
    private void repo() throws Exception {
        bridge.workspaceWrite("repo/a.txt", "a");
        bridge.workspaceWrite("repo/b.txt", "b");
        assertEquals(0, controlled("git", "[\"init\",\"-b\",\"main\"]", true).getInt("exitCode"));
        assertEquals(0, controlled("git", "[\"config\",\"--local\",\"user.name\",\"Tester\"]", true).getInt("exitCode"));
        assertEquals(0, controlled("git", "[\"config\",\"--local\",\"user.email\",\"t@example.org\"]", true).getInt("exitCode"));
    }

    @Test
    public void gitAccountsSaveListRemoveAndRefusals() throws Exception {
        // Only a hint of the token comes back: its last four characters behind asterisks, so a
        // token ending in 1234 shows as ****1234.
        JSONArray saved = git("saveAccount", "{\"provider\":\"github\",\"token\":\"ghp_secret1234\"}").getJSONArray("accounts");
        assertEquals("github", saved.getJSONObject(0).getString("provider"));
        assertEquals("****1234", saved.getJSONObject(0).getString("tokenHint"));
        // The listing must not contain the token's leading part anywhere, not only in tokenHint.
        assertFalse(git("accounts", "{}").toString().contains("ghp_secret"));
        // A gitlab provider with a one-character token and a gitee provider with a whitespace-only
        // token are both refused; the removal below leaving zero accounts shows neither refusal
        // stored anything.
        assertTrue(git("saveAccount", "{\"provider\":\"gitlab\",\"token\":\"x\"}").has("error"));
        assertTrue(git("saveAccount", "{\"provider\":\"gitee\",\"token\":\"  \"}").has("error"));
        assertEquals(0, git("removeAccount", "{\"provider\":\"github\"}").getJSONArray("accounts").length());
    }

    @Test
    public void gitPanelStagesCommitsShowsDetailBranchesAndConnects() throws Exception {
        repo();
        // Adding then unstaging a.txt leaves the index empty, so commitStaged must refuse.
        git("add", "{\"paths\":[\"a.txt\"]}");
        git("unstage", "{\"paths\":[\"a.txt\"]}");
        assertTrue(git("commitStaged", "{\"message\":\"empty\"}").getString("error").contains("暂存区为空"));
        git("add", "{\"paths\":[\"b.txt\"]}");
        // b.txt is staged but not among the chosen paths, so a commit of a.txt alone is refused
        // instead of taking b.txt along.
        assertTrue(git("commit", "{\"paths\":[\"a.txt\"],\"message\":\"first\"}").getString("error").contains("未选择的文件"));
        JSONObject commit = git("commit", "{\"paths\":[\"a.txt\",\"b.txt\"],\"message\":\"first\"}").getJSONObject("commit");
        String hash = commit.getString("hash");
        assertEquals(2, commit.getJSONArray("paths").length());

        // The hash returned by commit is the key for both the detail view and the per-file diff;
        // a.txt was written with the content a, so its diff holds the line +a.
        JSONObject detail = git("commitDetail", "{\"hash\":\"" + hash + "\"}");
        assertEquals("first", detail.getJSONObject("meta").getString("subject"));
        assertEquals("Tester", detail.getJSONObject("meta").getString("author"));
        assertEquals(2, detail.getInt("totalFiles"));
        assertTrue(git("commitFileDiff", "{\"hash\":\"" + hash + "\",\"path\":\"a.txt\"}").getString("diff").contains("+a"));

        // Add then unstage on a modified file must still leave the index empty, checked with git
        // itself through a read-only diff --cached --name-only.
        bridge.workspaceWrite("repo/a.txt", "changed");
        git("add", "{\"paths\":[\"a.txt\"]}");
        git("unstage", "{\"paths\":[\"a.txt\"]}");
        assertTrue(controlled("git", "[\"diff\",\"--cached\",\"--name-only\"]", false).getString("output").isEmpty());
        // Branch creation is refused while a.txt holds an uncommitted change; once that change is
        // committed, the same call creates feature and switches to it, and the switch back to main
        // is confirmed by rev-parse.
        assertTrue(git("createBranch", "{\"branch\":\"feature\"}").getString("error").contains("请先提交"));
        git("add", "{\"paths\":[\"a.txt\"]}");
        git("commitStaged", "{\"message\":\"second\"}");
        assertEquals("已切换到分支 feature", git("createBranch", "{\"branch\":\"feature\"}").getString("output"));
        git("switchBranch", "{\"branch\":\"main\"}");
        assertEquals("main\n", controlled("git", "[\"rev-parse\",\"--abbrev-ref\",\"HEAD\"]", false).getString("output"));

        // Only github.com URLs connect; the accepted URL is echoed back and set as the origin
        // remote.
        assertTrue(git("connect", "{\"url\":\"https://gitlab.com/a/b\"}").has("error"));
        assertEquals("https://github.com/me/repo", git("connect", "{\"url\":\"https://github.com/me/repo\"}").getString("url"));
        assertEquals("https://github.com/me/repo\n", controlled("git", "[\"remote\",\"get-url\",\"origin\"]", false).getString("output"));
    }

    @Test
    public void controlledCommandsAllowOnlyReadOnlyAndTheWritableGitSet() throws Exception {
        repo();
        // Read-only mode rejects tools off the allowlist and arguments that would write a file,
        // run another program or leave the repository: find -exec, git log --output, rg --pre and
        // a ../ path.
        assertTrue(controlled("rm", "[\"a.txt\"]", false).getString("error").contains("白名单"));
        assertEquals("a.txt\nb.txt\n", controlled("ls", "[]", false).getString("output"));
        assertTrue(controlled("find", "[\".\",\"-exec\",\"rm\",\"{}\",\";\"]", false).has("error"));
        assertTrue(controlled("git", "[\"log\",\"--output=x\"]", false).has("error"));
        assertTrue(controlled("rg", "[\"--pre=sh\",\"x\"]", false).has("error"));
        assertTrue(controlled("cat", "[\"../x\"]", false).has("error"));
        // Git subcommands that change state are refused in read-only mode, while reading config
        // with --get passes.
        assertTrue(controlled("git", "[\"push\"]", false).getString("error").contains("只读"));
        assertEquals("Tester\n", controlled("git", "[\"config\",\"--local\",\"--get\",\"user.name\"]", false).getString("output"));
        // Writable mode is not a superset of read-only: ls is refused there, and setting
        // core.pager is refused even though repo() sets user fields through the same config
        // command.
        assertTrue(controlled("ls", "[]", true).has("error"));
        assertTrue(controlled("git", "[\"config\",\"--local\",\"core.pager\",\"x\"]", true).has("error"));
        // add and commit pass in writable mode, and the read-only log then shows the new commit.
        assertEquals(0, controlled("git", "[\"add\",\"a.txt\"]", true).getInt("exitCode"));
        assertEquals(0, controlled("git", "[\"commit\",\"-m\",\"via tool\"]", true).getInt("exitCode"));
        assertTrue(controlled("git", "[\"log\",\"--oneline\"]", false).getString("output").contains("via tool"));
        // branch and remote pass read-only only in listing form: creating a branch or adding a
        // remote is refused, while branch --list with the pattern ma* prints just main.
        assertTrue(controlled("git", "[\"branch\",\"extra\"]", false).getString("error").contains("只读"));
        assertTrue(controlled("git", "[\"remote\",\"add\",\"o\",\"https://github.com/me/repo\"]", false).getString("error").contains("只读"));
        assertEquals("* main\n", controlled("git", "[\"branch\",\"--list\",\"ma*\"]", false).getString("output"));
    }

    @Test
    public void userCommandOutputExitCodeTimeoutAndEmpty() throws Exception {
        // Output and exit status come back separately: echo out gives out plus a newline, and exit
        // 3 gives exitCode 3.
        JSONObject result = new JSONObject(bridge.executeUserCommand("echo out; exit 3", "/workspace", 10000));
        assertEquals("out\n", result.getString("output"));
        assertEquals(3, result.getInt("exitCode"));
        // Each test sleeps for a distinct number of seconds so Device.running can pick out its
        // process; after the 500 ms limit reports timedOut, that sleep must no longer be running.
        assertTrue(new JSONObject(bridge.executeUserCommand("sleep 3032", "/workspace", 500)).getBoolean("timedOut"));
        assertFalse(Device.running("sleep 3032"));
        // While a four-second user command runs on another thread, an audit query must return
        // within two seconds, so audit reads do not wait for the running command.
        Thread longCommand = new Thread(() -> bridge.executeUserCommand("sleep 3034", "/workspace", 4000));
        longCommand.start();
        while (!Device.running("sleep 3034")) Thread.sleep(20);
        long asked = System.currentTimeMillis();
        new JSONObject(bridge.terminalAuditQuery(0)).getJSONArray("items");
        assertTrue("the audit page waited for the user command", System.currentTimeMillis() - asked < 2000);
        longCommand.join();
        // A whitespace-only command is refused with an error.
        assertTrue(new JSONObject(bridge.executeUserCommand("  ", "/workspace", 1000)).getString("error").contains("请输入命令"));
    }

    @Test
    public void terminalSessionsRunWriteInterruptListCloseSweepAndAudit() throws Exception {
        // The session keeps shell state between commands: after cd sub the reported cwd is
        // /workspace/sub, and cursor marks where this output ends so later reads return only newer
        // output.
        String id = new JSONObject(bridge.terminalCreate("work", "/workspace", "user")).getString("id");
        bridge.terminalExec(id, "echo hello; mkdir -p sub; cd sub");
        JSONObject done = new JSONObject(bridge.terminalWait(id, 10000, 0));
        assertFalse(done.getBoolean("timedOut"));
        assertTrue(done.getString("chunk").contains("hello"));
        assertEquals("/workspace/sub", done.getString("cwd"));
        int cursor = done.getInt("cursor");

        // Snapshots are polled until the ask line appears, so the input written next reaches the
        // waiting read and does not arrive before the command has started.
        bridge.terminalExec(id, "echo ask; read name; echo got $name");
        long deadline = System.currentTimeMillis() + 10000;
        while (!new JSONObject(bridge.terminalSnapshot(id, cursor)).getString("chunk").contains("ask\n")) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        bridge.terminalWrite(id, "kai\n");
        JSONObject read = new JSONObject(bridge.terminalWait(id, 10000, cursor));
        // The chunk begins with the command echoed after "$ ", and a snapshot from the same cursor
        // returns identical text, so wait and snapshot read one buffer; with no command left
        // waiting, writing input is an error.
        assertTrue(read.getString("chunk").startsWith("$ echo ask; read name"));
        assertTrue(read.getString("chunk").contains("got kai"));
        assertEquals(read.getString("chunk"), new JSONObject(bridge.terminalSnapshot(id, cursor)).getString("chunk"));
        assertTrue(new JSONObject(bridge.terminalWrite(id, "x")).has("error"));

        // A 300 ms wait on a sleeping command times out; interrupt must then end it, report
        // running false and leave no sleep process.
        bridge.terminalExec(id, "sleep 3030");
        assertTrue(new JSONObject(bridge.terminalWait(id, 300, 0)).getBoolean("timedOut"));
        JSONObject interrupted = new JSONObject(bridge.terminalInterrupt(id));
        assertTrue(interrupted.getBoolean("interrupted"));
        assertFalse(interrupted.getBoolean("running"));
        assertFalse(Device.running("sleep 3030"));
        // A background job outlives its command and a sweep, which closes no live session, but
        // closing the session ends it; the closed id then refuses exec.
        bridge.terminalExec(id, "sleep 3031 &");
        new JSONObject(bridge.terminalWait(id, 10000, 0));

        assertEquals(1, new JSONObject(bridge.terminalList()).getJSONArray("sessions").length());
        assertEquals(0, new JSONObject(bridge.terminalSweep()).getJSONArray("closed").length());
        assertTrue(Device.running("sleep 3031"));
        assertTrue(new JSONObject(bridge.terminalClose(id)).getBoolean("closed"));
        assertFalse(Device.running("sleep 3031"));
        assertEquals(0, new JSONObject(bridge.terminalList()).getJSONArray("sessions").length());
        assertTrue(new JSONObject(bridge.terminalExec(id, "ls")).has("error"));

        // Audit items come newest first: close is at 0, the background sleep command at 1 and the
        // interrupt at 2, and the oldest item is the first command, marked finished.
        JSONArray audit = new JSONObject(bridge.terminalAuditQuery(0)).getJSONArray("items");
        assertEquals("close", audit.getJSONObject(0).getString("action"));
        assertEquals("interrupt", audit.getJSONObject(2).getString("action"));
        JSONObject first = audit.getJSONObject(audit.length() - 1);
        assertEquals("echo hello; mkdir -p sub; cd sub", first.getString("command"));
        assertEquals("finished", first.getString("status"));
    }

    @Test
    public void aSecondStartCleansTheShellThatTheFirstStartLeftRunning() throws Exception {
        // A second start while the first activity still lives must end the shell session the first
        // one left running and record that as restore in the audit log.
        JSONObject created = new JSONObject(bridge.terminalCreate("left", "/workspace", "agent"));
        long pid = created.getLong("pid");
        // cmdline confirms the pid is the session's process started through libproot_exec.so, so
        // the wait below watches the right process.
        assertTrue(Files.readString(Paths.get("/proc/" + pid + "/cmdline")).contains("libproot_exec.so"));
        ActivityController<MainActivity> second = Device.start();
        try {
            long deadline = System.currentTimeMillis() + 5000;
            // Polls for up to five seconds for the old process to exit.
            while (new File("/proc/" + pid).exists()) {
                assertTrue("the earlier shell still runs", System.currentTimeMillis() < deadline);
                Thread.sleep(20);
            }
            // A separate database handle over the first activity reads the newest audit row and is
            // closed here; the second controller is destroyed in finally, while tearDown still
            // destroys the first.
            MiraiDatabase database = new MiraiDatabase(activity);
            JSONObject audit = new JSONObject(database.terminalAuditPageJson(0)).getJSONArray("items").getJSONObject(0);
            assertEquals("restore", audit.getString("action"));
            assertEquals(created.getString("id"), audit.getString("session_id"));
            database.close();
        } finally {
            second.pause().stop().destroy();
        }
    }
}
