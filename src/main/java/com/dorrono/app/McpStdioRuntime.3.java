package com.dorrono.app;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class McpStdioRuntime {
    private static final Pattern WORKSPACE_PATH_ALLOWED = Pattern.compile("[\\p{L}\\p{N}._ @()/\\-]+");
    private static final Pattern MULTI_SLASH = Pattern.compile("/{2,}");
    private static final Pattern LEADING_WORKSPACE = Pattern.compile("^/workspace/?");
    private static final Pattern LEADING_SLASHES = Pattern.compile("^/+");
    private static final class TaskCancelledException extends Exception {
    }

    private static final class MissingResourceException extends Exception {
        MissingResourceException(String message) {
            super(message);
        }
    }

    private final ExecutorService installer = Executors.newSingleThreadExecutor();
    private final Map<String, StdioSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, TerminalSession> terminalSessions = new ConcurrentHashMap<>();
    private final Map<String, List<Process>> managedProcesses = new ConcurrentHashMap<>();
    private final Map<String, String> managedSessionIds = new ConcurrentHashMap<>();
    private final Map<String, StringBuilder> managedLogs = new ConcurrentHashMap<>();
    private volatile int progress = 0;
    private volatile String activePackage = "";
    private volatile String lastOutput = "";

    private final ExecutorService gitIoExecutor = Executors.newSingleThreadExecutor();
    private volatile String cachedWorkspaceRootCanonical = null;

    private final File workspaceDir;

    private void appendWorkspaceFiles(File directory, String prefix, JSONArray output, boolean skipExcluded) throws Exception {
        // The listing is null when the directory cannot be read or is not a directory. That branch
        // is then skipped silently.
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        // Sorting case-insensitively gives the scan a stable order across runs.
        Arrays.sort(children, (first, second) -> first.getName().compareToIgnoreCase(second.getName()));
        for (File child : children) {
            String name = child.getName();
            String relative = prefix.isEmpty() ? name : prefix + "/" + name;
            if (child.isDirectory()) {
                // Exclusion applies only to directory names. Files with an excluded name are still
                // listed.
                if (!skipExcluded || !isWorkspaceScanExcluded(name)) {
                    appendWorkspaceFiles(child, relative, output, skipExcluded);
                }
            } else {
                output.put(new JSONObject()
                        .put("path", relative)
                        .put("size", child.length())
                        .put("updatedAt", child.lastModified())
                        .put("openable", true)
                );
            }
        }
    }

    private boolean isWorkspaceScanExcluded(String name) {
        return WORKSPACE_SCAN_EXCLUDED.contains(name);
    }

    /**
     * Computed once per instance and reused. Two threads racing on the first call both compute the
     * same value, so the duplicate write does no harm.
     */
    private String workspaceRootCanonical() throws IOException {
        String root = cachedWorkspaceRootCanonical;
        if (root == null) {
            root = workspaceDir.getCanonicalPath() + File.separator;
            cachedWorkspaceRootCanonical = root;
        }
        return root;
    }

    /**
     * Turns a caller path into a workspace-relative one. Backslashes become slashes, then a
     * leading "/workspace" and any leading slashes are stripped, so "/workspace//a\b.txt" becomes
     * "a/b.txt". Empty results are rejected, and so is any path containing "..", even inside a
     * name like "a..b".
     */
    private String normalizeWorkspacePath(String filePath) {
        String raw = String.valueOf(filePath == null ? "" : filePath).replace('\\', '/');
        String relative = LEADING_WORKSPACE.matcher(raw).replaceFirst("");
        relative = LEADING_SLASHES.matcher(relative).replaceFirst("");
        if (relative.isEmpty() || relative.contains("..") || !WORKSPACE_PATH_ALLOWED.matcher(relative).matches()) {
            throw new IllegalArgumentException("文件路径必须位于 /workspace 内");
        }
        // Runs of slashes are collapsed only after validation. "a//b" passes the character check
        // and comes back as "a/b".
        return MULTI_SLASH.matcher(relative).replaceAll("/");
    }

    /**
     * The canonical form resolves "." and symlinks, so the prefix test checks where the file
     * really lives, not how its path was spelled.
     */
    private File resolveWorkspaceFile(String filePath, boolean mustExist) throws Exception {
        String relative = normalizeWorkspacePath(filePath);
        File file = new File(workspaceDir, relative).getCanonicalFile();
        String root = workspaceRootCanonical();
        // The root ends with a separator, so a sibling such as "workspace2" fails this test. The
        // workspace directory itself also fails, for example when the path is ".".
        if (!file.getPath().startsWith(root)) {
            throw new SecurityException("禁止访问工作区之外的路径");
        }
        if (mustExist && !file.isFile()) {
            throw new FileNotFoundException("工作区文件不存在：" + relative);
        }
        return file;
    }

    private String workspaceRelativePath(File file) throws Exception {
        Path base = workspaceDir.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return base.relativize(target).toString().replace('\\', '/');
    }

    synchronized String preparePackage(String packageId) {
        if (!rootfsReady()) return errorJson(new IllegalStateException("请先安装本机 stdio 运行环境"));
        // Only one task runs at a time. A second call reports the running task instead of queuing
        // another.
        if (activeTask()) return statusJson();
        final String safe;
        try {
            safe = safeId(packageId);
        } catch (Exception error) {
            return errorJson(error);
        }
        activePackage = safe;
        String taskId = beginTask("dependency", "installing", "正在读取插件依赖清单", 0);
        lastOutput = "";
        // The work runs on the single-thread installer, so this method returns at once with the
        // initial status.
        installer.execute(() -> {
            try {
                JSONObject launch = readLaunch(safe);
                prepareDependencies(safe, launch, taskId);
                checkCancelled(taskId);
                launch.put("preparedAt", System.currentTimeMillis());
                writeText(new File(installedPackageDir(safe), ".mirai-mcp.json"), launch.toString(2));
                if (lastOutput.isEmpty()) lastOutput = "依赖清单为空，无需额外安装";
                finishTask(taskId, "ready", "插件依赖已准备完成", 100);
            } catch (TaskCancelledException ignored) {
                finishTask(taskId, "cancelled", "依赖安装已取消", progress);
            } catch (MissingResourceException missing) {
                lastOutput = missing.getMessage();
                // A missing resource stops at 99 rather than 100, so the package is not reported
                // as ready.
                finishTask(taskId, "waiting-resource", lastOutput, 99);
            } catch (Exception error) {
                lastOutput = error.getMessage() == null ? error.toString() : error.getMessage();
                finishTask(taskId, "error", lastOutput, progress);
            } finally {
                // Resources are cleared on every outcome, including cancellation and errors.
                clearActiveTaskResources(taskId);
            }
        });
        return statusJson();
    }

    synchronized String request(String packageId, String message) {
        String safe = null;
        try {
            if (!rootfsReady()) throw new IllegalStateException("本机 stdio 运行环境尚未安装");
            safe = safeId(packageId);
            StdioSession session = sessions.get(safe);
            // A dead session is closed and replaced, so one call recovers from a crashed server.
            if (session == null || !session.alive()) {
                if (session != null) session.close();
                session = startSession(safe);
                sessions.put(safe, session);
            }
            return session.request(message);
        } catch (Exception error) {
            // Any failure drops the cached session, and the next call starts a fresh one.
            StdioSession session = safe == null ? null : sessions.remove(safe);
            if (session != null) session.close();
            return errorJson(error);
        }
    }

    synchronized String notify(String packageId, String message) {
        String safe = null;
        try {
            if (!rootfsReady()) throw new IllegalStateException("本机 stdio 运行环境尚未安装");
            safe = safeId(packageId);
            StdioSession session = sessions.get(safe);
            if (session == null || !session.alive()) {
                if (session != null) session.close();
                session = startSession(safe);
                sessions.put(safe, session);
            }
            session.send(message);
            return "{\"sent\":true}";
        } catch (Exception error) {
            StdioSession session = safe == null ? null : sessions.remove(safe);
            if (session != null) session.close();
            return errorJson(error);
        }
    }

    synchronized String stop(String packageId) {
        StdioSession session = sessions.remove(packageId);
        if (session != null) session.close();
        return "{\"stopped\":true}";
    }

    synchronized String startManaged(String shellId, String launchJson) {
        try {
            if (!rootfsReady()) throw new IllegalStateException("请先安装本机运行环境");
            String shell = safeId(shellId);
            List<Process> existing = managedProcesses.get(shell);
            // This is idempotent. If every process is still alive, the current status is returned
            // without restarting anything.
            if (existing != null && !existing.isEmpty() && existing.stream().allMatch(Process::isAlive)) {
                return managedStatus(shell);
            }
            // If only some processes are alive, all of them are terminated so the group restarts
            // together.
            if (existing != null) for (Process process : existing) terminateProcessTree(process);

            JSONObject launch = new JSONObject(launchJson == null ? "{}" : launchJson);
            List<Process> children = new ArrayList<>();
            // Each start gets a new session id and an empty log, so output from an earlier run
            // never shows up here.
            managedSessionIds.put(shell, UUID.randomUUID().toString());
            managedLogs.put(shell, new StringBuilder());
            JSONArray sidecars = launch.optJSONArray("sidecars");
            if (sidecars != null) {
                for (int index = 0; index < sidecars.length(); index++) {
                    Process sidecar = startManagedProcess(shell, sidecars.optJSONObject(index));
                    children.add(sidecar);
                    collectManagedOutput(shell, sidecar);
                }
            }
            if (!children.isEmpty()) {
                // The pause gives sidecars time to come up before the main process, which may
                // depend on them.
                try { Thread.sleep(350L); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            }
            Process process = startManagedProcess(shell, launch);
            // The main process comes first, followed by the sidecars.
            children.add(0, process);
            collectManagedOutput(shell, process);
            managedProcesses.put(shell, children);
            // The pause lets a process that exits immediately show as stopped or degraded in the
            // returned status.
            try { Thread.sleep(500L); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            return managedStatus(shell);
        } catch (Exception error) {
            return errorJson(error);
        }
    }

    synchronized String managedStatus(String shellId) {
        try {
            String id = safeId(shellId);
            List<Process> processes = managedProcesses.get(id);
            int total = processes == null ? 0 : processes.size();
            int alive = processes == null ? 0 : (int) processes.stream().filter(Process::isAlive).count();
            // Running means every process is alive. An empty or missing list counts as stopped.
            boolean running = total > 0 && alive == total;
            JSONArray pids = new JSONArray();
            if (processes != null) for (Process process : processes) if (process.isAlive()) {
                long pid = processId(process);
                // Processes without a usable pid are left out of the list but still counted in
                // "alive".
                if (pid > 0) pids.put(pid);
            }
            StringBuilder log = managedLogs.get(id);
            return new JSONObject()
                    .put("id", id)
                    .put("sessionId", managedSessionIds.getOrDefault(id, ""))
                    .put("running", running)
                    // Some processes may still run while others have exited.
                    .put("degraded", alive > 0 && !running)
                    .put("phase", running ? "running" : alive > 0 ? "degraded" : "stopped")
                    .put("processes", total)
                    .put("alive", alive)
                    .put("processIds", pids)
                    .put("log", log == null ? "" : tail(log.toString(), 16000))
                    .toString();
        } catch (Exception error) {
            return errorJson(error);
        }
    }

    synchronized String stopManaged(String shellId) {
        List<Process> processes = managedProcesses.remove(shellId);
        if (processes != null) for (Process process : processes) terminateProcessTree(process);
        // With the entry removed, the status reports zero processes. The session id and log stay
        // readable.
        return managedStatus(shellId);
    }

    void close() {
        // The installer is shut down last. shutdownNow interrupts a running dependency task, and
        // that task's finally block still clears its resources.
        gitIoExecutor.shutdownNow();
        for (StdioSession session : sessions.values()) session.close();
        sessions.clear();
        for (TerminalSession session : terminalSessions.values()) session.close();
        terminalSessions.clear();
        for (List<Process> processes : managedProcesses.values()) {
            for (Process process : processes) terminateProcessTree(process);
        }
        managedProcesses.clear();
        installer.shutdownNow();
    }

    void submitGitIo(Runnable runnable) {
        gitIoExecutor.execute(runnable);
    }
}
