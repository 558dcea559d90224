package com.dorrono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrono.app.stubs.ModelStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebControllerTest {
    private static final String BASE = "http://127.0.0.1:8080";
    private ActivityController<MainActivity> controller;
    private String token;

    @Before
    public void setUp() throws Exception {
        controller = Device.start();
        token = new JSONObject(Device.bridge(controller.get()).webControllerStatus()).getString("token");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private String call(String method, String path, String body) throws Exception {
        return Device.http(method, BASE + path, body, "X-Controller-Token", token);
    }

    /**
     * Cuts at the first space, so "200 {\"a\":1}" parses as {"a":1}; error bodies parse the same
     * way.
     */
    private static JSONObject json(String response) throws Exception {
        return new JSONObject(response.substring(response.indexOf(' ') + 1));
    }

    @Test
    public void pageRoutesAndTokenGuard() throws Exception {
        assertTrue(Device.http("GET", BASE + "/", null).startsWith("200 <!DOCTYPE html>"));
        assertTrue(Device.http("GET", BASE + "/pages/chat/1", null).startsWith("200 <!DOCTYPE html>"));
        assertTrue(Device.http("GET", BASE + "/missing.js", null).startsWith("404"));
        assertTrue(Device.http("GET", BASE + "/api/storage", null).startsWith("401"));
        assertTrue(Device.http("GET", BASE + "/workspace/a.txt", null).startsWith("401"));
        assertTrue(Device.http("GET", BASE + "/api/storage?token=wrong", null).startsWith("401"));
        assertTrue(Device.http("GET", BASE + "/api/storage?token=" + token, null).startsWith("200"));
        assertTrue(Device.http("GET", BASE + "/api/storage", null, "Authorization", "Bearer " + token).startsWith("200"));
        assertTrue(Device.http("GET", BASE + "/api/storage", null, "Cookie", "a=b; dorrono_controller_token=" + token).startsWith("200"));
    }

    @Test
    public void storageReadWriteSnapshotAndImport() throws Exception {
        assertTrue(call("PUT", "/api/storage/dorrono.personalization", "{\"jsonValue\":\"{\\\"a\\\":1}\"}").startsWith("200"));
        assertEquals("{\"a\":1}", json(call("GET", "/api/storage/dorrono.personalization", null)).getString("jsonValue"));
        long revision = json(call("GET", "/api/storage/revision", null)).getLong("revision");
        // Import keeps the value already set for dorrono.personalization (still {"a":1}), adds
        // dorrono.theme, and raises the revision by exactly one for the whole batch.
        call("POST", "/api/storage/import", "{\"items\":{\"dorrono.personalization\":\"{}\",\"dorrono.theme\":\"\\\"dark\\\"\"}}");
        JSONObject snapshot = json(call("GET", "/api/storage", null));
        assertEquals("{\"a\":1}", snapshot.getJSONObject("items").getString("dorrono.personalization"));
        assertEquals("\"dark\"", snapshot.getJSONObject("items").getString("dorrono.theme"));
        assertEquals(revision + 1, snapshot.getLong("revision"));
        // size is the stored text's length: {"a":1} has 7 characters.
        assertEquals(7, json(call("GET", "/api/storage?metadata=1", null)).getJSONObject("items")
                .getJSONObject("dorrono.personalization").getInt("size"));
        // dorrono.chats cannot be replaced or deleted as a whole (409); it changes only through
        // the collection routes.
        assertTrue(call("PUT", "/api/storage/dorrono.chats", "{\"jsonValue\":\"[]\"}").startsWith("409"));
        assertTrue(call("DELETE", "/api/storage/dorrono.chats", null).startsWith("409"));
        assertTrue(call("DELETE", "/api/storage/dorrono.theme", null).startsWith("200"));
        assertTrue(call("GET", "/api/storage/dorrono.theme", null).startsWith("404"));
    }

    @Test
    public void protectedCollectionItemsMutateAndClear() throws Exception {
        // The id inside item must equal the path id, so a2 against a1 is 400.
        assertTrue(call("PUT", "/api/collection/dorrono.agents/item/a1", "{\"item\":{\"id\":\"a2\"}}").startsWith("400"));
        assertTrue(call("PUT", "/api/collection/dorrono.agents/item/a1", "{\"item\":{\"id\":\"a1\",\"name\":\"米\"}}").startsWith("200"));
        // mutate applies upserts and deletions in one call and returns the revision that the
        // revision route then reports.
        JSONObject mutated = json(call("POST", "/api/collection/dorrono.agents/mutate",
                "{\"upserts\":[{\"id\":\"a2\",\"name\":\"Bo\"}],\"deleteIds\":[\"a1\"]}"));
        assertEquals(json(call("GET", "/api/storage/revision", null)).getLong("revision"), mutated.getLong("revision"));
        assertEquals("[{\"id\":\"a2\",\"name\":\"Bo\"}]", json(call("GET", "/api/storage/dorrono.agents", null)).getString("jsonValue"));
        assertTrue(call("DELETE", "/api/collection/dorrono.agents/item/a2", null).startsWith("200"));
        call("PUT", "/api/collection/dorrono.skills/item/s1", "{\"item\":{\"id\":\"s1\"}}");
        // DELETE on a collection empties it to [] rather than removing the key; on a plain key
        // such as dorrono.theme it is 400.
        assertTrue(call("DELETE", "/api/collection/dorrono.skills", null).startsWith("200"));
        assertEquals("[]", json(call("GET", "/api/storage/dorrono.skills", null)).getString("jsonValue"));
        assertTrue(call("DELETE", "/api/collection/dorrono.theme", null).startsWith("400"));
    }

    @Test
    public void dataPagesChatsSkillsCodeSessionsAndModelImport() throws Exception {
        call("POST", "/api/collection/dorrono.chats/mutate", "{\"upserts\":[{\"id\":\"c1\",\"title\":\"Trip\",\"messages\":"
                + "[{\"id\":\"m1\",\"content\":\"a\"},{\"id\":\"m2\",\"content\":\"b\"},{\"id\":\"m3\",\"content\":\"c\"}]},"
                + "{\"id\":\"c2\",\"title\":\"Work\"}]}");
        // q matches titles case-insensitively (trip finds Trip); with two chats, limit=1 leaves
        // hasMore true.
        JSONObject page = json(call("GET", "/api/data/chats?q=trip&offset=0&limit=5", null));
        assertEquals(1, page.getInt("total"));
        assertEquals(3, page.getJSONArray("items").getJSONObject(0).getInt("messageCount"));
        assertTrue(json(call("GET", "/api/data/chats?limit=1", null)).getBoolean("hasMore"));
        assertEquals(3, json(call("GET", "/api/data/chat/c1", null)).getJSONObject("item").getInt("messageCount"));
        // before is a message index: with m1, m2, m3 and before=2, only indexes 0 and 1 qualify,
        // and limit=1 keeps the last of them, m2.
        JSONObject messages = json(call("GET", "/api/data/chat/c1/messages?before=2&limit=1", null));
        assertEquals("m2", messages.getJSONArray("items").getJSONObject(0).getString("id"));
        assertTrue(call("GET", "/api/data/chat/none", null).startsWith("404"));

        call("PUT", "/api/collection/dorrono.agents/item/a1", "{\"item\":{\"id\":\"a1\",\"name\":\"Mi\"}}");
        assertEquals(1, json(call("GET", "/api/data/agents?q=mi", null)).getInt("total"));
        call("PUT", "/api/collection/dorrono.skills/item/s1", "{\"item\":{\"id\":\"s1\",\"name\":\"Search\"}}");
        assertEquals(1, json(call("GET", "/api/data/skills", null)).getInt("total"));
        assertEquals("Search", json(call("GET", "/api/data/skill/s1", null)).getJSONObject("item").getString("name"));

        assertTrue(call("PUT", "/api/data/code-session/k1", "{\"item\":{\"id\":\"k2\"}}").startsWith("400"));
        call("PUT", "/api/data/code-session/k1", "{\"item\":{\"id\":\"k1\",\"title\":\"Fix\",\"messages\":"
                + "[{\"id\":\"x1\",\"process\":{\"steps\":[1]}},{\"id\":\"x2\"}]}}");
        assertEquals(1, json(call("GET", "/api/data/code-sessions?q=fix", null)).getInt("total"));
        assertEquals(2, json(call("GET", "/api/data/code-session/k1?summary=1", null)).getJSONObject("item").getInt("messageCount"));
        JSONObject codePage = json(call("GET", "/api/data/code-session/k1/messages", null));
        // hasProcess marks x1; its process route returns the stored object, and x2, which has
        // none, is 404.
        assertTrue(codePage.getJSONArray("items").getJSONObject(0).getBoolean("hasProcess"));
        assertEquals("{\"steps\":[1]}", json(call("GET", "/api/data/code-session/k1/messages/x1/process", null))
                .getJSONObject("item").toString());
        assertTrue(call("GET", "/api/data/code-session/k1/messages/x2/process", null).startsWith("404"));
        assertTrue(call("DELETE", "/api/data/code-session/k1", null).startsWith("200"));
        assertTrue(call("GET", "/api/data/code-session/k1", null).startsWith("404"));

        call("PUT", "/api/storage/dorrono.models", "{\"jsonValue\":\"[{\\\"id\\\":\\\"m1\\\"},{\\\"id\\\":\\\"m2\\\"}]\"}");
        // Only the listed ids are copied from dorrono.models into dorrono.codeModels, and imported
        // counts them.
        assertEquals(1, json(call("POST", "/api/code/models/import", "{\"ids\":[\"m2\"]}")).getInt("imported"));
        assertEquals("[{\"id\":\"m2\"}]", json(call("GET", "/api/storage/dorrono.codeModels", null)).getString("jsonValue"));
    }

    @Test
    public void workspaceFilesAndPathRules() throws Exception {
        File workspace = new File(controller.get().getFilesDir(), "mcp-runtime/workspace");
        Files.writeString(new File(workspace, "notes.txt").toPath(), "hello");
        // Workspace files are served raw. A path that climbs out, plain or percent-encoded as
        // %2e%2e, is 400 rather than 404.
        assertEquals("200 hello", call("GET", "/workspace/notes.txt", null));
        assertTrue(call("GET", "/workspace/none.txt", null).startsWith("404"));
        assertTrue(call("GET", "/workspace/a/../../x", null).startsWith("400"));
        assertTrue(call("GET", "/workspace/%2e%2e/x", null).startsWith("400"));
    }

    @Test
    public void modelProxyStreamsTheModelAnswer() throws Exception {
        // The model server's port is read from its bound address, and the finally block stops it
        // even when an assertion fails.
        HttpServer model = ModelStub.start(0);
        try {
            String target = "http://127.0.0.1:" + model.getAddress().getPort() + "/v1/chat/completions";
            // The target travels URL-encoded in the query. A streamed answer comes back as data
            // lines ending in [DONE], and a non-HTTP target yields 502 with an error containing
            // "HTTP 或 HTTPS".
            String streamed = call("POST", "/api/model-proxy?target=" + java.net.URLEncoder.encode(target, "UTF-8"),
                    "{\"stream\":true,\"messages\":[{\"role\":\"user\",\"content\":\"你好\"}]}");
            assertTrue(streamed, streamed.startsWith("200 data: "));
            assertTrue(streamed.contains("[DONE]"));
            String failed = call("POST", "/api/model-proxy?target=ftp://127.0.0.1/x", "{}");
            assertTrue(failed.startsWith("502"));
            assertTrue(json(failed).getString("error").contains("HTTP 或 HTTPS"));
        } finally {
            model.stop(0);
        }
    }
}
