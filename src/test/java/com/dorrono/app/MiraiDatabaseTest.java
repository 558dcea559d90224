/*
 * Exercises MiraiDatabase's key-value entries, JSON-array collections, paged message reads and
 * terminal audit log, each test on a database opened over the Robolectric application in setUp and
 * closed in tearDown. The storage revision read through storageRevisionJson ties the tests
 * together: every real write raises it by one, while a skipped import or a failed compare-and-set
 * leaves it unchanged.
 */
package com.dorrono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiraiDatabaseTest {
    private MiraiDatabase database;

    @Before
    public void setUp() {
        database = new MiraiDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        database.close();
    }

    private long revision() throws Exception {
        return new JSONObject(database.storageRevisionJson()).getLong("revision");
    }

    @Test
    public void upsertReplacesBySameIdAndEveryWriteRaisesTheRevision() throws Exception {
        database.upsertArrayItem("dorrono.agents", "{\"id\":\"a\",\"v\":1}");
        database.upsertArrayItem("dorrono.agents", "{\"id\":\"b\"}");
        long before = revision();
        database.upsertArrayItem("dorrono.agents", "{\"id\":\"a\",\"v\":2}");
        // Upserting an existing id replaces that item in place, so a keeps its first position
        // ahead of b.
        assertEquals("[{\"id\":\"a\",\"v\":2},{\"id\":\"b\"}]", database.get("dorrono.agents"));
        assertEquals(before + 1, revision());
        database.put("k", "1");
        database.remove("k");
        database.deleteArrayItem("dorrono.agents", "a");
        database.importIfAbsent("k2", "2");
        // Five writes since before: upsert, put, remove, deleteArrayItem and the first
        // importIfAbsent; the second import finds k2 present, writes nothing and keeps the value
        // 2.
        assertEquals(before + 5, revision());
        database.importIfAbsent("k2", "3");
        assertEquals(before + 5, revision());
        assertEquals("2", database.get("k2"));
    }

    @Test
    public void casMismatchWritesNothing() throws Exception {
        long current = revision();
        // An expected revision of current + 3 does not match, so the call returns -1, stores
        // nothing and leaves the revision alone; with current as expected it returns the new
        // revision, current + 1.
        assertEquals(-1, database.mutateArrayItemsCas("dorrono.skills", "[{\"id\":\"s\"}]", "[]", current + 3));
        assertNull(database.get("dorrono.skills"));
        assertEquals(current, revision());
        assertEquals(current + 1, database.mutateArrayItemsCas("dorrono.skills", "[{\"id\":\"s\"}]", "[]", current));
    }

    @Test
    public void messagePageEdges() throws Exception {
        JSONArray messages = new JSONArray();
        for (int i = 0; i < 5; i++) messages.put(new JSONObject().put("id", "m" + i));
        database.upsertArrayItem("dorrono.chats", new JSONObject().put("id", "c").put("messages", messages).toString());
        // Messages are m0 to m4; before -1 asks for the newest page, so a limit of 2 returns m3
        // and m4 with before 3, the index of the first item returned, and older items still left.
        JSONObject last = new JSONObject(database.messagePageJson("c", -1, 2));
        assertEquals("m3", last.getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals(3, last.getInt("before"));
        assertTrue(last.getBoolean("hasMore"));
        // before 2 with limit 10 returns only m0 and m1; a before past the end, 99, is clamped to
        // all 5 messages, and an unknown chat reads as total 0.
        JSONObject first = new JSONObject(database.messagePageJson("c", 2, 10));
        assertEquals(2, first.getJSONArray("items").length());
        assertEquals(0, first.getInt("before"));
        assertFalse(first.getBoolean("hasMore"));
        assertEquals(5, new JSONObject(database.messagePageJson("c", 99, 10)).getJSONArray("items").length());
        assertEquals(0, new JSONObject(database.messagePageJson("none", -1, 10)).getInt("total"));
    }

    @Test
    public void codeSessionPagesLeaveProcessOut() throws Exception {
        database.upsertArrayItem("dorrono.codeSessions", "{\"id\":\"k\",\"messages\":[{\"id\":\"x\",\"process\":\"log\"},{\"id\":\"y\"}]}");
        // Pages drop each message's process field and set hasProcess true only where one existed;
        // the process comes back on its own as JSON, here the string "log", and the full item
        // still holds it.
        JSONArray items = new JSONObject(database.codeSessionMessagePageJson("k", -1, 10)).getJSONArray("items");
        assertFalse(items.getJSONObject(0).has("process"));
        assertTrue(items.getJSONObject(0).getBoolean("hasProcess"));
        assertFalse(items.getJSONObject(1).has("hasProcess"));
        assertEquals("\"log\"", database.codeSessionMessageProcessJson("k", "x"));
        assertTrue(database.collectionItemJson("codeSessions", "k").contains("\"process\":\"log\""));
    }

    @Test
    public void auditFinishMarksTheNewestStartedCommandAndPagesBy50() throws Exception {
        database.terminalAuditInsert("1", "s", "user", "ls", "/workspace", "command", 10, "started", 0);
        database.terminalAuditInsert("2", "s", "user", "pwd", "/workspace", "command", 20, "started", 0);
        // Finish marks only the newest started command of session s, pwd at time 20, with exit
        // code 3; rows come newest first.
        database.terminalAuditFinish("s", 3);
        JSONArray rows = new JSONObject(database.terminalAuditPageJson(0)).getJSONArray("items");
        assertEquals("finished", rows.getJSONObject(0).getString("status"));
        assertEquals(3, rows.getJSONObject(0).getInt("exit_code"));
        assertEquals("started", rows.getJSONObject(1).getString("status"));
        // 2 + 60 rows make 62, so page 0 holds 50 and reports more, and page 1 holds the last 12.
        for (int i = 0; i < 60; i++) database.terminalAuditInsert("r" + i, "t", "user", "x", "/", "command", 100 + i, "started", 0);
        assertTrue(new JSONObject(database.terminalAuditPageJson(0)).getBoolean("hasMore"));
        JSONObject second = new JSONObject(database.terminalAuditPageJson(1));
        assertEquals(12, second.getJSONArray("items").length());
        assertFalse(second.getBoolean("hasMore"));
    }
}
