/*
 * Does no scanning itself: it filters on the action and the realtime setting, then starts
 * ShieldService in the foreground.
 */
package com.evvoro.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evvoro.util.Prefs

/** 收到每周扫描广播时，只在实时防护开启时拉起主服务。 */
class WeeklyScanReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        if (intent?.action != "com.evvoro.action.WEEKLY_SCAN") return
        val prefs = Prefs(ctx)
        if (!prefs.realtimeOn) return
        // A failed start is swallowed, so the broadcast then has no effect.
        runCatching { ctx.startForegroundService(Intent(ctx, ShieldService::class.java)) }
    }
}
