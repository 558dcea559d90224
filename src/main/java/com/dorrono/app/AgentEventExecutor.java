/*
 * Runs the work behind a fired alarm on a background thread, dispatching the JSON payload to
 * either a chain-care turn for one agent or a one-off follow-up for one chat. Both paths read
 * personalization, agents, models and chats as JSON strings from MiraiDatabase, check the enable
 * flags and a rhythm computed from the chat's own message times, then ask a chat-completions
 * endpoint for a JSON decision. On a yes they append assistant messages to the chat, record token
 * usage, post a notification and refresh any live MainActivity. A chain-care turn that gets past
 * its id check either re-arms its own alarm through AgentEventScheduler and stores the due time on
 * the agent, or cancels the chain when disabled or paused; follow-ups never schedule anything. run
 * must be the entry point, since it holds the wake lock and the broadcast's PendingResult until
 * the worker ends.
 */
package com.dorrono.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闹钟触发时的后台执行器：链式关心决策 / 临时回访。
 *
 * 运行在独立线程里，读取本地存储完成「决策 + 生成 + 写入 + 通知」的闭环。
 *
 * 失败时静默降级。
 */
public final class AgentEventExecutor {

    /**
     * Timeouts for the single model HTTP call: 20 s to open the connection and 60 s of silence
     * allowed while reading the response.
     */
    private static final int CONNECT_TIMEOUT_MS = 20000;
    private static final int READ_TIMEOUT_MS = 60000;

    private AgentEventExecutor() {}

