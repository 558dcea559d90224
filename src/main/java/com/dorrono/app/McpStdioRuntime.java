package com.dorrono.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Manages the local runtime environment: its rootfs, toolchains, packages, mirrors,
 * tasks and terminal shells.
 */
final class McpStdioRuntime {
    private static final String ALPINE_VERSION = "3.22.1";
    /**
     * 128 * 1024 = 131072.
     */
    private static final int MAX_OUTPUT = 128 * 1024;
    private static final int TERMINAL_CHUNK_MAX = 32768;
    private static final int MAX_TERMINAL_SESSIONS = 16;
    /**
     * 600000 ms is 10 minutes.
     */
    private static final long TERMINAL_EXITED_TTL_MS = 600000L;
    /**
     * 86400000 ms is 24 hours.
     */
    private static final long TERMINAL_MAX_AGE_MS = 86400000L;
    private static final String TERMINAL_BASE_PATH =
            "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin";
    private static final List<String> TERMINAL_SHELLS = Arrays.asList(
            "default", "sh", "ash", "bash", "zsh", "fish"
    );
    private static final String PKG_INSTALL_TIMES_KEY = "pkgInstallTimes";
    private static final long SIZE_PROBE_TTL_MS = 120000L;
    private static final long TOOLCHAIN_PROBE_TTL_MS = 60000L;
    private static final List<String> ANDROID_SDK_PACKAGES = Arrays.asList(
            "platform-tools", "platforms;android-35", "build-tools;35.0.0"
    );
    private static final String CMDLINE_TOOLS_VERSION = "13114758";
    private static final String JDK17_HOME = "/usr/lib/jvm/java-17-openjdk";
    private static final String ANDROID_SDK_RUNTIME_PATH = "/opt/android-sdk";
    /**
     * This is the body of a character class without brackets, so it must be wrapped in [] where it
     * is used. It covers ASCII letters and digits, a few punctuation marks, and the CJK, kana and
     * Hangul ranges.
     */
    private static final String WORKSPACE_SEGMENT_CHARS =
            "A-Za-z0-9._ @()\\-\\u4e00-\\u9fff\\u3040-\\u30ff\\uac00-\\ud7af";
    private static final Set<String> WORKSPACE_SCAN_EXCLUDED =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ".git", ".hg", ".svn", ".idea", ".gradle", ".cache", ".npm",
            ".pnpm-store", "node_modules", "bower_components", "vendor",
            "dist", "build", "out", "target", "coverage", ".next", ".nuxt",
            ".turbo", ".venv", "venv", "env", ".tox", "__pycache__",
            ".pytest_cache", ".mypy_cache", ".ruff_cache"
    )));
    /**
     * Because of the +, an empty string fails matches(). Any Unicode letter or digit is accepted,
     * and so is '/'.
     */
    private static final Pattern WORKSPACE_PATH_ALLOWED = Pattern.compile("[\\p{L}\\p{N}._ @()/\\-]+");
    private static final Pattern MULTI_SLASH = Pattern.compile("/{2,}");
    private static final Pattern LEADING_WORKSPACE = Pattern.compile("^/workspace/?");
    private static final Pattern LEADING_SLASHES = Pattern.compile("^/+");

    private static final class TaskCancelledException extends Exception {}

    private static final class CommandResult {
        final int exitCode;
        final String output;

        CommandResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }
    /**
     * These fields are volatile so that cancelTask, running on a caller thread, sees the download
     * and process the installer thread last stored.
     */
    private volatile HttpURLConnection activeDownload;
    private volatile Process activeTaskProcess;
    /**
     * Each executor is single-threaded, so jobs of the same kind run strictly one after another.
     */
    private final ExecutorService workspaceIoExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService gitIoExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService installer = Executors.newSingleThreadExecutor();
    private final ExecutorService probeExecutor = Executors.newSingleThreadExecutor();
    /**
     * Concurrent maps allow iteration during uninstall while other threads may still add or remove
     * entries.
     */
    private final Map<String, StdioSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, TerminalSession> terminalSessions = new ConcurrentHashMap<>();
    private final Map<String, List<Process>> managedProcesses = new ConcurrentHashMap<>();
    private final Map<String, String> managedSessionIds = new ConcurrentHashMap<>();
    private final Map<String, StringBuilder> managedLogs = new ConcurrentHashMap<>();
    private volatile String phase = "idle";
    private volatile String message = "尚未安装本机运行环境";
    private volatile int progress = 0;
    private volatile String taskId = "";
    private volatile String taskType = "";
    private volatile String currentItem = "";
    private volatile boolean cancelRequested = false;
    private volatile String activePackage = "";
    private volatile String lastOutput = "";
    private volatile boolean cachedJdkReady = false;
    private volatile boolean cachedGradleReady = false;
    private volatile long toolchainProbeAt = 0L;
    private volatile boolean toolchainProbeRunning = false;
    private volatile long cachedRuntimeBytes = 0L;
    private volatile long cachedWorkspaceBytes = 0L;
    private volatile long sizeProbeAt = 0L;
    private volatile boolean sizeProbeRunning = false;
    private volatile String cachedWorkspaceRootCanonical = null;
    private final Context context;
    private final MiraiDatabase database;
    private final File baseDir;
    private final File rootfsDir;
    private final File workspaceDir;
    private final File tempDir;

    McpStdioRuntime(Context context, MiraiDatabase database) {
        this.context = context.getApplicationContext();
        this.database = database;
        this.baseDir = new File(context.getFilesDir(), "mcp-runtime");
        this.rootfsDir = new File(baseDir, "rootfs");
        this.workspaceDir = new File(baseDir, "workspace");
        this.tempDir = new File(baseDir, "tmp");
        // Only workspace and tmp are created up front; the rootfs exists only after an install.
        workspaceDir.mkdirs();
        tempDir.mkdirs();
        // An already-extracted rootfs puts the runtime straight into the ready state without
        // running a task.
        if (rootfsReady()) {
            phase = "ready";
            message = "本机 stdio 运行环境已就绪";
            progress = 100;
            primeProbeCacheCheaply();
        }
    }

    /**
     * This only checks for files and starts no process, which keeps construction quick.
     * toolchainProbeAt stays 0, so the first refresh replaces these guesses right away, because
     * now - 0 exceeds the TTL.
     */
    private void primeProbeCacheCheaply() {
        cachedJdkReady = new File(rootfsDir, "usr/lib/jvm/java-17-openjdk/bin/javac").isFile()
                || new File(rootfsDir, "usr/bin/javac").isFile();
        cachedGradleReady = cachedJdkReady && (new File(rootfsDir, "usr/bin/gradle").isFile()
                || new File(rootfsDir, "usr/share/java/gradle/bin/gradle").isFile());
    }

    // 在后台刷新工具链探测结果；includeSizes 为 true 时顺带重新统计工作区与运行环境占用。
    private void refreshProbesAsync(boolean includeSizes) {
        // The running flag is set before submitting so that a second call inside the TTL window
        // cannot queue a duplicate probe. It is cleared in the catch because a rejected submit
        // would otherwise leave it true, and no probe would ever start again.
        long now = System.currentTimeMillis();
        if (now - toolchainProbeAt > TOOLCHAIN_PROBE_TTL_MS && !toolchainProbeRunning) {
            toolchainProbeRunning = true;
            try {
                probeExecutor.execute(() -> {
                    try {
                        // The JDK result is written first, and gradleReady() is skipped when no
                        // JDK is found, so Gradle is never reported ready without a JDK.
                        cachedGradleReady = (cachedJdkReady = javaToolchainReady()) && gradleReady();
                        // The timestamp only moves on success, so a probe that throws is retried
                        // on the next call instead of waiting out the 60000 ms TTL.
                        toolchainProbeAt = System.currentTimeMillis();
                    } catch (Exception ignored) {
                    } finally {
                        toolchainProbeRunning = false;
                    }
                });
            } catch (Exception e) {
                toolchainProbeRunning = false;
            }
        }
        // Sizes are walked at most once per 120000 ms (2 minutes), and only for full status
        // requests. Between walks, the last counts are returned unchanged.
        if (includeSizes && now - sizeProbeAt > SIZE_PROBE_TTL_MS && !sizeProbeRunning) {
            sizeProbeRunning = true;
            try {
                probeExecutor.execute(() -> {
                    try {
                        cachedWorkspaceBytes = directorySize(workspaceDir);
                        cachedRuntimeBytes = directorySize(rootfsDir);
                        sizeProbeAt = System.currentTimeMillis();
                    } catch (Exception ignored) {
                    } finally {
                        sizeProbeRunning = false;
                    }
                });
            } catch (Exception e) {
                sizeProbeRunning = false;
            }
        }
    }

   synchronized String statusJson() {
        return statusJson(false);
    }

    /**
     * Light mode skips the background refresh, blanks lastOutput and omits byte counts. The jdk
     * and gradle fields still report the last cached values.
     */
    synchronized String statusJson(boolean light) {
        try {
            if (!light) refreshProbesAsync(true);
            JSONObject json = new JSONObject()
                    .put("supported", supportedAbi())
                    .put("abi", primaryAbi())
                    .put("phase", phase)
                    .put("message", message)
                    .put("progress", progress)
                    .put("taskId", taskId)
                    .put("taskType", taskType)
                    .put("currentItem", currentItem)
                    .put("cancellable", activeTask())
                    .put("cancelRequested", cancelRequested)
                    .put("light", light)
                    .put("pipMirror", pipMirror())
                    .put("npmMirror", npmMirror())
                    .put("activePackage", activePackage)
                    .put("lastOutput", light ? "" : lastOutput)
                    .put("rootfsReady", rootfsReady())
                    .put("python", new File(rootfsDir, "usr/bin/python3").isFile())
                    .put("pip", new File(rootfsDir, "usr/bin/pip3").isFile())
                    .put("node", new File(rootfsDir, "usr/bin/node").isFile())
                    .put("npm", new File(rootfsDir, "usr/bin/npm").isFile())
                    .put("java", new File(rootfsDir, "usr/bin/java").isFile())
                    .put("git", new File(rootfsDir, "usr/bin/git").isFile())
                    .put("curl", new File(rootfsDir, "usr/bin/curl").isFile())
                    .put("ssh", new File(rootfsDir, "usr/bin/ssh").isFile())
                    .put("redis", new File(rootfsDir, "usr/bin/redis-server").isFile())
                    .put("mysql", new File(rootfsDir, "usr/bin/mariadbd").isFile()
                                || new File(rootfsDir, "usr/sbin/mariadbd").isFile())
                    .put("jdk", cachedJdkReady)
                    .put("gradle", cachedGradleReady)
                    .put("openssl", new File(rootfsDir, "usr/bin/openssl").isFile())
                    .put("adb", new File(rootfsDir, "usr/bin/adb").isFile())
                    .put("bash", new File(rootfsDir, "bin/bash").isFile()
                                || new File(rootfsDir, "usr/bin/bash").isFile())
                    .put("buildtools", new File(rootfsDir, "usr/bin/make").isFile()
                                && new File(rootfsDir, "usr/bin/gcc").isFile())
                    .put("terminalShell", terminalShell())
                    .put("terminalShellPath", terminalShellPath())
                    .put("shells", terminalShellOptions())
                    .put("androidSdk", androidSdkReady())
                    .put("androidSdkPath", ANDROID_SDK_RUNTIME_PATH)
                    .put("androidSdkPackages", new JSONArray(ANDROID_SDK_PACKAGES));
            // Byte counts come from the last finished size walk and may be up to the TTL old, or
            // older if a walk failed.
            if (!light) {
                json.put("workspaceBytes", cachedWorkspaceBytes)
                    .put("runtimeBytes", cachedRuntimeBytes);
            }
            return json.toString();
        } catch (Exception e) {
            return "{\"phase\":\"error\",\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        }
    }

    synchronized String installRuntime(String languagesJson) {
        // While a task is active the call only reports status, so a second install never starts
        // alongside the first.
        if (activeTask()) return statusJson();
        List<String> languages = parseLanguages(languagesJson);
        // rootfsReady() selects the starting point: with a rootfs the task starts at "installing"
        // at 70%, and without one it starts at "downloading" at 1%.
        String tid = beginTask("runtime",
                rootfsReady() ? "installing" : "downloading",
                rootfsReady() ? "正在安装语言运行时" : "正在下载 Alpine rootfs",
                rootfsReady() ? 70 : 1
        );
        installer.execute(() -> {
            try {
                ensureRootfs(tid);
                ensureLanguages(languages, tid);
                finishTask(tid, "ready",
                        String.join("、", languages) + " 运行环境已就绪", 100);
            } catch (TaskCancelledException e) {
                // Cancelled and failed tasks keep the progress they had reached rather than
                // resetting it.
                finishTask(tid, "cancelled", "安装已取消", progress);
            } catch (Exception e) {
                // Some exceptions carry a null message, so toString() keeps the error text from
                // being null.
                finishTask(tid, "error",
                        e.getMessage() == null ? e.toString() : e.getMessage(), progress);
            } finally {
                // This runs on every outcome, so the download and process references do not
                // outlive the task that set them.
                clearActiveTaskResources(tid);
            }
        });
        return statusJson();
    }

       /**
        * A null or empty tid cancels whatever task is active. A different non-empty tid is
        * refused, so a stale caller cannot cancel a newer task.
        */
       synchronized String cancelTask(String tid) {
        if (!activeTask()) return statusJson();
        if (tid != null && !tid.isEmpty() && !tid.equals(taskId)) {
            return errorJson(new IllegalArgumentException("安装任务已变化，请刷新后重试"));
        }
        // The flag is raised before the connection and process are torn down. A worker that is
        // woken by the disconnect or the process exit therefore already sees the cancel request.
        cancelRequested = true;
        message = "正在取消当前任务";
        // The volatile field is read once into a local, so a worker clearing it between the null
        // check and disconnect() cannot cause a null dereference.
        HttpURLConnection d = activeDownload;
        if (d != null) d.disconnect();
        terminateProcessTree(activeTaskProcess);
        return statusJson();
    }

    synchronized String setPipMirror(String value) {
        String mirror = normalizePipMirror(value);
        SharedPreferences prefs = context.getSharedPreferences("mcp-runtime", Context.MODE_PRIVATE);
        prefs.edit().putString("pipMirror", mirror).apply();
        return statusJson();
    }

    synchronized String setNpmMirror(String value) {
        String mirror = normalizeNpmMirror(value);
        SharedPreferences prefs = context.getSharedPreferences("mcp-runtime", Context.MODE_PRIVATE);
        prefs.edit().putString("npmMirror", mirror).apply();
        return statusJson();
    }

    synchronized String setTerminalShell(String value) {
        String shell = normalizeTerminalShell(value);
        SharedPreferences prefs = context.getSharedPreferences("mcp-runtime", Context.MODE_PRIVATE);
        prefs.edit().putString("terminalShell", shell).apply();
        return statusJson();
    }

    /**
     * The running task is cancelled before the rootfs is deleted, so its process and download are
     * torn down first.
     */
    synchronized String uninstallRuntime() {
        cancelTask(taskId);
        for (StdioSession session : sessions.values()) session.close();
        sessions.clear();
        for (TerminalSession t : terminalSessions.values()) t.close();
        terminalSessions.clear();
        deleteRecursively(rootfsDir);
        deleteRecursively(tempDir);
        // tmp is recreated empty because later work expects it to exist. The rootfs is not
        // recreated.
        tempDir.mkdirs();
        // workspace 保留：插件文件不随运行环境卸载而删除。
        phase = "idle";
        message = "本机运行环境已卸载，插件文件已保留";
        progress = 0;
        activePackage = "";
        // 卸载后已装包归零，时间记录清掉，状态栏里不再残留上一份安装的时间。
        context.getSharedPreferences("mcp-runtime", Context.MODE_PRIVATE)
                .edit().remove(PKG_INSTALL_TIMES_KEY).apply();
        return statusJson();
    }

    synchronized String listRuntimePackages() {
        try {
            if (!rootfsReady()) return new JSONObject().put("packages", new JSONArray()).toString();
            // 优先读包数据库（只读）；读不到才退到 apk info 兜底。
            List<ApkRecord> records = readInstalledRecords();
            if (!records.isEmpty()) return packagesJson(records);
            // The fallback waits up to 30_000 ms (30 seconds) for apk info.
            CommandResult result = runShell("apk info", "/", 30_000, null, null);
            if (result.exitCode != 0) {
                throw new IllegalStateException("读取已安装包失败：" + tail(result.output, 800));
            }
            JSONArray packages = new JSONArray();
            for (String line : result.output.split("\\r?\\n")) {
                String trimmed = line.trim();
                // Only lines that look like bare package names are kept, so banners and warnings
                // in the output are dropped.
                if (!trimmed.isEmpty() && trimmed.matches("[A-Za-z0-9+._-]+")) packages.put(trimmed);
            }
            return new JSONObject().put("packages", packages).toString();
        } catch (Exception e) {
            return errorJson(e);
        }
    }

    /**
     * 构造带详细信息的包列表 JSON：除包名外，把体积、origin、
     * 记录的安装时间、依赖（deps）一并附上，供前端展示。
     */
    private String packagesJson(List<ApkRecord> records) throws Exception {
        Map<String, Long> times = pkgInstallTimes();
        JSONArray names = new JSONArray();
        JSONArray details = new JSONArray();
        for (ApkRecord r : records) {
            names.put(r.name);
            JSONObject item = new JSONObject();
            item.put("name", r.name);
            if (r.version != null) item.put("version", r.version);
            item.put("size", r.size);
            // origin is omitted when it is empty or equals the package name, to avoid repeating
            // the name.
            if (r.origin != null && !r.origin.isEmpty() && !r.origin.equals(r.name)) {
                item.put("origin", r.origin);
            }
            // 安装时间：没有记录的包为 0。
            item.put("time", times.containsKey(r.name) ? times.get(r.name) : 0L);
            if (r.depends != null && !r.depends.isEmpty()) {
                JSONArray deps = new JSONArray();
                // Repeated spaces produce empty tokens, and these are skipped.
                for (String d : r.depends.split(" ")) {
                    if (!d.isEmpty()) deps.put(d);
                }
                item.put("deps", deps);
            }
            details.put(item);
        }
        return new JSONObject().put("packages", names).put("details", details).toString();
    }

    /**
     * 包元数据（来自 Alpine 数据库 /lib/apk/db/installed）。
     */
    private static final class ApkRecord {
        final String name;
        final String version;
        final String origin;   // o: 字段
        final String depends;  // 依赖（D: 字段，空格分隔）
        final long size;
        ApkRecord(String name, String version, String origin, String depends, long size) {
            this.name = name;
            this.version = version;
            this.origin = origin;
            this.depends = depends;
            this.size = size;
        }
    }

    /**
     * 直接读 Alpine 的包数据库 {@code /lib/apk/db/installed}，只读。
     *
     * <p>格式：包之间空行分隔，字段 {@code X:value} 单字符键。本方法解析
     * {@code P:}、{@code V:}、{@code o:}、{@code D:} 和作为包体积的 {@code I:} 字段。
     */
    private List<ApkRecord> readInstalledRecords() {
        // A blank line ends a record. A record without a P: field is dropped. An unparsable I:
        // keeps the size already set for that record, which is 0 unless an earlier I: appeared.
        List<ApkRecord> out = new ArrayList<>();
        File db = new File(rootfsDir, "lib/apk/db/installed");
        if (!db.isFile()) return out;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(db), StandardCharsets.UTF_8))) {
            String name = null;
            String version = null;
            String origin = null;
            String depends = null;
            long size = 0;
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty()) {
                    // 包记录结束
                    if (name != null && !name.isEmpty()) {
                        out.add(new ApkRecord(name, version, origin, depends, size));
                    }
                    name = null;
                    version = null;
                    origin = null;
                    depends = null;
                    size = 0;
                    continue;
                }
                // 字段行形如 "X:value"；键是单字符。
                if (line.length() < 2 || line.charAt(1) != ':') continue;
                switch (line.charAt(0)) {
                    case 'P': name = line.substring(2); break;
                    case 'V': version = line.substring(2); break;
                    case 'o': origin = line.substring(2); break;
                    case 'D': depends = line.substring(2); break;
                    case 'I':
                        try { size = Long.parseLong(line.substring(2)); }
                        catch (NumberFormatException ignored) { }
                        break;
                    default: break;
                }
            }
            // The last record may not be followed by a blank line, so it is flushed here.
            if (name != null && !name.isEmpty()) {
                out.add(new ApkRecord(name, version, origin, depends, size));
            }
        } catch (Exception e) {
            // On a read error, the records parsed so far are still returned. An empty list makes
            // the caller fall back to apk info.
            Log.w("MiraiMcp", "读取 apk 数据库失败：" + e);
        }
        return out;
    }

    /** 只需要包名集合时用它。 */
    private Set<String> readInstalledNames() {
        Set<String> names = new HashSet<>();
        for (ApkRecord r : readInstalledRecords()) names.add(r.name);
        return names;
    }

    /** 记录的包安装时间（name → 时间）；读取失败时返回空表。 */
    private Map<String, Long> pkgInstallTimes() {
        Map<String, Long> out = new HashMap<>();
        try {
            String json = context.getSharedPreferences("mcp-runtime", Context.MODE_PRIVATE)
                    .getString(PKG_INSTALL_TIMES_KEY, null);
            if (json != null) {
                JSONObject obj = new JSONObject(json);
                for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                    String k = it.next();
                    // A value that is not numeric is read as 0, the same as "no recorded time".
                    out.put(k, obj.optLong(k));
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Write failures are ignored. apply() writes in the background, so a read made straight
     * afterwards in this process sees the new value before it reaches disk.
     */
    private void savePkgInstallTimes(Map<String, Long> times) {
        try {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, Long> e : times.entrySet()) obj.put(e.getKey(), e.getValue());
            context.getSharedPreferences("mcp-runtime", Context.MODE_PRIVATE)
                    .edit().putString(PKG_INSTALL_TIMES_KEY, obj.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * 按当前已安装包集合校准记录的安装时间：尚无记录的包，之前已存在的记 0，新出现的记 {@code now}；
     * 已不在集合中的包删去记录。
     */
    private void reconcilePackageTimes(Set<String> before, Set<String> after, long now) {
        // A null or empty package set leaves the stored times untouched, so a failed package read
        // cannot wipe every record.
        if (after == null || after.isEmpty()) return;
        Map<String, Long> times = pkgInstallTimes();
        // Example: before {a}, after {a, b}, no stored times gives a=0 and b=now. A stored c that
        // is absent from after is dropped by retainAll.
        for (String name : after) {
            if (!times.containsKey(name)) {
                times.put(name, before != null && before.contains(name) ? 0L : now);
            }
        }
        // retainAll on the key set removes the matching entries from the map itself.
        times.keySet().retainAll(after);
        savePkgInstallTimes(times);
    }

    synchronized String installRuntimePackages(String packagesJson) {
        return manageRuntimePackages(packagesJson, false);
    }

}
