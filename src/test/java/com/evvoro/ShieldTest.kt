/*
 * Checks real-time protection under Robolectric: the shield switch starting and stopping
 * ShieldService with its weekly alarm, and the service's foreground notification. It also covers
 * the alert for a risky new install, the boot and weekly receivers that start the service, and the
 * shield page's summaries and battery-optimisation request. Apps come from TestApps, scans come
 * from a real ScanEngine, and every test begins with resetStatics.
 */
package com.evvoro

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.evvoro.engine.BootReceiver
import com.evvoro.engine.ScanEngine
import com.evvoro.engine.ShieldService
import com.evvoro.engine.WeeklyScanReceiver
import com.evvoro.ui.MainActivity
import com.evvoro.util.Prefs
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J15–J17: real-time protection, the shield service and its starts, the shield page's summaries. */
@RunWith(RobolectricTestRunner::class)
class ShieldTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the AlarmManager, for reading the alarms the app schedules.
     */
    private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))

    @Before fun setUp() = resetStatics()

    private fun shieldPage() = openTab(R.id.nav_shield)

    @Test fun switchStartsTheForegroundServiceAndWeeklyAlarmAndStopsBoth() {
        val activity = shieldPage()
        val switch = activity.findViewById<MaterialSwitch>(R.id.switchRealtime)!!
        // Turning the switch on starts the service and schedules exactly one RTC_WAKEUP alarm;
        // single() fails on none or several.
        switch.isChecked = true
        assertEquals(ShieldService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.scheduledAlarms.single().type)
        assertTrue(Prefs(ctx).realtimeOn)
        // Turning it off stops the same service and leaves no alarm scheduled.
        switch.isChecked = false
        assertEquals(ShieldService::class.java.name, shadowOf(ctx).nextStoppedService.component!!.className)
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test fun serviceRunsInTheForegroundAndNotifiesARiskyNewInstall() {
        // create() alone must already put the service in the foreground.
        val controller = Robolectric.buildService(ShieldService::class.java).create()
        val service = controller.get()
        assertNotEquals(null, shadowOf(service).lastForegroundNotification)
        val info = TestApps.installRisky()
        // A package: URI carrying the new package name; the service must already be listening
        // after create().
        ctx.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:${info.packageName}")))
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // The rating runs off the main thread, so the test polls until a notification titled with
        // the app's label appears.
        waitUntil { nm.allNotifications.any { shadowOf(it).contentTitle?.contains("短信管家") == true } }
        val n = nm.allNotifications.first { shadowOf(it).contentTitle?.contains("短信管家") == true }
        // The title carries the HIGH risk text, and the body is not blank.
        assertTrue(shadowOf(n).contentTitle.contains(ctx.getString(R.string.risk_high)))
        assertTrue(shadowOf(n).contentText.isNotBlank())
        // A plain app gives no alert.
        TestApps.installPlain()
        ctx.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.test.notes")))
        // No alert is expected, so there is nothing to wait for: the looper is idled, given 300
        // ms, and idled again before checking.
        waitUntil { true }
        Thread.sleep(300); waitUntil { true }
        assertTrue(nm.allNotifications.none { shadowOf(it).contentTitle?.contains("便签") == true })
        controller.destroy()
    }

    @Test fun bootAndWeeklyBroadcastsStartTheServiceWhichScans() {
        TestApps.installPlain()
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        // With realtimeOn false, a boot starts nothing.
        assertNull("real-time off: nothing starts", shadowOf(ctx).nextStartedService)
        Prefs(ctx).realtimeOn = true
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(ShieldService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
        // A boot with protection on also schedules the weekly alarm, once.
        assertEquals(1, alarms.scheduledAlarms.size)
        WeeklyScanReceiver().onReceive(ctx, Intent("com.evvoro.action.WEEKLY_SCAN"))
        // nextStartedService hands out each recorded start once, so this one is the weekly
        // receiver's.
        val start = shadowOf(ctx).nextStartedService
        assertEquals(ShieldService::class.java.name, start.component!!.className)
        // The started service runs the scan it exists for.
        Robolectric.buildService(ShieldService::class.java, start).create().startCommand(0, 1)
        waitUntil { Prefs(ctx).lastScanTime != 0L }
        // The summary mentions the one installed app.
        assertTrue(Prefs(ctx).lastScanSummary.contains("1"))
    }

    @Test fun pageSummarisesPermissionsListsQuarantineAndAsksForKeepAlive() {
        TestApps.installRisky(); TestApps.installPlain()
        runBlocking { ScanEngine(ctx, Prefs(ctx)).scan { _, _ -> } }
        // One of the two scanned apps is quarantined before the page opens.
        Prefs(ctx).addQuarantined("com.test.smsthief")
        val activity = shieldPage()
        val summary = activity.findViewById<TextView>(R.id.tvPermSummary)!!.text.toString()
        // Of the two scanned apps, only the risky one counts as mid or high.
        assertTrue(summary, summary.contains("已扫描 2 个应用") && summary.contains("1 个被判定为中/高风险"))
        // A quarantined app shows as its label with the package in full-width brackets.
        assertTrue(activity.findViewById<TextView>(R.id.tvQuarantine)!!.text.contains("短信管家（com.test.smsthief）"))
        activity.findViewById<Button>(R.id.btnKeepAlive)!!.performClick()
        // While the app is not exempt from battery optimisation, the button asks the system for
        // the exemption.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, true)
        activity.findViewById<Button>(R.id.btnKeepAlive)!!.performClick()
        // nextStartedActivity consumed the first request above, so null means the second click,
        // once exempt, started nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
