/*
 * Keeps the app's data in one SQLite file: a key/value table of JSON text, a single global
 * revision counter in meta, and two terminal tables. Every kv write or delete runs under the
 * process-wide WRITE_LOCK inside a transaction and bumps the revision. Callers can read that
 * revision, take snapshots, or pass it back to mutateArrayItemsCas as a compare-and-set guard.
 * Collections are stored as one JSON array per key and edited item by item through their id field.
 * The read helpers page through them, replace message arrays with counts, or page messages from
 * the newest end.
 */
package com.dorrono.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地存储：JSON 文本的键值表（全库一个修订号，每次写入加一）、受保护集合的逐项读写与分页，
 * 以及终端会话与审计表。
 */
final class MiraiDatabase extends SQLiteOpenHelper {
    private static final String NAME = "mirai.db";
    private static final int VERSION = 1;
    /**
     * One extra row beyond this size is fetched per audit page to tell whether another page
     * exists.
     */
    private static final int AUDIT_PAGE_SIZE = 50;
    /** Collections the app writes item by item; whole-value writes to them are refused. */
    private static final List<String> PROTECTED_COLLECTIONS = Arrays.asList(
            "dorrono.chats", "dorrono.agents", "dorrono.skills", "dorrono.codeSessions", "dorrono.modelUsage");
    /** Several instances (the activity, alarm workers) share one file; writes go one at a time. */
    private static final Object WRITE_LOCK = new Object();

