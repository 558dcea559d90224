/*
 * Schedules wake-up alarms that deliver a JSON payload to AgentEventReceiver: one chain-care alarm
 * per agent and any number of one-off follow-ups per chat. Every alarm is a broadcast
 * PendingIntent whose data URI encodes its identity. Arming the same agent again therefore
 * replaces its alarm, while follow-ups due at different times coexist. Chain care normally fires
 * six hours out and is moved past the 23:00–07:59 quiet window.
 */
package com.dorrono.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONObject;

/**
 * 智能体事件闹钟：链式关心（每个智能体一个）与临时回访，到点由 {@link AgentEventReceiver} 执行。
 */
final class AgentEventScheduler {
    static final String EXTRA_PAYLOAD = "payload";
    /** 链式关心的默认间隔：6 小时。 */
    private static final long CHAIN_CARE_DELAY_MS = 6L * 60 * 60 * 1000;
    /** 安静时段顺延到 08:00 之后的随机量上限：20 分钟。 */
    private static final int AWAKE_JITTER_MS = 20 * 60 * 1000;

    private AgentEventScheduler() {}

    static long chainCareDelayMs() {
        return CHAIN_CARE_DELAY_MS;
    }

    static void armChainCare(Context context, String agentId) {
        // Example: armed at 20:00, the alarm is due at 02:00 the next day, which the quiet window
        // moves to 08:00 plus up to 20 minutes.
        armChainCareAt(context, agentId, anchorToAwakeWindow(System.currentTimeMillis() + chainCareDelayMs()));
    }

    static void armChainCareAt(Context context, String agentId, long dueAt) {
        // FLAG_UPDATE_CURRENT reuses the agent's existing PendingIntent with the new payload, and
        // AlarmManager replaces the earlier alarm set for that intent.
        arm(context, chainCareIntent(context, agentId, PendingIntent.FLAG_UPDATE_CURRENT), dueAt);
    }

    static void cancelChain(Context context, String agentId) {
        // FLAG_NO_CREATE returns null when no chain alarm exists for the agent, and cancelling is
        // then a no-op.
        PendingIntent intent = chainCareIntent(context, agentId, PendingIntent.FLAG_NO_CREATE);
        if (intent == null) return;
        alarms(context).cancel(intent);
        // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup finds nothing.
        intent.cancel();
    }

    static void armFollowup(Context context, String chatId, String reason, long dueAt) {
        String payload = json(new String[]{"type", "followup", "chatId", chatId, "reason", reason});
        // Each follow-up is its own alarm, keyed by chat and time.
        Intent intent = receiverIntent(context, payload, "followup/" + chatId + "/" + dueAt);
        // All alarms share request code 0, so they are told apart only by the data URI.
        arm(context, PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), dueAt);
    }

    /** 23:00–07:59 的时刻顺延到下一个 08:00 加少量随机；其余时刻不变。 */
    static long anchorToAwakeWindow(long at) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(at);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Hours 8 through 22, in the device's default time zone, are returned unchanged.
        if (hour >= 8 && hour < 23) return at;
        // 23:xx moves to the next day's 08:00, while 00:00–07:59 stays on the same calendar day.
        // For example, 23:30 becomes 08:00 the next day plus jitter, and 03:10 becomes 08:00 the
        // same day plus jitter.
        if (hour >= 23) calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Adds between 0 and just under 20 minutes, so alarms anchored to the same morning do not
        // all fire at the same instant.
        return calendar.getTimeInMillis() + new Random().nextInt(AWAKE_JITTER_MS);
    }

    private static PendingIntent chainCareIntent(Context context, String agentId, int flag) {
        String payload = json(new String[]{"type", "chain_care", "agentId", agentId});
        return PendingIntent.getBroadcast(context, 0, receiverIntent(context, payload, "chain_care/" + agentId),
                flag | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent receiverIntent(Context context, String payload, String identity) {
        // The data URI makes each alarm's intent distinct, so one agent's alarm replaces only its own.
        return new Intent(context, AgentEventReceiver.class)
                .setData(Uri.parse("mirai-agent-event://" + Uri.encode(identity)))
                .putExtra(EXTRA_PAYLOAD, payload);
    }

    private static void arm(Context context, PendingIntent intent, long dueAt) {
        // RTC_WAKEUP with allow-while-idle targets wall-clock time and may fire during Doze, but
        // the timing is not exact.
        alarms(context).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dueAt, intent);
    }

    private static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static String json(String[] pairs) {
        try {
            JSONObject object = new JSONObject();
            // Expects an even-length array of alternating keys and values. JSON exceptions are
            // rethrown as unchecked IllegalArgumentException.
            for (int index = 0; index < pairs.length; index += 2) object.put(pairs[index], pairs[index + 1]);
            return object.toString();
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }
}
