/*
 * Drives AppDetailActivity under Robolectric against scanned test packages and checks each action
 * by its visible effect: the intent it starts, the marks kept in Prefs and ScanStore, button
 * labels, toasts, the package's enabled state and its App Ops modes. setUp resets statics,
 * installs the risky and plain test apps and runs a full ScanEngine scan, so ScanStore holds
 * results before any screen opens. Privileged actions are tested only after authorize() has set up
 * ShizukuStandIn, and without it the same buttons are checked in their disabled state. Work that
 * finishes off the main thread is awaited with waitUntil before any assertion reads its result.
 */
package com.evvoro

import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.evvoro.engine.AppControl
import com.evvoro.engine.ScanEngine
import com.evvoro.ui.AppDetailActivity
import com.evvoro.ui.MainActivity
import com.evvoro.util.Prefs
import com.evvoro.util.ScanStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppOpsManager
import org.robolectric.shadows.ShadowToast
import stubs.CloudStandIn
import stubs.ShizukuStandIn

/** J7–J14: the detail screen's actions, the privileged ones through the Shizuku stand-in. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    /**
     * A getter, so the application is fetched from RuntimeEnvironment on each access instead of
     * being held by the test instance.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * The package that open() acts on by default, and the one the dashboard counts as its single
     * threat.
     */
    private val pkg = "com.test.smsthief"

    @Before fun setUp() {
        resetStatics()
        TestApps.installRisky()
        TestApps.installPlain()
        // The scan fills ScanStore before any detail screen opens. The progress callback is
        // ignored, and runBlocking keeps setUp synchronous.
        runBlocking { ScanEngine(ctx, Prefs(ctx)).scan { _, _ -> } }
    }

    /**
     * Passes the package in the "package" extra, and setup() takes the activity through create,
     * start and resume before the caller asserts anything.
     */
    private fun open(p: String = pkg) =
        Robolectric.buildActivity(AppDetailActivity::class.java, Intent(ctx, AppDetailActivity::class.java).putExtra("package", p)).setup().get()
    /**
     * The !! makes a missing view fail the test at once instead of being skipped silently.
     */
    private fun AppDetailActivity.click(id: Int) = findViewById<Button>(id)!!.performClick()
    private fun AppDetailActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Sets granted on ShizukuStandIn before ShizukuGate.init, so init runs against an authorised
     * host.
     */
    private fun authorize(): ShizukuStandIn = ShizukuStandIn.install(ctx).also { it.granted = true; com.evvoro.engine.ShizukuGate.init(ctx); waitUntil { true } }

    /**
     * Uninstall is handed to the system. The started intent must carry ACTION_UNINSTALL_PACKAGE
     * and a URI such as package:com.test.smsthief.
     */
    @Test fun uninstallAsksTheSystemUninstaller() {
        val detail = open()
        detail.click(R.id.btnUninstall)
        val intent = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, intent.action)
        assertEquals("package:$pkg", intent.dataString)
    }

    /**
     * Each mark is checked both in Prefs and in the cached ScanStore result, the button label must
     * switch to the marked text, and a second click must clear the mark.
     */
    @Test fun ignoreAndQuarantineToggleBothWays() {
        val detail = open()
        detail.click(R.id.btnIgnore)
        assertTrue(Prefs(ctx).isIgnored(pkg))
        assertTrue(ScanStore.find(pkg)!!.isIgnored)
        assertEquals(detail.getString(R.string.detail_ignored), detail.text(R.id.btnIgnore))
        detail.click(R.id.btnIgnore)
        assertFalse(Prefs(ctx).isIgnored(pkg))

        detail.click(R.id.btnQuarantine)
        // Freezing is unsupported, so the app's system settings open instead.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(detail).nextStartedActivity.action)
        // The quarantine mark is still stored even though the freeze falls back to opening the
        // settings screen.
        assertTrue(Prefs(ctx).isQuarantined(pkg))
        assertEquals(detail.getString(R.string.detail_unquarantine), detail.text(R.id.btnQuarantine))
        detail.click(R.id.btnQuarantine)
        assertFalse(Prefs(ctx).isQuarantined(pkg))
    }

    /**
     * One MainActivity lives through every mark, and pause().resume() makes it show the new
     * counts. Ignoring the risky app drops the threat count from 1 to 0, and quarantining the
     * plain app raises the quarantined count to 1.
     */
    @Test fun marksShowOnTheDashboardAndSurviveARestart() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        fun count(a: MainActivity, id: Int) = a.findViewById<TextView>(id)!!.text.toString()
        assertEquals("1", count(main.get(), R.id.tvThreatCount))
        open().click(R.id.btnIgnore)
        open("com.test.notes").click(R.id.btnQuarantine)
        main.pause().resume()
        assertEquals(listOf("1", "1", "0"), listOf(R.id.tvIgnored, R.id.tvQuarantined, R.id.tvThreatCount).map { count(main.get(), it) })
        // A new process starts from the stored copy.
        ScanStore.lastResults = emptyList()
        // With lastResults emptied, the counters still read 1 and 1, so they must be rebuilt from
        // stored data.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("1", "1"), listOf(R.id.tvIgnored, R.id.tvQuarantined).map { count(again, it) })
        assertEquals(ctx.getString(R.string.detail_ignored), open().text(R.id.btnIgnore))
    }

    /**
     * CloudStandIn is started with the key "k1". A request using that key produces a verdict on
     * screen and in the stored result, a wrong key produces the fallback text, and with useCloud
     * off the fallback appears with no server involved.
     */
    @Test fun cloudAnalysisShowsTheVerdictOrTheFallback() {
        val server = CloudStandIn.start("k1")
        try {
            Prefs(ctx).apply { useCloud = true; apiKey = "k1"; endpoint = server.url("/v1/chat/completions").toString() }
            val detail = open()
            detail.click(R.id.btnCloudAnalyze)
            // The analysis runs in the background, so the test waits for the result text before
            // asserting.
            waitUntil { detail.text(R.id.tvCloudResult).isNotBlank() }
            assertTrue(detail.text(R.id.tvCloudResult), detail.text(R.id.tvCloudResult).contains("高风险"))
            assertTrue(ScanStore.find(pkg)!!.cloudVerdict.contains("云端引擎研判"))

            Prefs(ctx).apiKey = "wrong"
            val refused = open()
            refused.click(R.id.btnCloudAnalyze)
            // The button being enabled again marks the end of the refused request, and only then
            // is the exact fallback text compared.
            waitUntil { refused.findViewById<Button>(R.id.btnCloudAnalyze)!!.isEnabled }
            assertEquals(refused.getString(R.string.detail_cloud_fallback), refused.text(R.id.tvCloudResult))
        } finally { server.shutdown() }
        // Cloud is switched off after the server has stopped, so this click needs no network and
        // is asserted right away without waiting.
        Prefs(ctx).useCloud = false
        val off = open("com.test.notes")
        off.click(R.id.btnCloudAnalyze)
        assertEquals(off.getString(R.string.detail_cloud_fallback), off.text(R.id.tvCloudResult))
    }

    /**
     * No ShizukuStandIn is installed here, so force stop and freeze are disabled and force stop
     * shows its unavailable label. The App Ops area is filled asynchronously and ends with the
     * "none" text.
     */
    @Test fun withoutShizukuThePrivilegedActionsSayNotAvailable() {
        val detail = open()
        assertFalse(detail.findViewById<Button>(R.id.btnForceStop)!!.isEnabled)
        assertEquals(detail.getString(R.string.detail_force_stop_no_shizuku), detail.text(R.id.btnForceStop))
        assertFalse(detail.findViewById<Button>(R.id.btnFreeze)!!.isEnabled)
        waitUntil { detail.text(R.id.tvAppOps).isNotBlank() }
        assertEquals(detail.getString(R.string.detail_appops_none), detail.text(R.id.tvAppOps))
    }

    @Test fun forceStopThroughShizuku() {
        authorize()
        val detail = open()
        assertTrue(detail.findViewById<Button>(R.id.btnForceStop)!!.isEnabled)
        detail.click(R.id.btnForceStop)
        // Success is reported only through a toast, so the test waits for one to appear.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(detail.getString(R.string.detail_force_stop_ok), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Each freeze or unfreeze adds one entry to AppControl.recentLog, so a log size of 1 and then
     * 2 marks each step as done. Index 0 holds UNFREEZE after the second click, which shows the
     * newest entry comes first.
     */
    @Test fun freezeDisablesThePackageAndUnfreezeEnablesIt() {
        authorize()
        val detail = open()
        val pm = ctx.packageManager
        detail.click(R.id.btnFreeze)
        waitUntil { AppControl.recentLog(ctx).size == 1 }
        assertTrue(AppControl.isFrozen(ctx, pkg))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting(pkg))
        assertEquals(detail.getString(R.string.detail_unfreeze_btn), detail.text(R.id.btnFreeze))
        detail.click(R.id.btnFreeze)
        waitUntil { AppControl.recentLog(ctx).size == 2 }
        // Unfreezing returns the package to COMPONENT_ENABLED_STATE_DEFAULT, not to ENABLED.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getApplicationEnabledSetting(pkg))
        assertTrue(AppControl.recentLog(ctx)[0].contains("|UNFREEZE|"))
        assertTrue(AppControl.recentLog(ctx)[1].contains("|FREEZE|"))
    }

    /**
     * The overlay op is read for the package's own uid. Blocking sets MODE_IGNORED and adds pkg to
     * "overlay_blocked", restoring sets MODE_ALLOWED and removes it, and the newest log entry
     * records the restore.
     */
    @Test fun overlayBlockSetsTheAppOpAndRestoreResetsIt() {
        authorize()
        val detail = open()
        val ops = ctx.getSystemService(AppOpsManager::class.java)!!
        val uid = ctx.packageManager.getPackageUid(pkg, 0)
        detail.click(R.id.btnBlockOverlay)
        waitUntil { AppControl.inList(ctx, "overlay_blocked", pkg) }
        assertEquals(AppOpsManager.MODE_IGNORED, ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, pkg))
        detail.click(R.id.btnBlockOverlay)
        waitUntil { !AppControl.inList(ctx, "overlay_blocked", pkg) }
        assertEquals(AppOpsManager.MODE_ALLOWED, ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, pkg))
        assertTrue(AppControl.recentLog(ctx)[0].contains("|RESTORE_OVERLAY|"))
    }

    /**
     * UnusedOpShadow replaces the AppOpsManager shadow for this test only.
     */
    @Config(shadows = [UnusedOpShadow::class])
    @Test fun appOpsShowWhatTheHostReports() {
        authorize()
        val ops = ctx.getSystemService(AppOpsManager::class.java)!!
        val uid = ctx.packageManager.getPackageUid(pkg, 0)
        // The host reports the ops the package has used.
        ops.noteOpNoThrow(AppOpsManager.OPSTR_CAMERA, uid, pkg, null, null)
        ops.noteOpNoThrow(AppOpsManager.OPSTR_READ_SMS, uid, pkg, null, null)
        val detail = open()
        // The list is built asynchronously, so the test waits for the camera line, then checks
        // each line for its op label and for whether the recent-use mark is present.
        waitUntil { detail.text(R.id.tvAppOps).contains("调用相机") }
        val lines = detail.text(R.id.tvAppOps).lines()
        assertTrue(lines.toString(), lines.any { it.contains("读取短信") && it.contains("最近使用") })
        // Allowed but never used: listed without the recent-use mark.
        assertTrue(lines.toString(), lines.any { it.contains("调用麦克风") && !it.contains("最近使用") })
    }
}

/** A host whose App Ops also hold an allowed microphone op with no access record; Robolectric's own lists noted ops only. */
@Implements(AppOpsManager::class)
class UnusedOpShadow : ShadowAppOpsManager() {
    /**
     * Appends an extra PackageOps to whatever super returns, so the ops the test noted are kept.
     * The microphone entry is allowed but has an empty attributed-ops map and so no access record,
     * and it is added whatever ops filter is passed.
     */
    @Implementation
    public override fun getOpsForPackage(uid: Int, packageName: String, ops: Array<String>?): List<AppOpsManager.PackageOps> =
        super.getOpsForPackage(uid, packageName, ops) + AppOpsManager.PackageOps(packageName, uid,
            listOf(AppOpsManager.OpEntry(AppOpsManager.OP_RECORD_AUDIO, AppOpsManager.MODE_ALLOWED, emptyMap())))
}
