/*
 * Registers a weekly scan broadcast as an inexact repeating RTC_WAKEUP alarm whose first firing is
 * about one day after scheduling. Scheduling and cancelling build the same PendingIntent (same
 * receiver, action and request code), so cancel finds the alarm and a repeat schedule replaces it
 * rather than adding another.
 */
package com.evvoro.engine

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * 每周定时扫描调度器：用 AlarmManager 注册循环广播，由 WeeklyScanReceiver 处理。
 */
object ScanScheduler {
    /**
     * One day is 24×60×60×1000 = 86,400,000 ms, so WEEK_MS is 604,800,000 ms.
     */
    private const val INTERVAL_DAY = 86_400_000L
    private const val WEEK_MS = 7 * INTERVAL_DAY
    private const val REQUEST_CODE = 2001

    /** 注册（或重置）一个每周一次的循环定时扫描。幂等：重复调用只会保留一个闹钟。 */
    fun scheduleWeekly(ctx: Context) {
        // Without an AlarmManager, scheduling silently does nothing.
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val pi = pendingIntent(ctx)
        // 非精确重复闹钟，周期一周
        am.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + INTERVAL_DAY, // 首次延后一天
            WEEK_MS,
            pi
        )
    }

    fun cancel(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        am.cancel(pendingIntent(ctx))
    }

    private fun pendingIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, WeeklyScanReceiver::class.java)
            .setAction("com.evvoro.action.WEEKLY_SCAN")
        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent, and FLAG_IMMUTABLE keeps
        // its intent from being altered by the sender.
        return PendingIntent.getBroadcast(
            ctx, REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