    /**
     * Uses the application context, so an instance created from an activity does not keep that
     * activity.
     */
    MiraiDatabase(Context context) {
        super(context.getApplicationContext(), NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // value is NOT NULL, so a null from get always means the key is absent, never an empty
        // slot.
        db.execSQL("CREATE TABLE kv (key TEXT PRIMARY KEY, value TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        // Only the 'revision' row is used here; it is missing until the first write and reads as 0
        // until then.
        db.execSQL("CREATE TABLE meta (name TEXT PRIMARY KEY, value INTEGER NOT NULL)");
        // Sessions and audit rows are linked only by the session_id text; there is no foreign key
        // between the tables.
        db.execSQL("CREATE TABLE terminal_sessions (session_id TEXT PRIMARY KEY, title TEXT, cwd TEXT,"
                + " source TEXT, process_pid INTEGER, created_at INTEGER, last_active_at INTEGER,"
                + " state TEXT, exit_code INTEGER)");
        db.execSQL("CREATE TABLE terminal_audit (id TEXT PRIMARY KEY, session_id TEXT, source TEXT,"
                + " command TEXT, cwd TEXT, action TEXT, created_at INTEGER, status TEXT, exit_code INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    static boolean isProtectedCollectionKey(String key) {
        // Exact, case-sensitive match against the fixed list; null is never protected.
        return key != null && PROTECTED_COLLECTIONS.contains(key);
    }

    // ---------------- 键值 ----------------

    String get(String key) {
        // Reads take no lock and see whatever was last committed.
        return read(getReadableDatabase(), key);
    }

    void put(String key, String value) {
        // The write and the revision bump share one transaction, so no reader sees the new value
        // with the old revision.
        synchronized (WRITE_LOCK) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                write(db, key, value);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    void remove(String key) {
        synchronized (WRITE_LOCK) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // The revision is bumped even when no row matched the key.
                db.delete("kv", "key = ?", new String[]{key});
                bumpRevision(db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    void importIfAbsent(String key, String value) {
        synchronized (WRITE_LOCK) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // The check and the write happen under the same lock and transaction, so two
                // importers cannot both see the key as absent. An existing value is kept and the
                // revision is left unchanged.
                if (read(db, key) == null) write(db, key, value);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    String storageRevisionJson() throws Exception {
        // A fresh database reports revision 0.
        return new JSONObject().put("revision", revision(getReadableDatabase())).toString();
    }

    String storageSnapshotJson() throws Exception {
        return storageJson(false);
    }

    String storageMetadataJson() throws Exception {
        return storageJson(true);
    }

    private String storageJson(boolean metadata) throws Exception {
        SQLiteDatabase db = getReadableDatabase();
        JSONObject items = new JSONObject();
        long revision;
        // Reading the revision and the rows in one transaction makes the snapshot's revision match
        // its items.
        db.beginTransaction();
        try {
            revision = revision(db);
            try (Cursor cursor = db.rawQuery("SELECT key, value, updated_at FROM kv ORDER BY key", null)) {
                while (cursor.moveToNext()) {
                    String value = cursor.getString(1);
                    // In metadata mode each value becomes its UTF-8 byte size and timestamp; for
                    // example, the stored text "[]" reports size 2.
                    items.put(cursor.getString(0), metadata
                            ? new JSONObject()
                                .put("size", value.getBytes(StandardCharsets.UTF_8).length)
                                .put("updatedAt", cursor.getLong(2))
                            : value);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return new JSONObject().put("revision", revision).put("items", items).toString();
    }

    // ---------------- 集合 ----------------

    void upsertArrayItem(String key, String itemJson) {
        // itemJson must be the text of one JSON value; the brackets make it a one-element upsert
        // list, and -1 skips the revision check.
        mutateArrayItemsCas(key, "[" + itemJson + "]", "[]", -1L);
    }

    void deleteArrayItem(String key, String id) {
        // Building the array with put quotes and escapes the id, which plain string joining would
        // not.
        mutateArrayItemsCas(key, "[]", new JSONArray().put(id).toString(), -1L);
    }

    /** Returns the new revision, or -1 when expectedRevision (0 or above) no longer matches. */
    long mutateArrayItemsCas(String key, String upsertsJson, String deleteIdsJson, long expectedRevision) {
        try {
            // A null list counts as empty; malformed JSON is rethrown as IllegalArgumentException,
            // so callers need not handle JSONException.
            return mutate(key, new JSONArray(upsertsJson == null ? "[]" : upsertsJson),
                    new JSONArray(deleteIdsJson == null ? "[]" : deleteIdsJson), expectedRevision);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error.getMessage(), error);
        }
    }

    private long mutate(String key, JSONArray upserts, JSONArray deleteIds, long expectedRevision)
            throws JSONException {
        synchronized (WRITE_LOCK) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // Compare-and-set: with expectedRevision 7 and a stored revision of 8 this returns
                // -1 and writes nothing; any negative expected value skips the check.
                if (expectedRevision >= 0 && revision(db) != expectedRevision) return -1L;
                // A missing or unparsable stored value is treated as an empty array.
                JSONArray items = parseArray(read(db, key));
                Set<String> removed = new HashSet<>();
                for (int index = 0; index < deleteIds.length(); index++) removed.add(deleteIds.optString(index));
                JSONArray next = new JSONArray();
                // Deletes run before upserts, so an id in both lists ends up present with the
                // upserted value, appended at the end. Entries that are not objects are always
                // kept.
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null || !removed.contains(item.optString("id"))) next.put(items.opt(index));
                }
                for (int index = 0; index < upserts.length(); index++) {
                    // getJSONObject throws on a non-object entry; the transaction then ends
                    // without success and nothing is written.
                    JSONObject item = upserts.getJSONObject(index);
                    // A known id is replaced in place and keeps its position, while a new id is
                    // appended. Upserts that share an id leave only the last one.
                    int at = indexOfId(next, item.optString("id"));
                    if (at >= 0) next.put(at, item); else next.put(item);
                }
                // The write always bumps the revision, even when the array is unchanged.
                long revision = write(db, key, next.toString());
                db.setTransactionSuccessful();
                return revision;
            } finally {
                db.endTransaction();
            }
        }
    }

    void clearProtectedCollection(String key) {
        // Stores an empty array rather than removing the key, so readers still find the
        // collection.
        put(key, "[]");
    }

    String collectionPageJson(String name, int offset, int limit, String q) throws Exception {
        // The name is prefixed with "dorrono.", so "chats" reads the dorrono.chats key.
        JSONArray items = parseArray(get("dorrono." + name));
        // Search is a case-insensitive substring match on title, name or id; a null or blank query
        // matches every object item.
        String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        // Chats and code sessions are listed without their message arrays, carrying only
        // messageCount.
        boolean summarize = "chats".equals(name) || "codeSessions".equals(name);
        JSONArray matched = new JSONArray();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            if (!needle.isEmpty() && !(contains(item, "title", needle) || contains(item, "name", needle)
                    || contains(item, "id", needle))) continue;
            matched.put(summarize ? withoutMessages(item) : item);
        }
        // Example: 25 matches, offset 20 and limit 10 give start 20, end 25 and hasMore false. A
        // negative limit yields an empty page while the raw limit is still echoed back.
        int start = Math.max(0, offset);
        int end = Math.min(matched.length(), start + Math.max(0, limit));
        JSONArray page = new JSONArray();
        for (int index = start; index < end; index++) page.put(matched.get(index));
        return new JSONObject().put("items", page).put("total", matched.length()).put("offset", start)
                .put("limit", limit).put("hasMore", end < matched.length()).toString();
    }

    String collectionItemJson(String name, String id) {
        // Returns null when the collection or id is missing; otherwise the full item is returned,
        // messages included.
        JSONObject item = findItem("dorrono." + name, id);
        return item == null ? null : item.toString();
    }

    String chatJson(String id) throws Exception {
        JSONObject item = findItem("dorrono.chats", id);
        return item == null ? null : withoutMessages(item).toString();
    }

    String codeSessionSummaryJson(String id) throws Exception {
        JSONObject item = findItem("dorrono.codeSessions", id);
        return item == null ? null : withoutMessages(item).toString();
    }

    String messagePageJson(String chatId, int before, int limit) throws Exception {
        // Chats are paged with the process field left in place; only code sessions hide it.
        return messagePage(findItem("dorrono.chats", chatId), before, limit, false);
    }

    String codeSessionMessagePageJson(String sessionId, int before, int limit) throws Exception {
        return messagePage(findItem("dorrono.codeSessions", sessionId), before, limit, true);
    }

    String codeSessionMessageProcessJson(String sessionId, String messageId) {
        JSONObject session = findItem("dorrono.codeSessions", sessionId);
        JSONArray messages = session == null ? null : session.optJSONArray("messages");
        int at = messages == null ? -1 : indexOfId(messages, messageId);
        // A missing session, message or process field all give null, because isNull is true for
        // both an absent key and a JSON null.
        if (at < 0 || messages.optJSONObject(at).isNull("process")) return null;
        Object process = messages.optJSONObject(at).opt("process");
        // A string process is returned as a quoted JSON string, so the result is always valid JSON
        // text.
        return process instanceof String ? JSONObject.quote((String) process) : process.toString();
    }

    String importCodeSystemModels(String idsJson) throws Exception {
        // Copies the chosen entries of dorrono.models into dorrono.codeModels by id. Unknown ids
        // are ignored, and code models with the same id are replaced.
        JSONArray ids = new JSONArray(idsJson == null ? "[]" : idsJson);
        Set<String> wanted = new HashSet<>();
        for (int index = 0; index < ids.length(); index++) wanted.add(ids.optString(index));
        JSONArray models = parseArray(get("dorrono.models"));
        JSONArray upserts = new JSONArray();
        for (int index = 0; index < models.length(); index++) {
            JSONObject model = models.optJSONObject(index);
            if (model != null && wanted.contains(model.optString("id"))) upserts.put(model);
        }
        // When nothing matched there is no write and so no revision bump.
        if (upserts.length() > 0) mutateArrayItemsCas("dorrono.codeModels", upserts.toString(), "[]", -1L);
        return new JSONObject().put("imported", upserts.length()).toString();
    }

    // ---------------- 终端 ----------------

    void terminalSaveSession(String id, String title, String cwd, String source, long pid, long createdAt,
            long lastActiveAt, String state, int exitCode) {
        ContentValues values = new ContentValues();
        values.put("session_id", id);
        values.put("title", title);
        values.put("cwd", cwd);
        values.put("source", source);
        values.put("process_pid", pid);
        values.put("created_at", createdAt);
        values.put("last_active_at", lastActiveAt);
        values.put("state", state);
        values.put("exit_code", exitCode);
        // CONFLICT_REPLACE makes this an upsert keyed by session_id. The terminal writes take no
        // WRITE_LOCK and do not bump the revision.
        getWritableDatabase().insertWithOnConflict("terminal_sessions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void terminalDeleteSession(String id) {
        getWritableDatabase().delete("terminal_sessions", "session_id = ?", new String[]{id});
    }

    String terminalListSessionsJson() throws Exception {
        // With Integer.MAX_VALUE as the row limit every session is returned, oldest first.
        return rowsJson(getReadableDatabase().rawQuery(
                "SELECT * FROM terminal_sessions ORDER BY created_at", null), Integer.MAX_VALUE);
    }

    void terminalAuditInsert(String id, String sessionId, String source, String command, String cwd,
            String action, long createdAt, String status, int exitCode) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("session_id", sessionId);
        values.put("source", source);
        values.put("command", command);
        values.put("cwd", cwd);
        values.put("action", action);
        values.put("created_at", createdAt);
        values.put("status", status);
        values.put("exit_code", exitCode);
        // A plain insert: if the id already exists SQLite rejects the row, and insert reports that
        // by returning -1 rather than throwing.
        getWritableDatabase().insert("terminal_audit", null, values);
    }

    void terminalAuditFinish(String sessionId, int exitCode) {
        // Marks only the newest still-started command row of the session. Ties on created_at fall
        // back to rowid, so the most recently inserted row is finished first and repeated calls
        // close older open commands one by one.
        getWritableDatabase().execSQL("UPDATE terminal_audit SET status = 'finished', exit_code = ?"
                + " WHERE id = (SELECT id FROM terminal_audit WHERE session_id = ? AND action = 'command'"
                + " AND status = 'started' ORDER BY created_at DESC, rowid DESC LIMIT 1)",
                new Object[]{exitCode, sessionId});
    }

    String terminalAuditPageJson(int page) throws Exception {
        // Negative pages become page 0. Page 2 reads up to 51 rows from offset 100; the 51st row
        // only signals hasMore.
        int index = Math.max(0, page);
        JSONArray rows = new JSONArray(rowsJson(getReadableDatabase().rawQuery(
                "SELECT * FROM terminal_audit ORDER BY created_at DESC, rowid DESC LIMIT ? OFFSET ?",
                new String[]{String.valueOf(AUDIT_PAGE_SIZE + 1), String.valueOf(index * AUDIT_PAGE_SIZE)}),
                AUDIT_PAGE_SIZE + 1));
        boolean hasMore = rows.length() > AUDIT_PAGE_SIZE;
        // The extra row is at index 50, the last position, so removing it leaves exactly 50.
        if (hasMore) rows.remove(AUDIT_PAGE_SIZE);
        return new JSONObject().put("items", rows).put("page", index).put("hasMore", hasMore).toString();
    }

    // ---------------- 内部 ----------------

    private static String read(SQLiteDatabase db, String key) {
        // The cursor is closed by try-with-resources even when the key is missing.
        try (Cursor cursor = db.rawQuery("SELECT value FROM kv WHERE key = ?", new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static long write(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        values.put("updated_at", System.currentTimeMillis());
        // CONFLICT_REPLACE overwrites an existing key and refreshes updated_at.
        db.insertWithOnConflict("kv", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return bumpRevision(db);
    }

    private static long revision(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT value FROM meta WHERE name = 'revision'", null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    private static long bumpRevision(SQLiteDatabase db) {
        // This read-then-write is atomic only because every caller holds WRITE_LOCK inside a
        // transaction.
        long next = revision(db) + 1;
        db.execSQL("INSERT OR REPLACE INTO meta (name, value) VALUES ('revision', ?)", new Object[]{next});
        return next;
    }

    private JSONObject findItem(String key, String id) {
        // Parses the whole stored array to find one item, so the cost grows with the collection's
        // size.
        JSONArray items = parseArray(get(key));
        int at = indexOfId(items, id);
        return at < 0 ? null : items.optJSONObject(at);
    }

    private static String messagePage(JSONObject owner, int before, int limit, boolean hideProcess)
            throws Exception {
        JSONArray messages = owner == null ? null : owner.optJSONArray("messages");
        int total = messages == null ? 0 : messages.length();
        // Pages from the newest end. For example, 100 messages with before -1 and limit 20 give
        // items 80 to 99, before 80 and hasMore true; passing 80 next returns 60 to 79.
        int end = before < 0 ? total : Math.min(before, total);
        int start = Math.max(0, end - Math.max(0, limit));
        JSONArray items = new JSONArray();
        for (int index = start; index < end; index++) {
            Object message = messages.get(index);
            // The process field is removed from a copy, never from the stored message, and
            // replaced with hasProcess:true; codeSessionMessageProcessJson serves the content
            // itself.
            if (hideProcess && message instanceof JSONObject && ((JSONObject) message).has("process")) {
                JSONObject copy = new JSONObject(message.toString());
                copy.remove("process");
                message = copy.put("hasProcess", true);
            }
            items.put(message);
        }
        return new JSONObject().put("items", items).put("before", start).put("hasMore", start > 0)
                .put("total", total).toString();
    }

    private static JSONObject withoutMessages(JSONObject item) throws Exception {
        // Copies through text so that removing messages leaves the caller's object untouched.
        JSONObject copy = new JSONObject(item.toString());
        JSONArray messages = copy.optJSONArray("messages");
        copy.remove("messages");
        return copy.put("messageCount", messages == null ? 0 : messages.length());
    }

    private static boolean contains(JSONObject item, String field, String needle) {
        // A missing field reads as an empty string and never matches a non-empty needle.
        return item.optString(field, "").toLowerCase(Locale.ROOT).contains(needle);
    }

    private static int indexOfId(JSONArray items, String id) {
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // The first match wins. Ids are compared as text through optString, so a numeric id 5
            // matches "5".
            if (item != null && item.optString("id").equals(id)) return index;
        }
        return -1;
    }

    private static JSONArray parseArray(String raw) {
        try {
            // Missing and malformed values both become an empty array rather than an error.
            return raw == null ? new JSONArray() : new JSONArray(raw);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private static String rowsJson(Cursor cursor, int max) throws Exception {
        JSONArray rows = new JSONArray();
        try {
            // max is checked before moveToNext, so the cursor is not advanced past the last kept
            // row.
            while (rows.length() < max && cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    // Integer columns come back as longs and everything else as text; a NULL
                    // column gives a null string, and put with null drops that key from the row.
                    row.put(cursor.getColumnName(column), cursor.getType(column) == Cursor.FIELD_TYPE_INTEGER
                            ? cursor.getLong(column) : cursor.getString(column));
                }
                rows.put(row);
            }
        } finally {
            // Closes the cursor it was given, so callers hand over ownership and must not close it
            // themselves.
            cursor.close();
        }
        return rows.toString();
    }
}
