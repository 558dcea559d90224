// Stand-in for the fixed HTTPS hosts the app downloads from and pushes to, on 127.0.0.1:443 with a
// self-signed certificate (stubs/mirror/setup.sh makes it, the hosts file and the truststore).
// It serves, by path: the stand-in Alpine rootfs tarball at the minirootfs path for both
// architectures; the apk stand-in's repositories (indexes and payloads, stubs/rootfs/build.sh) under
// /alpine/ from APK_REPO; a command-line tools zip holding the sdkmanager stand-in; and Git's smart
// HTTP for github.com and gitee.com through `git http-backend` over REPOS/<host>/<owner>/<repo>,
// taking only the Basic authorization whose password is the token it was started with. From
// PACKAGES (stubs/mirror/setup.sh's folder) it serves a PyPI "simple" index (PEP 503) of the wheels
// in PACKAGES/wheels for every index in PACKAGES/pip-indexes (files under /packages/), and npm
// registry metadata and tarballs of the packages in PACKAGES/npm (*.tgz, as `npm pack` makes them)
// for every registry in PACKAGES/npm-registries; it reads the folders on each request and answers
// 404 for what they lack.
// Run: java stubs/java/com/dorrono/app/stubs/MirrorStub.java KEYSTORE PASSWORD ROOTFS_TGZ SDKMANAGER REPOS TOKEN APK_REPO PACKAGES [BYTES_PER_SECOND]
package com.dorrono.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MirrorStub {
    private final File rootfs;
    private final byte[] toolsZip;
    private final File repos;
    private final File apkRepo;
    private final File packages;
    private final List<URI> pipIndexes;
    private final List<URI> npmRegistries;
    private final String token;
    private final long bytesPerSecond;

    private MirrorStub(File rootfs, File sdkmanager, File repos, String token, File apkRepo, File packages, long bytesPerSecond)
            throws Exception {
        this.rootfs = rootfs;
        this.repos = repos;
        this.apkRepo = apkRepo;
        this.packages = packages;
        pipIndexes = urls(new File(packages, "pip-indexes"));
        npmRegistries = urls(new File(packages, "npm-registries"));
        this.token = token;
        this.bytesPerSecond = bytesPerSecond;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("cmdline-tools/bin/sdkmanager"));
            out.write(Files.readAllBytes(sdkmanager.toPath()));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("cmdline-tools/source.properties"));
            out.write("Pkg.Revision=19.0\nPkg.Path=cmdline-tools;latest\n".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        toolsZip = zip.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        MirrorStub stub = new MirrorStub(new File(args[2]), new File(args[3]), new File(args[4]), args[5], new File(args[6]),
                new File(args[7]), args.length > 8 ? Long.parseLong(args[8]) : 8L * 1024 * 1024);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("mirror stand-in: https://127.0.0.1:443");
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            if (path.matches("/alpine/v[0-9.]+/releases/(x86_64|aarch64)/alpine-minirootfs-[0-9.]+-(x86_64|aarch64)\\.tar\\.gz")) {
                try (InputStream in = new FileInputStream(rootfs)) {
                    send(exchange, 200, "application/gzip", in, rootfs.length());
                }
            } else if (path.matches("/alpine/v[0-9.]+/(main|community)/(x86_64|aarch64)/[A-Za-z0-9._+-]+")
                    && new File(apkRepo, path.substring("/alpine/".length())).isFile()) {
                sendFile(exchange, "application/octet-stream", new File(apkRepo, path.substring("/alpine/".length())));
            } else if (path.matches(".*/commandlinetools-linux-[0-9]+_latest\\.zip")) {
                send(exchange, 200, "application/zip", new java.io.ByteArrayInputStream(toolsZip), toolsZip.length);
            } else if (host.equals("github.com") || host.equals("gitee.com")) {
                git(exchange, host);
            } else if (!pip(exchange, host, path) && !npm(exchange, host, path)) {
                sendText(exchange, 404, "text/plain", "Not Found");
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private static List<URI> urls(File list) throws Exception {
        List<URI> urls = new ArrayList<>();
        for (String line : Files.readAllLines(list.toPath())) if (!line.isBlank()) urls.add(URI.create(line.trim()));
        return urls;
    }

    /** PEP 503: a page of links to a project's wheels, under each pip index of this host; the wheels under /packages/. */
    private boolean pip(HttpExchange exchange, String host, String path) throws Exception {
        File wheels = new File(packages, "wheels");
        for (URI index : pipIndexes) {
            if (!index.getHost().equals(host)) continue;
            if (path.matches("/packages/[A-Za-z0-9._+-]+\\.whl")) {
                File wheel = new File(wheels, path.substring("/packages/".length()));
                if (!wheel.isFile()) return false;
                sendFile(exchange, "application/octet-stream", wheel);
                return true;
            }
            String base = index.getPath().replaceFirst("/?$", "/");
            if (!path.startsWith(base)) continue;
            String project = normalize(path.substring(base.length()).replaceFirst("/$", ""));
            StringBuilder page = new StringBuilder();
            File[] files = wheels.listFiles();
            Arrays.sort(files);
            for (File wheel : files) {
                if (!wheel.getName().endsWith(".whl") || !normalize(wheel.getName().split("-")[0]).equals(project)) continue;
                page.append("<a href=\"/packages/").append(wheel.getName()).append("#sha256=")
                        .append(hex(digest("SHA-256", wheel))).append("\">").append(wheel.getName()).append("</a><br>\n");
            }
            if (page.length() == 0) return false;
            sendText(exchange, 200, "text/html", "<!DOCTYPE html>\n<html><body>\n" + page + "</body></html>\n");
            return true;
        }
        return false;
    }

    private static String normalize(String name) {
        return name.toLowerCase().replaceAll("[-_.]+", "-");
    }

    /** npm registry: a package's metadata (every version in the folder) and its tarballs, under each registry of this host. */
    private boolean npm(HttpExchange exchange, String host, String path) throws Exception {
        for (URI registry : npmRegistries) {
            if (!registry.getHost().equals(host) || !path.startsWith(registry.getPath())) continue;
            String rest = path.substring(registry.getPath().length());
            File folder = new File(packages, "npm");
            if (rest.contains("/-/")) {
                File tarball = new File(folder, rest.substring(rest.lastIndexOf("/-/") + 3));
                if (!tarball.isFile() || !tarball.getParentFile().equals(folder)) return false;
                sendFile(exchange, "application/octet-stream", tarball);
                return true;
            }
            StringBuilder versions = new StringBuilder();
            String latest = null;
            File[] files = folder.listFiles();
            Arrays.sort(files);
            for (File tarball : files) {
                if (!tarball.getName().endsWith(".tgz")) continue;
                String manifest = packageJson(tarball).trim();
                if (!rest.equals(field(manifest, "name"))) continue;
                String version = field(manifest, "version");
                if (latest == null || compareVersions(version, latest) > 0) latest = version;
                byte[] bytes = Files.readAllBytes(tarball.toPath());
                versions.append(versions.length() == 0 ? "" : ",").append('"').append(version).append("\":")
                        .append(manifest, 0, manifest.lastIndexOf('}'))
                        .append(",\"dist\":{\"tarball\":\"https://").append(host).append(registry.getPath()).append(rest)
                        .append("/-/").append(tarball.getName()).append("\",\"shasum\":\"").append(hex(digest("SHA-1", bytes)))
                        .append("\",\"integrity\":\"sha512-").append(Base64.getEncoder().encodeToString(digest("SHA-512", bytes)))
                        .append("\"}}");
            }
            if (latest == null) return false;
            // The package document holds only name, dist-tags.latest and versions, each version's
            // dist giving tarball, shasum and integrity; the public npm registry's document also
            // carries fields such as _id and time.
            sendText(exchange, 200, "application/json", "{\"name\":\"" + rest + "\",\"dist-tags\":{\"latest\":\"" + latest
                    + "\"},\"versions\":{" + versions + "}}");
            return true;
        }
        return false;
    }

    /** package/package.json from an npm tarball (gzip'd tar). */
    private static String packageJson(File tarball) throws Exception {
        try (InputStream in = new GZIPInputStream(new FileInputStream(tarball))) {
            byte[] header = new byte[512];
            while (in.readNBytes(header, 0, 512) == 512 && header[0] != 0) {
                String name = new String(header, 0, 100, StandardCharsets.UTF_8).replace("\0", "");
                long size = Long.parseLong(new String(header, 124, 12, StandardCharsets.US_ASCII).replace("\0", "").trim(), 8);
                byte[] data = in.readNBytes((int) ((size + 511) / 512 * 512));
                if (name.matches("(\\./)?[^/]+/package\\.json")) return new String(data, 0, (int) size, StandardCharsets.UTF_8);
            }
        }
        return "{}";
    }

    /** The first string value of key in a JSON text (package.json's own name and version come first). */
    private static String field(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * An extra segment wins a tie, so 1.0.0-beta ranks above 1.0.0 and can become latest, unlike
     * the semver order npm uses, which puts a prerelease below its release.
     */
    private static int compareVersions(String a, String b) {
        String[] left = a.split("[.-]");
        String[] right = b.split("[.-]");
        for (int index = 0; index < Math.min(left.length, right.length); index++) {
            int order = left[index].matches("\\d+") && right[index].matches("\\d+")
                    ? Long.compare(Long.parseLong(left[index]), Long.parseLong(right[index])) : left[index].compareTo(right[index]);
            if (order != 0) return order;
        }
        return left.length - right.length;
    }

    private static byte[] digest(String algorithm, File file) throws Exception {
        return digest(algorithm, Files.readAllBytes(file.toPath()));
    }

    private static byte[] digest(String algorithm, byte[] bytes) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte item : bytes) text.append(String.format("%02x", item));
        return text.toString();
    }

    private void sendFile(HttpExchange exchange, String type, File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            send(exchange, 200, type, in, file.length());
        }
    }

    private void sendText(HttpExchange exchange, int status, String type, String text) throws Exception {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        send(exchange, status, type, new java.io.ByteArrayInputStream(body), body.length);
    }

    /** Streams the body at the configured rate, as a remote mirror would. */
    private void send(HttpExchange exchange, int status, String type, InputStream body, long length) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, length);
        byte[] block = new byte[64 * 1024];
        long started = System.nanoTime();
        long sent = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int read; (read = body.read(block)) > 0; ) {
                out.write(block, 0, read);
                sent += read;
                long due = sent * 1_000_000_000L / bytesPerSecond - (System.nanoTime() - started);
                if (due > 0) Thread.sleep(due / 1_000_000, (int) (due % 1_000_000));
            }
        }
    }

    private void git(HttpExchange exchange, String host) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String password = null;
        if (auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            password = pair.substring(pair.indexOf(':') + 1);
        }
        if (!token.equals(password)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"git\"");
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        byte[] input = exchange.getRequestBody().readAllBytes();
        ProcessBuilder builder = new ProcessBuilder("git", "http-backend");
        Map<String, String> env = builder.environment();
        env.put("GIT_PROJECT_ROOT", new File(repos, host).getAbsolutePath());
        env.put("GIT_HTTP_EXPORT_ALL", "1");
        env.put("REMOTE_USER", "token");
        env.put("REQUEST_METHOD", exchange.getRequestMethod());
        env.put("PATH_INFO", exchange.getRequestURI().getPath());
        env.put("QUERY_STRING", exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
        env.put("CONTENT_LENGTH", String.valueOf(input.length));
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null) env.put("CONTENT_TYPE", type);
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null) env.put("HTTP_CONTENT_ENCODING", encoding);
        String protocol = exchange.getRequestHeaders().getFirst("Git-Protocol");
        if (protocol != null) env.put("GIT_PROTOCOL", protocol);
        Process process = builder.start();
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input);
        }
        byte[] output = process.getInputStream().readAllBytes();
        process.waitFor();
        int split = indexOf(output, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        int skip = 4;
        if (split < 0) {
            split = indexOf(output, "\n\n".getBytes(StandardCharsets.US_ASCII));
            skip = 2;
        }
        int status = 200;
        for (String line : new String(output, 0, Math.max(0, split), StandardCharsets.ISO_8859_1).split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Status")) status = Integer.parseInt(value.split(" ")[0]);
            else exchange.getResponseHeaders().add(name, value);
        }
        int start = split < 0 ? output.length : split + skip;
        exchange.sendResponseHeaders(status, output.length - start == 0 ? -1 : output.length - start);
        if (output.length > start) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(output, start, output.length - start);
            }
        }
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
