package com.dorrono.app;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;
import android.util.Log;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
        // The JDK and Gradle flags are taken again from the files, which are gone now.
        primeProbeCacheCheaply();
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

    synchronized String installAndroidSdk(String packagesJson) {
        // While another task runs, the current status is returned instead of starting a second
        // task.
        if (activeTask()) return statusJson();
        List<String> packages = parseSdkPackages(packagesJson);
        String taskId = beginTask("android-sdk", "downloading", "正在准备 Android SDK", 1);
        // The single-thread installer runs install tasks one after another.
        installer.execute(() -> {
            try {
                ensureRootfs(taskId);
                ensureAndroidSdk(packages, taskId);
                finishTask(taskId, "ready", "Android SDK 已就绪，可在 /workspace 中执行 gradlew 打包", 100);
            } catch (TaskCancelledException ex) {
                // Cancellation and errors keep the progress reached so far.
                finishTask(taskId, "cancelled", "Android SDK 安装已取消", progress);
            } catch (Exception ex) {
                finishTask(taskId, "error", ex.getMessage() == null ? ex.toString() : ex.getMessage(), progress);
            } finally {
                // Task resources are released for this task id on every outcome.
                clearActiveTaskResources(taskId);
            }
        });
        return statusJson();
    }

    synchronized String uninstallRuntimePackages(String packagesJson) {
        return manageRuntimePackages(packagesJson, true);
    }

    /**
     * Not synchronized itself; it relies on the synchronized caller for the task checks.
     */
    private String manageRuntimePackages(String packagesJson, boolean remove) {
        if (!rootfsReady()) return errorJson(new IllegalStateException("请先安装 Alpine 运行环境"));
        if (activeTask()) return statusJson();
        List<String> packages = parsePackageNames(packagesJson);
        if (packages.isEmpty()) return errorJson(new IllegalArgumentException("请选择至少一个包"));
        String command = "apk del --no-network " + String.join(" ", packages);
        String taskId = beginTask("packages", "installing", remove ? "正在卸载终端包" : "正在安装终端包", 5);
        installer.execute(() -> {
            try {
                currentItem = String.join("、", packages);
                CommandResult result = remove ? runShell(command, "/", 900_000, null, taskId)
                        : runApkInstall(packages, taskId);
                // Keeps only the last 16000 characters of command output.
                lastOutput = tail(result.output, 16000);
                if (result.exitCode != 0) {
                    throw new IllegalStateException((remove ? "终端包卸载失败：" : "终端包安装失败：") + tail(result.output, 1200));
                }
                // After removal, the recorded package times are reconciled against the names still
                // installed.
                if (remove) reconcilePackageTimes(null, readInstalledNames(), System.currentTimeMillis());
                finishTask(taskId, "ready", remove ? "终端包已卸载" : "终端包已安装", 100);
            } catch (TaskCancelledException ex) {
                finishTask(taskId, "cancelled", "包管理任务已取消", progress);
            } catch (Exception ex) {
                finishTask(taskId, "error", ex.getMessage() == null ? ex.toString() : ex.getMessage(), progress);
            } finally {
                clearActiveTaskResources(taskId);
            }
        });
        return statusJson();
    }

    synchronized String installPackage(
        String idRaw,
        String filename,
        String base64,
        String metadataJson
    ) {
        File target = null;
        File staging = null;
        File backup = null;
        try {
            String id = safeId(idRaw);
            JSONObject metadata = new JSONObject(metadataJson == null ? "{}" : metadataJson);
            // Any storageKind other than "plugin", including a missing one, installs under mcp.
            String kind = "plugin".equals(metadata.optString("storageKind")) ? "plugins" : "mcp";
            target = new File(workspaceDir, ".dorrono/" + kind + "/" + id);
            File parent = target.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) throw new IllegalStateException("无法创建 MCP 插件目录");
            // The random suffix keeps staging and backup names distinct across repeated installs
            // of the same id, and the leading dot on both names hides them.
            String unique = id + "-" + UUID.randomUUID();
            staging = new File(parent, "." + unique + ".install");
            backup = new File(parent, "." + unique + ".backup");
            if (!staging.mkdirs()) throw new IllegalStateException("无法创建 MCP 插件暂存目录");

            byte[] zip = Base64.decode(base64, Base64.DEFAULT);
            extractZip(zip, staging);

            // Carry the installed plugin's own .dorrono state over into the new version.
            File currentState = new File(target, ".dorrono");
            // The existing .dorrono state replaces any .dorrono directory shipped inside the new
            // archive.
            if (currentState.isDirectory()) {
                File stagedState = new File(staging, ".dorrono");
                deleteRecursively(stagedState);
                copyRecursively(currentState, stagedState);
            }

            metadata.put("id", id);
            metadata.put("filename", filename == null ? "plugin.zip" : filename);
            metadata.put("installedAt", System.currentTimeMillis());
            writeText(new File(staging, ".mirai-mcp.json"), metadata.toString(2));

            // The running instances are stopped before their directory is moved or replaced.
            stop(id);
            stopManaged(id);
            // The old directory is moved aside rather than deleted, so it can be restored if the
            // new one cannot be renamed into place.
            if (target.exists() && !target.renameTo(backup)) {
                throw new IllegalStateException("无法备份旧 MCP 插件目录");
            }
            if (!staging.renameTo(target)) {
                if (backup.exists()) backup.renameTo(target);
                throw new IllegalStateException("无法启用新 MCP 插件目录");
            }
            // Clearing staging stops the finally block from deleting what is now the live plugin
            // directory.
            staging = null;
            deleteRecursively(backup);
            backup = null;

            return new JSONObject()
                .put("installed", true)
                .put("id", id)
                .put("path", "/workspace/.dorrono/" + kind + "/" + id)
                .put("size", zip.length)
                .toString();
        } catch (Exception e) {
            // A failure after the old directory was moved to backup but before the new one took
            // its place leaves no target, so the backup is moved back.
            if (target != null && !target.exists() && backup != null && backup.exists()) backup.renameTo(target);
            return errorJson(e);
        } finally {
            deleteRecursively(staging);
            // The backup is deleted only while a target directory exists, so a failed restore
            // never removes the last copy of the old plugin.
            if (target != null && target.exists()) deleteRecursively(backup);
        }
    }

    synchronized String workspaceList() {
        return workspaceList(false);
    }

    synchronized String workspaceScanList() {
        return workspaceList(true);
    }

    synchronized String uninstallPackage(String idRaw) {
        try {
            String id = safeId(idRaw);
            stop(id);
            stopManaged(id);
            // The package is removed from the store it was installed in, plugins or mcp.
            File installed = installedPackageDir(id);
            File canonicalTarget = installed.getCanonicalFile();
            File canonicalRoot = installed.getParentFile().getCanonicalFile();
            // The separator suffix rejects the store root itself and sibling names that share
            // its prefix, such as "plugins-old".
            if (!canonicalTarget.getPath().startsWith(canonicalRoot.getPath() + File.separator)) {
                throw new SecurityException("插件目录无效");
            }
            deleteRecursively(canonicalTarget);
            return new JSONObject()
                .put("deleted", true)
                .put("id", id)
                .put("path", "/workspace/" + workspaceRelativePath(installed))
                .toString();
        } catch (Exception e) {
            return errorJson(e);
        }
    }

    synchronized String workspaceListDirectory(String pathRaw) {
        try {
            // Normalizes to a workspace-relative path, for example "\workspace\a//b" becomes
            // "a/b".
            String path = (pathRaw == null ? "" : pathRaw)
                .replace('\\', '/').replaceFirst("^/workspace/?", "").replaceFirst("^/+", "").replaceAll("/{2,}", "/");
            // Any ".." substring is rejected, including file names like "a..b".
            if (path.contains("..")) throw new IllegalArgumentException("目录必须位于 /workspace 内");
            File directory = path.isEmpty() ? workspaceDir : new File(workspaceDir, path);
            File target = directory.getCanonicalFile();
            String root = workspaceDir.getCanonicalPath() + File.separator;
            // The workspace root itself is allowed; anything else must sit strictly below it.
            if (!target.equals(workspaceDir.getCanonicalFile()) && !target.getPath().startsWith(root)) {
                throw new SecurityException("禁止访问工作区之外的目录");
            }
            if (!target.isDirectory()) throw new FileNotFoundException("工作区目录不存在：" + path);
            File[] children = target.listFiles();
            JSONArray items = new JSONArray();
            // listFiles can return null on an I/O error, which yields an empty list.
            if (children != null) {
                Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                for (File child : children) {
                    items.put(new JSONObject()
                        .put("path", workspaceRelativePath(child))
                        .put("name", child.getName())
                        .put("directory", child.isDirectory())
                        .put("size", child.isDirectory() ? 0 : child.length())
                        .put("updatedAt", child.lastModified())
                        .put("openable", !child.isDirectory()));
                }
            }
            return new JSONObject().put("items", items).toString();
        } catch (Exception e) {
            return errorJson(e);
        }
    }

    private String workspaceList(boolean scanMigration) {
        try {
            JSONArray items = new JSONArray();
            appendWorkspaceFiles(workspaceDir, "", items, scanMigration);
            return new JSONObject().put("items", items).toString();
        } catch (Exception e) {
            return errorJson(e);
        }
    }

    synchronized String workspaceRead(String pathRaw) {
        try {
            File file = resolveWorkspaceFile(pathRaw, true);
            if (file.length() > 512 * 1024) {
                throw new IllegalArgumentException("单个工作区文件不能超过 512 KB");
            }
            return new JSONObject()
                .put("path", workspaceRelativePath(file))
                .put("content", readText(file))
                .put("size", file.length())
                .put("updatedAt", file.lastModified())
                .put("openable", true)
                .toString();
        } catch (Exception e) {
            return errorJson(e);
        }
    }

    synchronized String workspaceReadBase64(String pathRaw) {
        try {
            File file = resolveWorkspaceFile(pathRaw, true);
            if (file.length() > 8 * 1024 * 1024) {
                throw new IllegalArgumentException("预览文件不能超过 8 MB");
            }
            // The int cast cannot overflow because the length was capped at 8 MB above.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
            try (FileInputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = input.read(buffer)) != -1;) bytes.write(buffer, 0, read);
            }
            return new JSONObject()
                .put("path", workspaceRelativePath(file))
                .put("base64", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
                .put("size", file.length())
                .put("updatedAt", file.lastModified())
                .toString();
        } catch (Exception e) {
            return errorJson(e);
        }
    }

    synchronized String workspaceWrite(String pathRaw, String contentRaw) {
        try {
            String content = contentRaw == null ? "" : contentRaw;
            // The limit counts UTF-8 bytes, not characters, so 200,000 CJK characters (about 600
            // KB) are rejected.
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 512 * 1024) {
                throw new IllegalArgumentException("单个工作区文件不能超过 512 KB");
            }
            File file = resolveWorkspaceFile(pathRaw, false);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IllegalStateException("无法创建工作区目录");
            }
            writeText(file, new String(bytes, StandardCharsets.UTF_8));
            return new JSONObject()
                .put("written", true)
                .put("path", workspaceRelativePath(file))
                .put("size", bytes.length)
                .put("updatedAt", file.lastModified())
                .put("openable", true)
                .toString();
        } catch (Exception e) {
            return errorJson(e);
        }
    }

    synchronized String workspaceWriteBase64(String pathRaw, String base64, String mimeType) {
        try {
            // A null payload decodes as empty and writes a zero-byte file; the size limit applies
            // only after decoding.
            byte[] bytes = Base64.decode(base64 == null ? "" : base64, Base64.DEFAULT);
            if (bytes.length > 32 * 1024 * 1024) throw new IllegalArgumentException("单个图片不能超过 32 MB");
            File file = resolveWorkspaceFile(pathRaw, false);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IllegalStateException("无法创建工作区目录");
            }
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(bytes);
            }
            return new JSONObject()
                .put("written", true)
                .put("path", workspaceRelativePath(file))
                .put("size", file.length())
                .put("updatedAt", file.lastModified())
                .put("mimeType", mimeType == null ? "application/octet-stream" : mimeType)
                .put("openable", true)
                .toString();
        } catch (Exception e) {
            return errorJson(e);
        }
    }

    synchronized String workspaceWriteBytes(String pathRaw, byte[] bytes, String mimeType) {
        try {
            byte[] data = bytes == null ? new byte[0] : bytes;
            if (data.length > 32 * 1024 * 1024) throw new IllegalArgumentException("Image exceeds 32 MB");
            File file = resolveWorkspaceFile(pathRaw, false);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IllegalStateException("Unable to create workspace directory");
            }
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(data);
            }
            return new JSONObject()
                .put("written", true)
                .put("path", workspaceRelativePath(file))
                .put("size", file.length())
                .put("updatedAt", file.lastModified())
                .put("mimeType", mimeType == null ? "application/octet-stream" : mimeType)
                .put("openable", true)
                .toString();
        } catch (Exception e) {
            return errorJson(e);
        }
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    synchronized InputStream workspaceOpenInputStream(String pathRaw) throws Exception {
        return new FileInputStream(resolveWorkspaceFile(pathRaw, true));
    }

    /**
     * The output stream is neither flushed nor closed here; the return value is the byte count
     * copied.
     */
    synchronized long workspaceCopyFileTo(String pathRaw, OutputStream output) throws Exception {
        File file = resolveWorkspaceFile(pathRaw, true);
        if (!file.isFile()) throw new FileNotFoundException("工作区文件不存在或不是文件：" + pathRaw);
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            for (int read; (read = input.read(buffer)) != -1;) {
                output.write(buffer, 0, read);
                copied += read;
            }
            return copied;
        }
    }

    synchronized long workspaceFileSize(String pathRaw) {
        try {
            return resolveWorkspaceFile(pathRaw, true).length();
        } catch (Exception ignored) {
            // Returns -1 for any failure, including a path that does not resolve.
            return -1;
        }
    }

    /**
     * Returns "written", "skipped" or "error" rather than JSON; the input stream is left open for
     * the caller.
     */
    synchronized String workspaceImportStream(
        String pathRaw,
        InputStream input,
        boolean overwrite
    ) {
        try {
            File file = resolveWorkspaceFile(pathRaw, false);
            // An existing file is kept untouched unless overwrite is set.
            if (file.exists() && !overwrite) return "skipped";
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) return "error";
            try (FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            }
            return "written";
        } catch (Exception ignored) {
            return "error";
        }
    }

    synchronized String workspaceDelete(String pathRaw) {
        try {
            File file = resolveWorkspaceFile(pathRaw, false);
            if (!file.exists()) throw new FileNotFoundException("工作区文件不存在：" + pathRaw);
            // Deleting the whole workspace is refused; any path below it is removed recursively.
            if (file.equals(workspaceDir)) throw new SecurityException("不能删除工作区根目录");
            deleteRecursively(file);
            return new JSONObject()
                .put("deleted", true)
                .put("path", normalizeWorkspacePath(pathRaw))
                .toString();
        } catch (Exception e) {
            return errorJson(e);
        }
    }

    /**
     * Operations run in order and stop at the first failure; earlier writes and deletes stay
     * applied.
     */
    synchronized String workspaceWriteBatch(String operationsJson) {
        JSONArray results = new JSONArray();
        String error = null;
        int failedAt = -1;
        try {
            JSONArray operations = new JSONArray(operationsJson == null ? "[]" : operationsJson);
            for (int index = 0; index < operations.length(); index++) {
                JSONObject operation = operations.optJSONObject(index);
                if (operation == null) throw new IllegalArgumentException("批量写操作的每一项都必须是对象");
                String path = operation.optString("path", "");
                // Each item goes through the single-file methods, so their size and path limits
                // apply per item; those methods lock the same monitor, which this thread already
                // holds.
                String raw = operation.optBoolean("delete", false)
                    ? workspaceDelete(path)
                    : workspaceWrite(path, operation.optString("content", ""));
                JSONObject result = new JSONObject(raw);
                if (result.has("error")) {
                    error = result.optString("error");
                    failedAt = index;
                    break;
                }
                results.put(result);
            }
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
            // Points at the item being processed when the exception was thrown, or 0 if the array
            // itself failed to parse.
            failedAt = results.length();
        }
        JSONObject response = new JSONObject();
        try {
            response.put("results", results);
            if (error != null) {
                response.put("error", error).put("failedAt", failedAt);
            }
        } catch (Exception ignored) {
            // Return whatever was built so far.
        }
        return response.toString();
    }

    void submitWorkspaceIo(Runnable task) {
        workspaceIoExecutor.execute(task);
    }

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
        String raw = (filePath == null ? "" : filePath).replace('\\', '/');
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
        List<Process> children = new ArrayList<>();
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
            // Processes started before the failure are not tracked, so they are ended here.
            for (Process process : children) terminateProcessTree(process);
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

    String manageGit(String action, String argsJson, String cwdInput) {
        JSONObject args;
        GitAccountStore accounts;
        try {
            args = new JSONObject(argsJson == null ? "{}" : argsJson);
            accounts = new GitAccountStore(context);
            if ("accounts".equals(action)) return new JSONObject().put("accounts", accounts.list()).toString();
            if ("saveAccount".equals(action))
                return new JSONObject().put("accounts", accounts.save(args.optString("provider"),
                        args.optString("token").trim())).toString();
            if ("removeAccount".equals(action))
                return new JSONObject().put("accounts", accounts.remove(args.optString("provider"))).toString();
            if (!rootfsReady()) throw new IllegalStateException("请先安装本机运行环境");
            final String cwd = normalizeWorkspaceCwd(cwdInput);
            if ("commitDetail".equals(action)) {
        final String hash = args.optString("hash");
        if (!hash.matches("[0-9a-fA-F]{7,64}")) throw new IllegalArgumentException("提交编号无效");
        final CommandResult meta = runGitRaw(
                "git -c core.quotepath=false --no-pager show -s --date=short --format=%H%x00%an%x00%ad%x00%B " + shellQuote(hash),
                cwd, 10_000L);
        requireGitSuccess(meta);
        final String[] parts = meta.output.split("\0", 4);
        if (parts.length != 4) throw new IllegalStateException("提交详情格式无效");
        final String[] text = parts[3].trim().split("\n", 2);
        final CommandResult files = runGitRaw(
                "git -c core.quotepath=false --no-pager show --format= --name-status -z --no-renames --diff-merges=first-parent "
                        + shellQuote(hash),
                cwd, 10_000L);
        requireGitSuccess(files);
        if (files.output.length() >= (1 << 17)) throw new IllegalStateException("提交文件清单过大，无法完整读取");
        final String[] paths = files.output.split("\0");
        final JSONArray items = new JSONArray();
        int total = 0;
        for (int index = 0; index + 1 < paths.length; index += 2) {
            total++;
            if (items.length() < 500) items.put(new JSONObject().put("status", paths[index].trim()).put("path", paths[index + 1]));
        }
        return new JSONObject().put("meta", new JSONObject()
                .put("hash", parts[0]).put("author", parts[1]).put("date", parts[2])
                .put("subject", text[0]).put("body", text.length > 1 ? text[1].replaceAll("^[\\r\\n]+|[\\r\\n]+$", "") : ""))
                .put("files", items).put("totalFiles", total).toString();
            }
            if ("commitFileDiff".equals(action)) {
        final String hash = args.optString("hash");
        if (!hash.matches("[0-9a-fA-F]{7,64}")) throw new IllegalArgumentException("提交编号无效");
        final String path = args.optString("path");
        validateGitPanelPaths(new JSONArray().put(path));
        final CommandResult result = runGitRaw(
                "git -c core.quotepath=false --no-pager --literal-pathspecs show --no-color --no-ext-diff "
                        + "--no-textconv --diff-merges=first-parent --format= --patch "
                        + shellQuote(hash) + " -- " + shellQuote(path), cwd, 20_000L);
        requireGitSuccess(result);
        final boolean truncated = result.output.length() > 120_000;
        return new JSONObject().put("diff", truncated ? result.output.substring(0, 120_000) : result.output)
                .put("truncated", truncated).toString();
            }
            if ("add".equals(action) || "unstage".equals(action)) {
        final List<String> paths;
        String command;
        paths = validateGitPanelPaths(args.optJSONArray("paths"));
        if ("add".equals(action)) {
            command = "git --literal-pathspecs add --";
        } else {
            final CommandResult head = runShell("git rev-parse --verify HEAD", cwd, 10_000L, null);
            command = head.exitCode == 0
                    ? "git --literal-pathspecs reset -q HEAD --"
                    : "git --literal-pathspecs rm --cached -r --ignore-unmatch --";
        }
        final StringBuilder builder = new StringBuilder(command);
        for (final String path : paths) builder.append(' ').append(shellQuote(path));
        final CommandResult result = runShell(builder.toString(), cwd, 20_000L, null);
        requireGitSuccess(result);
        return new JSONObject().put("output", "add".equals(action)
                ? "所选文件已暂存"
                : "已取消暂存，工作区文件保留").toString();
            }
            if ("createBranch".equals(action) || "switchBranch".equals(action)) {
        final String branch = args.optString("branch").trim();
        if (branch.isEmpty() || branch.startsWith("-") || branch.length() > 120
                || branch.contains("\n") || branch.contains("\r"))
            throw new IllegalArgumentException("分支名称无效");
        final CommandResult valid = runShell("git check-ref-format --branch " + shellQuote(branch), cwd, 10_000L, null);
        requireGitSuccess(valid);
        final CommandResult dirty = runShell("git status --porcelain", cwd, 10_000L, null);
        requireGitSuccess(dirty);
        if (!dirty.output.trim().isEmpty()) throw new IllegalStateException("请先提交工作区改动，再切换分支");
        requireGitSuccess(runShell("git switch "
                + ("createBranch".equals(action) ? "-c " : "--no-guess -- ") + shellQuote(branch), cwd, 20_000L, null));
        return new JSONObject().put("output", "已切换到分支 " + branch).toString();
            }
            if ("connect".equals(action)) {
        String remote = validateGitRemote(args.optString("url"));
        final CommandResult current = runShell("git remote get-url origin", cwd, 10_000L, null);
        final CommandResult result = runShell("git remote " + (current.exitCode == 0 ? "set-url" : "add")
                + " origin " + shellQuote(remote), cwd, 10_000L, null);
        requireGitSuccess(result);
        final CommandResult push = runShell("git config --local --get-all remote.origin.pushurl", cwd, 10_000L, null);
        if (push.exitCode == 0) requireGitSuccess(runShell("git config --local --unset-all remote.origin.pushurl", cwd, 10_000L, null));
        return new JSONObject().put("url", remote).toString();
            }
            if ("commit".equals(action) || "commitStaged".equals(action)) {
        final List<String> scopedPaths = "commit".equals(action)
                ? validateGitPanelPaths(args.optJSONArray("paths")) : new ArrayList<String>();
        final String message = args.optString("message").trim();
        assertControlledGitCommit(Arrays.asList("commit", "-m", message));
        // Cached names come from Git with -z, so paths round-trip byte-for-byte
        // even when they contain quotes or newlines.
        final CommandResult cached = runGitRaw(
                "git diff --cached --no-renames --name-only -z", cwd, 10_000L);
        requireGitSuccess(cached);
        if (cached.output.length() >= 128 * 1024) throw new IllegalStateException("暂存文件过多，请分批提交");
        for (final String path : cached.output.split("\0"))
            if ("commit".equals(action) && !path.isEmpty() && scopedPaths.stream().noneMatch(selected ->
                    path.equals(selected) || path.startsWith(selected.replaceAll("/+$", "") + "/")))
                throw new IllegalStateException("暂存区包含未选择的文件，请使用「提交暂存区」或取消它们的暂存后重试");
        if ("commitStaged".equals(action) && cached.output.isEmpty()) throw new IllegalStateException("暂存区为空，请先暂存文件");
        final String headBefore = runShell("git rev-parse --verify HEAD", cwd, 10_000L, null).output.trim();
        if ("commit".equals(action)) {
            final StringBuilder add = new StringBuilder("git --literal-pathspecs add --");
            for (final String path : scopedPaths) add.append(' ').append(shellQuote(path));
            requireGitSuccess(runShell(add.toString(), cwd, 20_000L, null));
        }
        final CommandResult afterStage = runGitRaw(
                "git diff --cached --no-renames --name-only -z", cwd, 10_000L);
        requireGitSuccess(afterStage);
        if (afterStage.output.length() >= 128 * 1024) throw new IllegalStateException("暂存文件过多，请分批提交");
        final JSONArray paths = new JSONArray();
        for (final String path : afterStage.output.split("\0")) if (!path.isEmpty()) paths.put(path);
        requireGitSuccess(runShell("git commit -m " + shellQuote(message), cwd, 30_000L, null));
        final CommandResult head = runShell("git rev-parse HEAD", cwd, 10_000L, null);
        requireGitSuccess(head);
        return new JSONObject().put("commit", new JSONObject()
                .put("hash", head.output.trim()).put("headBefore", headBefore.matches("[0-9a-f]{40,64}") ? headBefore : "")
                .put("paths", paths).put("message", message)
                .put("at", System.currentTimeMillis())).toString();
            }
            if (!Arrays.asList("fetch", "pull", "push").contains(action)) throw new IllegalArgumentException("未知 Git 管理操作");
            final CommandResult origin = runShell("git remote get-url "
                    + ("push".equals(action) ? "--push --all " : "") + "origin", cwd, 10_000L, null);
            requireGitSuccess(origin);
            if (origin.output.trim().contains("\n")) throw new IllegalStateException("origin 配置了多个推送地址，请先在终端整理后重试");
            final String remote = validateGitRemote(origin.output.trim());
            String host = new URL(remote).getHost();
            String credential = accounts.authorization(host.equals("github.com") ? "github" : "gitee");
            String branch = "";
            if (!"fetch".equals(action)) {
        final CommandResult head = runShell("git symbolic-ref --quiet --short HEAD", cwd, 10_000L, null);
        requireGitSuccess(head);
        branch = head.output.trim();
        if (branch.isEmpty() || branch.length() > 240 || branch.contains("\n") || branch.contains("\r"))
            throw new IllegalStateException("当前分支无效");
        requireGitSuccess(runShell("git check-ref-format --branch " + shellQuote(branch), cwd, 10_000L, null));
            }
            if ("pull".equals(action)) {
        final CommandResult clean = runShell("git status --porcelain", cwd, 10_000L, null);
        requireGitSuccess(clean); if (!clean.output.trim().isEmpty()) throw new IllegalStateException("请先提交或处理工作区改动，再拉取远程更新");
            }
            final String gitArguments = "fetch".equals(action) ? "fetch --prune origin"
                    : "pull".equals(action) ? "pull --ff-only --no-rebase origin " + shellQuote(branch)
                    : "push --set-upstream origin " + shellQuote("HEAD:refs/heads/" + branch);
            final String syncCommand = "IFS= read -r auth; export GIT_TERMINAL_PROMPT=0 GIT_CONFIG_COUNT=5; export GIT_CONFIG_KEY_0=http.extraHeader GIT_CONFIG_VALUE_0=''; "
                    + "export GIT_CONFIG_KEY_1=" + shellQuote("http." + remote + ".extraHeader") + " GIT_CONFIG_VALUE_1=\"$auth\"; "
                    + "export GIT_CONFIG_KEY_2=http.followRedirects GIT_CONFIG_VALUE_2=false; "
                    + "export GIT_CONFIG_KEY_3=credential.helper GIT_CONFIG_VALUE_3=''; "
                    + "export GIT_CONFIG_KEY_4=http.sslVerify GIT_CONFIG_VALUE_4=true; "
                    + "unset auth; git " + gitArguments;
            final CommandResult result = runShell(syncCommand, cwd, 120_000L,
                    (credential + "\n").getBytes(StandardCharsets.UTF_8));
            // Redact the header, its Base64 payload and the token from the output.
            final String encoded = credential.substring("Authorization: Basic ".length());
            final byte[] decoded = Base64.decode(encoded, Base64.NO_WRAP);
            final String auth = new String(decoded, StandardCharsets.UTF_8);
            final String safeOutput = result.output.replace(credential, "[已隐藏凭据]").replace(encoded, "[已隐藏凭据]")
                    .replace(auth.substring(auth.indexOf(':') + 1), "[已隐藏凭据]");
            if (result.exitCode != 0)
                throw new IllegalStateException(result.exitCode == -1 ? "Git 操作超时，请刷新状态确认结果" : tail(safeOutput, 4_000));
            return new JSONObject().put("output", tail(safeOutput, 8_000)).toString();
        } catch (Exception error) {
            return errorJson(error);
        }
    }

    static String validateGitRemote(String url) throws Exception {
        if (!url.matches("https://(github\\.com|gitee\\.com)/[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+/?"))
            throw new IllegalArgumentException("仅支持 GitHub 或 Gitee 的 HTTPS 仓库地址");
        for (final String component : new URL(url).getPath().split("/"))
            if (".".equals(component) || "..".equals(component))
                throw new IllegalArgumentException("仓库地址无效");
        return url.replaceAll("/$", "");
    }

    private static List<String> validateGitPanelPaths(JSONArray values) throws Exception {
        if (values == null || values.length() == 0 || values.length() > 40)
            throw new IllegalArgumentException("请选择 1 至 40 个文件");
        final List<String> paths = new ArrayList<>();
        paths.add("add");
        for (int index = 0; index < values.length(); index++) {
            final String path = values.getString(index);
            if (path.isEmpty() || Arrays.asList(path.replace('\\', '/').split("/")).contains(".")
                    || path.length() > 240 || path.indexOf('\0') >= 0 || path.contains("\n")
                    || path.contains("\r") || path.contains(":"))
                throw new IllegalArgumentException("文件路径无效");
            paths.add(path);
        }
        assertControlledGitStage(paths);
        return paths.subList(1, paths.size());
    }

    private static void requireGitSuccess(CommandResult result) {
        if (result.exitCode != 0)
            throw new IllegalStateException(result.exitCode == -1 ? "Git 操作超时" : tail(result.output, 4_000));
    }

    synchronized String executeControlledCommand(String toolName, String argsJson,
                                                 String cwdInput, int timeoutMs) {
        return executeControlledCommand(toolName, argsJson, cwdInput, timeoutMs, false);
    }

    // With writableTool set, only git is allowed and its arguments go through
    // the controlled Git write validator; other commands stay read-only.
    synchronized String executeControlledCommand(String toolName, String argsJson,
                                                 String cwdInput, int timeoutMs,
                                                 boolean writableTool) {
        try {
            if (!rootfsReady()) throw new IllegalStateException("请先安装本机运行环境");
            if (!Arrays.asList("pwd", "ls", "cat", "head", "tail", "df", "du", "uname", "whoami",
                    "env", "wc", "stat", "file", "rg", "grep", "find", "git").contains(toolName))
                throw new IllegalArgumentException("命令不在受控只读白名单中");
            final JSONArray args = new JSONArray(argsJson == null ? "[]" : argsJson);
            if (args.length() > 16) throw new IllegalArgumentException("命令参数过多");
            final List<String> arguments = new ArrayList<>();
            for (int index = 0; index < args.length(); index++) {
                final String value = args.optString(index, "");
                if (value.length() > 240 || value.contains("\0") || value.contains("\n") || value.contains("\r")
                        || value.contains("..")) throw new IllegalArgumentException("命令参数无效");
                arguments.add(value);
            }
            if ("git".equals(toolName)) {
                if (writableTool) {
                    assertControlledGitWrite(arguments);
                } else {
                final String subcommand = arguments.isEmpty() ? "" : arguments.get(0);
                if (!Arrays.asList("status", "log", "diff", "show", "branch", "remote", "rev-parse", "ls-files").contains(subcommand)
                        && !isControlledGitIdentityRead(arguments)
                        || !isControlledGitRefRead(arguments))
                    throw new IllegalArgumentException("git 仅允许只读子命令");
                }
            } else if (writableTool) {
                throw new IllegalArgumentException("受控终端仅允许 git 的初始化与本地身份写操作");
            }
            if (!writableTool) assertReadOnlyArguments(toolName, arguments);
            final String cwd = normalizeWorkspaceCwd(cwdInput);
            final StringBuilder command = new StringBuilder(shellQuote(toolName));
            if ("git".equals(toolName)) command.append(" -c core.quotepath=false");
            for (final String value : arguments) command.append(' ').append(shellQuote(value));
            final long bounded = Math.max(100L, Math.min(timeoutMs <= 0 ? 10_000L : timeoutMs, 30_000L));
            final CommandResult result = runShell(command.toString(), cwd, bounded, null);
            return new JSONObject().put("command", toolName).put("cwd", cwd)
                    .put("exitCode", result.exitCode)
                    .put("timedOut", result.exitCode == -1)
                    .put("output", tail(result.output, MAX_OUTPUT)).toString();
        } catch (Exception error) {
            return errorJson(error);
        }
    }

    // Rejects arguments that would let a read-only tool run other programs or write files.
    private static void assertReadOnlyArguments(String toolName, List<String> args) {
        for (final String value : args) {
            final String name = value.split("=", 2)[0];
            final boolean rejected;
            if ("find".equals(toolName)) {
                rejected = Arrays.asList("-exec", "-execdir", "-ok", "-okdir", "-delete",
                        "-fprint", "-fprint0", "-fprintf", "-fls").contains(value);
            } else if ("git".equals(toolName)) {
                rejected = name.startsWith("--ou") && "--output".startsWith(name);
            } else if ("rg".equals(toolName)) {
                rejected = "--pre".equals(name);
            } else if ("env".equals(toolName)) {
                rejected = !value.matches("[A-Za-z_][A-Za-z0-9_]*=.*") && !value.startsWith("--unset=")
                        && !Arrays.asList("-i", "-0", "--null", "--ignore-environment").contains(value);
            } else {
                rejected = false;
            }
            if (rejected) throw new IllegalArgumentException("命令参数不在只读范围内");
        }
    }

    private static boolean isControlledGitIdentityRead(List<String> args) {
        return args.size() == 4 && "config".equals(args.get(0)) && "--local".equals(args.get(1))
                && "--get".equals(args.get(2))
                && Arrays.asList("user.name", "user.email").contains(args.get(3));
    }

    // git branch and git remote write unless their arguments only list: branch takes listing
    // options, and a name only as a pattern or an option's value; remote takes show or get-url.
    private static boolean isControlledGitRefRead(List<String> args) {
        if (args.isEmpty() || !Arrays.asList("branch", "remote").contains(args.get(0))) return true;
        final List<String> rest = args.subList(1, args.size());
        if ("remote".equals(args.get(0))) {
            for (final String value : rest)
                if (!value.startsWith("-")) return "show".equals(value) || "get-url".equals(value);
            return true;
        }
        final boolean listing = rest.stream().anyMatch(value ->
                value.matches("-[arvqi]*l[arvqi]*|--list|--(no-)?(contains|merged)(=.*)?|--points-at(=.*)?"));
        for (int index = 0; index < rest.size(); index++) {
            final String value = rest.get(index);
            final boolean optionValue = index > 0
                    && rest.get(index - 1).matches("--(no-)?(contains|merged)|--points-at|--sort|--format");
            if (value.startsWith("-")
                    ? !value.matches("-[arvliq]+|--(list|all|remotes|verbose|show-current|ignore-case|quiet|no-color"
                            + "|no-column|no-abbrev|omit-empty)|--(color|column|sort|format|abbrev|contains|no-contains"
                            + "|merged|no-merged|points-at)(=.*)?")
                    : !listing && !optionValue) return false;
        }
        return true;
    }

    private static void assertControlledGitWrite(List<String> args) {
        String gitCommand = args.isEmpty() ? "" : args.get(0);
        if ("add".equals(gitCommand)) {
            assertControlledGitStage(args);
            return;
        }
        if (!Arrays.asList("init", "config", "commit").contains(gitCommand)) {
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
        List<String> allowedKeys = Arrays.asList("user.name", "user.email");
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
                    || Arrays.asList(normalized.split("/")).contains("..")) {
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
            List<TerminalSession> sessionsToClose = new ArrayList<>();
            for (TerminalSession session : terminalSessions.values()) {
                // Sessions are closed after 24 hours regardless of activity, or after 10 minutes
                // idle when no command is running.
                boolean ageExpired = now - session.createdAt > TERMINAL_MAX_AGE_MS;
                boolean exitedAndIdle = !session.commandRunning
                        && now - session.lastActiveAt > TERMINAL_EXITED_TTL_MS;
                if (ageExpired || exitedAndIdle) sessionsToClose.add(session);
            }
            // The quota keeps at most 16 sessions after the TTL pass. For example, with 20
            // sessions and 2 expired, 18 remain, so the 2 least recently active are added as well.
            int remainingAfterTtl = terminalSessions.size() - sessionsToClose.size();
            if (remainingAfterTtl > MAX_TERMINAL_SESSIONS) {
                List<TerminalSession> remaining = new ArrayList<>(terminalSessions.values());
                remaining.removeAll(sessionsToClose);
                remaining.sort((left, right) -> Long.compare(left.lastActiveAt, right.lastActiveAt));
                // The loop re-reads the live map size, because other calls may add or remove
                // sessions during the sweep.
                while (terminalSessions.size() - sessionsToClose.size() > MAX_TERMINAL_SESSIONS && !remaining.isEmpty()) {
                    sessionsToClose.add(remaining.remove(0));
                }
            }
            for (TerminalSession session : sessionsToClose) {
                // The reason is taken before close, which clears commandRunning.
                String reason = now - session.createdAt > TERMINAL_MAX_AGE_MS ? "age"
                        : (!session.commandRunning && now - session.lastActiveAt > TERMINAL_EXITED_TTL_MS ? "exited-ttl" : "quota");
                terminalSessions.remove(session.id);
                session.close();
                database.terminalDeleteSession(session.id);
                audit(session.id, session.source, "[sweep]", session.cwd, "sweep", "closed", -1);
                closed.put(new JSONObject().put("id", session.id).put("reason", reason));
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
            JSONArray rows = new JSONArray(database.terminalListSessionsJson());
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index); if (row == null) continue;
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

    // Not synchronized, so a long user command holding the runtime's lock does not hold it up.
    String terminalAuditQuery(int pageIndex) {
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
            lastOutput = tail(result.output, MAX_OUTPUT);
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
        String minirootfs = "alpine-minirootfs-" + ALPINE_VERSION + "-" + arch + ".tar.gz";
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
        deleteRecursively(rootfsDir);
        if (!rootfsDir.exists() && !rootfsDir.mkdirs()) {
            throw new IllegalStateException("无法创建 rootfs 临时目录");
        }
        try {
            extractTarGz(archive, rootfsDir);
            File resolv = new File(rootfsDir, "etc/resolv.conf");
            resolv.getParentFile().mkdirs();
            writeText(resolv, "nameserver 1.1.1.1\nnameserver 8.8.8.8\n");
            writeText(new File(rootfsDir, "etc/apk/repositories"),
                    "https://mirrors.aliyun.com/alpine/v3.22/main\n"
                    + "https://mirrors.aliyun.com/alpine/v3.22/community\n");
            // The ready marker is written only after resolv.conf and the repository list are in
            // place.
            writeText(new File(rootfsDir, ".mirai-rootfs-ready"), ALPINE_VERSION);
            // Record the base package snapshot once the rootfs is complete.
            reconcilePackageTimes(null, readInstalledNames(), System.currentTimeMillis());
        } catch (Exception error) {
            deleteRecursively(rootfsDir);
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


    /**
     * Does nothing without the JDK 17 directory. Only tools present and executable there are
     * linked. ln -sf replaces existing links, so repeated runs are harmless.
     */
    private void pinJava17(String taskId) throws Exception {
        boolean jdk17 = new File(rootfsDir, "usr/lib/jvm/java-17-openjdk").isDirectory();
        if (!jdk17) return;
        checkCancelled(taskId);
        currentItem = "固定 JDK 17 为默认 Java";
        runShell(
                "for t in java javac jar jarsigner keytool; do if [ -x " + JDK17_HOME + "/bin/$t ]; then ln -sf " + JDK17_HOME + "/bin/$t /usr/bin/$t; fi; done",
                "/", 30000, null, taskId);
        writeText(new File(rootfsDir, "etc/profile.d/dorrono-java17.sh"),
                "# 由米帆运行环境生成：把默认 Java 固定为 JDK 17（本机 PaX 限制下 JDK 21 无法启动）\n"
                        + "export JAVA_HOME=" + JDK17_HOME + "\n"
                        + "export PATH=\"" + JDK17_HOME + "/bin:$PATH\"\n");
    }


    /**
     * Writes only when no gradle.properties exists, so edits made inside the rootfs survive. It
     * runs after the SDK is installed, so a write failure is ignored.
     */
    private void ensureGradleBuildDefaults() {
        try {
            File file = new File(rootfsDir, "root/.gradle/gradle.properties");
            if (file.isFile()) return;
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return;
            writeText(file,
                    "# 由米帆运行环境生成：面向手机上 PRoot 构建的保守默认值\n"
                            + "org.gradle.daemon=false\n"
                            + "org.gradle.parallel=false\n"
                            + "org.gradle.configureondemand=true\n"
                            + "org.gradle.caching=true\n"
                            + "org.gradle.workers.max=2\n"
                            + "org.gradle.jvmargs=-Xmx1536m -XX:MaxMetaspaceSize=512m -Dfile.encoding=UTF-8\n"
                            + "# 依赖已在本地缓存时不再联网校验，避免每次构建都卡在不可达的仓库超时\n"
                            + "org.gradle.offline=false\n");
        } catch (Exception ignored) {
            // 非关键：写入失败时忽略。
        }
    }


    /**
     * Tries the mirrors in order and stops at the first zero exit. etc/apk/repositories is
     * rewritten before each try, so it keeps whichever mirror ran last, even when all fail. Only
     * the last 2400 characters of each attempt go into the log.
     */
    private CommandResult runApkInstall(List<String> packages, String taskId)
            throws Exception {
        List<String> mirrors = Arrays.asList(
                "https://mirrors.aliyun.com/alpine/v3.22",
                "https://mirrors.tuna.tsinghua.edu.cn/alpine/v3.22",
                "https://mirrors.ustc.edu.cn/alpine/v3.22",
                "https://dl-cdn.alpinelinux.org/alpine/v3.22");
        StringBuilder log = new StringBuilder();
        // The installed-package snapshot is taken once, before any mirror, so a success is
        // compared with the state before all attempts.
        Set<String> existing = readInstalledNames();
        CommandResult last = null;
        for (String mirror : mirrors) {
            checkCancelled(taskId);
            currentItem = new URL(mirror).getHost() + " · " + String.join("、", packages);
            writeText(new File(rootfsDir, "etc/apk/repositories"),
                    mirror + "/main\n" + mirror + "/community\n");
            CommandResult result = runShell(
                    "apk --no-progress update && apk --no-progress add --no-cache " + String.join(" ", packages),
                    "/", 15 * 60 * 1000, null, taskId);
            last = result;
            log.append("[mirror ").append(mirror).append("]\n")
                    .append(tail(result.output, 2400)).append('\n');
            if (result.exitCode == 0) {
                reconcilePackageTimes(existing, readInstalledNames(), System.currentTimeMillis());
                return new CommandResult(0, log.toString());
            }
        }
        // last is null only with an empty mirror list; otherwise the exit code of the final mirror
        // is returned.
        return new CommandResult(last == null ? 1 : last.exitCode, log.toString());
    }


    /**
     * Keeps only known names, trimmed, in first-seen order, without duplicates. Null, malformed
     * JSON or no valid name gives the full default list. Example: ["build-tools;35.0.0", "
     * platform-tools ", "x", "platform-tools"] gives [build-tools;35.0.0, platform-tools].
     */
    private static List<String> parseSdkPackages(String json) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < arr.length(); i++) {
                String name = arr.optString(i, "").trim();
                if (ANDROID_SDK_PACKAGES.contains(name) && !out.contains(name)) out.add(name);
            }
        } catch (Exception ignored) {
            // 设置异常按默认集合处理，不影响启动。
        }
        // A new list is returned because Arrays.asList is fixed-size and the constant is shared.
        return out.isEmpty() ? new ArrayList<>(ANDROID_SDK_PACKAGES) : out;
    }

    private File androidSdkDir() {
        return new File(rootfsDir, "opt/android-sdk");
    }

    private File sdkManagerScript() {
        return new File(androidSdkDir(), "cmdline-tools/latest/bin/sdkmanager");
    }

    /**
     * This is the path inside the rootfs, used in shell commands. sdkManagerScript is the
     * host-side path of the same file, used for file checks.
     */
    private static String sdkManagerRuntimePath() {
        return ANDROID_SDK_RUNTIME_PATH + "/cmdline-tools/latest/bin/sdkmanager";
    }

    private boolean androidSdkReady() {
        if (!rootfsReady()) return false;
        File sdkDir = androidSdkDir();
        return new File(sdkDir, "platform-tools/adb").isFile()
                && new File(sdkDir, "platforms/android-35/android.jar").isFile()
                && new File(sdkDir, "build-tools/35.0.0/apksigner").isFile();
    }


    /**
     * Download and extraction are skipped when sdkmanager already exists, and licenses are written
     * only when missing or empty. The sdkmanager install runs on every call. Progress moves
     * through 3, 8, 42, 55, 62 and 96, and never reaches 100 here.
     */
    private void ensureAndroidSdk(List<String> sdkPackages, String taskId) throws Exception {
        checkCancelled(taskId);
        File sdkDir = androidSdkDir();
        if (!sdkDir.isDirectory() && !sdkDir.mkdirs()) {
            throw new IllegalStateException("无法创建 Android SDK 目录");
        }
        File sdkmanager = sdkManagerScript();
        if (!sdkmanager.isFile()) {
            phase = "installing";
            message = "正在安装 Android SDK 基础依赖";
            progress = 3;
            CommandResult baseInstall = runApkInstall(Arrays.asList(
                    "openjdk17-jdk", "unzip", "curl", "ca-certificates", "bash", "which"), taskId);
            if (baseInstall.exitCode != 0) {
                throw new IllegalStateException("Android SDK 基础依赖安装失败："
                        + tail(baseInstall.output, 1200));
            }
            checkCancelled(taskId);
            phase = "downloading";
            message = "正在下载 Android command-line tools";
            progress = 8;
            // The second URL is a different build but is saved under the same file name.
            File sdkArchive = new File(tempDir, "commandlinetools-linux-" + CMDLINE_TOOLS_VERSION + ".zip");
            downloadWithFallback(Arrays.asList(
                    "https://dl.google.com/android/repository/commandlinetools-linux-" + CMDLINE_TOOLS_VERSION + "_latest.zip",
                    "https://dl.google.com/android/repository/commandlinetools-linux-11076708_latest.zip",
                    "https://mirrors.cloud.tencent.com/AndroidSDK/commandlinetools-linux-" + CMDLINE_TOOLS_VERSION + "_latest.zip"),
                    sdkArchive, taskId);
            checkCancelled(taskId);
            phase = "extracting";
            message = "正在解压 Android command-line tools";
            progress = 42;
            // The staging directory sits inside the SDK directory, so the later renameTo stays
            // within one file system; File.renameTo commonly fails across file systems.
            File staging = new File(sdkDir, ".cmdline-tools-staging");
            deleteRecursively(staging);
            if (!staging.mkdirs()) {
                throw new IllegalStateException("无法创建 Android SDK 暂存目录");
            }
            try {
                extractArchive(sdkArchive, staging); // 压缩包以 cmdline-tools/ 开头，Android SDK 需要 latest/
                File extracted = new File(staging, "cmdline-tools");
                if (!new File(extracted, "bin/sdkmanager").isFile()) {
                    throw new IllegalStateException("Android command-line tools 压缩包结构异常：缺少 bin/sdkmanager");
                }
                deleteRecursively(new File(sdkDir, "cmdline-tools")); // 解压校验成功后才清理旧版本
                File latest = new File(sdkDir, "cmdline-tools/latest");
                if (latest.getParentFile() != null) latest.getParentFile().mkdirs();
                if (!extracted.renameTo(latest)) {
                    throw new IllegalStateException("无法启用 Android command-line tools");
                }
                markExecutable(new File(latest, "bin"));
            } finally {
                // The archive and staging directory are removed on success and on failure alike,
                // so a failed attempt downloads the archive again next time.
                sdkArchive.delete();
                deleteRecursively(staging);
            }
            checkCancelled(taskId);
        }

        phase = "installing";
        message = "正在准备 Android SDK 许可证";
        progress = 55;
        currentItem = "licenses";
        // Only android-sdk-license is checked; when it is missing or empty, all license files are
        // rewritten together.
        if (!androidSdkLicensesReady()) {
            writeAndroidSdkLicenses(sdkDir);
        }
        checkCancelled(taskId);

        message = "正在安装 Android SDK 组件";
        progress = 62;
        currentItem = String.join("、", sdkPackages);
        CommandResult install = runSdkManagerInstall(sdkPackages, taskId);
        lastOutput = tail(install.output, 16000);
        if (install.exitCode != 0) {
            throw new IllegalStateException("Android SDK 组件安装失败："
                    + tail(install.output, 1600));
        }
        writeAndroidProfile();
        ensureGradleBuildDefaults();
        currentItem = "";
        progress = 96;
    }


    /**
     * Runs sdkmanager at most twice, cleaning partial downloads in between. When both runs fail,
     * the retry's exit code is returned with both outputs joined by a separator.
     */
    private CommandResult runSdkManagerInstall(List<String> sdkPackages, String taskId)
            throws Exception {
        CommandResult result = runSdkManagerPackages(sdkPackages, taskId);
        if (result.exitCode == 0) return result;
        checkCancelled(taskId);
        // 清理未完成的下载残包后重试一次。
        phase = "installing";
        message = "安装中断，正在清理未完成的下载后重试";
        cleanupSdkDownloadTemp();
        lastOutput = tail(result.output, 16000);
        CommandResult retry = runSdkManagerPackages(sdkPackages, taskId);
        if (retry.exitCode == 0) return retry;
        return new CommandResult(retry.exitCode,
                result.output + "\n--- 重试 ---\n" + retry.output);
    }

    private CommandResult runSdkManagerPackages(List<String> sdkPackages, String taskId)
            throws Exception {
        StringBuilder command = new StringBuilder();
        // Piping yes answers every sdkmanager prompt, including license questions not covered by
        // the written license files. Each package name is shell-quoted because names such as
        // "platforms;android-35" contain a semicolon, which the shell would otherwise take as a
        // command separator.
        command.append("yes | ").append(shellQuote(sdkManagerRuntimePath()));
        command.append(" --sdk_root=").append(shellQuote(ANDROID_SDK_RUNTIME_PATH));
        for (String sdkPackage : sdkPackages) {
            command.append(' ').append(shellQuote(sdkPackage));
        }
        return runShell(command.toString(), "/", 90 * 60 * 1000, null, taskId);
    }

    /**
     * Removes .temp, then only top-level files that are empty or end in .zip, .tmp or .part.
     * Installed packages live in subdirectories and are not touched. Errors go to lastOutput and
     * are never thrown, so the retry still runs.
     */
    private void cleanupSdkDownloadTemp() {
        try {
            File sdkDir = androidSdkDir();
            deleteRecursively(new File(sdkDir, ".temp"));
            File[] children = sdkDir.listFiles();
            if (children == null) return;
            for (File child : children) {
                String name = child.getName();
                if (!child.isFile()) continue;
                if (child.length() != 0 && !name.endsWith(".zip") && !name.endsWith(".tmp")
                        && !name.endsWith(".part")) continue;
                // A file that cannot be deleted now is queued for removal when the process exits.
                if (!child.delete()) child.deleteOnExit();
            }
        } catch (Exception e) {
            lastOutput = "清理下载暂存失败（不影响继续重试）：" + e.getMessage();
        }
    }


    private void writeAndroidProfile() throws Exception {
        writeText(new File(rootfsDir, "etc/profile.d/dorrono-android.sh"),
                "# 由米帆运行环境生成：Android SDK / Gradle / JDK\n"
                        + "export ANDROID_HOME=" + ANDROID_SDK_RUNTIME_PATH + "\n"
                        + "export ANDROID_SDK_ROOT=" + ANDROID_SDK_RUNTIME_PATH + "\n"
                        + "export ANDROID_USER_HOME=/root/.android\n"
                        + "export GRADLE_USER_HOME=/root/.gradle\n"
                        + "export JAVA_HOME=" + JDK17_HOME + "\n"
                        + "export PATH=\"" + sdkBinPath() + ":" + JDK17_HOME + "/bin:$PATH\"\n");
    }


    /**
     * Existing files are overwritten. Each file starts with an empty line and then holds one hash
     * per line.
     */
    private void writeAndroidSdkLicenses(File sdkDir) throws Exception {
        File licences = new File(sdkDir, "licenses");
        if (!licences.isDirectory() && !licences.mkdirs()) {
            throw new IllegalStateException("无法创建 Android SDK 许可证目录");
        }
        writeText(new File(licences, "android-sdk-license"),
                "\n24333f8a63b6825ea9c5514f83c2829b004d1fee\n"
                        + "84831b9409646a918e30573bab4c9c91346d8abd\n"
                        + "d56f5187479451eabf01fb78af6dfcb131a6481e\n"
                        + "24333f8a63b6825ea9c5514f83c2829b004d1fee\n");
        writeText(new File(licences, "android-sdk-preview-license"),
                "\n84831b9409646a918e30573bab4c9c91346d8abd\n");
        writeText(new File(licences, "android-sdk-arm-dbt-license"),
                "\n859f317696f67ef3d7f30a50a5560e7834b43903\n");
        writeText(new File(licences, "android-googletv-license"),
                "\n601085b94cd77f0b54ff86406957099ebe79c4d6\n");
        writeText(new File(licences, "android-googlexr-license"),
                "\nceff83576aac4f7f37cb98fe189e9fb3c49d3b81\n");
        writeText(new File(licences, "google-gdk-license"),
                "\n33b6a2b64607f11b759f320ef9dff4ae5c47d97a\n");
    }

    private boolean androidSdkLicensesReady() {
        File licence = new File(androidSdkDir(), "licenses/android-sdk-license");
        return licence.isFile() && licence.length() > 0;
    }

    private static String sdkBinPath() {
        return ANDROID_SDK_RUNTIME_PATH + "/cmdline-tools/latest/bin:"
                + ANDROID_SDK_RUNTIME_PATH + "/platform-tools";
    }

    /**
     * A working javac under the JDK 17 directory wins; otherwise any javac on PATH counts. Each
     * check starts a shell with a 20-second limit.
     */
    private boolean javaToolchainReady() {
        boolean onDisk = new File(rootfsDir, "usr/lib/jvm/java-17-openjdk/bin/javac").isFile()
                && canRun(JDK17_HOME + "/bin/javac -version");
        return onDisk || canRun("javac -version");
    }

    /**
     * Cheap file checks come first, so a missing Gradle costs no process; a full check starts up
     * to three.
     */
    private boolean gradleReady() {
        if (!new File(rootfsDir, "usr/bin/gradle").isFile()
                && !new File(rootfsDir, "usr/share/java/gradle/bin/gradle").isFile()) return false;
        if (!javaToolchainReady()) return false;
        return canRun("gradle --version");
    }

    private boolean canRun(String command) {
        if (!rootfsReady()) return false;
        try {
            // Every failure, including an exception from runShell, reads as not available.
            return runShell(java17EnvPrefix() + command, "/", 20000, null, null).exitCode == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Puts JDK 17 first on PATH, so checks do not depend on the profile scripts having been
     * loaded.
     */
    private String java17EnvPrefix() {
        return "export JAVA_HOME=" + JDK17_HOME + "; "
                + "export PATH=" + JDK17_HOME + "/bin:$PATH; ";
    }

    /**
     * Sets 0755 on every file in the tree, not on directories. A file whose chmod fails is
     * skipped.
     */
    private static void markExecutable(File dir) {
        if (dir == null || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) markExecutable(file);
            else {
                try {
                    Os.chmod(file.getAbsolutePath(), 0755);
                } catch (Exception ignored) {
                    // 设置执行位失败时跳过该文件
                }
            }
        }
    }


    private String terminalShell() {
        return normalizeTerminalShell(context.getSharedPreferences("mcp-runtime", Context.MODE_PRIVATE)
                .getString("terminalShell", "default"));
    }

    private static String normalizeTerminalShell(String raw) {
        // Trimmed and lower-cased, so " Bash " is stored as bash.
        String id = raw == null ? "default" : raw.trim().toLowerCase();
        return TERMINAL_SHELLS.contains(id) ? id : "default";
    }

    private String terminalShellPath() {
        String id = terminalShell();
        if ("bash".equals(id)) return "/bin/bash";
        if ("zsh".equals(id)) return "/bin/zsh";
        if ("fish".equals(id)) return "/bin/fish";
        if ("ash".equals(id)) return "/bin/ash";
        // "default", "sh" and any unknown id all map to /bin/sh.
        return "/bin/sh";
    }

    private JSONArray terminalShellOptions() {
        JSONArray out = new JSONArray();
        try {
            for (String id : TERMINAL_SHELLS) {
                String path;
                String label;
                if ("ash".equals(id)) {
                    path = "/bin/ash";
                    label = "Ash（busybox）";
                } else if ("bash".equals(id)) {
                    path = "/bin/bash";
                    label = "Bash（需先安装 Alpine bash 包）";
                } else if ("zsh".equals(id)) {
                    path = "/bin/zsh";
                    label = "Zsh（需先安装 Alpine zsh 包）";
                } else if ("fish".equals(id)) {
                    path = "/bin/fish";
                    label = "Fish（需先安装 Alpine fish 包）";
                } else if ("sh".equals(id)) {
                    path = "/bin/sh";
                    label = "sh";
                } else {
                    path = "/bin/sh";
                    label = "系统默认（busybox sh）";
                }
                out.put(new JSONObject()
                        .put("id", id)
                        .put("path", path)
                        .put("label", label)
                        .put("available", shellInstalled(path)));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private boolean shellInstalled(String shellPath) {
        if (!rootfsReady()) return false;
        // The leading slash is stripped so the path resolves under rootfsDir rather than the
        // device root.
        if (new File(rootfsDir, shellPath.replaceFirst("^/", "")).isFile()) return true;
        // sh and ash count as available whenever busybox exists, even without their own link.
        if ("/bin/sh".equals(shellPath) || "/bin/ash".equals(shellPath)) {
            return new File(rootfsDir, "bin/busybox").isFile();
        }
        return false;
    }

    /**
     * Set for unattended use: pagers are cat, git and ssh prompts are disabled, and colour and
     * terminal features are off. SDK tools come first on PATH.
     */
    private List<String> baseEnvironment() {
        List<String> env = new ArrayList<>();
        env.add("HOME=/root");
        env.add("PATH=" + sdkBinPath() + ":" + TERMINAL_BASE_PATH);
        env.add("LANG=C.UTF-8");
        env.add("LC_ALL=C.UTF-8");
        env.add("TMPDIR=/tmp");
        env.add("NO_COLOR=1");
        env.add("TERM=dumb");
        env.add("PAGER=cat");
        env.add("GIT_PAGER=cat");
        env.add("GIT_TERMINAL_PROMPT=0");
        env.add("GIT_ASKPASS=");
        env.add("SSH_ASKPASS=");
        env.add("CI=1");
        env.add("ANDROID_HOME=" + ANDROID_SDK_RUNTIME_PATH);
        env.add("ANDROID_SDK_ROOT=" + ANDROID_SDK_RUNTIME_PATH);
        env.add("ANDROID_USER_HOME=/root/.android");
        env.add("GRADLE_USER_HOME=/root/.gradle");
        // JAVA_HOME 仅在 JDK 17 存在时注入。
        if (new File(rootfsDir, "usr/lib/jvm/java-17-openjdk/bin/javac").exists()) {
            env.add("JAVA_HOME=" + JDK17_HOME);
        }
        return env;
    }

    /**
     * A checked type kept apart from the IllegalStateException failures, so a missing declared
     * resource can be told apart from a failed install.
     */
    private static final class MissingResourceException extends Exception {
        MissingResourceException(String detail) {
            super(detail);
        }
    }

    /**
     * Installs dependencies in a fixed order: apk packages, pip requirements, the main Node
     * package, then Node sidecars, then the preflight check. Progress only rises through 5, 10,
     * 70, 72, 92 and 98, and each step stops the task at the first failure.
     */
    private void prepareDependencies(String pluginId, JSONObject manifest, String taskId) throws Exception {
        checkCancelled(taskId);
        String pluginDir = installedPackageRuntimePath(pluginId);
        JSONArray systemPackages = manifest.optJSONArray("systemPackages");
        if (systemPackages != null && systemPackages.length() > 0) {
            ArrayList<String> packages = new ArrayList<>();
            for (int i = 0; i < systemPackages.length(); i++) {
                String name = systemPackages.optString(i, "").trim();
                // The pattern needs at least one character, so a blank entry throws here like any
                // name holding characters outside letters, digits and . _ + : -.
                if (!name.matches("[a-zA-Z0-9._+:-]+")) throw new IllegalArgumentException("系统依赖包名无效：" + name);
                packages.add(name);
            }
            message = "正在安装系统依赖";
            currentItem = String.join("、", packages);
            progress = 5;
            CommandResult systemInstall = runApkInstall(packages, taskId);
            // lastOutput keeps a 16,000-character tail for display, while the exception carries
            // only 1,600.
            lastOutput = tail(systemInstall.output, 16_000);
            if (systemInstall.exitCode != 0) {
                throw new IllegalStateException("系统依赖安装失败：" + tail(systemInstall.output, 1_600));
            }
        }
        String requirements = manifest.optString("requirements", "");
        if (!requirements.isEmpty()) {
            message = "正在安装 Python 依赖";
            currentItem = requirements;
            progress = 10;
            String index = pipIndexUrl();
            // With no pip index configured, pip's default index is used. Otherwise the index host
            // is also passed as trusted, and a malformed URL throws before pip starts. The
            // 1,800,000 ms timeout is 30 minutes.
            CommandResult pip = runShell("python3 -m pip install --disable-pip-version-check --progress-bar off --no-input --break-system-packages"
                            + (index.isEmpty() ? "" : " --index-url " + shellQuote(index) + " --trusted-host " + shellQuote(new URL(index).getHost()))
                            + " -r " + shellQuote(pluginDir + "/" + requirements),
                    pluginDir, 1_800_000L, null, taskId);
            lastOutput = tail(pip.output, 16_000);
            if (pip.exitCode != 0) throw new IllegalStateException("pip 依赖安装失败：" + tail(pip.output, 1_600));
            progress = 70;
        }

        String packageDirectory = manifest.optString("packageDir", "").trim();
        // The presence of the packageDir key alone marks a Node plugin, even when its value is
        // blank. Blank then means the package root.
        boolean nodeRuntime = manifest.has("packageDir") || "node".equalsIgnoreCase(manifest.optString("runtime", ""));
        if (nodeRuntime) {
            if (packageDirectory.isEmpty()) packageDirectory = ".";
            File npmRoot = resolvePackageSubdirectory(pluginId, packageDirectory);
            if (!new File(npmRoot, "package.json").isFile()) {
                throw new IllegalStateException("Node 插件缺少 package.json：" + packageDirectory);
            }
            message = "正在安装 Node 依赖";
            currentItem = packageDirectory;
            // Math.max keeps the bar from moving back: 70 after pip becomes 72, and 0 or 5 with no
            // pip also becomes 72. The npm timeout of 1,200,000 ms is 20 minutes.
            progress = Math.max(progress, 72);
            CommandResult npm = runShell("npm install --omit=dev --no-audit --no-fund --prefer-offline --progress=false --loglevel warn --registry "
                            + shellQuote(npmRegistryUrl()),
                    pluginDir + "/" + packageDirectory, 1_200_000L, null, taskId);
            lastOutput = tail(npm.output, 16_000);
            if (npm.exitCode != 0) throw new IllegalStateException("npm 依赖安装失败：" + tail(npm.output, 1_600));
            validateNodeDependencies(npmRoot);
            progress = 92;
        }
        JSONArray sidecars = manifest.optJSONArray("sidecars");
        if (sidecars != null) {
            for (int i = 0; i < sidecars.length(); i++) {
                checkCancelled(taskId);
                JSONObject sidecar = sidecars.optJSONObject(i);
                String directory = sidecar == null ? "" : sidecar.optString("packageDir", "").trim();
                // Null entries and sidecars that are neither packageDir-bearing nor runtime "node"
                // are skipped, not rejected.
                if (sidecar == null || (!sidecar.has("packageDir") && !"node".equalsIgnoreCase(sidecar.optString("runtime", "")))) {
                    continue;
                }
                if (directory.isEmpty()) directory = ".";
                File sidecarRoot = resolvePackageSubdirectory(pluginId, directory);
                if (!new File(sidecarRoot, "package.json").isFile()) {
                    throw new IllegalStateException("Node sidecar 缺少 package.json：" + directory);
                }
                currentItem = directory;
                CommandResult npm = runShell("npm install --omit=dev --no-audit --no-fund --prefer-offline --progress=false --loglevel warn --registry "
                                + shellQuote(npmRegistryUrl()),
                        pluginDir + "/" + directory, 1_200_000L, null, taskId);
                lastOutput = tail(npm.output, 16_000);
                if (npm.exitCode != 0) throw new IllegalStateException("Node sidecar 依赖安装失败：" + tail(npm.output, 1_600));
                validateNodeDependencies(sidecarRoot);
            }
        }
        JSONObject preflight = manifest.optJSONObject("preflight");
        JSONArray requiredSuffixes = preflight == null ? null : preflight.optJSONArray("requiredFileSuffixes");
        // Any one suffix is enough. Matching ignores case because both suffix and file name are
        // lowercased. Blank suffixes never match, so a list of only blanks fails.
        if (requiredSuffixes != null && requiredSuffixes.length() > 0) {
            File installedPackage = installedPackageDir(pluginId);
            boolean satisfied = false;
            for (int i = 0; i < requiredSuffixes.length() && !satisfied; i++) {
                String suffix = requiredSuffixes.optString(i, "").trim().toLowerCase();
                if (!suffix.isEmpty() && containsFileWithSuffix(installedPackage, suffix)) satisfied = true;
            }
            if (!satisfied) throw new MissingResourceException(
                    preflight.optString("message", "缺少 MCP manifest 声明的运行资源"));
        }
        progress = 98;
        currentItem = "";
    }

    /**
     * Canonical paths resolve ".." and symlinks before the check. The trailing separator stops a
     * sibling such as /x/pkg2 from passing as inside /x/pkg.
     */
    private File resolvePackageSubdirectory(String pluginId, String relativePath) throws Exception {
        File work = installedPackageDir(pluginId).getCanonicalFile();
        File target = new File(work, relativePath == null || relativePath.trim().isEmpty() ? "." : relativePath)
                .getCanonicalFile();
        String prefix = work.getPath() + File.separator;
        if (!target.equals(work) && !target.getPath().startsWith(prefix)) {
            throw new SecurityException("插件依赖目录越界");
        }
        return target;
    }

    private void validateNodeDependencies(File npmDirectory) throws Exception {
        JSONObject pkg = new JSONObject(readText(new File(npmDirectory, "package.json")));
        JSONObject dependencies = pkg.optJSONObject("dependencies");
        // A package.json with no "dependencies" object, or an empty one, passes without looking at
        // node_modules.
        if (dependencies == null || dependencies.length() == 0) return;
        File modules = new File(npmDirectory, "node_modules");
        ArrayList<String> missing = new ArrayList<>();
        for (Iterator<String> iterator = dependencies.keys(); iterator.hasNext(); ) {
            String name = iterator.next();
            // A scoped name such as "@a/b" becomes the nested folder node_modules/@a/b. Only
            // existence is checked, not versions.
            if (!new File(modules, name.replace('/', File.separatorChar)).exists()) missing.add(name);
        }
        if (!missing.isEmpty()) throw new IllegalStateException("Node 依赖未完整安装：" + String.join("、", missing));
    }

    /**
     * Uses the same Node detection rule as prepareDependencies but installs nothing. It only
     * confirms that a launch will find what the install left.
     */
    private void verifyPreparedDependencies(String pluginId, JSONObject manifest) throws Exception {
        String packageDirectory = manifest.optString("packageDir", "").trim();
        boolean nodeRuntime = manifest.has("packageDir") || "node".equalsIgnoreCase(manifest.optString("runtime", ""));
        if (!nodeRuntime) return;
        if (packageDirectory.isEmpty()) packageDirectory = ".";
        File npmRoot = resolvePackageSubdirectory(pluginId, packageDirectory);
        if (!new File(npmRoot, "package.json").isFile()) {
            throw new IllegalStateException("Node 插件缺少 package.json，请重新导入插件包");
        }
        validateNodeDependencies(npmRoot);
    }

    /**
     * Depth-first search. listFiles returns null for a non-directory or an unreadable one, which
     * counts as no match.
     */
    private static boolean containsFileWithSuffix(File directory, String suffix) {
        File[] children = directory == null ? null : directory.listFiles();
        if (children == null) return false;
        for (File child : children) {
            if (child.isFile() && child.getName().toLowerCase().endsWith(suffix)) return true;
            if (child.isDirectory() && containsFileWithSuffix(child, suffix)) return true;
        }
        return false;
    }

    private Process startManagedProcess(String pluginId, JSONObject descriptor) throws Exception {
        if (descriptor == null) throw new IllegalArgumentException("本地服务启动配置为空");
        // Checked on every start, so a plugin whose node_modules went missing fails here rather
        // than inside the guest.
        verifyPreparedDependencies(pluginId, descriptor);
        String runtime = descriptor.optString("runtime", "python");
        // Any runtime other than exactly "node" or "java", including a missing one, defaults to
        // python3.
        String defaultCommand = runtime.equals("node") ? "node" : runtime.equals("java") ? "java" : "python3";
        String executable = descriptor.optString("command", defaultCommand);
        ArrayList<String> command = new ArrayList<>();
        command.add(executable);
        JSONArray descriptorArgs = descriptor.optJSONArray("args");
        if (descriptorArgs != null) {
            for (int i = 0; i < descriptorArgs.length(); i++)
                command.add(replacePlugin(descriptorArgs.optString(i), pluginId));
        }
        String cwd = replacePlugin(descriptor.optString("cwd", "${PLUGIN}"), pluginId);
        Map<String, String> environment = new HashMap<>();
        JSONObject envObject = descriptor.optJSONObject("env");
        if (envObject != null) {
            for (Iterator<String> keys = envObject.keys(); keys.hasNext(); ) {
                String key = keys.next();
                environment.put(key, replacePlugin(envObject.optString(key), pluginId));
            }
        }
        // stderr is not merged, so only the server's own stdout reaches the caller.
        return startProotProcess(command, cwd, environment, false);
    }

    private StdioSession startSession(String pluginId) throws Exception {
        JSONObject launch = readLaunch(pluginId);
        verifyPreparedDependencies(pluginId, launch);
        String runtime = launch.optString("runtime", "python");
        String defaultCommand = runtime.equals("node") ? "node" : runtime.equals("java") ? "java" : "python3";
        String command = launch.optString("command", defaultCommand);

        JSONArray args = launch.optJSONArray("args");
        ArrayList<String> fullCommand = new ArrayList<>();
        fullCommand.add(command);
        if (args != null) {
            for (int i = 0; i < args.length(); i++)
                fullCommand.add(replacePlugin(args.optString(i), pluginId));
        }
        String cwd = replacePlugin(launch.optString("cwd", "${PLUGIN}"), pluginId);
        Map<String, String> environment = new HashMap<>();
        JSONObject envObject = launch.optJSONObject("env");
        if (envObject != null) {
            for (Iterator<String> it = envObject.keys(); it.hasNext();) {
                String key = it.next();
                environment.put(key, replacePlugin(envObject.optString(key), pluginId));
            }
        }
        Process process = startProotProcess(fullCommand, cwd, environment, false);
        return new StdioSession(process);
    }

    private JSONObject readLaunch(String pluginId) throws Exception {
        // The launch descriptor sits inside the installed package. Without it the plugin counts as
        // not installed.
        File launch = new File(installedPackageDir(pluginId), ".mirai-mcp.json");
        if (!launch.isFile()) throw new IllegalStateException("插件未安装到本机运行时，请重新导入 ZIP");
        return new JSONObject(readText(launch));
    }

    private CommandResult runShell(String command, String cwd, long timeoutMs, byte[] stdin)
            throws Exception {
        return runShell(command, cwd, timeoutMs, stdin, null, "/bin/sh");
    }

    private CommandResult runShell(String command, String cwd, long timeoutMs, byte[] stdin, String taskId)
            throws Exception {
        return runShell(command, cwd, timeoutMs, stdin, taskId, "/bin/sh");
    }

    private CommandResult runShell(String command, String cwd, long timeoutMs, byte[] stdin, String taskId,
            String shell) throws Exception {
        return runShell(command, cwd, timeoutMs, stdin, taskId, shell, false);
    }

    private CommandResult runGitRaw(String command, String cwd, long timeoutMs) throws Exception {
        return runShell(command, cwd, timeoutMs, null, null, "/bin/sh", true);
    }

    private CommandResult runShell(String command, String cwd, long timeoutMs, byte[] stdin, String taskId,
            String shell, boolean raw)
            throws Exception {
        // "-lc" runs the command in a login shell. Shell commands get no extra environment beyond
        // baseEnvironment().
        Process process = startProotProcess(Arrays.asList(shell, "-lc", command),
                cwd, Collections.emptyMap(), true);
        // Registered before any waiting, so the running process is reachable through the volatile
        // field for the whole run.
        if (taskId != null) activeTaskProcess = process;
        if (stdin != null) {
            process.getOutputStream().write(stdin);
            process.getOutputStream().flush();
        }
        // stdin is always closed, even with no input, so a child reading it sees end of file
        // instead of blocking.
        process.getOutputStream().close();
        StreamCollector output = new StreamCollector(process.getInputStream(), raw);
        boolean completed;
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Polls in 250 ms steps so cancellation is noticed and live output refreshed during long
        // installs. The body runs at least once even with a zero timeout.
        do {
            completed = process.waitFor(250, TimeUnit.MILLISECONDS);
            if (completed) break;
            if (taskId != null) {
                lastOutput = tail(output.text(), 16_000);
                checkCancelled(taskId);
            }
        } while (System.currentTimeMillis() < deadline);
        // The tree is terminated before join() so the output stream can reach its end.
        if (!completed) terminateProcessTree(process);
        output.join();
        if (taskId != null) {
            lastOutput = tail(output.text(), 16_000);
            // Cleared only if no newer task process has replaced it.
            if (activeTaskProcess == process) activeTaskProcess = null;
            // A cancel that arrived during the final interval still throws, even if the command
            // finished.
            checkCancelled(taskId);
        }
        return new CommandResult(completed ? process.exitValue() : -1, output.text());
    }

    private Process startProotProcess(List<String> prootArgs, String cwd,
            Map<String, String> extraEnvironment, boolean mergeErrorStream)
            throws Exception {
        try {
            // Both prctl calls are best effort. Failures are logged and the start goes on.
            Os.prctl(OsConstants.PR_SET_DUMPABLE, 1, 0, 0, 0);
        } catch (Exception error) {
            Log.w("MiraiMcp", "PR_SET_DUMPABLE failed: " + error);
        }
        // PR_SET_PTRACER with PR_SET_PTRACER_ANY, so PRoot may trace this process.
        try {
            Os.prctl(0x59616d61, -1, 0, 0, 0);
        } catch (Exception error) {
            Log.w("MiraiMcp", "PR_SET_PTRACER_ANY failed: " + error);
        }
        File nativeLibraryDir = new File(context.getApplicationInfo().nativeLibraryDir);
        File proot = new File(nativeLibraryDir, "libproot_exec.so");
        File loader = new File(nativeLibraryDir, "libproot_loader.so");
        if (!proot.isFile() || !loader.isFile()) throw new IllegalStateException("APK 缺少 PRoot ABI 资源");
        ArrayList<String> command = new ArrayList<>();
        Collections.addAll(command, proot.getAbsolutePath(),
                "--root-id", "--link2symlink", "--kill-on-exit", "-r", rootfsDir.getAbsolutePath(), "-w", cwd);
        Collections.addAll(command, "-b", workspaceDir.getAbsolutePath() + ":/workspace");
        // Host directories are bound only when they exist on this device.
        for (String systemDirectory : new String[]{"/dev", "/proc", "/sys"})
            if (new File(systemDirectory).exists())
                Collections.addAll(command, "-b", systemDirectory);
        // env -i clears the inherited environment, so the guest sees baseEnvironment() and then
        // the extra entries. A later assignment of the same name overrides an earlier one.
        Collections.addAll(command, "/usr/bin/env", "-i");
        for (String assignment : baseEnvironment()) command.add(assignment);
        for (Map.Entry<String, String> assignment : extraEnvironment.entrySet())
            command.add(assignment.getKey() + "=" + assignment.getValue());
        command.addAll(prootArgs);
        // The host working directory is always the workspace. cwd is a path inside the guest,
        // passed with -w.
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(workspaceDir).redirectErrorStream(mergeErrorStream);
        // These reach PRoot itself on the host side, not the guest, whose environment env -i
        // resets.
        builder.environment().put("PROOT_LOADER", loader.getAbsolutePath());
        builder.environment().put("PROOT_TMP_DIR", tempDir.getAbsolutePath());
        builder.environment().put("TMPDIR", tempDir.getAbsolutePath());
        return builder.start();
    }

    private void download(String url, File destination, String taskId) throws Exception {
        checkCancelled(taskId);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Published before connecting so other threads can reach the connection while it blocks.
        activeDownload = connection;
        try {
            connection.setConnectTimeout(30_000);
            connection.setReadTimeout(180_000);
            connection.setInstanceFollowRedirects(true);
            // Sends the request. A non-2xx status throws before the destination file is opened.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new IllegalStateException("rootfs 下载失败：HTTP " + status);
            // -1 when the server sends no length. Progress then stays where it was.
            long total = connection.getContentLengthLong();
            long started = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(destination)) {
                byte[] block = new byte[64 * 1024];
                long done = 0;
                int count;
                while ((count = in.read(block)) >= 0) {
                    out.write(block, 0, count);
                    done += count;
                    checkCancelled(taskId);
                    long elapsed = System.currentTimeMillis() - started;
                    // After 512 KiB and 10 s, give up on mirrors slower than 16 KiB/s.
                    if (done >= 524_288L
                            && elapsed >= 10_000L
                            && done * 1000L / Math.max(1L, elapsed) < 16_384L)
                        throw new IllegalStateException("下载速度过慢，正在切换镜像源");
                    // The download maps onto 1..38: 50 MB of 100 MB gives 19. The floor of 1 shows
                    // movement once bytes arrive.
                    if (total > 0) progress = Math.max(1, Math.min(38, (int) (done * 38 / total)));
                }
            }
        } finally {
            // Cleared only if no newer download has taken the field.
            if (activeDownload == connection) activeDownload = null;
            connection.disconnect();
        }
    }

    private void extractArchive(File archive, File destination) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
            ZipEntry entry;
            byte[] buffer = new byte[64 * 1024];
            while ((entry = zip.getNextEntry()) != null) {
                // Every entry name goes through safeResolve before any file or directory is
                // created.
                File output = safeResolve(destination, entry.getName());
                if (entry.isDirectory()) {
                    output.mkdirs();
                } else {
                    // Archives may omit directory entries, so the parent folders of a file are
                    // made here.
                    if (output.getParentFile() != null) output.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(output)) {
                        int read;
                        while ((read = zip.read(buffer)) >= 0) if (read > 0) out.write(buffer, 0, read);
                    }
                }
                zip.closeEntry();
            }
        }
    }

  private void extractZip(byte[] archive, File out) throws Exception {
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
      ZipEntry entry;
      byte[] buffer = new byte[32768];
      while ((entry = zip.getNextEntry()) != null) {
        File target = safeResolve(out, entry.getName());
        if (entry.isDirectory()) {
          target.mkdirs();
        } else {
          if (target.getParentFile() != null) target.getParentFile().mkdirs();
          try (OutputStream output = new FileOutputStream(target)) {
            int size;
            while ((size = zip.read(buffer)) >= 0) output.write(buffer, 0, size);
          }
        }
        zip.closeEntry();
      }
    }
  }

  private void downloadWithFallback(List<String> urls, File target, String activeTaskId) throws Exception {
    String lastError = "";
    // Mirrors are tried in list order. A failed attempt deletes any partial file, and only the
    // last error is reported; an empty list throws at once.
    for (String candidate : urls) {
      checkCancelled(activeTaskId);
      try {
        message = "正在下载 Alpine rootfs（" + new URL(candidate).getHost() + "）";
        currentItem = new URL(candidate).getHost();
        download(candidate, target, activeTaskId);
        return;
      } catch (Exception error) {
        lastError = error.getMessage() == null ? error.toString() : error.getMessage();
        target.delete();
      }
    }
    throw new IllegalStateException("所有 Alpine 镜像均不可用：" + lastError);
  }

  private void extractTarGz(File archive, File out) throws Exception {
    try (InputStream gzip = new GZIPInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
      byte[] header = new byte[512];
      String pendingLongName = null;
      // The archive ends at end of stream, at a short header, or at the first all-zero block.
      while (readFully(gzip, header) == 512 && !allZero(header)) {
        String name = pendingLongName != null ? pendingLongName : tarString(header, 0, 100);
        String prefix = tarString(header, 345, 155);
        // Ustar splits long paths into prefix and name; they are joined unless the name already
        // starts with the prefix.
        if (!prefix.isEmpty() && !name.startsWith(prefix + "/")) {
          name = prefix + "/" + name;
        }
        pendingLongName = null;
        long size = tarOctal(header, 124, 12);
        int mode = (int) tarOctal(header, 100, 8);
        char type = (char) header[156];
        String link = tarString(header, 157, 100);
        if (type == 'L') {
          // A GNU 'L' entry carries the real path of the next header as its data, so it is held in
          // pendingLongName and replaces that header's 100-byte name field.
          pendingLongName = new String(readBytes(gzip, size), StandardCharsets.UTF_8).replace("\0", "").trim();
        } else {
          File target = safeTarResolve(out, name);
          if (type == '5') {
            target.mkdirs();
          } else if (type == '2') {
            if (target.getParentFile() != null) target.getParentFile().mkdirs();
            try { target.delete(); Os.symlink(link, target.getAbsolutePath()); } catch (Exception ignored) { }
          } else if (type == '1') {
            // Hard links resolve against the extraction root like any entry name, and are made
            // only when the link target is already a regular file.
            File hardLinkTarget = safeTarResolve(out, link);
            if (hardLinkTarget.isFile()) {
              try { Os.link(hardLinkTarget.getAbsolutePath(), target.getAbsolutePath()); } catch (Exception ignored) { }
            }
          } else if (type == '0' || type == '\0') {
            if (target.getParentFile() != null) target.getParentFile().mkdirs();
            // An existing symlink at the target is removed first so the file contents are written
            // at the target path itself, not through the link.
            if (isSymbolicLink(target)) target.delete();
            try (OutputStream output = new FileOutputStream(target)) { copyExactly(gzip, output, size); }
            try { Os.chmod(target.getAbsolutePath(), mode); } catch (Exception ignored) { }
          } else {
            skipExactly(gzip, size);
          }
        }
        // Tar data is padded to whole 512-byte blocks; a 700-byte file is followed by 324 padding
        // bytes, while a 1024-byte file has none.
        skipExactly(gzip, (512 - (size % 512)) % 512);
      }
    }
  }

  /**
   * "cancelling" still counts as active, so a new task cannot begin until the cancelled one
   * finishes.
   */
  private boolean activeTask() { return "downloading".equals(phase) || "extracting".equals(phase) || "installing".equals(phase) || "cancelling".equals(phase); }

  private synchronized String beginTask(String type, String nextPhase, String nextMessage, int startProgress) {
    // A fresh id supersedes any running task; older workers then fail checkCancelled, and their
    // finishTask and clearActiveTaskResources calls are ignored.
    taskId = UUID.randomUUID().toString();
    taskType = type;
    phase = nextPhase;
    message = nextMessage;
    progress = startProgress;
    currentItem = "";
    cancelRequested = false;
    activeTaskProcess = null;
    activeDownload = null;
    return taskId;
  }

  private synchronized void finishTask(String activeTaskId, String nextPhase, String nextMessage, int nextProgress) {
    // A finish from a superseded task must not overwrite the state of the current one.
    if (!activeTaskId.equals(taskId)) return;
    phase = nextPhase;
    message = nextMessage;
    progress = nextProgress;
    currentItem = "";
    cancelRequested = false;
    // The probe timestamps are set to 0 before the refresh is requested.
    toolchainProbeAt = 0L;
    sizeProbeAt = 0L;
    refreshProbesAsync(true);
  }

  private synchronized void clearActiveTaskResources(String activeTaskId) {
    if (!activeTaskId.equals(taskId)) return;
    activeTaskProcess = null;
    activeDownload = null;
  }

  private void checkCancelled(String activeTaskId) throws TaskCancelledException {
    // A task stops when it has been superseded, when cancellation was requested, or when its
    // thread was interrupted.
    if (!activeTaskId.equals(taskId) || cancelRequested || Thread.currentThread().isInterrupted()) {
      throw new TaskCancelledException();
    }
  }

  private String pipMirror() {
    return normalizePipMirror(context.getSharedPreferences("mcp-runtime", Context.MODE_PRIVATE).getString("pipMirror", "default"));
  }

  private static String normalizePipMirror(String value) {
    // Matching ignores case and surrounding spaces; any unknown value falls back to "default".
    String normalized = value == null ? "default" : value.trim().toLowerCase();
    return Arrays.asList("default", "aliyun", "tencent", "tuna").contains(normalized) ? normalized : "default";
  }

  private String pipIndexUrl() {
    String mirror = pipMirror();
    if ("aliyun".equals(mirror)) return "https://mirrors.aliyun.com/pypi/simple/";
    if ("tencent".equals(mirror)) return "https://mirrors.cloud.tencent.com/pypi/simple/";
    if ("tuna".equals(mirror)) return "https://pypi.tuna.tsinghua.edu.cn/simple/";
    return "";
  }

  private String npmMirror() { return normalizeNpmMirror(context.getSharedPreferences("mcp-runtime", Context.MODE_PRIVATE).getString("npmMirror", "default")); }

  private static String normalizeNpmMirror(String value) {
    String normalized = value == null ? "default" : value.trim().toLowerCase();
    return Arrays.asList("default", "npmmirror", "aliyun", "tencent").contains(normalized) ? normalized : "default";
  }

  private String npmRegistryUrl() {
    String mirror = npmMirror();
    if ("npmmirror".equals(mirror)) return "https://registry.npmmirror.com/";
    if ("aliyun".equals(mirror)) return "https://npm.aliyun.com/";
    if ("tencent".equals(mirror)) return "https://mirrors.cloud.tencent.com/npm/";
    return "https://registry.npmjs.org/";
  }

  /**
   * Process exposes no pid method on every platform level, so pid() and getPid() are tried by
   * reflection, then a "pid" field; -1 means not found or null.
   */
  private static long processId(Process process) {
    if (process == null) return -1L;
    for (String methodName : new String[] { "pid", "getPid" }) {
      try {
        Method method = process.getClass().getDeclaredMethod(methodName);
        method.setAccessible(true);
        Object value = method.invoke(process);
        if (value instanceof Number) return ((Number) value).longValue();
      } catch (Exception ignored) { }
    }
    try {
      Field field = process.getClass().getDeclaredField("pid");
      field.setAccessible(true);
      return field.getLong(process);
    } catch (Exception ignored) { return -1L; }
  }

  private static void terminateProcessTree(Process process) {
    if (process == null) return;
    // Graceful destroy first, then a forced kill if the process is still alive after 700 ms or the
    // wait fails.
    try {
      process.destroy();
      if (!process.waitFor(700, TimeUnit.MILLISECONDS)) process.destroyForcibly();
    } catch (Exception ignored) {
      try { process.destroyForcibly(); } catch (Exception ignored2) { }
    }
  }

  private String validateWorkspaceCwd(String value) {
    return normalizeWorkspaceCwd(value);
  }

  /**
   * Relative paths are taken as under /workspace; "workspace/a//b/" becomes "/workspace/a/b", and
   * any "." or ".." part, or an absolute path outside /workspace, throws.
   */
  private static String normalizeWorkspaceCwd(String value) {
    String candidate = value == null || value.trim().isEmpty() ? "/workspace" : value.trim().replace('\\', '/');
    while (candidate.contains("//")) candidate = candidate.replace("//", "/");
    if (candidate.startsWith("/")) {
      if (candidate.equals("/") || candidate.equals("/workspace")) return "/workspace";
      if (!candidate.startsWith("/workspace/")) throw new IllegalArgumentException("工作目录必须位于 /workspace 内");
      candidate = candidate.substring("/workspace/".length());
    } else if (candidate.equals("workspace")) {
      return "/workspace";
    } else if (candidate.startsWith("workspace/")) {
      candidate = candidate.substring("workspace/".length());
    }
    while (candidate.endsWith("/")) candidate = candidate.substring(0, candidate.length() - 1);
    if (candidate.isEmpty()) return "/workspace";
    // Each part must match the allowed character set, which covers ASCII letters, digits, a few
    // punctuation marks, CJK ideographs, kana and Hangul.
    for (String part : candidate.split("/")) {
      if (part.isEmpty() || part.equals(".") || part.equals("..") ||
          !part.matches("[" + WORKSPACE_SEGMENT_CHARS + "]+")) {
        throw new IllegalArgumentException("工作目录必须位于 /workspace 内");
      }
    }
    return "/workspace/" + candidate;
  }

  private void collectManagedOutput(String serviceId, Process process) {
    StringBuilder log = managedLogs.computeIfAbsent(serviceId, key -> new StringBuilder());
    appendStream(process.getInputStream(), log, "");
    appendStream(process.getErrorStream(), log, "[stderr] ");
  }

  private void appendStream(InputStream input, StringBuilder log, String prefix) {
    Thread thread = new Thread(() -> {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Stdout and stderr threads share one builder, so appends and trims are made under its
          // lock.
          synchronized (log) {
            log.append(prefix).append(line).append('\n');
            // Above 256 KiB the log is cut back to its last 128 KiB, so trimming happens in large
            // steps rather than on every line.
            if (log.length() > 256 * 1024) log.delete(0, log.length() - 128 * 1024);
          }
        }
      } catch (Exception ignored) { }
    }, "mirai-managed-output");
    thread.setDaemon(true);
    thread.start();
  }

  private boolean rootfsReady() {
    // The rootfs counts as installed only once its marker file exists, not merely when the
    // directory does.
    return rootfsDir.isDirectory() && new File(rootfsDir, ".mirai-rootfs-ready").isFile();
  }

  private boolean supportedAbi() { String abi = primaryAbi(); return abi.contains("arm64") || abi.contains("x86_64"); }

  private String primaryAbi() {
    // Falls back to the deprecated CPU_ABI only when SUPPORTED_ABIS is empty.
    return Build.SUPPORTED_ABIS.length == 0 ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0];
  }

  private static List<String> parseLanguages(String json) {
    List<String> result = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(json == null ? "[]" : json);
      for (int i = 0; i < array.length(); i++) result.add(array.optString(i));
    } catch (Exception ignored) { }
    // Invalid or empty input yields the default python, node and java list.
    if (result.isEmpty()) Collections.addAll(result, "python", "node", "java");
    return result;
  }

  private static List<String> parsePackageNames(String json) {
    List<String> result = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(json == null ? "[]" : json);
      for (int i = 0; i < array.length(); i++) {
        String packageName = array.optString(i, "").trim();
        // Names are trimmed, deduplicated, and must be 1 to 80 allowed characters; invalid entries
        // are dropped silently, and malformed JSON keeps only the names read so far.
        if (!packageName.isEmpty() && packageName.matches("[A-Za-z0-9+._-]{1,80}") && !result.contains(packageName)) result.add(packageName);
      }
    } catch (Exception ignored) { }
    return result;
  }

  private static String safeId(String value) {
    // Null or anything outside 1 to 100 of these characters is rejected, so the id is usable as a
    // single path segment.
    if (value != null && value.matches("[A-Za-z0-9._-]{1,100}")) return value;
    throw new IllegalArgumentException("无效的 MCP 插件 ID");
  }

  /**
   * Lookup order is plugin store, MCP store, then the legacy folder. With none present the MCP
   * store path is returned even though it does not exist yet.
   */
  private File installedPackageDir(String packageId) {
    File storage = new File(workspaceDir, ".dorrono/plugins/" + packageId);
    if (storage.isDirectory()) return storage;
    File mcpStorage = new File(workspaceDir, ".dorrono/mcp/" + packageId);
    if (mcpStorage.isDirectory()) return mcpStorage;
    File legacy = new File(workspaceDir, "plugins/" + packageId);
    if (!legacy.isDirectory()) return mcpStorage;
    try {
      // Legacy packages move to the plugin store only when marked as plugins, otherwise to the MCP store.
      File metadataFile = new File(legacy, ".mirai-mcp.json");
      // Missing or unreadable metadata, or any storageKind other than "plugin", sends the legacy
      // folder to the MCP store.
      if (!metadataFile.isFile() || !"plugin".equals(new JSONObject(readText(metadataFile)).optString("storageKind"))) {
        storage = mcpStorage;
      }
      if (storage.getParentFile() != null) storage.getParentFile().mkdirs();
      // If the move fails and nothing exists at the destination, the legacy folder stays in use.
      if (!legacy.renameTo(storage) && !storage.isDirectory()) return legacy;
      return storage;
    } catch (Exception ignored) { return legacy; }
  }

  private String installedPackageRuntimePath(String packageId) {
    try { return "/workspace/" + workspaceRelativePath(installedPackageDir(packageId)); }
    catch (Exception ignored) { return "/workspace/.dorrono/mcp/" + packageId; }
  }

  private String replacePlugin(String input, String packageId) {
    return input.replace("${PLUGIN}", installedPackageRuntimePath(packageId));
  }

  /**
   * POSIX single quoting: it's becomes 'it'\''s'.
   */
  private static String shellQuote(String value) { return "'" + value.replace("'", "'\\''") + "'"; }

  private static String tail(String value, int max) {
    if (value == null) return "";
    // Keeps the last max characters, not the first.
    return value.length() > max ? value.substring(value.length() - max) : value;
  }

  private static String errorJson(Exception error) {
    try {
      return new JSONObject()
        .put("error", error.getMessage() == null ? error.toString() : error.getMessage())
        .toString();
    } catch (Exception ignored) { return "{\"error\":\"runtime error\"}"; }
  }

  private static void writeText(File file, String value) throws Exception {
    if (file.getParentFile() != null) file.getParentFile().mkdirs();
    try (FileWriter writer = new FileWriter(file)) { writer.write(value); }
  }

  private static String readText(File file) throws Exception {
    StringBuilder out = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      // Line endings come back as '\n', and a newline is appended after the last line even when
      // the file had none.
      String line;
      while ((line = reader.readLine()) != null) out.append(line).append('\n');
    }
    return out.toString();
  }

  private static long directorySize(File file) {
    if (file == null || !file.exists()) return 0;
    if (file.isFile()) return file.length();
    long total = 0;
    File[] children = file.listFiles();
    if (children == null) return total;
    for (File child : children) total += directorySize(child);
    return total;
  }

  private static void copyRecursively(File source, File target) throws Exception {
    // Symlinks are refused at every level, so a copy never reads outside the source tree; lstat
    // throws if the source is missing.
    if ((Os.lstat(source.getAbsolutePath()).st_mode & OsConstants.S_IFMT) == OsConstants.S_IFLNK) {
      throw new SecurityException("插件数据目录不能包含符号链接");
    }
    if (source.isDirectory()) {
      if (!target.isDirectory() && !target.mkdirs()) throw new IllegalStateException("无法保留插件数据目录");
      File[] children = source.listFiles();
      if (children == null) return;
      for (File child : children) copyRecursively(child, new File(target, child.getName()));
      return;
    }
    if (target.getParentFile() != null && !target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
      throw new IllegalStateException("无法保留插件数据目录");
    }
    try (InputStream input = new FileInputStream(source);
         OutputStream output = new FileOutputStream(target)) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = input.read(buffer)) >= 0) {
        if (read > 0) output.write(buffer, 0, read);
      }
    }
  }

  private static void deleteRecursively(File file) {
    if (file == null) return;
    try {
      // A symlink is removed as a link and never followed, so its target's contents survive.
      if ((Os.lstat(file.getAbsolutePath()).st_mode & OsConstants.S_IFMT) == OsConstants.S_IFLNK) {
        file.delete();
        return;
      }
    } catch (Exception ignored) { }
    if (!file.exists()) return;
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children != null) {
        for (File child : children) deleteRecursively(child);
      }
    }
    file.delete();
  }

  private static File safeResolve(File root, String entryName) throws Exception {
    File file = new File(root, entryName.replace('\\', '/').replaceFirst("^/+", "")).getCanonicalFile();
    String base = root.getCanonicalPath();
    // The separator is appended so that a sibling such as "out-other" does not pass as lying under
    // "out".
    if (file.getPath().equals(base) || file.getPath().startsWith(base + File.separator)) return file;
    throw new IllegalArgumentException("压缩包路径越界：" + entryName);
  }

  private static File safeTarResolve(File root, String entryName) throws Exception {
    String normalized = entryName.replace('\\', '/');
    while (normalized.startsWith("/")) normalized = normalized.substring(1);
    ArrayList<String> parts = new ArrayList<>();
    for (String part : normalized.split("/")) {
      if (part.isEmpty() || ".".equals(part)) continue;
      // A ".." pops the previous component; one that would climb above the root is rejected rather
      // than clamped.
      if ("..".equals(part)) {
        if (parts.isEmpty()) throw new IllegalArgumentException("压缩包路径越界：" + entryName);
        parts.remove(parts.size() - 1);
      } else {
        parts.add(part);
      }
    }
    File current = root;
    // Only parent components are checked for symlinks; the last component may itself be a symlink
    // entry, which the regular-file branch of extractTarGz removes before writing.
    for (int i = 0; i < parts.size() - 1; i++) {
      current = new File(current, parts.get(i));
      if (isSymbolicLink(current)) throw new IllegalArgumentException("压缩包路径越界：" + entryName);
    }
    return new File(root, String.join(File.separator, parts)).getAbsoluteFile();
  }

  private static boolean isSymbolicLink(File file) {
    try {
      return (Os.lstat(file.getAbsolutePath()).st_mode & OsConstants.S_IFMT) == OsConstants.S_IFLNK;
    } catch (Exception ignored) { return false; }
  }

  /**
   * Returns less than buffer.length only at end of stream.
   */
  private static int readFully(InputStream input, byte[] buffer) throws Exception {
    int total = 0;
    while (total < buffer.length) {
      int read = input.read(buffer, total, buffer.length - total);
      if (read < 0) break;
      total += read;
    }
    return total;
  }

  private static boolean allZero(byte[] buffer) {
    for (byte item : buffer) if (item != 0) return false;
    return true;
  }

    private static String tarString(byte[] b,int o,int n){ int e=o; while(e<o+n&&b[e]!=0)e++; return new String(b,o,e-o,UTF_8).trim(); }
    private static long tarOctal(byte[] b,int o,int n){ String s=tarString(b,o,n).replace("\0","").trim(); return s.isEmpty()?0:Long.parseLong(s,8); }
    private static byte[] readBytes(InputStream in,long count) throws Exception { ByteArrayOutputStream out=new ByteArrayOutputStream(); copyExactly(in,out,count); return out.toByteArray(); }
    private static void copyExactly(InputStream in,OutputStream out,long count) throws Exception { byte[] b=new byte[65536]; long left=count; while(left>0){ int n=in.read(b,0,(int)Math.min(b.length,left)); if(n<0)throw new IllegalStateException("压缩包数据不完整"); out.write(b,0,n); left-=n; } }
    private static void skipExactly(InputStream in,long count) throws Exception { long left=count; while(left>0){ long n=in.skip(left); if(n>0){left-=n;continue;} if(in.read()<0)throw new IllegalStateException("压缩包数据不完整"); left--; } }

