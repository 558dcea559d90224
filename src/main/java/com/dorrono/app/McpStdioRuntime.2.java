package com.dorrono.app;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class McpStdioRuntime {
    private final File workspaceDir;
    /**
     * Workspace I/O has its own thread so it does not queue behind long install tasks.
     */
    private final ExecutorService workspaceIoExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService installer = Executors.newSingleThreadExecutor();
    /**
     * Written by the installer thread and read by callers, so these fields are volatile.
     */
    private volatile int progress = 0;
    private volatile String currentItem = "";
    private volatile String lastOutput = "";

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
            String unique = id + "-" + java.util.UUID.randomUUID();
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
            File canonicalTarget = new File(workspaceDir, ".dorrono/plugins/" + id).getCanonicalFile();
            File canonicalRoot = new File(workspaceDir, ".dorrono/plugins").getCanonicalFile();
            // The separator suffix rejects the plugins root itself and sibling names that share
            // its prefix, such as "plugins-old".
            if (!canonicalTarget.getPath().startsWith(canonicalRoot.getPath() + File.separator)) {
                throw new SecurityException("插件目录无效");
            }
            deleteRecursively(canonicalTarget);
            return new JSONObject()
                .put("deleted", true)
                .put("id", id)
                .put("path", "/workspace/.dorrono/plugins/" + id)
                .toString();
        } catch (Exception e) {
            return errorJson(e);
        }
    }

    synchronized String workspaceListDirectory(String pathRaw) {
        try {
            // Normalizes to a workspace-relative path, for example "\workspace\a//b" becomes
            // "a/b".
            String path = String.valueOf(pathRaw == null ? "" : pathRaw)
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
            String content = String.valueOf(contentRaw == null ? "" : contentRaw);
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
    synchronized java.io.InputStream workspaceOpenInputStream(String pathRaw) throws Exception {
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
        java.io.InputStream input,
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
            File file = resolveWorkspaceFile(pathRaw, true);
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

    /**
     * Exit code and captured output of one shell or apk run.
     */
    private static final class CommandResult {
        final int exitCode;
        final String output;
        CommandResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /**
     * Thrown to end a task as cancelled rather than failed.
     */
    private static final class TaskCancelledException extends Exception {}
}
