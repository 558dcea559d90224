package com.dorrono.app;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs plugin installs and MCP servers inside a PRoot guest rooted at rootfsDir. The volatile
 * status fields are written by the worker thread and can be read by other threads without locking.
 */
final class McpStdioRuntime {
    private final Context context;
    private final File rootfsDir;
    private final File tempDir;
    private final File workspaceDir;
    private volatile String message = "尚未安装本机运行环境";
    private volatile int progress = 0;
    private volatile String currentItem = "";
    private volatile String lastOutput = "";
    private volatile Process activeTaskProcess;
    private volatile HttpURLConnection activeDownload;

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
     * exitCode is -1 when runShell gave up at its deadline.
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
            for (java.util.Iterator<String> keys = envObject.keys(); keys.hasNext(); ) {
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
            for (java.util.Iterator<String> it = envObject.keys(); it.hasNext();) {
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
        // The host working directory is always the workspace. cwd is a path inside the guest,
        // passed with -w.
        File shortCwd = workspaceDir;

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
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(shortCwd).redirectErrorStream(mergeErrorStream);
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
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(180_000);
        connection.setInstanceFollowRedirects(true);
        // Sends the request. A non-2xx status throws before the destination file is opened.
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) throw new IllegalStateException("rootfs 下载失败：HTTP " + status);
        // -1 when the server sends no length. Progress then stays where it was.
        long total = connection.getContentLengthLong();
        long started = System.currentTimeMillis();
        try {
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
}