private final class TerminalSession {
    final String id; final String title; volatile String cwd; final String source; final long createdAt; volatile long lastActiveAt;
    volatile Process process; volatile long pid; final StringBuilder output = new StringBuilder(); volatile int exitCode = 0; volatile boolean interrupted = false;
    volatile boolean commandRunning = false; volatile String command = ""; volatile String activeMarker = ""; long outputDropped = 0;
    TerminalSession(String id, String title, String cwd, String source) throws Exception { this.id=id; this.title=title; this.cwd=cwd; this.source=source==null||source.trim().isEmpty()?"user":source.trim(); this.createdAt=System.currentTimeMillis(); this.lastActiveAt=this.createdAt; startShell(); persistSession("running",0); }
    private synchronized void startShell() throws Exception { process = startProotProcess(Arrays.asList(terminalShellPath()), cwd, Collections.<String,String>emptyMap(), false); pid=McpStdioRuntime.processId(process); Process p=process; appendTerminalStream(p.getInputStream(), false, p); appendTerminalStream(p.getErrorStream(), true, p); }
    // The command is followed by marker lines that report its exit code and the shell's working directory.
    synchronized void execute(String value) throws Exception { if (commandRunning) throw new IllegalStateException("当前会话仍有命令在运行，请先中断"); command=value==null?"":value.trim(); if (command.isEmpty()) throw new IllegalArgumentException("请输入命令"); if (command.length()>8000||command.indexOf('\u0000')>=0) throw new IllegalArgumentException("命令过长或包含无效字符"); if (process==null||!process.isAlive()) startShell(); interrupted=false; commandRunning=true; exitCode=-1; activeMarker="__MIRAI_TERMINAL_"+UUID.randomUUID().toString().replace("-","")+"__"; append("$ "+command+"\n"); String script=command+"\n__mirai_exit=$?\nprintf '"+activeMarker+"EXIT:%s\\n' \"$__mirai_exit\"\nprintf '"+activeMarker+"PWD:%s\\n' \"$PWD\"\n"; process.getOutputStream().write(script.getBytes(UTF_8)); process.getOutputStream().flush(); audit(id,source,command,cwd,"command","started",0); persistSession("running",0); }
    synchronized void write(String value) throws Exception { if (!commandRunning||process==null||!process.isAlive()) throw new IllegalStateException("当前会话没有运行中的命令"); process.getOutputStream().write(value.getBytes(UTF_8)); process.getOutputStream().flush(); lastActiveAt=System.currentTimeMillis(); }
    synchronized void interrupt(){ if(!commandRunning)return; interrupted=true; commandRunning=false; exitCode=-1; Process p=process; process=null; McpStdioRuntime.terminateProcessTree(p); append("\n[interrupted]\n"); audit(id,source,command,cwd,"interrupt","interrupted",-1); persistSession("running",-1); }
    synchronized JSONObject snapshot(int cursor) throws Exception { String text; synchronized(output){ text=output.toString(); } long droppedSnapshot; synchronized(output){ droppedSnapshot=outputDropped; } long requested=Math.max(0, cursor); boolean cursorInvalidated=requested < droppedSnapshot; int start=cursorInvalidated?0:(int)Math.min(requested-droppedSnapshot, text.length()); int end=Math.min(text.length(), start+TERMINAL_CHUNK_MAX); String chunk=text.substring(start,end); return new JSONObject().put("id",id).put("title",title).put("cwd",cwd).put("command",command).put("running",commandRunning).put("shellAlive",process!=null&&process.isAlive()).put("exitCode",exitCode).put("interrupted",interrupted).put("pid",pid).put("source",source).put("createdAt",createdAt).put("lastActiveAt",lastActiveAt).put("outputChars",text.length()).put("cursor",droppedSnapshot+end).put("chunk",chunk).put("hasMore",end<text.length()).put("outputTruncated",outputDropped>0).put("droppedOutputChars",outputDropped).put("cursorInvalidated",cursorInvalidated); }
    int outputLength(){ synchronized(output){return output.length();} }
    private void appendTerminalStream(InputStream stream, boolean error, Process source) { Thread t=new Thread(() -> { try (BufferedReader reader=new BufferedReader(new InputStreamReader(stream, UTF_8))) { for(String line; (line=reader.readLine())!=null; ) { String mk=activeMarker; if(!mk.isEmpty()&&line.startsWith(mk+"EXIT:")) { try { exitCode=Integer.parseInt(line.substring((mk+"EXIT:").length()).trim()); } catch(Exception ignored) { exitCode=-1; } continue; } if(!mk.isEmpty()&&line.startsWith(mk+"PWD:")) { String next=line.substring((mk+"PWD:").length()).trim(); if(next.startsWith("/workspace")) cwd=next; commandRunning=false; activeMarker=""; append("[exit "+exitCode+"]\n"); auditFinish(exitCode); continue; } append((error?"[stderr] ":"")+line+"\n"); } } catch(Exception exception) { if(source.isAlive()) append("[terminal stream error] "+exception.getMessage()+"\n"); } finally { if(!error&&process==source&&!source.isAlive()) { if(commandRunning) { try { exitCode=source.exitValue(); } catch(IllegalThreadStateException ignored) { exitCode=-1; } if(exitCode==0) exitCode=-1; } commandRunning=false; activeMarker=""; if(!interrupted) append("[shell exited]\n"); persistSession("exited",exitCode); if(!interrupted) database.terminalAuditFinish(id,exitCode); } } },"mirai-terminal-output"); t.setDaemon(true); t.start(); }
    private void auditFinish(int code){ lastActiveAt=System.currentTimeMillis(); persistSession("running",code); database.terminalAuditFinish(id,code); }
    private void persistSession(String state,int code){ lastActiveAt=System.currentTimeMillis(); try{ database.terminalSaveSession(id,title,cwd,source,pid,createdAt,lastActiveAt,state,code); }catch(Exception ignored){} }
    void append(String text){ synchronized(output) { output.append(text); int limit=262_144,retain=131_072; if(output.length()>limit) { int drop=output.length()-retain; output.delete(0,drop); outputDropped+=drop; } } }
    void close(){ commandRunning=false; Process p=process; process=null; McpStdioRuntime.terminateProcessTree(p); }
}
private static final class StreamCollector {
    private final StringBuilder text=new StringBuilder(); private final Thread thread;
    StreamCollector(InputStream stream){ this(stream,false); }
    StreamCollector(InputStream stream,boolean raw){ thread=new Thread(()->{ try(BufferedReader reader=new BufferedReader(new InputStreamReader(stream,UTF_8))){ if(raw){ char[] buffer=new char[4096]; int count; while ((count=reader.read(buffer))!=-1){ synchronized(text){ int available=Math.min(count,MAX_OUTPUT-text.length()); if(available>0) text.append(buffer,0,available); } } } else{ for(String line; (line=reader.readLine())!=null; ){ synchronized(text){ if(text.length()<MAX_OUTPUT) text.append(line).append('\n'); } } } } catch(Exception ignored){} },"mirai-mcp-output"); thread.setDaemon(true); thread.start(); }
    void join(){ try { thread.join(1500); } catch(InterruptedException ex){ Thread.currentThread().interrupt(); } }
    String text(){ synchronized(text){ return text.toString(); } }
}
private static final class StdioSession {
    final Process process; final BufferedWriter writer; final BlockingQueue<String> responses=new LinkedBlockingQueue<>();
    final StreamCollector errors; final Thread stdoutReader; volatile Exception stdoutFailure;
    StdioSession(Process process){ this.process=process; writer=new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), UTF_8)); errors=new StreamCollector(process.getErrorStream()); stdoutReader=new Thread(()->readStdout(process.getInputStream()),"mirai-mcp-stdio"); stdoutReader.setDaemon(true); stdoutReader.start(); }
    boolean alive(){ return process.isAlive(); }
    synchronized String request(String json) throws Exception { Object target=new JSONObject(json).opt("id"); send(json); long deadline=System.currentTimeMillis()+120000; while(System.currentTimeMillis()<deadline){ long wait=Math.max(1,deadline-System.currentTimeMillis()); String response=responses.poll(Math.min(wait,500),TimeUnit.MILLISECONDS); if(response!=null){ JSONObject object=new JSONObject(response); if(target==null||idsEqual(target,object.opt("id"))) return response; } if(!process.isAlive()&&responses.isEmpty()) throw new IllegalStateException("stdio MCP 已退出："+McpStdioRuntime.tail(errors.text()+"\n"+(stdoutFailure==null?"":stdoutFailure.getMessage()),1200)); } throw new IllegalStateException("stdio MCP 响应超时："+McpStdioRuntime.tail(errors.text(),1200)); }
    synchronized void send(String json) throws Exception { if(!process.isAlive())throw new IllegalStateException("stdio MCP 进程未运行："+McpStdioRuntime.tail(errors.text(),1200)); writer.write(json); writer.write("\n"); writer.flush(); }
    // Accepts both newline-delimited JSON and Content-Length framed messages.
    private void readStdout(InputStream input){ try(BufferedInputStream stream=new BufferedInputStream(input)){ for(;;){ String line=readProtocolLine(stream); if(line==null)break; String trimmed=line.trim(); if(trimmed.isEmpty())continue; if(trimmed.toLowerCase().startsWith("content-length:")){ int length=Integer.parseInt(trimmed.substring(trimmed.indexOf(':')+1).trim()); do{line=readProtocolLine(stream);}while(line!=null&&!line.isEmpty()); byte[] body=new byte[length]; int read=0; while(read<length){ int value=stream.read(body,read,length-read); if(value<0)throw new IllegalStateException("stdio MCP 响应数据不完整"); read+=value; } offerJson(new String(body,UTF_8)); } else offerJson(trimmed); } } catch(Exception ex){ stdoutFailure=ex; } }
    private void offerJson(String json){ try{ new JSONObject(json); responses.offer(json); } catch(Exception ignored){} }
    private static String readProtocolLine(InputStream input)throws Exception{ ByteArrayOutputStream bytes=new ByteArrayOutputStream(); int value; while((value=input.read())>=0){ if(value=='\n')break; if(value!='\r')bytes.write(value); if(bytes.size()>131072)throw new IllegalStateException("stdio MCP 单行响应过大"); } if(value<0&&bytes.size()==0)return null; return bytes.toString(UTF_8.name()); }
    private static boolean idsEqual(Object left, Object right) { if(left==null||left==JSONObject.NULL) return right==null||right==JSONObject.NULL; if(right==null||right==JSONObject.NULL) return false; return String.valueOf(left).equals(String.valueOf(right)); }
    void close(){try{writer.close();}catch(Exception ignored){} process.destroy(); try{if(!process.waitFor(800,TimeUnit.MILLISECONDS)) process.destroyForcibly();}catch(Exception ignored){}}
}


}
