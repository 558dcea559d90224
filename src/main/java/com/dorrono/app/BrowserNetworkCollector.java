/*
 * Keeps a bounded, in-memory list of network records for an embedded WebView and fills them in
 * from several sources. The script built by injectionScript wraps the page's networking calls and
 * prints each finished record as one JSON line after MARKER through console.log.
 * consumeConsoleMessage splits that text into lines, and acceptPageRecord adds the session prefix
 * to each id and stores the record. Java-side layers add records through add and fill fields later
 * through reconcileTiming, patchNavigationTiming, patchCookieSnapshot, patchByUrl and
 * attachBrowserHeaders. intern enforces the count cap and the total-size cap, and every
 * non-private method that reads or changes the stored records holds the instance lock.
 */
package com.dorrono.app;

import android.util.Log;
import android.webkit.WebView;

import java.net.URL;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

// 在内置浏览器里注入一段 JS，把页面的 fetch/XMLHttpRequest/sendBeacon/WebSocket/EventSource
// 包一层，每捕获一条记录就经由带 MARKER 的控制台消息送回 Java 侧。
// 被包的调用语义原样透传，只在它们前后各加一条记录。
//
// 这一层覆盖不到的流量，由 WebView 拦截层与 Resource Timing 补记。
final class BrowserNetworkCollector {

    /**
     * Prefix for the side channel that carries script errors, which parseConsoleMessage reads.
     * injectionScript builds this text into the page script from this constant, so the two cannot
     * drift apart.
     */
    static final String CONSOLE_MARKER = "__MIRAI_CONSOLE__";

    /**
     * Prefix that marks a console line as a network record. The injected script receives it as its
     * variable M, so changing it here changes both ends together.
     */
    static final String MARKER = "__MIRAI_NET__";

    /**
     * Log tag used only when a batch of console records fails to parse.
     */
    private static final String TAG = "MiraiBrowserNet";

    // 条数上限。
    static final int MAX_RECORDS = 800;

    // 单段正文上限：64KB。
    static final int MAX_FIELD_CHARS = 64 * 1024;

    // 调用栈上限。
    static final int MAX_STACK_CHARS = 4 * 1024;

    // Cookie 快照上限。
    static final int MAX_COOKIE_CHARS = 8 * 1024;

    // 总量硬顶：超了先给最旧的记录瘦身，再不行才丢最旧的记录。
    private static final int MAX_TOTAL_CHARS = 2 * 1024 * 1024;

    // 单页累计正文上限 1MB：超了不丢记录，只去掉正文、调用栈、Cookie 等大字段。
    static final int MAX_PAGE_BYTES = 1024 * 1024;

    /**
     * Records ordered oldest first. Eviction and slimming take from the head, and new records go
     * on the tail. patchByUrl and patchNavigationTiming walk it backwards to find the newest
     * match.
     */
    private final ArrayDeque<JSONObject> records = new ArrayDeque<>();
    /**
     * Maps each stored record's full, prefixed id to the record. detail and attachBrowserHeaders
     * look ids up here, and acceptPageRecord checks it to reject duplicates.
     */
    private final Map<String, JSONObject> byId = new LinkedHashMap<>();
    // 按 URL 反索引：补记命中已有记录时回填时序，而不是再登记一条。
    private final Map<String, JSONObject> byUrl = new LinkedHashMap<>();
    /**
     * URLs for which reconcileTiming created its own timing record, so later timing batches do not
     * add that URL again. deindex removes an entry only when the record it drops has source
     * "timing".
     */
    private final Map<String, Boolean> timingUrls = new LinkedHashMap<>();
    /**
     * Counter behind nextSequence. It starts at 0, so the first id handed out is "n1", and clear
     * resets it.
     */
    private long sequence;
    /**
     * Running sum of weight over the stored records. intern adds to it, degrade and deindex
     * subtract from it, and intern compares it against MAX_TOTAL_CHARS.
     */
    private int totalChars;

    // 当前会话前缀；非空时以 "-" 结尾。
    private String idPrefix = "";

    /**
     * Normalises the prefix so scope never needs to add the dash. For example, " s1 " becomes
     * "s1-" and a null or blank value becomes "".
     */
    synchronized void setIdPrefix(String prefix) {
        String p = prefix == null ? "" : prefix.trim();
        if (!p.isEmpty() && !p.endsWith("-")) {
            p = p + "-";
        }
        idPrefix = p;
    }

    /**
     * Uses the current session prefix. For example, with prefix "s1-", the id "n7" becomes
     * "s1-n7".
     */
    synchronized String scoped(String id) {
        return scope(idPrefix, id);
    }

    // 只读：当前会话前缀。
    String idPrefixForIds() {
        return idPrefix;
    }

    // 给 id 加上会话前缀；前缀不以 "-" 结尾时补上，前缀为空时原样返回 id。
    static String scope(String idPrefix, String id) {
        // Also normalises prefixes that did not pass through setIdPrefix. For example, scope("s1",
        // "n3") returns "s1-n3", and scope(" ", null) returns "".
        String p = idPrefix == null ? "" : idPrefix.trim();
        if (p.isEmpty()) {
            return id == null ? "" : id;
        }
        if (!p.endsWith("-")) {
            p = p + "-";
        }
        return p + (id == null ? "" : id);
    }

    // 页面请求记录骨架（不含正文），调用方按实际结果补字段。
    static JSONObject pageRecord(long seq, String method, String url) {
        return pageRecord("", seq, method, url);
    }

    // 带会话前缀的骨架：id 为 scope(prefix, "n<seq>")，method 缺省为 GET。
    static JSONObject pageRecord(String idPrefix, long seq, String method, String url) {
        JSONObject r = new JSONObject();
        // Java-side ids have the form "n<seq>". Page-script ids start with "p", so the two kinds
        // never collide inside one prefix.
        put(r, "id", scope(idPrefix, "n" + seq));
        put(r, "source", "page");
        // A null or empty method falls back to "GET".
        put(r, "method", method == null || method.isEmpty() ? "GET" : method);
        put(r, "url", url == null ? "" : url);
        // 记录时刻。
        put(r, "at", System.currentTimeMillis());
        return r;
    }

