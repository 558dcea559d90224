package com.dorrono.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebControllerServer {
    public static final int PORT = 8080;
    private static final String TOKEN_COOKIE = "dorrono_controller_token=";

    private final Context context;
    private final AssetManager assets;
    private final File workspaceDir;
    private final MiraiDatabase database;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private volatile ServerSocket serverSocket;
    private volatile String error = "";
    private volatile String token = "";

    public WebControllerServer(Context context, MiraiDatabase database) {
        this.context = context.getApplicationContext();
        assets = this.context.getAssets();
        workspaceDir = new File(this.context.getFilesDir(), "mcp-runtime/workspace");
        this.database = database;
    }

    public synchronized boolean start() {
        if (serverSocket != null && !serverSocket.isClosed()) return true;
        try {
            error = "";
            token = randomToken();
            final ServerSocket listening = new ServerSocket(PORT);
            serverSocket = listening;
            workers.execute(() -> {
                while (!listening.isClosed()) {
                    try {
                        Socket socket = listening.accept();
                        try { socket.setSoTimeout(30_000); } catch (Exception ignored) {}
                        workers.execute(() -> serve(socket));
                    } catch (Exception exception) {
                        if (!listening.isClosed()) error = "控制器监听异常";
                    }
                }
            });
            return true;
        } catch (Exception exception) {
            error = "无法监听端口 " + PORT + "：" + exception.getMessage();
            closeSocket();
            return false;
        }
    }

    public synchronized void stop() {
        closeSocket();
        error = "";
    }

    public boolean isRunning() {
        final ServerSocket current = serverSocket;
        return current != null && !current.isClosed();
    }

    public String getError() {
        return error;
    }

    public String getToken() {
        return token;
    }

    private boolean authorized(HttpRequest request) {
        if (token.isEmpty()) return false;
        String candidate = queryValue(request.target, "token");
        if (candidate == null || candidate.isEmpty()) candidate = request.header("x-controller-token", "");
        if (candidate == null || candidate.isEmpty()) {
            final String authorizationHeader = request.header("authorization", "");
            if (authorizationHeader.startsWith("Bearer ")) candidate = authorizationHeader.substring(7).trim();
        }
        if (candidate == null || candidate.isEmpty()) {
            for (String item : request.header("cookie", "").split(";")) {
                final String cookie = item.trim();
                if (cookie.startsWith(TOKEN_COOKIE)) {
                    candidate = cookie.substring(TOKEN_COOKIE.length()).trim();
                    break;
                }
            }
        }
        return candidate != null
            && !candidate.isEmpty()
            && MessageDigest.isEqual(
                token.getBytes(StandardCharsets.UTF_8),
                candidate.getBytes(StandardCharsets.UTF_8)
            );
    }

    private static String randomToken() {
        final byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private void closeSocket() {
        final ServerSocket current = serverSocket;
        serverSocket = null;
        if (current != null) {
            try { current.close(); } catch (Exception ignored) {}
        }
    }

    private void serve(Socket socket) {
        try (
            InputStream input = new BufferedInputStream(socket.getInputStream());
            OutputStream output = new BufferedOutputStream(socket.getOutputStream())
        ) {
            final HttpRequest request;
            try {
                request = readRequest(input);
            } catch (NumberFormatException exception) {
                writeResponse(output, 400, "text/plain; charset=utf-8", "Invalid Content-Length".getBytes(StandardCharsets.UTF_8), false);
                return;
            }
            if (request == null) return;
            if (!"GET".equals(request.method)
                && !"HEAD".equals(request.method)
                && !"PUT".equals(request.method)
                && !"POST".equals(request.method)
                && !"DELETE".equals(request.method)) {
                writeResponse(output, 405, "text/plain; charset=utf-8", "Method Not Allowed".getBytes(StandardCharsets.UTF_8), false);
                return;
            }

            final String path = request.target.split("\\?", 2)[0];
            if ((path.startsWith("/api/") || path.startsWith("/workspace/")) && !authorized(request)) {
                writeResponse(output, 401, "text/plain; charset=utf-8", "Controller token required".getBytes(StandardCharsets.UTF_8), "HEAD".equals(request.method));
                return;
            }
            if (path.startsWith("/api/")) {
                try {
                    serveApi(output, request);
                } catch (Exception exception) {
                    // A malformed body is the client's fault; any other failure is the server's.
                    writeJson(output, exception instanceof JSONException ? 400 : 500,
                        new JSONObject().put("error", String.valueOf(exception.getMessage())).toString());
                }
                return;
            }
            if (path.startsWith("/workspace/")) {
                serveWorkspace(output, path, "HEAD".equals(request.method));
                return;
            }

            final String assetPath = resolveAsset(path);
            if (assetPath == null) {
                writeResponse(output, 400, "text/plain; charset=utf-8", "Invalid path".getBytes(StandardCharsets.UTF_8), "HEAD".equals(request.method));
                return;
            }
            final byte[] assetBytes;
            try (InputStream asset = assets.open(assetPath)) {
                assetBytes = readAll(asset);
            } catch (Exception exception) {
                writeResponse(output, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8), "HEAD".equals(request.method));
                return;
            }
            writeResponse(output, 200, mimeType(assetPath), assetBytes, "HEAD".equals(request.method));
        } catch (Exception ignored) {
        } finally {
            try { socket.close(); } catch (Exception ignored) {}
        }
    }
    private void serveApi(OutputStream output, HttpRequest request) throws Exception {
        final String target = request.target;
        final String path = target.split("\\?", 2)[0];
        if ("POST".equals(request.method) && "/api/model-proxy".equals(path)) {
            serveModelProxy(output, request);
            return;
        }
        if ("GET".equals(request.method) && "/api/storage".equals(path)) {
            writeJson(
                output,
                200,
                "1".equals(queryValue(target, "metadata"))
                    ? database.storageMetadataJson()
                    : database.storageSnapshotJson()
            );
            return;
        }
        if ("GET".equals(request.method) && "/api/storage/revision".equals(path)) {
            writeJson(output, 200, database.storageRevisionJson());
            return;
        }
        if ("POST".equals(request.method) && "/api/storage/import".equals(path)) {
            final JSONObject payload = new JSONObject(request.body != null ? request.body : "{}");
            final JSONObject items = payload.optJSONObject("items");
            if (items != null) {
                final Iterator<String> keys = items.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    if (items.optString(key, null) != null) database.importIfAbsent(key, items.optString(key));
                }
            }
            writeJson(output, 200, "{\"imported\":true}");
            return;
        }
        if ("POST".equals(request.method) && "/api/code/models/import".equals(path)) {
            final JSONObject payload = new JSONObject(request.body != null ? request.body : "{}");
            final JSONArray ids = payload.optJSONArray("ids");
            writeJson(output, 200, database.importCodeSystemModels(ids == null ? "[]" : ids.toString()));
            return;
        }
        if ("GET".equals(request.method) && "/api/data/chats".equals(path)) {
            writeJson(
                output,
                200,
                database.collectionPageJson(
                    "chats",
                    queryInt(target, "offset", 0),
                    queryInt(target, "limit", 40),
                    queryValue(target, "q")
                )
            );
            return;
        }
        if ("GET".equals(request.method) && "/api/data/agents".equals(path)) {
            writeJson(
                output,
                200,
                database.collectionPageJson(
                    "agents",
                    queryInt(target, "offset", 0),
                    queryInt(target, "limit", 40),
                    queryValue(target, "q")
                )
            );
            return;
        }
        if ("GET".equals(request.method) && "/api/data/skills".equals(path)) {
            writeJson(
                output,
                200,
                database.collectionPageJson(
                    "skills",
                    queryInt(target, "offset", 0),
                    queryInt(target, "limit", 40),
                    queryValue(target, "q")
                )
            );
            return;
        }
        if ("GET".equals(request.method) && path.startsWith("/api/data/skill/")) {
            final String skillId = URLDecoder.decode(path.substring("/api/data/skill/".length()), StandardCharsets.UTF_8.name());
            final String json = database.collectionItemJson("skills", skillId);
            writeJson(output, json == null ? 404 : 200, json == null
                ? "{\"error\":\"Skill not found\"}"
                : "{\"item\":" + json + "}");
            return;
        }
        if ("GET".equals(request.method) && "/api/data/code-sessions".equals(path)) {
            writeJson(
                output,
                200,
                database.collectionPageJson(
                    "codeSessions",
                    queryInt(target, "offset", 0),
                    queryInt(target, "limit", 40),
                    queryValue(target, "q")
                )
            );
            return;
        }
        if (path.startsWith("/api/data/code-session/")) {
            final String encoded = path.substring("/api/data/code-session/".length());
            final String sessionId = URLDecoder.decode(encoded, StandardCharsets.UTF_8.name());
            if ("GET".equals(request.method)
                && sessionId.contains("/messages/")
                && sessionId.endsWith("/process")) {
                final int messageIndex = sessionId.indexOf("/messages/");
                final String messageId = sessionId.substring(
                    messageIndex + "/messages/".length(),
                    sessionId.length() - "/process".length()
                );
                final String itemIdToLoad = sessionId.substring(0, messageIndex);
                final String process = database.codeSessionMessageProcessJson(itemIdToLoad, messageId);
                writeJson(
                    output,
                    process == null ? 404 : 200,
                    process == null
                        ? "{\"error\":\"Code message process not found\"}"
                        : "{\"item\":" + process + "}"
                );
                return;
            }
            if ("GET".equals(request.method) && sessionId.endsWith("/messages")) {
                final String messageSessionId = sessionId.substring(0, sessionId.length() - "/messages".length());
                writeJson(
                    output,
                    200,
                    database.codeSessionMessagePageJson(
                        messageSessionId,
                        queryInt(target, "before", -1),
                        queryInt(target, "limit", 30)
                    )
                );
                return;
            }
            if ("GET".equals(request.method)) {
                final String item = "1".equals(queryValue(target, "summary"))
                    ? database.codeSessionSummaryJson(sessionId)
                    : database.collectionItemJson("codeSessions", sessionId);
                writeJson(output, item == null ? 404 : 200, item == null
                    ? "{\"error\":\"Code session not found\"}"
                    : "{\"item\":" + item + "}");
            } else if ("PUT".equals(request.method)) {
                final JSONObject payload = new JSONObject(request.body == null ? "{}" : request.body);
                final JSONObject item = payload.optJSONObject("item");
                if (item == null || !sessionId.equals(item.optString("id"))) {
                    writeJson(output, 400, "{\"error\":\"Code session item id mismatch\"}");
                    return;
                }
                database.upsertArrayItem("dorrono.codeSessions", item.toString());
                writeJson(output, 200, "{\"saved\":true}");
            } else if ("DELETE".equals(request.method)) {
                database.deleteArrayItem("dorrono.codeSessions", sessionId);
                writeJson(output, 200, "{\"removed\":true}");
            } else {
                writeJson(output, 405, "{\"error\":\"Method not allowed\"}");
            }
            return;
        }
        if ("GET".equals(request.method) && path.startsWith("/api/data/chat/")) {
            final String encoded = path.substring("/api/data/chat/".length());
            final String chatId = URLDecoder.decode(encoded, StandardCharsets.UTF_8.name());
            if (chatId.endsWith("/messages")) {
                final String realChatId = chatId.substring(0, chatId.length() - "/messages".length());
                writeJson(
                    output,
                    200,
                    database.messagePageJson(
                        realChatId,
                        queryInt(target, "before", -1),
                        queryInt(target, "limit", 40)
                    )
                );
            } else {
                final String item = database.chatJson(chatId);
                writeJson(output, item == null ? 404 : 200, item == null
                    ? "{\"error\":\"Chat not found\"}"
                    : "{\"item\":" + item + "}");
            }
            return;
        }
        if (path.startsWith("/api/collection/")) {
            final String rawCollection = path.substring("/api/collection/".length());
            final int itemSeparator = rawCollection.indexOf("/item/");
            if (itemSeparator > 0) {
                final String key = URLDecoder.decode(
                    rawCollection.substring(0, itemSeparator),
                    StandardCharsets.UTF_8.name()
                );
                final String itemId = URLDecoder.decode(
                    rawCollection.substring(itemSeparator + "/item/".length()),
                    StandardCharsets.UTF_8.name()
                );
                if (!MiraiDatabase.isProtectedCollectionKey(key) || itemId.isEmpty()) {
                    writeJson(output, 400, "{\"error\":\"Invalid protected collection item\"}");
                    return;
                }
                if ("PUT".equals(request.method)) {
                    final JSONObject payload = new JSONObject(request.body == null ? "{}" : request.body);
                    final JSONObject item = payload.optJSONObject("item");
                    if (item == null || !itemId.equals(item.optString("id"))) {
                        writeJson(output, 400, "{\"error\":\"Collection item id mismatch\"}");
                        return;
                    }
                    database.upsertArrayItem(key, item.toString());
                    writeJson(output, 200, "{\"saved\":true}");
                } else if ("DELETE".equals(request.method)) {
                    database.deleteArrayItem(key, itemId);
                    writeJson(output, 200, "{\"removed\":true}");
                } else {
                    writeJson(output, 405, "{\"error\":\"Method not allowed\"}");
                }
                return;
            }
            final boolean mutateRequest = rawCollection.endsWith("/mutate");
            final String key = URLDecoder.decode(
                mutateRequest
                    ? rawCollection.substring(0, rawCollection.length() - "/mutate".length())
                    : rawCollection,
                StandardCharsets.UTF_8.name()
            );
            if (!MiraiDatabase.isProtectedCollectionKey(key)) {
                writeJson(output, 400, "{\"error\":\"Unsupported protected collection\"}");
                return;
            }
            if (mutateRequest && "POST".equals(request.method)) {
                final JSONObject payload = new JSONObject(request.body == null ? "{}" : request.body);
                final long revision = database.mutateArrayItemsCas(
                    key,
                    String.valueOf(payload.optJSONArray("upserts") == null
                        ? new JSONArray()
                        : payload.optJSONArray("upserts")),
                    String.valueOf(payload.optJSONArray("deleteIds") == null
                        ? new JSONArray()
                        : payload.optJSONArray("deleteIds")),
                    -1L
                );
                writeJson(
                    output,
                    200,
                    new JSONObject().put("saved", true).put("revision", revision).toString()
                );
            } else if (!mutateRequest && "DELETE".equals(request.method)) {
                database.clearProtectedCollection(key);
                writeJson(output, 200, "{\"cleared\":true}");
            } else {
                writeJson(output, 405, "{\"error\":\"Method not allowed\"}");
            }
            return;
        }
        if (path.startsWith("/api/storage/")) {
            final String key = URLDecoder.decode(path.substring("/api/storage/".length()), StandardCharsets.UTF_8.name());
            if (key.isEmpty()) {
                writeJson(output, 400, "{\"error\":\"Storage key is required\"}");
                return;
            }
            if ("GET".equals(request.method)) {
                final String value = database.get(key);
                writeJson(output, value == null ? 404 : 200, value == null
                    ? "{\"error\":\"Storage key not found\"}"
                    : new JSONObject().put("jsonValue", value).put("size", value.getBytes(StandardCharsets.UTF_8).length).toString());
            } else if ("PUT".equals(request.method)) {
                if (MiraiDatabase.isProtectedCollectionKey(key)) {
                    writeJson(output, 409, "{\"error\":\"Protected collection requires collection API\"}");
                    return;
                }
                final JSONObject payload = new JSONObject(request.body == null ? "{}" : request.body);
                final String value = payload.optString("jsonValue", null);
                if (value == null) {
                    writeJson(output, 400, "{\"error\":\"jsonValue must be a string\"}");
                    return;
                }
                database.put(key, value);
                writeJson(output, 200, "{\"saved\":true}");
            } else if ("DELETE".equals(request.method)) {
                if (MiraiDatabase.isProtectedCollectionKey(key)) {
                    writeJson(output, 409, "{\"error\":\"Protected collection requires collection API\"}");
                    return;
                }
                database.remove(key);
                writeJson(output, 200, "{\"removed\":true}");
            } else {
                writeJson(output, 405, "{\"error\":\"Method not allowed\"}");
            }
            return;
        }
        writeJson(output, 404, "{\"error\":\"API endpoint not found\"}");
    }

    private void serveModelProxy(OutputStream output, HttpRequest request) throws Exception {
        HttpURLConnection connection = null;
        boolean streaming = false;
        try {
            final URL target = new URL(queryValue(request.target, "target"));
            if (!"http".equalsIgnoreCase(target.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol())) {
                throw new IllegalArgumentException("模型地址必须使用 HTTP 或 HTTPS");
            }
            connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30_000);
            connection.setReadTimeout(10 * 60_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", request.header("content-type", "application/json"));
            connection.setRequestProperty("Accept", request.header("accept", "text/event-stream, application/json"));
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Forward only the credential and API-version headers the upstream model service needs.
            for (String header : new String[]{"authorization", "x-api-key", "anthropic-version", "anthropic-beta"}) {
                final String value = request.header(header, "");
                if (!value.isEmpty()) connection.setRequestProperty(header, value);
            }
            try (OutputStream upload = connection.getOutputStream()) {
                upload.write((request.body != null ? request.body : "").getBytes(StandardCharsets.UTF_8));
            }
            final int status = connection.getResponseCode();
            final InputStream upstream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            final String contentType = connection.getContentType();
            streaming = true;
            writeStreamingResponse(
                output,
                status,
                contentType == null ? "application/json; charset=utf-8" : contentType,
                upstream
            );
        } catch (Exception exception) {
            // Once the streamed response has begun, a second response would corrupt its body.
            if (!streaming) writeJson(output, 502, new JSONObject().put("error", "模型代理请求失败：" + exception.getMessage()).toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private int queryInt(String target, String key, int fallback) {
        try {
            return Integer.parseInt(queryValue(target, key));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private String queryValue(String target, String key) {
        try {
            final String query = target.split("\\?", 2).length > 1 ? target.split("\\?", 2)[1] : "";
            for (String pair : query.split("&")) {
                final String[] parts = pair.split("=", 2);
                if (parts.length > 0 && key.equals(URLDecoder.decode(parts[0], StandardCharsets.UTF_8.name()))) {
                    return parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8.name()) : "";
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    private void writeJson(OutputStream output, int status, String body) throws Exception {
        writeResponse(output, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), false);
    }

    private void serveWorkspace(OutputStream output, String requestPath, boolean headOnly) throws Exception {
        final String encoded = requestPath.substring("/workspace/".length());
        final String decoded = URLDecoder.decode(encoded, StandardCharsets.UTF_8.name()).replace('\\', '/');
        if (decoded.isEmpty() || decoded.contains("..") || decoded.indexOf('\u0000') >= 0) {
            writeResponse(output, 400, "text/plain; charset=utf-8", "Invalid workspace path".getBytes(StandardCharsets.UTF_8), headOnly);
            return;
        }
        final File file = new File(workspaceDir, decoded);
        final String root = workspaceDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(root) || !file.isFile() || file.length() > 8L * 1024 * 1024) {
            writeResponse(output, 404, "text/plain; charset=utf-8", "Workspace file not found".getBytes(StandardCharsets.UTF_8), headOnly);
            return;
        }
        final byte[] bytes;
        try (InputStream input = new FileInputStream(file)) {
            bytes = readAll(input);
        }
        writeResponse(output, 200, mimeType(file.getName()), bytes, headOnly);
    }

    private HttpRequest readRequest(InputStream input) throws Exception {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final StringBuilder headerText = new StringBuilder();
        int value;
        for (int index = 0; index < 16 * 1024 && (value = input.read()) >= 0; index++) {
            buffer.write(value);
            headerText.append((char) value);
            if (headerText.length() >= 4 && "\r\n\r\n".equals(headerText.substring(headerText.length() - 4))) {
                break;
            }
        }
        final String headers = buffer.toString(StandardCharsets.UTF_8.name());
        final String[] lines = headers.split("\\r?\\n");
        if (lines.length == 0 || lines[0].trim().isEmpty()) return null;
        final String[] parts = lines[0].trim().split("\\s+");
        if (parts.length < 2) return null;
        final Map<String, String> requestHeaders = new HashMap<>();
        int contentLength = 0;
        for (int index = 1; index < lines.length; index++) {
            final String line = lines[index];
            final int separator = line.indexOf(':');
            if (separator <= 0) continue;
            final String name = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            final String requestValue = line.substring(separator + 1).trim();
            requestHeaders.put(name, requestValue);
            if ("content-length".equals(name)) contentLength = Math.max(0, Math.min(4 * 1024 * 1024, Integer.parseInt(requestValue)));
        }
        final byte[] bodyBytes = new byte[contentLength];
        int readTotal = 0;
        while (readTotal < contentLength) {
            final int read = input.read(bodyBytes, readTotal, contentLength - readTotal);
            if (read < 0) break;
            readTotal += read;
        }
        return new HttpRequest(parts[0], parts[1], new String(bodyBytes, 0, readTotal, StandardCharsets.UTF_8), requestHeaders);
    }

    private String resolveAsset(String requestPath) throws Exception {
        String path = URLDecoder.decode(requestPath == null ? "/" : requestPath, StandardCharsets.UTF_8.name()).replace('\\', '/');
        if (path.contains("..") || path.indexOf('\u0000') >= 0) return null;
        while (path.startsWith("/")) path = path.substring(1);
        if (path.isEmpty()) return "app/index.html";
        final String candidate = path.startsWith("app/") ? path : "app/" + path;
        // Routes under pages/ and paths without a file extension fall back to the app entry page.
        if (path.startsWith("pages/") || !hasExtension(path)) return "app/index.html";
        return candidate;
    }

    private boolean hasExtension(String path) {
        final int slash = path.lastIndexOf('/');
        final int dot = path.lastIndexOf('.');
        return dot > slash;
    }

    private byte[] readAll(InputStream input) throws Exception {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
        return output.toByteArray();
    }

    private void writeResponse(OutputStream output, int status, String contentType, byte[] body, boolean headOnly) throws Exception {
        final String headers = "HTTP/1.1 " + status + " " + responseReason(status) + "\r\n"
            + "Content-Type: " + contentType + "\r\n"
            + "Content-Length: " + body.length + "\r\n"
            + "Cache-Control: no-cache\r\n"
            + "Connection: close\r\n\r\n";
        output.write(headers.getBytes(StandardCharsets.US_ASCII));
        if (!headOnly) output.write(body);
        output.flush();
    }

    private void writeStreamingResponse(
        OutputStream output,
        int status,
        String contentType,
        InputStream body
    ) throws Exception {
        final String headers = "HTTP/1.1 " + status + " " + responseReason(status) + "\r\n"
            + "Content-Type: " + contentType + "\r\n"
            + "Cache-Control: no-cache\r\n"
            + "Connection: close\r\n\r\n";
        output.write(headers.getBytes(StandardCharsets.US_ASCII));
        if (body != null) {
            try (InputStream input = body) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                    output.flush();
                }
            }
        }
        output.flush();
    }

    private String responseReason(int status) {
        if (status >= 200 && status < 300) return "OK";
        if (status == 404) return "Not Found";
        if (status == 405) return "Method Not Allowed";
        if (status >= 500) return "Bad Gateway";
        return "Bad Request";
    }

    private String mimeType(String path) {
        final String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        if (lower.endsWith(".js")) return "text/javascript; charset=utf-8";
        if (lower.endsWith(".css")) return "text/css; charset=utf-8";
        if (lower.endsWith(".json")) return "application/json; charset=utf-8";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".woff2")) return "font/woff2";
        if (lower.endsWith(".mjs")) return "text/javascript; charset=utf-8";
        return "application/octet-stream";
    }

    private static final class HttpRequest {
        final String method;
        final String target;
        final String body;
        final Map<String, String> headers;

        HttpRequest(String method, String target, String body, Map<String, String> headers) {
            this.method = method;
            this.target = target;
            this.body = body;
            this.headers = headers;
        }

        String header(String name, String fallback) {
            final String value = headers.get(name.toLowerCase(Locale.ROOT));
            return value == null || value.isEmpty() ? fallback : value;
        }
    }
}
