package com.dorrono.app;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class McpStdioRuntime {
    private final File baseDir;
    private final File rootfsDir;
    private final File tempDir;
    private final MiraiDatabase database;
    private final Map<String, TerminalSession> terminalSessions = new ConcurrentHashMap<>();

    private volatile String phase = "idle";
    private volatile String message = "尚未安装本机运行环境";
    private volatile int progress = 0;
    private volatile String currentItem = "";
    private volatile String lastOutput = "";

    private static final class CommandResult {
        final int exitCode;
        final String output;

        CommandResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    private static void assertControlledGitWrite(List<String> args) {
        String gitCommand = args.isEmpty() ? "" : args.get(0);
        if ("add".equals(gitCommand)) {
            assertControlledGitStage(args);
            return;
        }
        if (!java.util.Arrays.asList("init", "config", "commit").contains(gitCommand)) {
            throw new IllegalArgumentException("Git 受控写操作仅支持 init、config、add 与 commit");
        }
        if ("init".equals(gitCommand)) {
            if (args.size() == 1) {
                return;
            }
            // Either a bare "init" or "init -b <name>" is accepted. The name starts with an
            // alphanumeric and has at most 80 characters.
            if (args.size() != 3 || !"-b".equals(args.get(1))
                    || !args.get(2).matches("[A-Za-z0-9][A-Za-z0-9._/-]{0,79}")) {
                throw new IllegalArgumentException("git init 仅支持默认分支或 -b <分支名>");
            }
            return;
        }
        if ("commit".equals(gitCommand)) {
            assertControlledGitCommit(args);
            return;
        }
        List<String> allowedKeys = java.util.Arrays.asList("user.name", "user.email");
        // Two forms are accepted: a read as "config --local --get <key>", or a write as "config
        // --local <key> <value>" with a value of 1 to 160 characters.
        if (args.size() == 4 && "--local".equals(args.get(1)) && "--get".equals(args.get(2))
                && allowedKeys.contains(args.get(3))) {
            return;
        }
        if (args.size() != 4 || !"--local".equals(args.get(1))
                || !allowedKeys.contains(args.get(2))
                || args.get(3).isEmpty() || args.get(3).length() > 160) {
            throw new IllegalArgumentException("git config 仅支持 --local user.name / user.email");
        }
    }

    private static void assertControlledGitStage(List<String> args) {
        if (args.size() < 2) {
            throw new IllegalArgumentException("git add 至少需要一个工作区相对路径");
        }
        for (int index = 1; index < args.size(); index++) {
            String path = args.get(index);
            if ("-A".equals(path) || "-a".equals(path) || "--all".equals(path)) {
                throw new IllegalArgumentException("git add 不允许 -A/--all，请显式列出工作区路径");
            }
            if (path.startsWith("-")) {
                throw new IllegalArgumentException("git add 仅支持工作区相对路径");
            }
            // Backslashes are turned into slashes first, so "..\x" and "C:\x" are caught by the
            // same checks as "../x".
            String normalized = path.replace('\\', '/');
            if (normalized.startsWith("/") || normalized.matches("^[A-Za-z]:.*")
                    || java.util.Arrays.asList(normalized.split("/")).contains("..")) {
                throw new IllegalArgumentException("git add 仅允许工作区内相对路径：" + path);
            }
        }
    }

    private static void assertControlledGitCommit(List<String> args) {
        int messageIndex = -1;
        for (int index = 1; index < args.size(); index++) {
            String arg = args.get(index);
            if ("-m".equals(arg) || "--message".equals(arg)) {
                messageIndex = index;
                break;
            }
        }
        // The first -m/--message must be the second-to-last argument, so the message is always the
        // last one. For example, ["commit", "--amend", "-m", "msg"] gives messageIndex 2, which
        // equals size 4 minus 2.
        if (messageIndex < 0 || messageIndex != args.size() - 2) {
            throw new IllegalArgumentException("git commit 仅支持 -m <提交信息>");
        }
        String message = args.get(messageIndex + 1);
        if (message.trim().isEmpty() || message.length() > 400) {
            throw new IllegalArgumentException("提交信息不能为空且不超过 400 字符");
        }
        // Only --amend and --no-edit may appear before -m; index 0 is the subcommand itself.
        for (int index = 1; index < messageIndex; index++) {
            String arg = args.get(index);
            if (!"--amend".equals(arg) && !"--no-edit".equals(arg)) {
                throw new IllegalArgumentException("git commit 仅支持 --amend 参数");
            }
        }
    }

    String terminalCreate(String name, String cwd, String source) {
        try {
            if (!rootfsReady()) throw new IllegalStateException("请先安装本机运行环境");
            String safeCwd = validateWorkspaceCwd(cwd);
            // A random UUID serves as the session id and the map key.
            String id = UUID.randomUUID().toString();
            terminalSessions.put(id, new TerminalSession(
                    id, name == null || name.trim().isEmpty() ? "terminal" : name.trim(),
                    safeCwd, source));
            return terminalSnapshot(id, 0);
        } catch (Exception error) { return errorJson(error); }
    }

    /**
     * The sweep runs first, so expired sessions are closed before listing.
     */
    String terminalList() {
        try {
            terminalSweep();
            JSONArray sessions = new JSONArray();
            for (TerminalSession session : terminalSessions.values()) {
                sessions.put(session.snapshot(session.outputLength()));
            }
            return new JSONObject().put("sessions", sessions).toString();
        } catch (Exception error) { return errorJson(error); }
    }

    String terminalExec(String id, String command) {
        try {
            TerminalSession session = terminalSessions.get(id);
            if (session == null) throw new IllegalArgumentException("终端会话不存在");
            session.execute(command);
            return terminalSnapshot(id, 0);
        } catch (Exception error) { return errorJson(error); }
    }

    String terminalWrite(String id, String input) {
        try {
            TerminalSession session = terminalSessions.get(id);
            if (session == null) throw new IllegalArgumentException("终端会话不存在");
            session.write(input == null ? "" : input);
            return terminalSnapshot(id, 0);
        } catch (Exception error) { return errorJson(error); }
    }

    /**
     * There is no try here. An unknown id still returns error JSON through terminalSnapshot.
     */
    String terminalInterrupt(String id) {
        TerminalSession session = terminalSessions.get(id);
        if (session != null) session.interrupt();
        return terminalSnapshot(id, 0);
    }

    String terminalSnapshot(String id, int cursor) {
        try {
            TerminalSession session = terminalSessions.get(id);
            if (session == null) throw new IllegalArgumentException("终端会话不存在");
            // A negative cursor is treated as 0.
            return session.snapshot(Math.max(0, cursor)).toString();
        } catch (Exception error) { return errorJson(error); }
    }

    /**
     * The response reports closed:true even for an unknown id. The audit row is written before the
     * session row is deleted and the session is closed.
     */
    String terminalClose(String id) {
        TerminalSession session = terminalSessions.remove(id);
        if (session != null) {
            audit(session.id, session.source, "[closed]", session.cwd, "close", "closed", session.exitCode);
            database.terminalDeleteSession(id);
            session.close();
        }
        try { return new JSONObject().put("id", id).put("closed", true).toString(); }
        catch (Exception error) { return errorJson(error); }
    }

    String terminalWait(String id, long timeoutMillis, int cursor) {
        try {
            TerminalSession session = terminalSessions.get(id);
            if (session == null) throw new IllegalArgumentException("终端会话不存在");
            // A timeout of zero or less means 30 s. The value is then capped at 300 s and floored
            // at 50 ms; for example, 500000 becomes 300000.
            long deadline = System.currentTimeMillis()
                    + Math.max(50L, Math.min(timeoutMillis <= 0 ? 30000L : timeoutMillis, 300000L));
            while (session.commandRunning && System.currentTimeMillis() < deadline) Thread.sleep(100L);
            JSONObject result = session.snapshot(Math.max(0, cursor));
            // The timeout is reported only when the command is still running and the deadline has
            // passed.
            result.put("timedOut", session.commandRunning && System.currentTimeMillis() >= deadline);
            return result.toString();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return errorJson(new IllegalStateException("等待终端输出被中断"));
        } catch (Exception error) { return errorJson(error); }
    }

    String terminalSweep() {
        try {
            JSONArray closed = new JSONArray();
            long now = System.currentTimeMillis();
            java.util.List<TerminalSession> sessionsToClose = new java.util.ArrayList<>();
            for (TerminalSession session : terminalSessions.values()) {
                // Sessions are closed after 24 hours regardless of activity, or after 10 minutes
                // idle when no command is running.
                boolean ageExpired = now - session.createdAt > 24L * 60L * 60L * 1000L;
                boolean exitedAndIdle = !session.commandRunning
                        && now - session.lastActiveAt > 10L * 60L * 1000L;
                if (ageExpired || exitedAndIdle) sessionsToClose.add(session);
            }
            // The quota keeps at most 16 sessions after the TTL pass. For example, with 20
            // sessions and 2 expired, 18 remain, so the 2 least recently active are added as well.
            int remainingAfterTtl = terminalSessions.size() - sessionsToClose.size();
            if (remainingAfterTtl > 16) {
                java.util.List<TerminalSession> remaining = new java.util.ArrayList<>(terminalSessions.values());
                remaining.removeAll(sessionsToClose);
                remaining.sort((left, right) -> Long.compare(left.lastActiveAt, right.lastActiveAt));
                // The loop re-reads the live map size, because other calls may add or remove
                // sessions during the sweep.
                while (terminalSessions.size() - sessionsToClose.size() > 16 && !remaining.isEmpty()) {
                    sessionsToClose.add(remaining.remove(0));
                }
            }
            for (TerminalSession session : sessionsToClose) {
                terminalSessions.remove(session.id);
                session.close();
                database.terminalDeleteSession(session.id);
                audit(session.id, session.source, "[sweep]", session.cwd, "sweep", "closed", -1);
                closed.put(new JSONObject().put("id", session.id)
                        .put("reason", now - session.createdAt > 24L * 60L * 60L * 1000L ? "age"
                                : (!session.commandRunning ? "exited-ttl" : "quota")));
            }
            return new JSONObject().put("closed", closed).put("remaining", terminalSessions.size()).toString();
        } catch (Exception error) { return errorJson(error); }
    }

    /**
     * Every stored session row is deleted and audited. No TerminalSession is recreated here. Rows
     * whose process still runs under our uid are killed and reported as "cleaned"; the rest are
     * reported as "restored".
     */
    String terminalRestore() {
        try {
            JSONArray restored = new JSONArray();
            JSONArray cleaned = new JSONArray();
            org.json.JSONArray rows = new org.json.JSONArray(database.terminalListSessionsJson());
            for (int index = 0; index < rows.length(); index++) {
                org.json.JSONObject row = rows.optJSONObject(index); if (row == null) continue;
                String sessionId = row.optString("session_id"); long pid = row.optLong("process_pid", 0L);
                boolean alive = pid > 0L && processAlive(pid);
                if (alive) killByPid(pid);
                database.terminalDeleteSession(sessionId);
                audit(sessionId, row.optString("source", "user"), "[restored]", row.optString("cwd", "/workspace"), "restore", "cleaned", 0);
                (alive ? cleaned : restored).put(new JSONObject().put("id", sessionId).put("pid", pid).put("wasAlive", alive));
            }
            return new JSONObject().put("restored", restored).put("cleaned", cleaned).toString();
        } catch (Exception e) { return errorJson(e); }
    }

    synchronized String terminalAuditQuery(int pageIndex) {
        try {
            return database.terminalAuditPageJson(pageIndex);
        } catch (Exception error) { return errorJson(error); }
    }

    /**
     * Audit failures are swallowed so that auditing never makes a terminal operation fail.
     */
    private void audit(String sessionId, String source, String command, String cwd,
            String action, String status, int exitCode) {
        try {
            database.terminalAuditInsert(UUID.randomUUID().toString(), sessionId, source,
                    command, cwd, action, System.currentTimeMillis(), status, exitCode);
        } catch (Exception ignored) {}
    }

    private static boolean processAlive(long pid) {
        if (pid <= 0L) return false;
        File stat = new File("/proc/" + pid + "/stat");
        if (!stat.isFile()) return false;
        try (BufferedReader reader = new BufferedReader(new FileReader(stat))) {
            String line = reader.readLine();
            if (line == null) return false;
            int end = line.lastIndexOf(')');
            if (end < 0 || end + 2 >= line.length()) return false;
            // The state letter sits two characters after the last ')', because the command name in
            // parentheses may itself contain ')' or spaces. Zombie (Z) and dead (X) processes
            // count as not alive.
            char state = line.charAt(end + 2);
            if (state == 'Z' || state == 'X') return false;
            // A live PID only counts when its real uid equals this app's uid, so restore never
            // kills a process owned by another uid.
            return uidMatches(pid);
        } catch (Exception ignored) { return false; }
    }

    private static boolean uidMatches(long pid) {
        try (BufferedReader reader = new BufferedReader(
                new FileReader("/proc/" + pid + "/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    // The line reads "Uid:" followed by real, effective, saved and filesystem
                    // uids, so parts[1] is the real uid. Any read or parse failure yields false.
                    String[] parts = line.trim().split("\\s+");
                    return parts.length >= 2
                            && Long.parseLong(parts[1]) == android.os.Process.myUid();
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * The first kill sends the default SIGTERM and the second sends SIGKILL unconditionally. Each
     * waitFor waits at most one second for the kill utility itself to exit, not for the target
     * process.
     */
    private static void killByPid(long pid) {
        try { new ProcessBuilder("kill", String.valueOf(pid)).start().waitFor(1L, TimeUnit.SECONDS); }
        catch (Exception ignored) {}
        try { new ProcessBuilder("kill", "-9", String.valueOf(pid)).start().waitFor(1L, TimeUnit.SECONDS); }
        catch (Exception ignored) {}
    }

    /**
     * Synchronized, so only one user command runs at a time and lastOutput is not overwritten
     * concurrently.
     */
    synchronized String executeUserCommand(String command, String cwd, int timeoutMillis) {
        try {
            if (!rootfsReady()) throw new IllegalStateException("请先安装本机运行环境");
            String userCommand = command == null ? "" : command.trim();
            if (userCommand.isEmpty()) throw new IllegalArgumentException("请输入命令");
            // Commands over 8000 characters or containing a NUL character are rejected.
            if (userCommand.length() > 8000 || userCommand.indexOf(0) >= 0) {
                throw new IllegalArgumentException("命令过长或包含无效字符");
            }
            String safeCwd = normalizeWorkspaceCwd(cwd);
            // A timeout of zero or less means 120 s, and the value is clamped to between 1 s and
            // 600 s.
            long timeout = Math.max(1000L, Math.min(timeoutMillis <= 0 ? 120000L : timeoutMillis, 600000L));
            CommandResult result = runShell(
                    userCommand, safeCwd, timeout, null, null, terminalShellPath());
            lastOutput = tail(result.output, 131072);
            return new JSONObject()
                    .put("command", userCommand)
                    .put("cwd", safeCwd)
                    .put("exitCode", result.exitCode)
                    .put("timedOut", result.exitCode == -1)
                    .put("output", lastOutput)
                    .toString();
        } catch (Exception error) {
            return errorJson(error);
        }
    }

    private void ensureRootfs(String task) throws Exception {
        checkCancelled(task);
        if (rootfsReady()) {
            return;
        }
        if (!supportedAbi()) {
            throw new IllegalStateException("当前 ABI 不支持本机 MCP 运行时：" + primaryAbi());
        }
        baseDir.mkdirs();
        tempDir.mkdirs();

        File archive = new File(tempDir, "alpine-rootfs.tar.gz");
        // Any ABI whose name lacks "arm64" gets the x86_64 archive. supportedAbi() has already
        // gated the ABI above.
        String arch = primaryAbi().contains("arm64") ? "aarch64" : "x86_64";
        String minirootfs = "alpine-minirootfs-3.22.1-" + arch + ".tar.gz";
        downloadWithFallback(Arrays.asList(
                "https://mirrors.aliyun.com/alpine/v3.22/releases/" + arch + "/" + minirootfs,
                "https://mirrors.tuna.tsinghua.edu.cn/alpine/v3.22/releases/" + arch + "/" + minirootfs,
                "https://mirrors.ustc.edu.cn/alpine/v3.22/releases/" + arch + "/" + minirootfs,
                "https://dl-cdn.alpinelinux.org/alpine/v3.22/releases/" + arch + "/" + minirootfs),
                archive, task);
        checkCancelled(task);

        phase = "extracting";
        message = "正在解压 Alpine rootfs";
        progress = 42;
        // Extraction happens directly in rootfsDir, which is wiped first. Any failure below
        // deletes the whole directory again, so no partial tree is kept.
        File temp = rootfsDir;
        deleteRecursively(temp);
        if (!temp.exists() && !temp.mkdirs()) {
            throw new IllegalStateException("无法创建 rootfs 临时目录");
        }
        try {
            extractTarGz(archive, temp);
            File resolv = new File(temp, "etc/resolv.conf");
            resolv.getParentFile().mkdirs();
            writeText(resolv, "nameserver 1.1.1.1\nnameserver 8.8.8.8\n");
            writeText(new File(temp, "etc/apk/repositories"),
                    "https://mirrors.aliyun.com/alpine/v3.22/main\n"
                    + "https://mirrors.aliyun.com/alpine/v3.22/community\n");
            // The ready marker is written only after resolv.conf and the repository list are in
            // place.
            writeText(new File(temp, ".mirai-rootfs-ready"), "3.22.1");
            // Record the base package snapshot once the rootfs is complete.
            reconcilePackageTimes(null, readInstalledNames(), System.currentTimeMillis());
        } catch (Exception error) {
            deleteRecursively(temp);
            throw error;
        } finally {
            // The downloaded archive is removed whether extraction succeeds or fails.
            archive.delete();
        }
        progress = 65;
    }

    /**
     * Maps each requested language key to Alpine packages. Duplicates such as ca-certificates
     * (from curl and openssl) can appear, and an empty package list skips apk entirely.
     */
    private void ensureLanguages(List<String> languages, String task) throws Exception {
        checkCancelled(task);
        phase = "installing";
        message = "正在安装 " + String.join("、", languages);
        progress = 70;
        List<String> packages = new ArrayList<>();
        if (languages.contains("python")) Collections.addAll(packages, "python3", "py3-pip", "py3-setuptools");
        if (languages.contains("node")) Collections.addAll(packages, "nodejs", "npm");
        if (languages.contains("java")) packages.add("openjdk17-jre-headless");
        if (languages.contains("git")) packages.add("git");
        if (languages.contains("curl")) {
            Collections.addAll(packages, "curl", "ca-certificates");
        }
        if (languages.contains("ssh")) {
            Collections.addAll(packages, "openssh-client", "openssh-keygen");
        }
        if (languages.contains("redis")) packages.add("redis");
        if (languages.contains("mysql")) Collections.addAll(packages, "mariadb", "mariadb-client");
        if (languages.contains("jdk")) packages.add("openjdk17-jdk");
        if (languages.contains("gradle")) {
            packages.add("gradle");
            // Gradle is always installed together with the full JDK.
            if (!packages.contains("openjdk17-jdk")) packages.add("openjdk17-jdk");
        }
        if (languages.contains("openssl")) {
            Collections.addAll(packages, "openssl", "ca-certificates");
        }
        if (languages.contains("adb")) packages.add("android-tools");
        if (languages.contains("buildtools")) {
            Collections.addAll(packages,
                    "build-base", "binutils", "file", "zip", "unzip");
        }
        if (languages.contains("bash")) packages.add("bash");
        if (!packages.isEmpty()) {
            currentItem = String.join("、", packages);
            CommandResult result = runApkInstall(packages, task);
            if (result.exitCode != 0) {
                String output = tail(result.output, 1200);
                // A ptrace(TRACEME) failure in apk output gets its own message, because it cannot
                // be resolved by retrying the install.
                if (output.contains("ptrace(TRACEME)")) {
                    throw new IllegalStateException(
                            "当前 Android 内核禁止应用使用 ptrace，无法启动 PRoot 本机运行时。"
                                    + "请换用未限制 ptrace 的设备，或接入系统终端服务后重试。\n\n"
                                    + output);
                }
                throw new IllegalStateException("语言运行时安装失败：" + output);
            }
            // Java 17 pinning and Gradle defaults run only after a successful install that
            // included the JDK.
            if (languages.contains("jdk") || languages.contains("gradle")) {
                pinJava17(task); ensureGradleBuildDefaults();
            }
        }
    }

}
