package com.dorrono.app;

import android.content.Context;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class McpStdioRuntime {

    /**
     * androidSdkReady checks one file from each of these defaults. parseSdkPackages drops any name
     * not in this list.
     */
    private static final List<String> ANDROID_SDK_PACKAGES = Arrays.asList(
            "platform-tools", "platforms;android-35", "build-tools;35.0.0");
    /**
     * This order is the order of terminalShellOptions. Any stored value outside the list reads
     * back as "default".
     */
    private static final List<String> TERMINAL_SHELLS = Arrays.asList(
            "default", "sh", "ash", "bash", "zsh", "fish");
    /**
     * These fields are volatile so status readers on other threads see each write. They are set
     * one at a time, so a reader may see a new phase next to an old message.
     */
    private volatile String phase = "idle";
    private volatile String message = "尚未安装本机运行环境";
    private volatile int progress = 0;
    private volatile String currentItem = "";
    private volatile String lastOutput = "";
    private final Context context;
    private final File rootfsDir;
    private final File tempDir;

    private static final class CommandResult {
        final int exitCode;
        final String output;
        CommandResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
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
                "for t in java javac jar jarsigner keytool; do if [ -x /usr/lib/jvm/java-17-openjdk/bin/$t ]; then ln -sf /usr/lib/jvm/java-17-openjdk/bin/$t /usr/bin/$t; fi; done",
                "/", 30000, null, taskId);
        writeText(new File(rootfsDir, "etc/profile.d/dorrono-java17.sh"),
                "# 由米帆运行环境生成：把默认 Java 固定为 JDK 17（本机 PaX 限制下 JDK 21 无法启动）\n"
                        + "export JAVA_HOME=/usr/lib/jvm/java-17-openjdk\n"
                        + "export PATH=\"/usr/lib/jvm/java-17-openjdk/bin:$PATH\"\n");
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
    private CommandResult runApkInstall(java.util.List<String> packages, String taskId)
            throws Exception {
        java.util.List<String> mirrors = java.util.Arrays.asList(
                "https://mirrors.aliyun.com/alpine/v3.22",
                "https://mirrors.tuna.tsinghua.edu.cn/alpine/v3.22",
                "https://mirrors.ustc.edu.cn/alpine/v3.22",
                "https://dl-cdn.alpinelinux.org/alpine/v3.22");
        StringBuilder log = new StringBuilder();
        // The installed-package snapshot is taken once, before any mirror, so a success is
        // compared with the state before all attempts.
        java.util.Set<String> existing = readInstalledNames();
        CommandResult last = null;
        for (String mirror : mirrors) {
            checkCancelled(taskId);
            currentItem = new java.net.URL(mirror).getHost() + " · " + String.join("、", packages);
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
    private static java.util.List<String> parseSdkPackages(String json) {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            org.json.JSONArray arr = new org.json.JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < arr.length(); i++) {
                String name = arr.optString(i, "").trim();
                if (ANDROID_SDK_PACKAGES.contains(name) && !out.contains(name)) out.add(name);
            }
        } catch (Exception ignored) {
            // 设置异常按默认集合处理，不影响启动。
        }
        // A new list is returned because Arrays.asList is fixed-size and the constant is shared.
        return out.isEmpty() ? new java.util.ArrayList<>(ANDROID_SDK_PACKAGES) : out;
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
        return "/opt/android-sdk/cmdline-tools/latest/bin/sdkmanager";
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
    private void ensureAndroidSdk(java.util.List<String> sdkPackages, String taskId) throws Exception {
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
            CommandResult baseInstall = runApkInstall(java.util.Arrays.asList(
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
            File sdkArchive = new File(tempDir, "commandlinetools-linux-13114758.zip");
            downloadWithFallback(java.util.Arrays.asList(
                    "https://dl.google.com/android/repository/commandlinetools-linux-13114758_latest.zip",
                    "https://dl.google.com/android/repository/commandlinetools-linux-11076708_latest.zip",
                    "https://mirrors.cloud.tencent.com/AndroidSDK/commandlinetools-linux-13114758_latest.zip"),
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
    private CommandResult runSdkManagerInstall(java.util.List<String> sdkPackages, String taskId)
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

    private CommandResult runSdkManagerPackages(java.util.List<String> sdkPackages, String taskId)
            throws Exception {
        StringBuilder command = new StringBuilder();
        // Piping yes answers every sdkmanager prompt, including license questions not covered by
        // the written license files. Each package name is shell-quoted because names such as
        // "platforms;android-35" contain a semicolon, which the shell would otherwise take as a
        // command separator.
        command.append("yes | ").append(shellQuote(sdkManagerRuntimePath()));
        command.append(" --sdk_root=").append(shellQuote("/opt/android-sdk"));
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
                        + "export ANDROID_HOME=/opt/android-sdk\n"
                        + "export ANDROID_SDK_ROOT=/opt/android-sdk\n"
                        + "export ANDROID_USER_HOME=/root/.android\n"
                        + "export GRADLE_USER_HOME=/root/.gradle\n"
                        + "export JAVA_HOME=/usr/lib/jvm/java-17-openjdk\n"
                        + "export PATH=\"" + sdkBinPath() + ":/usr/lib/jvm/java-17-openjdk/bin:$PATH\"\n");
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
        return "/opt/android-sdk/cmdline-tools/latest/bin:"
                + "/opt/android-sdk/platform-tools";
    }

    /**
     * A working javac under the JDK 17 directory wins; otherwise any javac on PATH counts. Each
     * check starts a shell with a 20-second limit.
     */
    private boolean javaToolchainReady() {
        boolean onDisk = new File(rootfsDir, "usr/lib/jvm/java-17-openjdk/bin/javac").isFile()
                && canRun("/usr/lib/jvm/java-17-openjdk/bin/javac -version");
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
        return "export JAVA_HOME=/usr/lib/jvm/java-17-openjdk; "
                + "export PATH=/usr/lib/jvm/java-17-openjdk/bin:$PATH; ";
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
                    android.system.Os.chmod(file.getAbsolutePath(), 0755);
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
        env.add("PATH=" + sdkBinPath() + ":/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin");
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
        env.add("ANDROID_HOME=/opt/android-sdk");
        env.add("ANDROID_SDK_ROOT=/opt/android-sdk");
        env.add("ANDROID_USER_HOME=/root/.android");
        env.add("GRADLE_USER_HOME=/root/.gradle");
        // JAVA_HOME 仅在 JDK 17 存在时注入。
        if (new File(rootfsDir, "usr/lib/jvm/java-17-openjdk/bin/javac").exists()) {
            env.add("JAVA_HOME=/usr/lib/jvm/java-17-openjdk");
        }
        return env;
    }

}