    // 拿不到正文的请求的骨架。
    static JSONObject transportRecord(long seq, String source, String method, String url) {
        return transportRecord("", seq, source, method, url);
    }

    // 带会话前缀的无正文骨架；intercept 来源附一句为什么没有请求体。
    static JSONObject transportRecord(String idPrefix, long seq, String source, String method, String url) {
        // Reuses the page skeleton and then replaces the source.
        JSONObject r = pageRecord(idPrefix, seq, method, url);
        put(r, "source", source);
        // The key is always written, and it is empty for sources other than "intercept", so
        // readers can rely on it being present.
        put(r, "bodyUnavailable",
                "intercept".equals(source)
                        ? "这条是 WebView 请求拦截层记录的（图片/脚本/样式/表单/beacon 等非 fetch/XHR 流量），这一层拿不到请求体，只有请求行与请求头。要看请求体必须是页面用 fetch 或 XMLHttpRequest 发的请求。"
                        : "");
        return r;
    }

    // 分配下一个序号。
    synchronized long nextSequence() {
        // Pre-increment, so sequence numbers start at 1 after construction or clear.
        return ++sequence;
    }

    // 用当前会话前缀构造一条无正文骨架。
    JSONObject transportFor(long seq, String source, String method, String url) {
        // Reads idPrefix without taking the lock. The sequence number is supplied by the caller,
        // usually from nextSequence.
        return transportRecord(idPrefix, seq, source, method, url);
    }

    /**
     * Entry point for records built on the Java side. Unlike acceptPageRecord, it accepts records
     * with no URL and does not check for duplicate ids.
     */
    synchronized void add(JSONObject record) {
        if (record == null) {
            return;
        }
        // 没有 id 的记录补一个带会话前缀的 id。
        if (record.optString("id", "").isEmpty()) {
            // scoped is synchronized too, and the lock is re-entrant, so calling it while add
            // holds the lock is fine.
            put(record, "id", scoped("n" + nextSequence()));
        }
        intern(record);
    }

    // 接收一条页面侧送来的采集记录。返回是否进了内存（重复或缺 id/url 的记录返回 false）。
    synchronized boolean acceptPageRecord(JSONObject record) {
        if (record == null) {
            return false;
        }
        String id = record.optString("id", "");
        String url = record.optString("url", "");
        if (id.isEmpty() || url.isEmpty()) {
            return false;
        }
        // The page sends an unprefixed id such as "p<time>-3". It is rewritten to the prefixed
        // form before the duplicate check, so the check compares prefixed ids.
        put(record, "id", scoped(id));
        id = record.optString("id", "");
        // 同 id 以先进者为准。
        if (byId.containsKey(id)) {
            return false;
        }
        // at 缺失时补上当前时间。
        put(record, "at", record.optLong("at", System.currentTimeMillis()));
        intern(record);
        return true;
    }

