/*
 * Robolectric tests that drive proactive agent events from arming through delivery. Each test
 * starts MainActivity, points the model configuration at a local HTTP stub, and arms alarms
 * through the page bridge. It then fires those alarms and checks what the background work leaves
 * behind: stored chat messages, notifications, page events, model usage rows and the re-armed
 * alarm. All state is shared through MiraiDatabase keys, so setUp must write the personalization
 * flags, the model and the agent before any alarm is armed.
 */
package com.dorrono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.dorrono.app.stubs.ModelStub;
import com.sun.net.httpserver.HttpServer;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AgentEventTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MiraiDatabase database;
    private HttpServer model;

    @Before
    public void setUp() throws Exception {
        controller = Device.start();
        activity = controller.get();
        database = new MiraiDatabase(activity);
        // The stub's real port is read back from getAddress() when the baseUrl is built below, so
        // both the model list and the busy test depend on this server staying up until tearDown.
        model = ModelStub.start(0);
        database.put("dorrono.personalization", "{\"chainCareEnabled\":true,\"followupEnabled\":true}");
        database.put("dorrono.models", new JSONArray().put(new JSONObject().put("id", "m").put("model", "stub")
                .put("baseUrl", "http://127.0.0.1:" + model.getAddress().getPort() + "/v1")).toString());
        // The agent's modelId "m" ties it to the model entry above, and chainCare.enabled together
        // with the global chainCareEnabled flag lets chain care run.
        database.upsertArrayItem("dorrono.agents", "{\"id\":\"a1\",\"name\":\"Mi\",\"modelId\":\"m\",\"chainCare\":{\"enabled\":true}}");
    }

    @After
    public void tearDown() {
        model.stop(0);
        database.close();
        // The activity is walked through pause, stop and destroy so its lifecycle ends before the
        // next test builds a new one.
        controller.pause().stop().destroy();
    }

    /**
     * Stores chat c1 for agent a1 with a single user line created userLineAge milliseconds ago.
     * That age is what the tests vary to make chain care speak or stay silent.
     */
    private void chat(long userLineAge) throws Exception {
        database.upsertArrayItem("dorrono.chats", new JSONObject().put("id", "c1").put("agentId", "a1")
                .put("messages", new JSONArray().put(new JSONObject().put("id", "u1").put("role", "user")
                        .put("content", "明天去爬山").put("createdAt", System.currentTimeMillis() - userLineAge))).toString());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires every scheduled alarm and waits until the executor has released its wake lock. */
    private void fireAlarms() throws Exception {
        // Every scheduled alarm is fired at once whatever its trigger time, so a follow-up armed a
        // minute ahead is delivered immediately.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) alarms().fireAlarm(alarm);
        Device.idle();
        long deadline = System.currentTimeMillis() + 20000;
        // A null wake lock means the executor has not started yet, and a held one means it is
        // still working. The loop waits through both states for up to 20 seconds.
        while (ShadowPowerManager.getLatestWakeLock() == null || ShadowPowerManager.getLatestWakeLock().isHeld()) {
            assertTrue("executor did not finish", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        // The second idle runs whatever the background work posted back to the main looper, such
        // as the script that notifies the page.
        Device.idle();
    }

    private JSONArray messages() throws Exception {
        // Messages of the first stored chat, which in these tests is always c1 or the chat the
        // scheduler created.
        return new JSONArray(database.get("dorrono.chats")).getJSONObject(0).getJSONArray("messages");
    }

    private int notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    @Test
    public void chainCareSendsNotifiesRecordsUsageAndRearms() throws Exception {
        chat(3 * DAY);
        // Arming must schedule exactly one alarm. Firing it must append a proactive message with
        // token usage, post one notification, tell the page that chats changed, log usage under
        // "chain_care", and arm a new alarm at the stored nextDueAt.
        Device.bridge(activity).armChainCare("a1");
        assertEquals(1, alarms().getScheduledAlarms().size());
        fireAlarms();
        JSONObject sent = messages().getJSONObject(1);
        assertEquals("还记得你说的「明天去爬山」吗？后来怎么样了？", sent.getString("content"));
        assertTrue(sent.getBoolean("proactive"));
        assertTrue(sent.getJSONObject("usage").getInt("prompt_tokens") > 0);
        assertEquals(1, notifications());
        assertTrue(shadowOf(Device.page(activity)).getLastEvaluatedJavascript().contains("mirai:chats-updated"));
        assertEquals("chain_care", new JSONArray(database.get("dorrono.modelUsage")).getJSONObject(0).getString("purpose"));
        JSONObject state = new JSONArray(database.get("dorrono.agents")).getJSONObject(0).getJSONObject("chainCare");
        assertTrue(state.getLong("lastTriggeredAt") > 0);
        List<ShadowAlarmManager.ScheduledAlarm> next = alarms().getScheduledAlarms();
        assertEquals(1, next.size());
        // The re-armed alarm's trigger time must equal nextDueAt exactly, so the stored state and
        // the AlarmManager schedule agree.
        assertEquals(state.getLong("nextDueAt"), next.get(0).triggerAtTime);
    }

    @Test
    public void chainCareKeepsAMessageTheUserSentDuringTheModelCall() throws Exception {
        chat(3 * DAY);
        // This handler simulates a user reply that arrives mid-request. It appends user line u2 to
        // the stored chat while the model call is still open, then answers with should_message
        // true.
        model.createContext("/busy/", exchange -> {
            // Closing the exchange at the end of the try block completes the response.
            try (exchange) {
                exchange.getRequestBody().readAllBytes();
                JSONObject current = new JSONArray(database.get("dorrono.chats")).getJSONObject(0);
                current.getJSONArray("messages").put(new JSONObject().put("id", "u2").put("role", "user").put("content", "到山顶了"));
                database.upsertArrayItem("dorrono.chats", current.toString());
                byte[] answer = "{\"choices\":[{\"message\":{\"content\":\"{\\\"should_message\\\":true,\\\"message\\\":\\\"真棒\\\"}\"}}]}"
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } catch (Exception error) {
                // The handler may only throw IOException, so JSON errors are wrapped.
                throw new java.io.IOException(error);
            }
        });
        // Moving the model's baseUrl under /busy/ routes the scheduler's request to the handler
        // above. Once the proactive reply is saved, the chat must hold u1, u2 and then that reply:
        // three messages with u2 at index 1.
        database.put("dorrono.models", new JSONArray().put(new JSONObject().put("id", "m").put("model", "stub")
                .put("baseUrl", "http://127.0.0.1:" + model.getAddress().getPort() + "/busy/v1")).toString());
        Device.bridge(activity).armChainCare("a1");
        fireAlarms();
        assertEquals(3, messages().length());
        assertEquals("u2", messages().getJSONObject(1).getString("id"));
        assertEquals("真棒", messages().getJSONObject(2).getString("content"));
    }

    @Test
    public void chainCareOffOrPausedCancelsTheChain() throws Exception {
        chat(3 * DAY);
        Device.bridge(activity).armChainCare("a1");
        // The agent entry is replaced with one whose chainCare is paused. Firing the armed alarm
        // must then send nothing and leave no alarm behind.
        database.upsertArrayItem("dorrono.agents", "{\"id\":\"a1\",\"modelId\":\"m\",\"chainCare\":{\"enabled\":true,\"paused\":true}}");
        fireAlarms();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(1, messages().length());
        Device.bridge(activity).armChainCare("a1");
        // Turning off the global chainCareEnabled flag must also drop the chain when the alarm
        // fires, even though the agent itself is no longer paused.
        database.put("dorrono.personalization", "{\"chainCareEnabled\":false}");
        fireAlarms();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        Device.bridge(activity).armChainCare("a1");
        // cancelChain removes an armed alarm without it ever firing.
        Device.bridge(activity).cancelChain("a1");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void agentWithoutChatGetsOneCreated() throws Exception {
        // No chat exists for a1 here, so firing must create an empty chat for that agent, send
        // nothing into it and still re-arm once.
        Device.bridge(activity).armChainCare("a1");
        fireAlarms();
        JSONObject created = new JSONArray(database.get("dorrono.chats")).getJSONObject(0);
        assertEquals("a1", created.getString("agentId"));
        assertEquals(0, created.getJSONArray("messages").length());
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void recentUserMessageSuppressesAndRearms() throws Exception {
        // A user line only one minute old suppresses contact. No message or notification appears,
        // yet an alarm is re-armed and nextDueAt is stored.
        chat(60_000);
        Device.bridge(activity).armChainCare("a1");
        fireAlarms();
        assertEquals(1, messages().length());
        assertEquals(0, notifications());
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertTrue(new JSONArray(database.get("dorrono.agents")).getJSONObject(0).getJSONObject("chainCare").has("nextDueAt"));
    }

    @Test
    public void followupSendsOnlyWhenEnabled() throws Exception {
        chat(3 * DAY);
        // The follow-up is due 60 seconds ahead but fires immediately through fireAlarms. Its
        // message quotes the topic and is marked with proactiveKind "followup".
        Device.bridge(activity).armFollowup("c1", "头疼", System.currentTimeMillis() + 60_000);
        fireAlarms();
        assertEquals("想起你说的：头疼，现在好些了吗？", messages().getJSONObject(1).getString("content"));
        assertEquals("followup", messages().getJSONObject(1).getString("proactiveKind"));

        // With followupEnabled false, a second follow-up still fires but adds nothing, so the chat
        // stays at two messages.
        database.put("dorrono.personalization", "{\"followupEnabled\":false}");
        Device.bridge(activity).armFollowup("c1", "头疼", System.currentTimeMillis() + 120_000);
        fireAlarms();
        assertEquals(2, messages().length());
    }

    @Test
    public void anchorToAwakeWindowMovesQuietHoursToMorning() {
        Calendar late = Calendar.getInstance();
        late.set(2026, Calendar.MARCH, 10, 23, 30, 0);
        Calendar morning = Calendar.getInstance();
        morning.set(2026, Calendar.MARCH, 11, 8, 0, 0);
        // Only the morning bound clears milliseconds. The other calendars keep the current
        // milliseconds, which the half-hour range and the exact noon comparison both tolerate.
        morning.set(Calendar.MILLISECOND, 0);
        long moved = AgentEventScheduler.anchorToAwakeWindow(late.getTimeInMillis());
        assertTrue(moved >= morning.getTimeInMillis() && moved < morning.getTimeInMillis() + 30 * 60_000);

        Calendar night = Calendar.getInstance();
        night.set(2026, Calendar.MARCH, 11, 3, 0, 0);
        moved = AgentEventScheduler.anchorToAwakeWindow(night.getTimeInMillis());
        assertTrue(moved >= morning.getTimeInMillis() && moved < morning.getTimeInMillis() + 30 * 60_000);

        Calendar noon = Calendar.getInstance();
        noon.set(2026, Calendar.MARCH, 11, 12, 0, 0);
        assertEquals(noon.getTimeInMillis(), AgentEventScheduler.anchorToAwakeWindow(noon.getTimeInMillis()));
        // The chain-care delay must be a positive number of milliseconds.
        assertFalse(AgentEventScheduler.chainCareDelayMs() <= 0);
    }
}
