/*
 * Posts a notification when an agent reaches out on its own, using a dedicated channel, and
 * tapping it opens MainActivity with the chat id attached as an extra.
 */
package com.dorrono.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** 智能体主动联系的通知：独立渠道，点开进入对应会话。 */
final class MiraiNotifications {
    static final String CHANNEL_AGENT_CONTACT = "agent_contact";
    static final String EXTRA_CHAT_ID = "chatId";

    private MiraiNotifications() {}

    /**
     * The chat id's hash serves as both the PendingIntent request code and the notification id,
     * and a null chat id falls back to 0 for both.
     */
    static void showAgentContact(Context context, String agentName, String message, String chatId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // The channel is created on every call, so no separate setup step is needed before the
        // first notification; Android leaves an existing channel with the same id in place.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_AGENT_CONTACT, "智能体主动联系", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_CHAT_ID, chatId);
        // A distinct request code per chat keeps a separate PendingIntent for each chat. Without
        // it, FLAG_UPDATE_CURRENT would rewrite the chat id extra of one shared intent.
        PendingIntent tap = PendingIntent.getActivity(context, chatId == null ? 0 : chatId.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL_AGENT_CONTACT)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(agentName == null || agentName.isEmpty() ? "米帆" : agentName)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        // Reusing the same id means a later contact in the same chat replaces the notification
        // already shown rather than adding a second one.
        manager.notify(chatId == null ? 0 : chatId.hashCode(), notification);
    }
}