    // 控制台消息钩子：按 MARKER 识别采集记录，一条消息可含多行记录。
    // 返回收下的条数；某行解析失败时丢弃这一批剩下的行，已收下的保留。
    synchronized int consumeConsoleMessage(String message) {
        if (message == null) {
            return 0;
        }
        // The marker may come after other console text. Only what follows the first marker is
        // parsed.
        int markerAt = message.indexOf(MARKER);
        if (markerAt < 0) {
            return 0;
        }
        // The text after the marker is trimmed. If nothing is left, the method returns 0 without
        // parsing.
        String payload = message.substring(markerAt + MARKER.length()).trim();
        if (payload.isEmpty()) {
            return 0;
        }
        int added = 0;
        try {
            // Each line holds one record. JSON.stringify never writes a raw newline, so splitting
            // on "\n" cannot cut a record in half.
            for (String line : payload.split("\n")) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                // A duplicate or a record without an id or URL is skipped without counting. A
                // parse error leaves the loop, and the records already added stay stored.
                if (acceptPageRecord(new JSONObject(trimmed))) {
                    added++;
                }
            }
        } catch (Throwable err) {
            // 异常信息里可能带着记录原文（含 Cookie），只记异常类型。
            Log.w(TAG, "网络插桩记录解析失败（已丢弃该批）: " + err.getClass().getName());
        }
        return added;
    }

    // 解析页面脚本错误旁路消息（CONSOLE_MARKER）；无标记、空载或 message 为空时返回 null。
    static JSONObject parseConsoleMessage(String message) {
        // Unlike consumeConsoleMessage, this method reads the whole remaining payload as one JSON
        // object. It returns null when the object has no non-empty "message".
        if (message == null) {
            return null;
        }
        int markerAt = message.indexOf(CONSOLE_MARKER);
        if (markerAt < 0) {
            return null;
        }
        String payload = message.substring(markerAt + CONSOLE_MARKER.length()).trim();
        if (payload.isEmpty()) {
            return null;
        }
        try {
            JSONObject c = new JSONObject(payload);
            if (c.optString("message", "").isEmpty()) {
                return null;
            }
            return c;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Steps run in this order: free a slot under the count cap, truncate the large fields, count
     * the record's weight, append and index it, then enforce the total-size cap.
     */
    private void intern(JSONObject record) {
        String id = record.optString("id", "");
        // Evicts until there is room. For example, with 800 records stored, the oldest one is
        // dropped, so the size is 800 again after the append.
        while (records.size() >= MAX_RECORDS) {
            deindex(records.pollFirst());
        }
        // Truncation happens before weight is taken, so totalChars counts the stored length, not
        // the original length.
        capFields(record);
        totalChars += weight(record);
        records.addLast(record);
        if (!id.isEmpty()) {
            byId.put(id, record);
        }
        String url = record.optString("url", "");
        if (!url.isEmpty()) {
            // A newer record for the same URL takes over this mapping, so byUrl always points to
            // the latest one.
            byUrl.put(url, record);
        }

        // 总量超过硬顶时先给最旧的记录瘦身，瘦不下来再淘汰它；至少留一条。
        while (totalChars > MAX_TOTAL_CHARS && records.size() > 1) {
            JSONObject oldest = records.peekFirst();
            if (oldest == null) {
                break;
            }
            int before = weight(oldest);
            boolean degraded = degrade(oldest);
            // Subtracts only what degrade actually freed. This is zero when nothing was cleared.
            totalChars -= before - weight(oldest);
            if (!degraded) {
                deindex(records.pollFirst());
            }
        }
    }

    // 把记录从所有索引里摘掉，并扣掉它占的字数。
    private void deindex(JSONObject record) {
        if (record == null) {
            return;
        }
        // Weight is subtracted from totalChars before the record leaves the indexes.
        totalChars -= weight(record);
        String id = record.optString("id", "");
        if (!id.isEmpty()) {
            byId.remove(id);
        }
        String url = record.optString("url", "");
        if (url.isEmpty()) {
            return;
        }
        // 同 URL 多条记录时只让自己那条的映射失效，不误删别人的。
        if (byUrl.get(url) == record) {
            byUrl.remove(url);
        }
        // Clearing this entry allows reconcileTiming to create a timing record for the URL again
        // later.
        if ("timing".equals(record.optString("source", ""))) {
            timingUrls.remove(url);
        }
    }

    /**
     * optString turns a stored headers object into its JSON text. An over-long headers object is
     * therefore replaced by a truncated string. The "<field>Truncated" key records how many
     * characters were cut. For example, a 70000-character body keeps 65536 characters, and
     * responseBodyTruncated becomes 4464.
     */
    private static void capFields(JSONObject record) {
        String[] capped = {"requestBody", "responseBody", "requestHeaders",
                "responseHeaders", "initiatorStack", "requestCookie"};
        for (String field : capped) {
            if (!record.has(field)) {
                continue;
            }
            String value = record.optString(field, "");
            int limit = fieldLimit(field);
            if (value.length() > limit) {
                put(record, field, value.substring(0, limit));
                put(record, field + "Truncated", value.length() - limit);
            }
        }
    }

    /**
     * Call stacks and cookies have their own caps. All other fields share MAX_FIELD_CHARS.
     */
    private static int fieldLimit(String field) {
        if ("initiatorStack".equals(field)) {
            return MAX_STACK_CHARS;
        }
        if ("requestCookie".equals(field)) {
            return MAX_COOKIE_CHARS;
        }
        return MAX_FIELD_CHARS;
    }

    // 总量超限时的瘦身：清掉 2048 字以上的正文与响应头，留下请求行/状态码/耗时。
    // 返回是否真的释放了东西。
    private static boolean degrade(JSONObject record) {
        String[] bodies = {"responseBody", "requestBody", "responseHeaders"};
        boolean freed = false;
        for (String field : bodies) {
            String value = record.optString(field, "");
            if (value.length() >= 2048) {
                put(record, field + "Omitted", value.length());
                put(record, field, "");
                freed = true;
            }
        }
        return freed;
    }

    /**
     * Uses the same six fields that capFields truncates. It measures string length in characters,
     * with headers objects measured by their JSON text.
     */
    private static int weight(JSONObject record) {
        String[] fields = {"requestBody", "responseBody", "requestHeaders",
                "responseHeaders", "initiatorStack", "requestCookie"};
        int total = 0;
        for (String field : fields) {
            total += record.optString(field, "").length();
        }
        return total;
    }

    // 用 Resource Timing 补记：已有同 URL 记录的只补时序；没有的，每个 URL 补一条只有
    // 时序与体积的 timing 记录。返回新补的条数。
    synchronized int reconcileTiming(JSONArray timing) {
        if (timing == null) {
            return 0;
        }
        int added = 0;
        for (int i = 0; i < timing.length(); i += 1) {
            JSONObject entry = timing.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            String url = entry.optString("url", "");
            if (url.isEmpty()) {
                continue;
            }
            // Any stored record for the URL, including an earlier timing record, only receives
            // missing timing fields. No new record is created.
            JSONObject existing = byUrl.get(url);
            if (existing != null) {
                patchTiming(existing, entry);
                continue;
            }
            // Covers the case where byUrl no longer points at the timing record this method
            // created earlier for the URL.
            if (timingUrls.get(url) != null) {
                continue;
            }
            // nextSequence re-enters the lock this method already holds. The method defaults to
            // GET when the entry has none.
            JSONObject record = transportRecord(idPrefix, nextSequence(), "timing", entry.optString("method", "GET"), url);
            put(record, "type", entry.optString("initiatorType", "resource"));
            // Overwrites the text that transportRecord set for a non-intercept source, so this
            // note explains where the record came from.
            put(record, "bodyUnavailable", "这条是页面自己的 Resource Timing 补录的（拦截层没有看到它 ——常见于 Service Worker 直接兑现、内存缓存直接命中，或 blob:/data: 资源）。它只有时序与体积，没有请求头/响应头/请求体。");
            patchTiming(record, entry);
            intern(record);
            // The URL is marked only after intern has stored the record.
            timingUrls.put(url, Boolean.TRUE);
            added += 1;
        }
        return added;
    }

    /**
     * Fills only fields that are missing, so values from the page or the interception layer win. A
     * size value is filled only when the record has no transferSize; the two body sizes are copied
     * along with it. A status is taken only when responseStatus is above 0.
     */
    private static void patchTiming(JSONObject record, JSONObject entry) {
        if (record == null || entry == null) {
            return;
        }
        if (!record.has("durationMs") && entry.has("durationMs")) {
            put(record, "durationMs", entry.optInt("durationMs", 0));
        }
        if (!record.has("transferSize") && entry.has("transferSize")) {
            put(record, "transferSize", entry.optInt("transferSize", 0));
            put(record, "encodedBodySize", entry.optInt("encodedBodySize", 0));
            put(record, "decodedBodySize", entry.optInt("decodedBodySize", 0));
        }
        if (!record.has("initiatorType") && entry.has("initiatorType")) {
            put(record, "initiatorType", entry.optString("initiatorType", ""));
        }
        if (!record.has("status")) {
            int status = entry.optInt("responseStatus", 0);
            if (status > 0) {
                put(record, "status", status);
            }
        }
        copyTimingMarks(record, entry);
        // Set on every call, even when nothing new was copied.
        put(record, "hasTiming", true);
    }

    // 把 Resource Timing 的时序标记与协议带进记录，已有的不覆盖。
    private static void copyTimingMarks(JSONObject record, JSONObject entry) {
        String[] marks = {"timingStart", "timingDomainLookupStart", "timingDomainLookupEnd",
                "timingConnectStart", "timingConnectEnd", "timingSecureConnectionStart",
                "timingRequestStart", "timingResponseStart", "timingResponseEnd"};
        for (String mark : marks) {
            if (entry.has(mark) && !record.has(mark)) {
                put(record, mark, entry.optInt(mark, 0));
            }
        }
        if (!record.has("protocol") && entry.has("protocol")) {
            put(record, "protocol", entry.optString("protocol", ""));
        }
    }

    // 把 Navigation Timing 的时序值与协议补进记录，已有的不覆盖。
    private static void patchNavigationTiming(JSONObject record, JSONObject nav) {
        if (record == null || nav == null) {
            return;
        }
        String[] marks = {"timingStart", "timingDomainLookupStart", "timingDomainLookupEnd",
                "timingConnectStart", "timingConnectEnd", "timingSecureConnectionStart",
                "timingRequestStart", "timingResponseStart", "timingResponseEnd",
                "timingRedirectStart", "timingRedirectEnd"};
        // Adds the two redirect marks, which the Resource Timing copy does not include.
        for (String mark : marks) {
            if (nav.has(mark) && !record.has(mark)) {
                put(record, mark, nav.optInt(mark, 0));
            }
        }
        if (!record.has("protocol") && nav.has("protocol")) {
            put(record, "protocol", nav.optString("protocol", ""));
        }
    }

    // 用导航时序补最新一条还没有时序的主文档记录。
    synchronized boolean patchNavigationTiming(JSONObject navigationTiming) {
        if (navigationTiming == null) {
            return false;
        }
        Iterator<JSONObject> iterator = records.descendingIterator();
        while (iterator.hasNext()) {
            JSONObject record = iterator.next();
            if (record.optBoolean("mainFrame", false) && !record.has("timingStart")) {
                patchNavigationTiming(record, navigationTiming);
                return true;
            }
        }
        return false;
    }

    // 给还没有 requestCookie/cookieSnapshot 的记录补上页面 Cookie 快照。返回补了多少条。
    synchronized int patchCookieSnapshot(String cookie) {
        if (cookie == null) {
            return 0;
        }
        if (cookie.length() > MAX_COOKIE_CHARS) {
            cookie = cookie.substring(0, MAX_COOKIE_CHARS);
        }
        int patched = 0;
        for (JSONObject record : records) {
            if (record.has("requestCookie") || record.has("cookieSnapshot")) {
                continue;
            }
            put(record, "cookieSnapshot", cookie);
            put(record, "cookieSnapshotAt", System.currentTimeMillis());
            patched++;
        }
        return patched;
    }

    /**
     * The first matching rule wins. For example, a fetch record for "/app.js" is classed as 接口,
     * because its kind is checked before the URL extension. A record with no hints at all falls
     * through to the extension rules.
     */
    static String semanticGroup(JSONObject record) {
        if (record == null) {
            return "其他";
        }
        String kind = record.optString("kind", "");
        String source = record.optString("source", "");
        String type = record.optString("type", "");
        String initiator = record.optString("initiatorType", "");
        // Main-frame flags, source "main", type "document" and initiator "navigation" all mark the
        // page document, and these checks run before anything else.
        if (record.optBoolean("mainFrame", false) || "main".equals(source) || "document".equals(type)
                || "navigation".equals(initiator)) {
            return "文档";
        }
        if ("fetch".equals(kind) || "xhr".equals(kind) || "beacon".equals(kind) || "page".equals(source)) {
            return "接口";
        }
        // 先看资源类型，再看响应类型，最后看 URL 扩展名。
        String hint = (type + " " + initiator).toLowerCase(Locale.ROOT);
        if (hint.contains("script") || hint.contains("javascript")) {
            return "脚本";
        }
        if (hint.contains("css") || hint.contains("stylesheet")) {
            return "样式";
        }
        if (hint.contains("img") || hint.contains("image")) {
            return "图片";
        }
        if (hint.contains("font")) {
            return "字体";
        }
        if (hint.contains("media") || hint.contains("video") || hint.contains("audio")) {
            return "媒体";
        }
        // The content type is consulted only when type and initiator give no hint. json and xml
        // are checked last here.
        String contentType = record.optString("contentType", "").toLowerCase(Locale.ROOT);
        if (contentType.contains("javascript")) {
            return "脚本";
        }
        if (contentType.contains("css")) {
            return "样式";
        }
        if (contentType.startsWith("image/")) {
            return "图片";
        }
        if (contentType.contains("font")) {
            return "字体";
        }
        if (contentType.startsWith("video/") || contentType.startsWith("audio/")) {
            return "媒体";
        }
        if (contentType.contains("json") || contentType.contains("xml")) {
            return "接口";
        }
        return groupFromUrlExtension(record.optString("url", ""));
    }

    /**
     * The fragment is removed first, then the query, then everything up to the last slash. For
     * example, "/x/app.min.JS?v=2#top" becomes "app.min.JS", whose extension is "js", so the
     * result is 脚本.
     */
    private static String groupFromUrlExtension(String url) {
        if (url == null || url.isEmpty()) {
            return "其他";
        }
        int hash = url.indexOf('#');
        if (hash >= 0) {
            url = url.substring(0, hash);
        }
        int query = url.indexOf('?');
        if (query >= 0) {
            url = url.substring(0, query);
        }
        int slash = url.lastIndexOf('/');
        if (slash >= 0) {
            url = url.substring(slash + 1);
        }
        int dot = url.lastIndexOf('.');
        // A name without a dot, or one that ends in a dot, has no extension and maps to 其他.
        if (dot < 0 || dot == url.length() - 1) {
            return "其他";
        }
        String ext = url.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "js":
            case "mjs":
            case "cjs":
            case "ts":
            case "tsx":
            case "jsx":
                return "脚本";
            case "css":
            case "scss":
            case "less":
                return "样式";
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
            case "webp":
            case "svg":
            case "ico":
            case "bmp":
            case "avif":
                return "图片";
            case "woff":
            case "woff2":
            case "ttf":
            case "otf":
            case "eot":
                return "字体";
            case "mp4":
            case "webm":
            case "mp3":
            case "m4a":
            case "wav":
            case "ogg":
            case "m3u8":
                return "媒体";
            case "html":
            case "htm":
                return "文档";
            case "json":
            case "xml":
            case "wasm":
                return "接口";
            default:
                return "其他";
        }
    }

    /**
     * Returns "" for null or for any string java.net.URL rejects, such as an unknown scheme, so
     * summary can call it on every record.
     */
    static String hostOf(String url) {
        if (url == null) {
            return "";
        }
        try {
            String host = new URL(url).getHost();
            return host == null ? "" : host;
        } catch (Throwable ignored) {
            return "";
        }
    }

    // 摘要列表：不带正文。
    synchronized JSONArray summary() {
        JSONArray out = new JSONArray();
        for (JSONObject record : records) {
            JSONObject item = new JSONObject();
            copy(record, item, "id");
            copy(record, item, "source");
            copy(record, item, "kind");
            copy(record, item, "method");
            copy(record, item, "url");
            copy(record, item, "status");
            copy(record, item, "type");
            copy(record, item, "mainFrame");
            copy(record, item, "contentType");
            copy(record, item, "durationMs");
            copy(record, item, "error");
            copy(record, item, "at");
            copy(record, item, "requestBodyBytes");
            copy(record, item, "hasRequestBody");
            copy(record, item, "transferSize");
            copy(record, item, "encodedBodySize");
            copy(record, item, "decodedBodySize");
            copy(record, item, "initiatorType");
            // Counts as having a stack only if the stack is non-empty, so an empty string from the
            // page does not count.
            put(item, "hasInitiatorStack", record.has("initiatorStack")
                    && !record.optString("initiatorStack", "").isEmpty());
            put(item, "hasTimingMarks", record.has("timingStart"));
            // Treats a cookie sent with the request and a later page snapshot alike.
            put(item, "hasRequestCookie", record.has("requestCookie") || record.has("cookieSnapshot"));
            put(item, "group", semanticGroup(record));
            put(item, "host", hostOf(record.optString("url", "")));
            out.put(item);
        }
        return out;
    }

    // 全量（含正文）。
    synchronized JSONArray snapshot() {
        // Puts the stored record objects themselves into the array, not copies built here.
        JSONArray out = new JSONArray();
        for (JSONObject record : records) {
            out.put(record);
        }
        return out;
    }

    /**
     * Looks up the trimmed, prefixed id as given. The first headers attached win: a second call
     * returns false and keeps the original headers. An empty headers object is rejected.
     */
    synchronized boolean attachBrowserHeaders(String id, JSONObject headers) {
        if (id == null || headers == null || headers.length() == 0) {
            return false;
        }
        JSONObject record = byId.get(id.trim());
        if (record == null) {
            return false;
        }
        if (record.has("browserRequestHeaders")) {
            return false;
        }
        put(record, "browserRequestHeaders", headers);
        return true;
    }

    /**
     * Returns the stored object itself, or null when the id is unknown.
     */
    synchronized JSONObject detail(String id) {
        if (id == null) {
            return null;
        }
        return byId.get(id.trim());
    }

    synchronized int count() {
        return records.size();
    }

    synchronized int totalChars() {
        return totalChars;
    }

    /**
     * Also resets the sequence, so Java-side ids restart at "n1". idPrefix is kept.
     */
    synchronized void clear() {
        records.clear();
        byId.clear();
        byUrl.clear();
        timingUrls.clear();
        totalChars = 0;
        sequence = 0;
    }

    synchronized void releaseMemory() {
        clear();
    }

    /**
     * Returns JSON text with the cookie and the page URL. If reading them throws, both are empty
     * and an error field is added.
     */
    static String cookieProbeScript() {
        return "(function(){try{return JSON.stringify({cookie:String(document.cookie||''),url:String((window.location&&location.href)||'')});}catch(e){return JSON.stringify({cookie:'',url:'',error:String(e)});}})()";
    }

    // 解析 cookieProbeScript 经 evaluateJavascript 的返回值为 Cookie 快照正文。拿不到时返回空串。
    static String parseCookieProbe(String result) {
        // evaluateJavascript hands back the script's value as JSON, so the string returned by
        // cookieProbeScript arrives quoted. The first nextValue unwraps it to the inner JSON text,
        // while a non-string result is parsed as it is. A cookie longer than MAX_COOKIE_CHARS is
        // cut to that length.
        if (result == null || result.isEmpty() || "null".equals(result)) {
            return "";
        }
        try {
            String json = new JSONTokener(result).nextValue() instanceof String
                    ? (String) new JSONTokener(result).nextValue() : result;
            JSONObject o = new JSONObject(json);
            String cookie = o.optString("cookie", "");
            if (cookie.length() > MAX_COOKIE_CHARS) {
                cookie = cookie.substring(0, MAX_COOKIE_CHARS);
            }
            return cookie;
        } catch (Throwable ignored) {
            return "";
        }
    }

    // 注入脚本：重复注入时返回 already-hooked，成功返回 hooked，失败返回 hook-failed:<原因>。
    static String injectionScript() {
        // A window flag stops a second injection from wrapping the functions twice. Page ids have
        // the form 'p' + base-36 time + '-' + counter. Each wrapper calls the original function
        // and then reports one record after it settles. push counts the characters of the body,
        // stack and cookie fields. Once that count exceeds MAXPAGEBYTES, later records are sent
        // without these fields. The record that crosses the limit is still sent in full.
        return "(function(){try{if(window.__miraiNetHooked){return 'already-hooked';}window.__miraiNetHooked=true;"
                + "var M='" + MARKER + "';var SEQ=0;var MAXBODY=" + MAX_FIELD_CHARS + ";var MAXSTACK=" + MAX_STACK_CHARS
                + ";var MAXCOOKIE=" + MAX_COOKIE_CHARS + ";var MAXPAGEBYTES=" + MAX_PAGE_BYTES + ";"
                + "function nid(){SEQ++;return 'p'+Date.now().toString(36)+'-'+SEQ;}"
                + "function stackOf(){try{var e=new Error();return String(e.stack||'').slice(0,MAXSTACK);}catch(e){return '';}}"
                + "function docUrl(){try{return String((window.location&&location.href)||'');}catch(e){return '';}}"
                + "function cookieText(){try{return String(document.cookie||'').slice(0,MAXCOOKIE);}catch(e){return '';}}"
                + "function abs(u){try{var a=document.createElement('a');a.href=String(u||'');return a.href;}catch(e){return String(u||'');}}"
                + "function hdrs(h){var o={};try{if(!h)return o;"
                + "if(typeof Headers!=='undefined'&&h instanceof Headers){h.forEach(function(v,k){o[k]=v;});return o;}"
                + "if(Object.prototype.toString.call(h)==='[object Array]'){for(var i=0;i<h.length;i++){if(h[i]&&h[i].length>=2)o[h[i][0]]=h[i][1];}return o;}"
                + "if(typeof h==='object'){for(var k in h){if(Object.prototype.hasOwnProperty.call(h,k))o[k]=String(h[k]);}}"
                + "}catch(e){}return o;}"
                // 请求体按真实形态取：FormData 列出字段，二进制只记大小与类型。
                + "function bodyOf(b){try{if(b===undefined||b===null)return {text:'',size:0,kind:'none'};"
                + "if(typeof b==='string')return {text:b.slice(0,MAXBODY),size:b.length,kind:'text'};"
                + "if(typeof URLSearchParams!=='undefined'&&b instanceof URLSearchParams)return {text:String(b).slice(0,MAXBODY),size:String(b).length,kind:'form-urlencoded'};"
                + "if(typeof FormData!=='undefined'&&b instanceof FormData){var parts=[];try{b.forEach(function(v,k){parts.push(k+'='+(typeof v==='string'?v.slice(0,2000):'['+(v&&v.name?'file:'+v.name+' ':'')+(v&&v.size!=null?v.size+'B':typeof v)+']'));});}catch(e){parts.push('[FormData 不可遍历]');}var s=parts.join('&');return {text:s.slice(0,MAXBODY),size:s.length,kind:'multipart/form-data'};}"
                + "if(typeof Blob!=='undefined'&&b instanceof Blob)return {text:'',size:b.size,kind:'binary:'+(b.type||'blob')};"
                + "if(typeof ArrayBuffer!=='undefined'&&(b instanceof ArrayBuffer||ArrayBuffer.isView(b)))return {text:'',size:b.byteLength||0,kind:'binary:arraybuffer'};"
                + "return {text:String(b).slice(0,MAXBODY),size:0,kind:typeof b};"
                + "}catch(e){return {text:'',size:0,kind:'unreadable'};}}"
                + "var spent=0;"
                // 单页累计正文超过 MAXPAGEBYTES 后，去掉正文、调用栈、Cookie 等大字段再送。
                + "function push(rec){try{"
                + "if(spent>MAXPAGEBYTES){try{delete rec.initiatorStack;delete rec.requestCookie;delete rec.documentUrl;delete rec.requestBody;delete rec.responseBody;}catch(e){}}"
                + "else{try{spent+=(String(rec.requestBody||'').length+String(rec.responseBody||'').length+String(rec.initiatorStack||'').length+String(rec.requestCookie||'').length);}catch(e){}}"
                + "console.log(M+JSON.stringify(rec));"
                + "}catch(e){}}"
                + "function pushConsole(level,msg,stack,where){try{console.log('" + CONSOLE_MARKER + "'+JSON.stringify({level:level,message:String(msg||''),stack:String(stack||''),where:String(where||'')}));}catch(e){}}"
                // fetch 插桩：只记录，原样返回。
                + "var of=window.fetch;if(typeof of==='function'){window.fetch=function(input,init){"
                + "var url='',method='GET',reqH={},body={text:'',size:0,kind:'none'};"
                + "try{if(typeof Request!=='undefined'&&input instanceof Request){url=abs(input.url);method=input.method||'GET';reqH=hdrs(input.headers);}else{url=abs(input&&input.url?input.url:input);}"
                + "if(init){if(init.method)method=init.method;if(init.headers)reqH=hdrs(init.headers);if(init.body!==undefined&&init.body!==null)body=bodyOf(init.body);}}catch(e){}"
                + "var id=nid(),start=(window.performance&&performance.now)?performance.now():Date.now();"
                + "var stack=stackOf(),doc=docUrl(),ck=cookieText();"
                + "var p;try{p=of.apply(this,arguments);}catch(e){push({id:id,source:'page',kind:'fetch',method:method,url:url,requestHeaders:reqH,requestBody:body.text,requestBodyKind:body.kind,requestBodyBytes:body.size,initiatorStack:stack,documentUrl:doc,requestCookie:ck,error:'fetch 调用抛错：'+String(e),at:Date.now()});throw e;}"
                + "return p.then(function(res){try{var rh={};try{res.headers.forEach(function(v,k){rh[k]=v;});}catch(e){}"
                + "var rec={id:id,source:'page',kind:'fetch',method:method,url:url,requestHeaders:reqH,requestBody:body.text,requestBodyKind:body.kind,requestBodyBytes:body.size,initiatorStack:stack,documentUrl:doc,requestCookie:ck,status:res.status,statusText:res.statusText,responseHeaders:rh,contentType:(rh['content-type']||''),"
                + "durationMs:Math.round(((window.performance&&performance.now)?performance.now():Date.now())-start),at:Date.now()};"
                + "try{res.clone().text().then(function(t){try{rec.responseBody=t.slice(0,MAXBODY);if(t.length>MAXBODY)rec.responseBodyTruncated=t.length-MAXBODY;push(rec);}catch(e){push(rec);}},function(){push(rec);});}"
                + "catch(e){push(rec);}}catch(e){}return res;},function(err){try{push({id:id,source:'page',kind:'fetch',method:method,url:url,requestHeaders:reqH,requestBody:body.text,requestBodyKind:body.kind,requestBodyBytes:body.size,initiatorStack:stack,documentUrl:doc,requestCookie:ck,durationMs:Math.round(((window.performance&&performance.now)?performance.now():Date.now())-start),error:String(err&&err.message||err),at:Date.now()});}catch(e){}throw err;});};}"
                // XMLHttpRequest 插桩：原样语义，在 loadend 时留一条记录。
                + "var OX=window.XMLHttpRequest;if(typeof OX==='function'){var oOpen=OX.prototype.open,oSend=OX.prototype.send,oSet=OX.prototype.setRequestHeader;"
                + "OX.prototype.open=function(m,u){try{this.__mirai={id:nid(),method:String(m||'GET'),url:abs(u),requestHeaders:{},start:0};}catch(e){}return oOpen.apply(this,arguments);};"
                + "OX.prototype.setRequestHeader=function(k,v){try{if(this.__mirai)this.__mirai.requestHeaders[String(k)]=String(v);}catch(e){}return oSet.apply(this,arguments);};"
                + "OX.prototype.send=function(b){var self=this;try{var info=self.__mirai||{id:nid(),method:'GET',url:'',requestHeaders:{}};info.start=(window.performance&&performance.now)?performance.now():Date.now();var body=bodyOf(b);info.stack=stackOf();info.doc=docUrl();info.ck=cookieText();"
                + "var finish=function(){try{if(info.done)return;info.done=true;var rec={id:info.id,source:'page',kind:'xhr',method:info.method,url:info.url,requestHeaders:info.requestHeaders,requestBody:body.text,requestBodyKind:body.kind,requestBodyBytes:body.size,initiatorStack:info.stack||'',documentUrl:info.doc||'',requestCookie:info.ck||'',durationMs:Math.round(((window.performance&&performance.now)?performance.now():Date.now())-info.start),at:Date.now()};"
                + "try{rec.status=self.status;}catch(e){}"
                + "try{var rh={};var raw=self.getAllResponseHeaders()||'';var lines=raw.split(/\\r?\\n/);for(var i=0;i<lines.length;i++){var idx=lines[i].indexOf(':');if(idx>0)rh[lines[i].slice(0,idx).trim().toLowerCase()]=lines[i].slice(idx+1).trim();}rec.responseHeaders=rh;rec.contentType=rh['content-type']||'';}catch(e){}"
                + "try{if(self.responseType===''||self.responseType==='text'){var t=self.responseText||'';rec.responseBody=t.slice(0,MAXBODY);if(t.length>MAXBODY)rec.responseBodyTruncated=t.length-MAXBODY;}}catch(e){}"
                + "if(self.status===0)rec.error='状态码 0：请求被取消或网络层失败（CORS/断网/页面卸载都可能）';push(rec);}catch(e){}};"
                + "self.addEventListener('loadend',finish,{once:true});self.addEventListener('error',function(){try{if(info)info.error='网络错误';}catch(e){}},{once:true});"
                + "}catch(e){}return oSend.apply(this,arguments);};}"
                // sendBeacon：没有响应，只记请求，原样标注。
                + "var ob=navigator.sendBeacon;if(typeof ob==='function'){navigator.sendBeacon=function(u,d){var r=null;try{var b=bodyOf(d);r={id:nid(),source:'page',kind:'beacon',method:'POST',url:abs(u),requestHeaders:{},requestBody:b.text,requestBodyKind:b.kind,requestBodyBytes:b.size,initiatorStack:stackOf(),documentUrl:docUrl(),requestCookie:cookieText(),at:Date.now(),note:'sendBeacon 是 fire-and-forget：浏览器不会给页面任何响应，所以这条没有状态码与响应体。'};}catch(e){}"
                + "var ok=false;try{ok=ob.apply(navigator,arguments);}catch(e){if(r)r.error='sendBeacon 抛错：'+String(e);if(r)push(r);throw e;}"
                + "try{if(r){if(ok===false)r.error='浏览器拒绝了这个 beacon（队列已满或数据过大）';push(r);}}catch(e){}return ok;};}"
                // WebSocket：每条连接一条记录，只记收发条数，不记消息内容。
                + "var OW=window.WebSocket;if(typeof OW==='function'){"
                + "window.WebSocket=function(u,p){var id=nid(),start=(window.performance&&performance.now)?performance.now():Date.now();var ws=new OW(u,p);"
                + "try{var rec={id:id,source:'page',kind:'websocket',method:'GET',url:abs(u),requestHeaders:{},initiatorStack:stackOf(),documentUrl:docUrl(),requestCookie:cookieText(),at:Date.now(),note:'WebSocket 长连接：不走 fetch/XHR，也不经过 WebView 的请求拦截层。只记录连接与消息条数，不记录消息内容。'};"
                + "var sent=0,got=0,finished=false;function finish(extra){try{if(finished)return;finished=true;rec.durationMs=Math.round(((window.performance&&performance.now)?performance.now():Date.now())-start);rec.wsSent=sent;rec.wsReceived=got;if(extra)rec.error=extra;push(rec);}catch(e){}}"
                + "ws.addEventListener('open',function(){try{rec.status=101;}catch(e){}});"
                + "ws.addEventListener('message',function(){got++;});"
                + "ws.addEventListener('close',function(ev){try{rec.status=101;var code=ev&&ev.code;finish(code&&code!==1000&&code!==1005?('WebSocket 关闭码 '+code):'');}catch(e){finish('');}});"
                + "ws.addEventListener('error',function(){finish('WebSocket 连接错误（握手失败或被拒）');});"
                + "var os=ws.send;ws.send=function(){try{sent++;}catch(e){}return os.apply(ws,arguments);};"
                + "}catch(e){}return ws;};"
                // 保留原构造函数的原型与状态常量。
                + "try{window.WebSocket.prototype=OW.prototype;window.WebSocket.CONNECTING=OW.CONNECTING;window.WebSocket.OPEN=OW.OPEN;window.WebSocket.CLOSING=OW.CLOSING;window.WebSocket.CLOSED=OW.CLOSED;}catch(e){}}"
                // EventSource：与 WebSocket 同样只记连接与收到的条数；readyState 为 CLOSED(2) 时才记错误。
                + "var OE=window.EventSource;if(typeof OE==='function'){"
                + "window.EventSource=function(u,c){var id=nid(),start=(window.performance&&performance.now)?performance.now():Date.now();var es=new OE(u,c);try{var rec={id:id,source:'page',kind:'eventsource',method:'GET',url:abs(u),requestHeaders:{},initiatorStack:stackOf(),documentUrl:docUrl(),requestCookie:cookieText(),at:Date.now(),note:'EventSource(SSE) 长连接：不走 fetch/XHR，也不经过请求拦截层。只记录连接与消息条数，不记录消息内容。'};"
                + "var got=0,finished=false;function finish(extra){try{if(finished)return;finished=true;rec.durationMs=Math.round(((window.performance&&performance.now)?performance.now():Date.now())-start);rec.wsReceived=got;if(extra)rec.error=extra;push(rec);}catch(e){}}"
                + "es.addEventListener('open',function(){try{rec.status=200;}catch(e){}});"
                + "es.addEventListener('message',function(){got++;});"
                + "es.addEventListener('error',function(){try{if(es.readyState===2)finish('EventSource 连接已关闭或失败');}catch(e){finish('');}});"
                + "var oc=es.close;es.close=function(){finish('');return oc.apply(es,arguments);};"
                + "}catch(e){}return es;};"
                + "try{window.EventSource.prototype=OE.prototype;window.EventSource.CONNECTING=OE.CONNECTING;window.EventSource.OPEN=OE.OPEN;window.EventSource.CLOSED=OE.CLOSED;}catch(e){}}"
                // 脚本错误与资源加载失败走 CONSOLE_MARKER 旁路。
                + "window.addEventListener('error',function(ev){try{var t=ev&&ev.target;"
                + "if(t&&t!==window&&(t.src||t.href)){pushConsole('error','资源加载失败：'+(t.tagName||'')+' '+(t.src||t.href),'');return;}"
                + "var msg=(ev&&ev.message)||'未知脚本错误';var where=(ev&&ev.filename?ev.filename:'')+(ev&&ev.lineno?(':'+ev.lineno+(ev.colno?':'+ev.colno:'')):'');"
                + "pushConsole('error',msg,ev&&ev.error&&ev.error.stack?ev.error.stack:'',where);}catch(e){}},true);"
                // 未处理的 Promise 拒绝同样走旁路。
                + "window.addEventListener('unhandledrejection',function(ev){try{var r=ev&&ev.reason;var msg;try{msg=(r&&r.stack)?r.stack:(typeof r==='object'?JSON.stringify(r):String(r));}catch(e){msg=String(r);}pushConsole('error','未处理的 Promise 拒绝：'+msg,'',(r&&r.stack)?'':'unhandledrejection');}catch(e){}},false);"
                + "return 'hooked';"
                + "}catch(e){return 'hook-failed:'+String(e);}})()";
    }

    /**
     * Reports through the callback on every path, except when evaluateJavascript returns normally
     * but never calls back.
     */
    static void install(WebView view, InstallCallback callback) {
        if (view == null) {
            if (callback != null) {
                callback.onInstalled(false, "内置浏览器视图还不存在");
            }
            return;
        }
        try {
            view.evaluateJavascript(injectionScript(), result -> {
                if (callback == null) {
                    return;
                }
                // The script's string result arrives JSON-quoted, so the quotes are stripped
                // before the check.
                String clean = result == null ? "" : result.replace("\"", "");
                // Matches both "hooked" and "already-hooked", so a page that is already wrapped
                // counts as success. "hook-failed:" does not contain "hooked".
                boolean ok = clean.contains("hooked");
                callback.onInstalled(ok, ok ? "" : "插桩脚本返回：" + clean);
            });
        } catch (Throwable err) {
            if (callback != null) {
                callback.onInstalled(false, String.valueOf(err.getMessage()));
            }
        }
    }

    /**
     * Receives the outcome of install. The message is empty on success.
     */
    interface InstallCallback {
        void onInstalled(boolean ok, String message);
    }

    /**
     * Skips keys the source record lacks, so summary items contain only the fields that exist.
     */
    private static void copy(JSONObject from, JSONObject to, String key) {
        if (!from.has(key)) {
            return;
        }
        try {
            to.put(key, from.get(key));
        } catch (Throwable err) {
            // 忽略单个字段。
        }
    }

    /**
     * Swallows the JSONException that org.json throws, for example for a non-finite number, so a
     * single bad field never aborts building a record.
     */
    private static void put(JSONObject record, String key, Object value) {
        try {
            record.put(key, value);
        } catch (Throwable err) {
            // 忽略。
        }
    }

    // 给同 URL 最新一条还没有状态和错误的记录补一个字段。返回是否补上。
    synchronized boolean patchByUrl(String url, String key, Object value) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        Iterator<JSONObject> iterator = records.descendingIterator();
        while (iterator.hasNext()) {
            JSONObject record = iterator.next();
            if (url.equals(record.optString("url", ""))
                    && !record.has("status") && !record.has("error")) {
                put(record, key, value);
                return true;
            }
        }
        return false;
    }

    // 总量硬顶。
    static int totalCharsBudget() {
        return MAX_TOTAL_CHARS;
    }

}
