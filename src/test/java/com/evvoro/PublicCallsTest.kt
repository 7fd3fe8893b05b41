/*
 * Calls public helpers directly and checks their return values, the intents they start and the
 * state they store. The only screen opened is one MainActivity, used to start the device admin
 * request. It covers the MockAnalyzer report over a scan, plugin export and removal, the
 * QuarantineManager admin check and request, the ignored list in Prefs and the AppControl summary.
 * Each test starts from resetStatics.
 */
package com.evvoro

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import com.evvoro.ai.MockAnalyzer
import com.evvoro.engine.AppControl
import com.evvoro.engine.DeviceAdminReceiver
import com.evvoro.engine.QuarantineManager
import com.evvoro.engine.ScanEngine
import com.evvoro.plugin.PluginManager
import com.evvoro.util.Prefs
import com.evvoro.util.ScanStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Public calls with no screen: report, export, device admin, ignored list, control summary. */
@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = resetStatics()

    @Test fun reportNamesTheHighRiskAppsOfAScan() {
        TestApps.installRisky(); TestApps.installPlain()
        val apps = runBlocking { ScanEngine(ctx, Prefs(ctx)).scan { _, _ -> } }
        val report = MockAnalyzer.report(apps)
        // A scan of two apps gives a report naming the count and the risky app, and a list holding
        // only com.test.notes yields the no-high-risk message.
        assertTrue(report, report.contains("共扫描 2 个应用") && report.contains("短信管家（com.test.smsthief）｜可信度高"))
        assertTrue(MockAnalyzer.report(apps.filter { it.packageName == "com.test.notes" }).contains("未发现明显高风险应用"))
    }

    @Test fun exportGivesTheInstalledJson() {
        val raw = """{"id":"user.x","name":"X"}"""
        PluginManager.install(ctx, "user.x", raw)
        // export returns exactly the raw JSON given to install, returns null after remove, and the
        // removed id no longer counts as enabled.
        assertEquals(raw, PluginManager.export(ctx, "user.x"))
        PluginManager.remove(ctx, "user.x")
        assertNull(PluginManager.export(ctx, "user.x"))
        assertFalse(PluginManager.isEnabled(ctx, "user.x"))
    }

    @Test fun deviceAdminIsCheckedAndRequested() {
        assertFalse(QuarantineManager.isAdminActive(ctx))
        val activity = org.robolectric.Robolectric.buildActivity(com.evvoro.ui.MainActivity::class.java).setup().get()
        // The request returns true and starts ACTION_ADD_DEVICE_ADMIN naming DeviceAdminReceiver.
        // isAdminActive turns true only after the DevicePolicyManager shadow marks that admin
        // active.
        assertTrue(QuarantineManager.requestAdminActivation(activity))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.action)
        val admin = ComponentName(ctx, DeviceAdminReceiver::class.java)
        @Suppress("DEPRECATION")
        assertEquals(admin, intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        shadowOf(ctx.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        assertTrue(QuarantineManager.isAdminActive(ctx))
    }

    @Test fun ignoredListAndControlSummaryCount() {
        // Adding "a" twice still leaves two entries.
        Prefs(ctx).apply { addIgnored("a"); addIgnored("b"); addIgnored("a") }
        assertEquals(setOf("a", "b"), Prefs(ctx).ignoredList())
        // x is put on three lists in turn, yet the summary counts it once, on the trusted
        // whitelist only. Marking y frozen gives the frozen count of 1.
        AppControl.setList(ctx, AppControl.LIST_BLACK, "x", true)
        AppControl.setList(ctx, AppControl.LIST_QUARANTINE, "x", true)
        AppControl.setList(ctx, AppControl.LIST_WHITE, "x", true)
        AppControl.markFrozen(ctx, "y", true)
        assertEquals("信任白名单 1 个，黑名单 0 个，隔离 0 个，AISD 已冻结 1 个。", AppControl.summary(ctx))
        // No scan ran, so lastResults stays empty after these calls.
        assertTrue(ScanStore.lastResults.isEmpty())
    }
}
