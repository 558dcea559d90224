package com.dorrono.app;

import android.content.Context;
import android.util.Base64;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class McpStdioRuntime {
    private final Context context;

    private static final class CommandResult {
        final int exitCode;
        final String output;
        CommandResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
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
            final String action_arg = "fetch".equals(action) ? "fetch --prune origin"
                    : "pull".equals(action) ? "pull --ff-only --no-rebase origin " + shellQuote(branch)
                    : "push --set-upstream origin " + shellQuote("HEAD:refs/heads/" + branch);
            final String syncCommand = "IFS= read -r auth; export GIT_TERMINAL_PROMPT=0 GIT_CONFIG_COUNT=5; export GIT_CONFIG_KEY_0=http.extraHeader GIT_CONFIG_VALUE_0=''; "
                    + "export GIT_CONFIG_KEY_1=" + shellQuote("http." + remote + ".extraHeader") + " GIT_CONFIG_VALUE_1=\"$auth\"; "
                    + "export GIT_CONFIG_KEY_2=http.followRedirects GIT_CONFIG_VALUE_2=false; "
                    + "export GIT_CONFIG_KEY_3=credential.helper GIT_CONFIG_VALUE_3=''; "
                    + "export GIT_CONFIG_KEY_4=http.sslVerify GIT_CONFIG_VALUE_4=true; "
                    + "unset auth; git " + action_arg;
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
            final List<String> immediate = new ArrayList<>();
            for (int index = 0; index < args.length(); index++) {
                final String value = args.optString(index, "");
                if (value.length() > 240 || value.contains("\0") || value.contains("\n") || value.contains("\r")
                        || value.contains("..")) throw new IllegalArgumentException("命令参数无效");
                immediate.add(value);
            }
            if ("git".equals(toolName)) {
                if (writableTool) {
                    assertControlledGitWrite(immediate);
                } else {
                final String subcommand = immediate.isEmpty() ? "" : immediate.get(0);
                if (!Arrays.asList("status", "log", "diff", "show", "branch", "remote", "rev-parse", "ls-files").contains(subcommand)
                        && !isControlledGitIdentityRead(immediate))
                    throw new IllegalArgumentException("git 仅允许只读子命令");
                }
            } else if (writableTool) {
                throw new IllegalArgumentException("受控终端仅允许 git 的初始化与本地身份写操作");
            }
            if (!writableTool) assertReadOnlyArguments(toolName, immediate);
            final String cwd = normalizeWorkspaceCwd(cwdInput);
            final StringBuilder command = new StringBuilder(shellQuote(toolName));
            if ("git".equals(toolName)) command.append(" -c core.quotepath=false");
            for (final String value : immediate) command.append(' ').append(shellQuote(value));
            final long bounded = Math.max(100L, Math.min(timeoutMs <= 0 ? 10_000L : timeoutMs, 30_000L));
            final CommandResult result = runShell(command.toString(), cwd, bounded, null);
            return new JSONObject().put("command", toolName).put("cwd", cwd)
                    .put("exitCode", result.exitCode)
                    .put("timedOut", result.exitCode == -1)
                    .put("output", tail(result.output, 128 * 1024)).toString();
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

}
