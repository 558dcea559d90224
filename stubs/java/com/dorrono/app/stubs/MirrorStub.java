// Stand-in for the fixed HTTPS hosts the app downloads from and pushes to, on 127.0.0.1:443 with a
// self-signed certificate (stubs/mirror/setup.sh makes it, the hosts file and the truststore).
// It serves, by path: the stand-in Alpine rootfs tarball at the minirootfs path for both
// architectures; the apk stand-in's repositories (indexes and payloads, stubs/rootfs/build.sh) under
// /alpine/ from APK_REPO; a command-line tools zip holding the sdkmanager stand-in; and Git's smart
// HTTP for github.com and gitee.com through `git http-backend` over REPOS/<host>/<owner>/<repo>,
// taking only the Basic authorization whose password is the token it was started with.
// Run: java stubs/java/com/dorrono/app/stubs/MirrorStub.java KEYSTORE PASSWORD ROOTFS_TGZ SDKMANAGER REPOS TOKEN APK_REPO [BYTES_PER_SECOND]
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MirrorStub {
    private final File rootfs;
    private final byte[] toolsZip;
    private final File repos;
    private final File apkRepo;
    private final String token;
    private final long bytesPerSecond;

    private MirrorStub(File rootfs, File sdkmanager, File repos, String token, File apkRepo, long bytesPerSecond) throws Exception {
        this.rootfs = rootfs;
        this.repos = repos;
        this.apkRepo = apkRepo;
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
                args.length > 7 ? Long.parseLong(args[7]) : 8L * 1024 * 1024);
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
                File file = new File(apkRepo, path.substring("/alpine/".length()));
                try (InputStream in = new FileInputStream(file)) {
                    send(exchange, 200, "application/octet-stream", in, file.length());
                }
            } else if (path.matches(".*/commandlinetools-linux-[0-9]+_latest\\.zip")) {
                send(exchange, 200, "application/zip", new java.io.ByteArrayInputStream(toolsZip), toolsZip.length);
            } else if (host.equals("github.com") || host.equals("gitee.com")) {
                git(exchange, host);
            } else {
                byte[] body = "Not Found".getBytes(StandardCharsets.UTF_8);
                send(exchange, 404, "text/plain", new java.io.ByteArrayInputStream(body), body.length);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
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
