package com.dorrono.app;

import android.content.Context;
import android.os.Build;
import android.system.Os;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class McpStdioRuntime {
  private final Context context;
  private final File rootfsDir;
  private final File workspaceDir;
  private final java.util.Map<String, StringBuilder> managedLogs = new java.util.concurrent.ConcurrentHashMap<>();

  private volatile String phase = "idle";
  private volatile String message = "尚未安装本机运行环境";
  private volatile int progress = 0;
  private volatile String taskId = "";
  private volatile String taskType = "";
  private volatile String currentItem = "";
  private volatile boolean cancelRequested = false;
  private volatile Process activeTaskProcess = null;
  private volatile HttpURLConnection activeDownload = null;
  private volatile long toolchainProbeAt = 0L;
  private volatile long sizeProbeAt = 0L;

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
    taskId = java.util.UUID.randomUUID().toString();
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
    return java.util.Arrays.asList("default", "aliyun", "tencent", "tuna").contains(normalized) ? normalized : "default";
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
    return java.util.Arrays.asList("default", "npmmirror", "aliyun", "tencent").contains(normalized) ? normalized : "default";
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
      if (!process.waitFor(700, java.util.concurrent.TimeUnit.MILLISECONDS)) process.destroyForcibly();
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
          !part.matches("[A-Za-z0-9._ @()\\-\\u4e00-\\u9fff\\u3040-\\u30ff\\uac00-\\ud7af]+")) {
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
    if (result.isEmpty()) java.util.Collections.addAll(result, "python", "node", "java");
    return result;
  }

  private static List<String> parsePackageNames(String json) {
    List<String> result = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(json == null ? "[]" : json);
      for (int i = 0; i < array.length(); i++) {
        String package_ = array.optString(i, "").trim();
        // Names are trimmed, deduplicated, and must be 1 to 80 allowed characters; invalid entries
        // are dropped silently, and malformed JSON keeps only the names read so far.
        if (!package_.isEmpty() && package_.matches("[A-Za-z0-9+._-]{1,80}") && !result.contains(package_)) result.add(package_);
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
    if ((Os.lstat(source.getAbsolutePath()).st_mode & android.system.OsConstants.S_IFMT) == android.system.OsConstants.S_IFLNK) {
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
      if ((Os.lstat(file.getAbsolutePath()).st_mode & android.system.OsConstants.S_IFMT) == android.system.OsConstants.S_IFLNK) {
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
      return (Os.lstat(file.getAbsolutePath()).st_mode & android.system.OsConstants.S_IFMT) == android.system.OsConstants.S_IFLNK;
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

  private static final class TaskCancelledException extends Exception { }
}
