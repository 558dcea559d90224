/*
 * Hands the payload extra of an agent-event alarm to AgentEventExecutor along with the goAsync
 * result, so the executor can finish the broadcast after onReceive returns.
 */
package com.dorrono.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 智能体事件闹钟的接收者：把载荷交给 {@link AgentEventExecutor}。 */
public final class AgentEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AgentEventExecutor.run(context, intent.getStringExtra(AgentEventScheduler.EXTRA_PAYLOAD), goAsync());
    }
}
