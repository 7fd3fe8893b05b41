/*
 * After boot, when the realtime preference is on, re-schedules the weekly scan and starts the
 * shield foreground service.
 */
package com.evvoro.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evvoro.util.Prefs

/** Re-arms protection after reboot. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = Prefs(ctx)
        if (!prefs.realtimeOn) return
        ScanScheduler.scheduleWeekly(ctx)
        // Start failures are caught and dropped, and the weekly schedule set above stays in place.
        runCatching { ctx.startForegroundService(Intent(ctx, ShieldService::class.java)) }
    }
}