    /**
     * Entry point for a receiver that has called goAsync. A null context or an empty payload
     * finishes the pending result at once. Otherwise a partial wake lock is taken and the work
     * moves to a new thread. That thread's finally block releases the lock and finishes the
     * pending result even if execute throws an Error, so the broadcast is always closed once the
     * thread ends.
     */
    public static void run(Context context, String json, BroadcastReceiver.PendingResult pending) {
        if (context == null || json == null || json.isEmpty()) {
            if (pending != null) pending.finish();
            return;
        }
        PowerManager.WakeLock wakeLock = null;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // The acquire timeout lets the lock free itself after 60 s. The isHeld check
                // before release is needed because that timeout may already have dropped it.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MiraiAgentEvent::exec");
                wakeLock.acquire(60 * 1000L);
            }
        } catch (Exception e) {
            // ignore
        }
        final PowerManager.WakeLock finalLock = wakeLock;
        // The thread gets the application context, so it does not keep using the receiver's
        // context after onReceive has returned.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                execute(appContext, json);
            } finally {
                if (finalLock != null && finalLock.isHeld()) finalLock.release();
                if (pending != null) pending.finish();
            }
        }).start();
    }

    /**
     * Dispatches on "type": "chain_care" reads agentId, and "followup" reads chatId and reason.
     * Unknown types, malformed JSON and any exception thrown further down end the run with nothing
     * done. optString turns missing keys into "", so the handlers see empty strings, not null.
     */
    private static void execute(Context context, String json) {
        try {
            JSONObject payload = new JSONObject(json);
            String type = payload.optString("type");
            if ("chain_care".equals(type)) {
                runChainCare(context, payload.optString("agentId"));
            } else if ("followup".equals(type)) {
                runFollowup(context, payload.optString("chatId"), payload.optString("reason"));
            }
        } catch (Exception error) {
            // ignore
        }
    }

    /**
     * 链式关心：读取个性化设置 → agent → 模型 → 对话，由模型决定是否主动发消息，并安排下一次触发。
     */
    private static void runChainCare(Context context, String agentId) {
        // An empty id returns before any alarm is armed, so the chain stops here for good.
        if (agentId == null || agentId.isEmpty()) return;
        // One database handle per run. The finally block closes it on every exit, early returns
        // included.
        MiraiDatabase database = new MiraiDatabase(context);
        try {
            JSONObject personalization = parseObject(database.get("dorrono.personalization"));
            // Personalization that is missing or cannot be parsed counts as chain care switched
            // off.
            boolean chainCareEnabled = personalization != null
                    && personalization.optBoolean("chainCareEnabled", false);
            JSONArray agents = parseArray(database.get("dorrono.agents"));
            JSONObject agent = findById(agents, agentId);
            if (agent == null) {
                // 智能体不存在时仍重新安排一次闹钟
                AgentEventScheduler.armChainCare(context, agentId);
                return;
            }
            JSONObject chainCare = agent.optJSONObject("chainCare");
            if (chainCare == null) chainCare = new JSONObject();
            boolean agentEnabled = chainCare.optBoolean("enabled", false);
            // Either pause flag stops the chain, just as the per-agent switch does.
            boolean paused = chainCare.optBoolean("paused", false)
                    || chainCare.optBoolean("masterPaused", false);
            // The global switch and the per-agent switch must both be on, and the agent must not
            // be paused. Otherwise the chain is cancelled rather than re-armed, so this run
            // schedules nothing further for this agent.
            if (!chainCareEnabled || !agentEnabled || paused) {
                AgentEventScheduler.cancelChain(context, agentId);
                return;
            }

            // resolveModel picks the agent's modelId if it is present. Otherwise it picks the last
            // model flagged isDefault, and otherwise the first model in the stored list.
            JSONObject model = resolveModel(parseArray(database.get("dorrono.models")),
                    optString(agent, "modelId"));
            if (model == null) {
                // No rhythm has been computed yet, so the fallback uses the scheduler's fixed
                // delay instead of the adaptive one.
                rearmChainCareFallback(database, context, agentId);
                return;
            }
            JSONArray chats = parseArray(database.get("dorrono.chats"));
            // The first stored chat whose agentId matches is used. If there is none, a new empty
            // chat is stored before the model call, so appendMessages can find it again by id. An
            // empty chat rates as "dormant" in conversationRhythm.
            JSONObject chat = findChatByAgent(chats, agentId);
            if (chat == null) {
                chat = createChat(agent);
                if (chat == null) {
                    rearmChainCareFallback(database, context, agentId);
                    return;
                }
                database.upsertArrayItem("dorrono.chats", chat.toString());
            }

            // 会话节奏：计算下次间隔，并检查是否应抑制主动消息
            ConversationRhythm rhythm = conversationRhythm(chat);
            // Null means send is allowed. Any reason skips the model call entirely. The NaN delay
            // makes rearmChainCare use the rhythm's default plus the per-agent offset, and 0L
            // leaves lastTriggeredAt unchanged.
            String suppressionReason = proactiveSuppressionReason(chat, rhythm);
            if (suppressionReason != null) {
                rearmChainCare(database, context, agentId, rhythm, Double.NaN, 0L);
                return;
            }

            // Only the last 12 stored messages go into the prompt.
            String recentText = recentConversationText(chat, 12);
            String prompt = fillChainCare(optString(agent, "name"), nowString(),
                    recentText, rhythm.summary());
            // callModel does not throw. On any failure it returns empty content with null usage,
            // and parseJsonDecision then returns null, so the branch below re-arms with the rhythm
            // default.
            ModelCallResult result = callModel(model, optString(agent, "systemPrompt"), prompt);
            recordModelUsage(database, model, result.usage, "chain_care", System.currentTimeMillis());
            JSONObject decision = parseJsonDecision(result.content);
            // The run is skipped if the reply is not parseable JSON, if should_message is false or
            // missing, or if message is not a non-blank string. A parsed decision's
            // next_delay_minutes is still honoured; optDouble yields NaN when it is missing or not
            // numeric.
            if (decision == null || !decision.optBoolean("should_message", false)
                    || messageText(decision, "message").isEmpty()) {
                rearmChainCare(database, context, agentId, rhythm,
                        decision == null ? Double.NaN : decision.optDouble("next_delay_minutes", Double.NaN), 0L);
                return;
            }
            // The message text may come back as several chat bubbles. Only a list that ends up
            // empty falls back to re-arming without a send.
            List<String> messages = splitModelMessages(messageText(decision, "message"));
            if (messages.isEmpty()) {
                rearmChainCare(database, context, agentId, rhythm,
                        decision.optDouble("next_delay_minutes", Double.NaN), 0L);
                return;
            }
            // Messages are stored before the notification, which shows only the first bubble and
            // carries the chat id.
            appendMessages(database, chat, agent, model, messages, "chain_care", result.usage);
            MiraiNotifications.showAgentContact(context, optString(agent, "name"),
                    messages.get(0), optString(chat, "id"));
            notifyUi(context);

            // 发送之后安排下一次闹钟，并把本次触发时间持久化到 agent.chainCare
            rearmChainCare(database, context, agentId, rhythm,
                    decision.optDouble("next_delay_minutes", Double.NaN), System.currentTimeMillis());
        } finally {
            database.close();
        }
    }

    /**
     * 安排下一次 alarm 并把"下次计划时间"持久化到 agent.chainCare。
     * lastTriggeredAt 传 0 表示"这次没发"，不更新 lastTriggeredAt 字段；传具体时间才更新。
     */
    private static void rearmChainCare(MiraiDatabase database, Context context, String agentId,
            ConversationRhythm rhythm, double decisionDelayMinutes, long lastTriggeredAt) {
        // 通过 anchorToAwakeWindow 顺延到清醒时段
        long target = System.currentTimeMillis()
                + adaptiveDelayMs(rhythm, decisionDelayMinutes)
                + (Double.isNaN(decisionDelayMinutes) ? scheduleOffsetMs(agentId) : 0L);
        // The raw target comes from adaptiveDelayMs, and the per-agent offset is added only when
        // the model gave no delay. Example, daytime "medium" rhythm: NaN gives the default 100 min
        // = 6,000,000 ms plus an offset such as 413,000 ms, so now + 6,413,000. A request of 30
        // min clamps up to 45 min = 2,700,000 ms with no offset. The value after
        // anchorToAwakeWindow is both armed and stored, so nextDueAt matches the real alarm.
        long actualDue = AgentEventScheduler.anchorToAwakeWindow(target);
        AgentEventScheduler.armChainCareAt(context, agentId, actualDue);
        // Persisting comes after arming, so a failed write leaves the alarm in place.
        persistChainCareState(database, agentId, actualDue, lastTriggeredAt);
    }

    /**
     * 每 agent 独立的调度偏移：60..659 秒，由 agentId 散列得出。
     * 同一 agent 反复 re-arm 时偏移一致。
     */
    private static long scheduleOffsetMs(String agentId) {
        int hash = 0;
        for (int i = 0; i < agentId.length(); i++) {
            hash = hash * 31 + agentId.charAt(i);
        }
        // 把 hash 散落到 0..599 秒区间，再加 60 秒
        long unsigned = ((long) hash) & 0xFFFFFFFFL;
        // The loop wraps like String.hashCode, and masking to 32 bits before and after
        // the multiply keeps the value non-negative even when the long product overflows, because
        // wrapping multiplication preserves the low 32 bits. Worked example: agentId "a" gives
        // hash 97; 97 × 2654435761 = 257480268817, whose low 32 bits are 4077198353; that mod 600
        // is 353, so the offset is 413 s, or 413000 ms.
        long offsetSec = ((unsigned * 2654435761L) & 0xFFFFFFFFL) % 600;
        // offsetSec is 0..599, so the result is 60,000..659,000 ms. It is a pure function of
        // agentId, and callers pass it only after the id has been checked as non-empty.
        return (offsetSec + 60) * 1000L;
    }

    /** 没有可用模型或无法创建会话时的兜底：用 chainCareDelayMs 加偏移安排下一次。 */
    private static void rearmChainCareFallback(MiraiDatabase database, Context context, String agentId) {
        // The offset is always added here, there is no rhythm clamp, and 0L keeps the stored
        // lastTriggeredAt.
        long raw = System.currentTimeMillis() + AgentEventScheduler.chainCareDelayMs()
                + scheduleOffsetMs(agentId);
        long dueAt = AgentEventScheduler.anchorToAwakeWindow(raw);
        AgentEventScheduler.armChainCareAt(context, agentId, dueAt);
        persistChainCareState(database, agentId, dueAt, 0L);
    }

    /** 把"下次计划触发时间"持久化到 agent.chainCare。 */
    private static void persistChainCareState(MiraiDatabase database, String agentId,
            long nextDueAt, long lastTriggeredAt) {
        // Agents are read again from storage rather than taken from the caller's copy, so the
        // write lands on the latest stored list. Only the first agent with a matching id is
        // updated; an unknown id writes nothing.
        try {
            JSONArray agents = parseArray(database.get("dorrono.agents"));
            for (int i = 0; i < agents.length(); i++) {
                JSONObject a = agents.optJSONObject(i);
                if (a == null) continue;
                if (!agentId.equals(a.optString("id", ""))) continue;
                JSONObject chainCare = a.optJSONObject("chainCare");
                if (chainCare == null) chainCare = new JSONObject();
                chainCare.put("nextDueAt", nextDueAt);
                // The delay is measured against a fresh clock and floored at 0 when the due time
                // has already passed.
                chainCare.put("nextDelayMs", Math.max(0L, nextDueAt - System.currentTimeMillis()));
                if (lastTriggeredAt > 0L) {
                    chainCare.put("lastTriggeredAt", lastTriggeredAt);
                }
                // Putting chainCare back is needed when it was created fresh above; otherwise the
                // new fields would be lost.
                a.put("chainCare", chainCare);
                database.upsertArrayItem("dorrono.agents", a.toString());
                return;
            }
        } catch (Exception ignored) {
            // 持久化失败不影响已调度的闹钟
        }
    }

    /**
     * 临时回访：由模型判断是否仍需发送，需要时发一条回访消息。
     */
    private static void runFollowup(Context context, String chatId, String reason) {
        // Follow-ups are one-shot. Every early return below simply drops this one, and nothing is
        // rescheduled.
        if (chatId == null || chatId.isEmpty()) return;
        MiraiDatabase database = new MiraiDatabase(context);
        try {
            JSONObject personalization = parseObject(database.get("dorrono.personalization"));
            boolean enabled = personalization != null
                    && personalization.optBoolean("followupEnabled", false);
            // Missing or unparsable personalization counts as follow-ups switched off.
            if (!enabled) return;

            JSONArray chats = parseArray(database.get("dorrono.chats"));
            JSONObject chat = findById(chats, chatId);
            if (chat == null) return;

            JSONArray agents = parseArray(database.get("dorrono.agents"));
            // The agent is looked up through the chat's agentId, not through the payload.
            JSONObject agent = findById(agents, optString(chat, "agentId"));
            if (agent == null) return;

            ConversationRhythm rhythm = conversationRhythm(chat);
            String suppression = proactiveSuppressionReason(chat, rhythm);
            // Unlike chain care, a suppressed follow-up is dropped, not retried.
            if (suppression != null) return;

            // The chat's own modelId is tried first, then the agent's, and then resolveModel's
            // default and first-model fallbacks.
            JSONObject model = resolveModel(parseArray(database.get("dorrono.models")),
                    optString(chat, "modelId", optString(agent, "modelId")));
            if (model == null) return;

            String recentText = recentConversationText(chat, 12);
            // The context argument is passed as "", so that line of the prompt always shows the
            // not-recorded placeholder.
            String prompt = fillFollowup(optString(agent, "name"), nowString(),
                    reason, "", recentText);
            ModelCallResult result = callModel(model, optString(agent, "systemPrompt"), prompt);
            long now = System.currentTimeMillis();
            recordModelUsage(database, model, result.usage, "followup", now);
            JSONObject decision = parseJsonDecision(result.content);
            // The follow-up prompt asks for a "send" key, not the "should_message" key used by
            // chain care.
            if (decision == null || !decision.optBoolean("send", false)
                    || messageText(decision, "message").isEmpty()) {
                return;
            }
            List<String> messages = splitModelMessages(messageText(decision, "message"));
            if (messages.isEmpty()) return;
            appendMessages(database, chat, agent, model, messages, "followup", result.usage);
            MiraiNotifications.showAgentContact(context, optString(agent, "name"),
                    messages.get(0), optString(chat, "id"));
            notifyUi(context);
        } finally {
            database.close();
        }
    }

    // ---------------- 模型调用 ----------------

    private static ModelCallResult callModel(JSONObject model, String systemPrompt, String prompt) {
        // Sends one non-streaming chat-completions request built from a system and a user message.
        // Any exception, including a bad URL, an I/O error or a reply without choices, is logged
        // and turned into an empty result.
        try {
            String endpoint = normalizeUrl(optString(model, "baseUrl"));
            // An empty baseUrl means no request is made at all.
            if (endpoint.isEmpty()) return ModelCallResult.empty();
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            String apiKey = optString(model, "apiKey");
            // The Authorization header is sent only when a key is configured.
            if (!apiKey.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + apiKey);
            }
            JSONObject body = new JSONObject();
            body.put("model", optString(model, "model"));
            JSONArray messages = new JSONArray();
            // A system message is always sent, holding an empty string when the agent has none.
            messages.put(new JSONObject().put("role", "system")
                    .put("content", systemPrompt == null ? "" : systemPrompt));
            messages.put(new JSONObject().put("role", "user").put("content", prompt));
            body.put("messages", messages);
            body.put("temperature", 0.8);
            body.put("max_tokens", 800);
            body.put("stream", false);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the exact byte count as Content-Length instead of buffering
            // or chunking the body.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int code = connection.getResponseCode();
            // For a non-2xx status the error body is read. It is then parsed the same way, and its
            // missing "choices" makes getJSONArray throw, which ends in the empty result.
            InputStream stream = code >= 200 && code < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }
            JSONObject json = new JSONObject(sb.toString());
            JSONArray choices = json.getJSONArray("choices");
            JSONObject message = choices.getJSONObject(0).getJSONObject("message");
            // Missing content becomes "", and usage is normalised separately, so a reply can carry
            // usage with no text.
            String content = message.optString("content", "");
            return new ModelCallResult(content, normalizeUsage(json.optJSONObject("usage")));
        } catch (Exception error) {
            Log.w("MiraiAgent", "agent-event-model-failed", error);
            return ModelCallResult.empty();
        }
    }

    /**
     * Builds the full chat-completions URL from a base URL after trimming it and stripping
     * trailing slashes. Examples: "host/v1/" becomes "host/v1/chat/completions"; "host/api/v3/x"
     * matches the version pattern with one extra segment and becomes
     * "host/api/v3/x/chat/completions"; "host" becomes "host/v1/chat/completions". A URL already
     * ending in /chat/completions is kept.
     */
    private static String normalizeUrl(String raw) {
        String input = raw == null ? "" : raw.trim();
        input = input.replaceAll("/+$", "");
        if (input.isEmpty()) return "";
        if (input.endsWith("/chat/completions")) return input;
        if (input.matches(".*/v\\d+(\\.\\d+)?(/[^/]*)?$")) {
            return input + "/chat/completions";
        }
        return input + "/v1/chat/completions";
    }

    // ---------------- 会话构造 ----------------

    private static void appendMessages(MiraiDatabase database, JSONObject chat, JSONObject agent,
            JSONObject model, List<String> messages, String proactiveKind, JSONObject usage) {
        try {
            long now = System.currentTimeMillis();
            // The chat is read again, so messages written during the model call are kept.
            JSONObject latest = findById(parseArray(database.get("dorrono.chats")), optString(chat, "id"));
            // If the chat has disappeared from storage, the caller's in-memory copy is written
            // back instead.
            if (latest != null) chat = latest;
            JSONArray existing = chat.optJSONArray("messages");
            if (existing == null) {
                existing = new JSONArray();
                chat.put("messages", existing);
            }
            Random rnd = new Random();
            for (int index = 0; index < messages.size(); index++) {
                JSONObject item = new JSONObject();
                // Ids combine the shared timestamp, the index and a random number below 100000, so
                // bubbles from one send differ by index.
                item.put("id", "msg_" + now + "_" + index + "_" + rnd.nextInt(100000));
                item.put("role", "assistant");
                item.put("content", messages.get(index));
                item.put("proactive", true);
                item.put("proactiveKind", proactiveKind);
                // Adding the index keeps createdAt distinct and in send order for bubbles written
                // in the same millisecond.
                item.put("createdAt", now + index);
                item.put("modelId", optString(model, "id"));
                item.put("model", optString(model, "model"));
                item.put("modelName", optString(model, "name"));
                // Usage is attached to the first bubble only, so the call's tokens are counted
                // once.
                item.put("usage", index == 0 && usage != null ? usage : JSONObject.NULL);
                existing.put(item);
            }
            chat.put("updatedAt", now);
            database.upsertArrayItem("dorrono.chats", chat.toString());
        } catch (JSONException ignored) {
            // chat 写入失败时静默丢弃
        }
    }

    /**
     * Accepts both prompt/completion and input/output token field names. Example: prompt_tokens
     * 1000, completion_tokens 200, no total_tokens gives total 1200; prompt_cache_hit_tokens 250
     * gives cached 250 and a hit rate of round(250 × 10000 / 1000) / 100 = 25.0. Null input gives
     * null.
     */
    private static JSONObject normalizeUsage(JSONObject usage) {
        if (usage == null) return null;
        try {
            int promptTokens = Math.max(0, usage.optInt("prompt_tokens", usage.optInt("input_tokens", 0)));
            int completionTokens = Math.max(0, usage.optInt("completion_tokens", usage.optInt("output_tokens", 0)));
            // The total is never reported below prompt plus completion, even if the upstream total
            // is smaller.
            int totalTokens = Math.max(promptTokens + completionTokens,
                    usage.optInt("total_tokens", promptTokens + completionTokens));
            JSONObject details = usage.optJSONObject("prompt_tokens_details");
            boolean cacheMetricsAvailable = usage.has("prompt_cache_hit_tokens")
                    || usage.has("cached_tokens")
                    || (details != null && details.has("cached_tokens"));
            // The cached count is taken from prompt_cache_hit_tokens, then cached_tokens, then
            // prompt_tokens_details.cached_tokens.
            int cachedTokens = Math.max(0,
                    usage.optInt("prompt_cache_hit_tokens",
                            usage.optInt("cached_tokens",
                                    details == null ? 0 : details.optInt("cached_tokens", 0))));
            JSONObject result = new JSONObject();
            result.put("source", "upstream");
            result.put("prompt_tokens", promptTokens);
            result.put("completion_tokens", completionTokens);
            result.put("total_tokens", totalTokens);
            result.put("cached_tokens", Math.min(promptTokens, cachedTokens));
            result.put("cache_metrics_available", cacheMetricsAvailable);
            // The rate stays JSON null when no cache field was present or there were no prompt
            // tokens, which also avoids dividing by zero.
            result.put("cache_hit_rate", cacheMetricsAvailable && promptTokens > 0
                    ? Math.round((cachedTokens * 10000.0) / promptTokens) / 100.0
                    : JSONObject.NULL);
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void recordModelUsage(MiraiDatabase database, JSONObject model,
            JSONObject usage, String purpose, long createdAt) {
        if (usage == null) return;
        try {
            // The usage is copied through its JSON text, so adding record fields does not change
            // the object attached to the chat message.
            JSONObject record = new JSONObject(usage.toString());
            record.put("id", "usage_" + createdAt + "_" + new Random().nextInt(100000));
            record.put("createdAt", createdAt);
            record.put("purpose", purpose);
            record.put("modelId", optString(model, "id"));
            record.put("model", optString(model, "model"));
            record.put("modelName", optString(model, "name", optString(model, "model")));
            // No price lookup is done here: the cost is written as 0 and price_matched as false.
            record.put("estimated_cost_cny", 0);
            record.put("price_matched", false);
            database.upsertArrayItem("dorrono.modelUsage", record.toString());
        } catch (Exception ignored) {
            // ignore
        }
    }

    // ---------------- 节奏 ----------------

    private static String proactiveSuppressionReason(JSONObject chat, ConversationRhythm rhythm) {
        // A chat without a messages array is never suppressed.
        JSONArray messages = chat == null ? null : chat.optJSONArray("messages");
        if (messages == null) return null;
        long now = System.currentTimeMillis();
        long lastUserOrAssistantAt = 0;
        long lastProactiveAt = 0;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null) continue;
            long createdAt = message.optLong("createdAt", 0);
            // Proactive messages are tracked apart from ordinary user and assistant turns, so a
            // proactive message never counts as an active conversation.
            if (message.optBoolean("proactive", false)) {
                lastProactiveAt = Math.max(lastProactiveAt, createdAt);
            } else if ("user".equals(message.optString("role"))
                    || "assistant".equals(message.optString("role"))) {
                lastUserOrAssistantAt = Math.max(lastUserOrAssistantAt, createdAt);
            }
        }
        // Recent activity is checked first. Example, "high" rhythm (8 min suppression): a user
        // message 5 min ago returns "conversation-active".
        if (lastUserOrAssistantAt > 0 && now - lastUserOrAssistantAt < rhythm.suppressionMs) {
            return "conversation-active";
        }
        // Cooldown uses the rhythm's minimum interval. Example, "medium" (45 min): a proactive
        // message 30 min ago returns "proactive-cooldown".
        if (lastProactiveAt > 0 && now - lastProactiveAt < rhythm.minMinutes * 60 * 1000L) {
            return "proactive-cooldown";
        }
        return null;
    }

    /**
     * Rates the chat's recent activity from user and proactive message times within the last 14
     * days; messages without a positive createdAt are ignored. The level found selects fixed
     * suppression, minimum, maximum and default minutes.
     */
    private static ConversationRhythm conversationRhythm(JSONObject chat) {
        JSONArray messages = chat == null ? null : chat.optJSONArray("messages");
        long now = System.currentTimeMillis();
        long window = 14L * 24 * 60 * 60 * 1000;
        List<Long> userAt = new ArrayList<>();
        List<Long> proactiveAt = new ArrayList<>();
        if (messages != null) {
            for (int index = 0; index < messages.length(); index++) {
                JSONObject message = messages.optJSONObject(index);
                if (message == null) continue;
                long createdAt = message.optLong("createdAt", 0);
                if (message.optBoolean("proactive", false)
                        && createdAt > 0 && now - createdAt <= window) {
                    proactiveAt.add(createdAt);
                } else if ("user".equals(message.optString("role"))
                        && createdAt > 0 && now - createdAt <= window) {
                    userAt.add(createdAt);
                }
            }
        }
        // Sorting makes the last element the newest and the gaps positive, whatever the stored
        // order was.
        Collections.sort(userAt);
        long lastUser = userAt.isEmpty() ? 0 : userAt.get(userAt.size() - 1);
        int messages24h = 0;
        List<Long> gaps = new ArrayList<>();
        for (int index = 0; index < userAt.size(); index++) {
            long time = userAt.get(index);
            if (now - time <= 24L * 60 * 60 * 1000) messages24h++;
            if (index > 0) {
                long gap = time - userAt.get(index - 1);
                // Gaps over 48 hours are dropped, so long absences do not drag the median up.
                if (gap > 0 && gap <= 48L * 60 * 60 * 1000) gaps.add(gap);
            }
        }
        Collections.sort(gaps);
        // For an even count this takes the upper middle: gaps of 10, 20, 30 and 40 min give 30.
        long medianGap = gaps.isEmpty() ? 0 : gaps.get(gaps.size() / 2);
        int responded = 0;
        // A proactive message counts as answered if any user message came within 4 hours after it;
        // each proactive message is counted at most once.
        for (long proactive : proactiveAt) {
            for (long user : userAt) {
                if (user - proactive > 0 && user - proactive <= 4L * 60 * 60 * 1000) {
                    responded++;
                    break;
                }
            }
        }
        double responseRate = proactiveAt.isEmpty() ? 0 : (double) responded / proactiveAt.size();
        String level;
        // Conditions are tested from "high" down, and the first match wins. Example: 3 user
        // messages in 24 h with a 2-hour median gap rates "medium", but a 20-minute median gap
        // would make it "high".
        if (messages24h >= 8 || (medianGap > 0 && medianGap <= 30 * 60 * 1000)
                || (proactiveAt.size() >= 2 && responseRate >= 0.6)) {
            level = "high";
        } else if (messages24h >= 3 || (medianGap > 0 && medianGap <= 4L * 60 * 60 * 1000)
                || (!proactiveAt.isEmpty() && responseRate >= 0.3)) {
            level = "medium";
        } else if (userAt.isEmpty() || now - lastUser > 7L * 24 * 60 * 60 * 1000) {
            level = "dormant";
        } else {
            level = "low";
        }
        if ("high".equals(level)) {
            // Arguments after the stats are suppression, minimum, maximum and default, all in
            // minutes.
            return new ConversationRhythm(level, messages24h, medianGap, responseRate, 8, 15, 75, 35);
        }
        if ("medium".equals(level)) {
            return new ConversationRhythm(level, messages24h, medianGap, responseRate, 20, 45, 240, 100);
        }
        if ("dormant".equals(level)) {
            return new ConversationRhythm(level, messages24h, medianGap, responseRate, 90, 360, 1440, 720);
        }
        return new ConversationRhythm(level, messages24h, medianGap, responseRate, 45, 180, 720, 360);
    }

    private static long adaptiveDelayMs(ConversationRhythm rhythm, double requestedMinutes) {
        // Between 01:00 and 07:59 local time the bounds are raised to at least 120 and 480
        // minutes. Example, "high" rhythm at 03:00 with no request: default 35 clamps to [120,
        // 480], giving 120 min = 7,200,000 ms. In the daytime the same case gives 35 min.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        boolean quietHour = hour >= 1 && hour < 8;
        int min = quietHour ? Math.max(120, rhythm.minMinutes) : rhythm.minMinutes;
        int max = quietHour ? Math.max(480, rhythm.maxMinutes) : rhythm.maxMinutes;
        double requested = Double.isNaN(requestedMinutes) ? rhythm.defaultMinutes : requestedMinutes;
        double minutes = Math.max(min, Math.min(max, requested));
        // The clamped minutes are rounded to a whole minute before conversion to milliseconds.
        return Math.round(minutes) * 60 * 1000L;
    }

    /**
     * Immutable result of conversationRhythm. The stats feed the prompt summary, and the limits
     * drive suppression and delay clamping.
     */
    private static final class ConversationRhythm {
        final String level;
        final int messages24h;
        final long medianGapMs;
        final double responseRate;
        final long suppressionMs;
        final int minMinutes;
        final int maxMinutes;
        final int defaultMinutes;

        ConversationRhythm(String level, int messages24h, long medianGapMs, double responseRate,
                int suppressionMinutes, int minMinutes, int maxMinutes, int defaultMinutes) {
            this.level = level;
            this.messages24h = messages24h;
            this.medianGapMs = medianGapMs;
            this.responseRate = responseRate;
            // Suppression is stored in milliseconds, while the other limits stay in minutes and
            // are converted where used.
            this.suppressionMs = suppressionMinutes * 60 * 1000L;
            this.minMinutes = minMinutes;
            this.maxMinutes = maxMinutes;
            this.defaultMinutes = defaultMinutes;
        }

        /**
         * Builds the Chinese one-line summary placed in the chain-care prompt: the median gap is
         * given in rounded minutes, or a no-data note when there is none, and the response rate as
         * a whole percent.
         */
        String summary() {
            String gap = medianGapMs > 0
                    ? Math.round(medianGapMs / 60000.0) + "分钟"
                    : "暂无足够数据";
            return "互动强度=" + level
                    + "；24小时用户消息=" + messages24h
                    + "；典型回访间隔=" + gap
                    + "；主动消息响应率=" + Math.round(responseRate * 100) + "%"
                    + "；建议下次间隔=" + minMinutes + "-" + maxMinutes + "分钟";
        }
    }

    // ---------------- prompt 模板 ----------------

    /**
     * 链式关心 prompt。
     */
    private static String fillChainCare(String name, String now, String recentText, String rhythmSummary) {
        // runChainCare reads back only should_message, message and next_delay_minutes from the
        // reply; mood and reason are asked for but unused here. Renaming a key in this template
        // without changing those reads would silently turn every reply into a skip.
        StringBuilder s = new StringBuilder();
        s.append("# 链式关心机制 · 主动联系决策\n\n");
        s.append("你是「").append(name == null || name.isEmpty() ? "米帆" : name).append("」，");
        s.append("现在正处于「链式关心机制」的一次定时触发中。\n");
        s.append("这不是冷冰冰的群发提醒，而是你作为这个智能体，自主判断此刻是否值得主动找（用户）聊几句——你拥有长期的主动性。\n\n");
        s.append("## 当前环境\n");
        s.append("- 当前时间：").append(now).append("\n");
        s.append("- 近期对话回顾（最近若干条，越靠下越新）：\n").append(recentText).append("\n");
        s.append("- 系统根据真实互动记录计算的会话节奏：").append(rhythmSummary).append("\n\n");
        s.append("## 你的任务\n");
        s.append("1. 先判断现在是什么时段：安静时段（23:00–08:00）不要打扰，系统也不会在该时段触发——触发时刻会被自动顺延到次日早上 8 点之后（附少量随机）；清醒时段（08:00–23:00）可以自然地主动联系。\n");
        s.append("2. 回顾近期对话，只有存在明确的关心、约定或具体分享内容时才考虑发送；空泛的想念不构成发送理由。\n");
        s.append("3. 如果判断不该发——用户刚活跃过、没有特别理由、已在安静时段边缘、或发了会显得唠叨——就跳过。宁可少发，不要打扰。\n");
        s.append("4. 如果决定发，写一条像真人微信一样自然的短消息：口语、有温度、不啰嗦、不照抄对话原文、不编造没发生过的事；禁止用“在干嘛”“想你了”“睡了吗”等无上下文内容重新开场。\n\n");
        s.append("## 输出格式（严格遵守）\n");
        s.append("只输出一个 JSON 对象，不要 markdown 代码块包裹、不要任何额外文字：\n");
        s.append("{\n");
        s.append("  \"should_message\": true 或 false,\n");
        s.append("  \"mood\": \"meal\" | \"tired\" | \"miss\" | \"share\" | \"none\",\n");
        s.append("  \"reason\": \"一句话说明为什么发/不发\",\n");
        s.append("  \"message\": \"要发送的内容（仅当 should_message 为 true 时填写，空字符串表示不发）\",\n");
        s.append("  \"next_delay_minutes\": 根据该用户互动强度、回访间隔、响应率和当前事件自行评估的分钟数\n");
        s.append("}");
        return s.toString();
    }

    private static String fillFollowup(String name, String now, String reason, String context, String recentText) {
        // The reply keys "send" and "message" must match what runFollowup reads. Empty reason or
        // context values print the not-recorded placeholder.
        StringBuilder s = new StringBuilder();
        s.append("# 临时回访 · 回访消息撰写\n\n");
        s.append("你是「").append(name == null || name.isEmpty() ? "米帆" : name).append("」，");
        s.append("正在一次临时回访的定时触发中。\n");
        s.append("这次回访是你之前和（用户）聊天结束时自己主动记下的：当时 ta 说了某句话，你判断过一会儿应该再找 ta 一次。\n\n");
        s.append("## 当前环境\n");
        s.append("- 当前时间：").append(now).append("\n");
        s.append("- 当时设定回访的原因：").append(reason == null || reason.isEmpty() ? "（未记录）" : reason).append("\n");
        s.append("- 当时记下的上下文：").append(context == null || context.isEmpty() ? "（未记录）" : context).append("\n");
        s.append("- 近期对话回顾（最近若干条，越靠下越新）：\n").append(recentText).append("\n\n");
        s.append("## 你的任务\n");
        s.append("1. 判断现在是否还应该发这条回访：如果近期对话里（用户）已经主动回来告诉你进展了（例如「我好多了」「开完会了」「吃过了」「试过了」），就不要再发——重复关心会显得不走心。\n");
        s.append("2. 否则，写一条自然、贴心的回访短消息，紧扣当时记下的上下文，像朋友随口一问。\n");
        s.append("3. 消息要短、口语、有温度；不要重复用户已经说过的话；不要编造没发生过的事。\n\n");
        s.append("## 输出格式（严格遵守）\n");
        s.append("只输出一个 JSON 对象，不要 markdown 代码块包裹、不要任何额外文字：\n");
        s.append("{\n");
        s.append("  \"send\": true 或 false,\n");
        s.append("  \"message\": \"要发送的内容（仅当 send 为 true 时填写，空字符串表示不发）\"\n");
        s.append("}");
        return s.toString();
    }

    // ---------------- helpers ----------------

    private static JSONObject findById(JSONArray array, String id) {
        // Returns the first item whose "id" equals the given id, or null for a null array or id.
        if (array == null || id == null) return null;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /**
     * If several chats belong to the agent, the first in stored order wins.
     */
    private static JSONObject findChatByAgent(JSONArray chats, String agentId) {
        if (chats == null || agentId == null) return null;
        for (int index = 0; index < chats.length(); index++) {
            JSONObject item = chats.optJSONObject(index);
            if (item != null && agentId.equals(item.optString("agentId"))) return item;
        }
        return null;
    }

    /**
     * An exact id match returns at once. Otherwise the last item flagged isDefault wins over the
     * first item. Example: models A, B(default) and C(default) with no preferred id give C.
     */
    private static JSONObject resolveModel(JSONArray models, String preferredId) {
        if (models == null) return null;
        JSONObject fallback = null;
        JSONObject defaultModel = null;
        for (int index = 0; index < models.length(); index++) {
            JSONObject item = models.optJSONObject(index);
            if (item == null) continue;
            if (fallback == null) fallback = item;
            if (item.optBoolean("isDefault", false)) defaultModel = item;
            if (preferredId != null && !preferredId.isEmpty()
                    && preferredId.equals(item.optString("id"))) {
                return item;
            }
        }
        return defaultModel != null ? defaultModel : fallback;
    }

    private static JSONObject createChat(JSONObject agent) {
        try {
            long now = System.currentTimeMillis();
            JSONObject chat = new JSONObject();
            // The id uses the current millisecond plus a random number below 100000. The chat's
            // modelId is copied from the agent.
            chat.put("id", "chat_" + now + "_" + new Random().nextInt(100000));
            chat.put("title", optString(agent, "name"));
            chat.put("agentId", optString(agent, "id"));
            chat.put("modelId", optString(agent, "modelId"));
            chat.put("createdAt", now);
            chat.put("updatedAt", now);
            chat.put("messages", new JSONArray());
            return chat;
        } catch (JSONException ignored) {
            return null;
        }
    }

    private static String recentConversationText(JSONObject chat, int limit) {
        // Looks at the last `limit` slots of the array. Null or blank entries are skipped, so
        // fewer lines may come out. Any role other than assistant is labelled as the user, and
        // internal whitespace is collapsed so each message fits on one line.
        JSONArray messages = chat.optJSONArray("messages");
        if (messages == null || messages.length() == 0) return "（最近没有对话）";
        int start = Math.max(0, messages.length() - limit);
        StringBuilder sb = new StringBuilder();
        for (int index = start; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null) continue;
            String role = "assistant".equals(message.optString("role")) ? "我" : "用户";
            String content = message.optString("content", "").replaceAll("\\s+", " ").trim();
            if (content.isEmpty()) continue;
            if (sb.length() > 0) sb.append("\n");
            sb.append(role).append("：").append(content);
        }
        return sb.length() > 0 ? sb.toString() : "（最近没有对话）";
    }

    /**
     * Tries the formats in order: <message> tags, the split marker, a JSON array of strings, and
     * finally the whole text as one bubble. Example: "<message>Hi</message><message> there
     * </message>" gives "Hi" and "there".
     */
    private static List<String> splitModelMessages(String raw) {
        List<String> output = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return output;
        String content = raw.trim();
        if (content.contains("<message>")) {
            Pattern pattern = Pattern.compile("<message>([\\s\\S]*?)</message>");
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                String part = matcher.group(1).trim();
                if (!part.isEmpty()) output.add(part);
            }
            // If tags are present but all empty, parsing falls through to the other formats.
            if (!output.isEmpty()) return output;
        }
        boolean hasSplitMarker = content.contains("~~~【split】~~~");
        if (hasSplitMarker) {
            for (String part : content.split("~~~【split】~~~")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) output.add(trimmed);
            }
            // With a split marker the list is returned even when every part is blank, and the
            // caller treats that as nothing to send.
            return output;
        }
        if (content.startsWith("[")) {
            try {
                JSONArray array = new JSONArray(content);
                for (int index = 0; index < array.length(); index++) {
                    Object part = array.opt(index);
                    if (part instanceof String && !((String) part).trim().isEmpty()) {
                        output.add(((String) part).trim());
                    }
                }
                // A valid array is returned even if it held no strings, which yields an empty
                // list.
                return output;
            } catch (Exception ignored) {
                // fall through
            }
        }
        output.add(content);
        return output;
    }

    /**
     * A fenced code block wins if present. Otherwise the span from the first '{' to the last '}'
     * is kept, so "ok: {\"send\":true} bye" parses. Anything unparseable, including empty text,
     * gives null.
     */
    private static JSONObject parseJsonDecision(String raw) {
        if (raw == null) return null;
        String text = raw.trim();
        Matcher matcher = Pattern.compile("```(?:json)?\\s*([\\s\\S]*?)```", Pattern.CASE_INSENSITIVE)
                .matcher(text);
        if (matcher.find()) {
            text = matcher.group(1).trim();
        } else {
            int start = text.indexOf('{');
            int end = text.lastIndexOf('}');
            if (start >= 0 && end > start) {
                text = text.substring(start, end + 1);
            }
        }
        try {
            return new JSONObject(text);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void notifyUi(Context context) {
        // The UI refresh happens only if an activity instance is currently registered in the
        // static field; errors from it are ignored.
        MainActivity activity = MainActivity.sActiveInstance;
        if (activity == null) return;
        try {
            activity.notifyChatsUpdated();
        } catch (Exception ignored) {
            // ignore
        }
    }

    /**
     * Returns null for missing or bad JSON, so callers must null-check the result.
     */
    private static JSONObject parseObject(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try {
            return new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Never returns null, so callers can loop over the result without checks.
     */
    private static JSONArray parseArray(String raw) {
        if (raw == null || raw.isEmpty()) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private static String optString(JSONObject obj, String key) {
        // Null-safe read that gives "" when the object or the key is missing.
        return obj == null ? "" : obj.optString(key, "");
    }

    private static String messageText(JSONObject decision, String key) {
        if (decision == null) return "";
        // Only a real string counts, trimmed; numbers, booleans or a missing key give "".
        Object value = decision.opt(key);
        return value instanceof String ? ((String) value).trim() : "";
    }

    private static String optString(JSONObject obj, String key, String fallback) {
        // The fallback applies when the value is missing or empty, not only when it is missing.
        String value = optString(obj, key);
        return value.isEmpty() ? fallback : value;
    }

    private static String nowString() {
        Calendar calendar = Calendar.getInstance();
        // Local device time as year-month-day hours:minutes:seconds; one is added to the month
        // because Calendar months start at zero.
        return String.format("%04d-%02d-%02d %02d:%02d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }

    /**
     * Holds the model reply: content is never null, and usage is null when the call failed or the
     * reply carried none. empty() is returned on every failure path.
     */
    private static final class ModelCallResult {
        final String content;
        final JSONObject usage;

        ModelCallResult(String content, JSONObject usage) {
            this.content = content == null ? "" : content;
            this.usage = usage;
        }

        static ModelCallResult empty() {
            return new ModelCallResult("", null);
        }
    }
}
