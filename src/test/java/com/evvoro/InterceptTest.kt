/*
 * Exercises the intercept tab of MainActivity, reached through openTab. It covers URL inspection
 * verdicts and the network counters they update, and the capability badge as ShizukuStandIn goes
 * from absent to installed to authorised. It also covers single and bulk unfreeze, and the audit
 * log and quarantine list along with their empty states. Apps are frozen either directly through
 * InterceptBridge.freeze or through AppDetailActivity buttons, and results are read back from view
 * text, toasts, dialogs, AppControl lists and PackageManager enabled states. setUp calls
 * resetStatics before every test.
 */
package com.evvoro

import android.content.pm.PackageManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evvoro.engine.AppControl
import com.evvoro.engine.InterceptBridge
import com.evvoro.engine.ShizukuGate
import com.evvoro.ui.MainActivity
import com.evvoro.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ShizukuStandIn

/** J18–J21: the intercept tab, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class InterceptTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = resetStatics()

    private fun page() = openTab(R.id.nav_intercept)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Clears the verdict view before clicking, so the wait below ends only when this inspection
     * writes its verdict and not on the previous one's text. Returns that verdict.
     */
    private fun MainActivity.inspect(target: String): String {
        findViewById<EditText>(R.id.etTarget)!!.setText(target)
        findViewById<TextView>(R.id.tvResultVerdict)!!.text = ""
        findViewById<Button>(R.id.btnInspect)!!.performClick()
        waitUntil { text(R.id.tvResultVerdict).isNotEmpty() }
        return text(R.id.tvResultVerdict)
    }

    /**
     * Six inspections run in order. The first, third and fourth share a host under different
     * schemes and ports and all block. The second and fifth share another host, one of them
     * without a scheme, and both warn. The sixth is clean.
     */
    @Test fun inspectGivesBlockWarnOrCleanAndRefusesAnEmptyField() {
        val a = page()
        val block = a.getString(R.string.intercept_verdict_block)
        val warn = a.getString(R.string.intercept_verdict_warn)
        assertEquals(block, a.inspect("http://apk-drop.invalid/payload/bank-update.apk"))
        assertTrue(a.text(R.id.tvResultCategory).contains("CRITICAL"))
        assertEquals(warn, a.inspect("http://cdn-share.example/u/7f3a/sms-cleaner.apk"))
        assertEquals(block, a.inspect("https://apk-drop.invalid/other.apk"))
        assertEquals(block, a.inspect("http://apk-drop.invalid:8080/other.apk"))
        assertEquals(warn, a.inspect("cdn-share.example/some/file"))
        assertEquals(a.getString(R.string.intercept_verdict_clean), a.inspect("https://notes.example.org/app.apk"))
        assertEquals(a.getString(R.string.intercept_advice_clean), a.text(R.id.tvResultAdvice))
        // After those six calls the stats line must equal the string formatted with 2, 2, 1 and 1.
        assertEquals(a.getString(R.string.intercept_net_stats, 2, 2, 1, 1), a.text(R.id.tvNetStats))

        // Input of only whitespace is refused with a toast and is not inspected.
        a.findViewById<EditText>(R.id.etTarget)!!.setText("  ")
        a.findViewById<Button>(R.id.btnInspect)!!.performClick()
        assertEquals(a.getString(R.string.intercept_input_empty), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Without ShizukuStandIn the badge reads absent and the grant button opens a dialog. Once
     * installed but not granted it reads unauthorised, the grant click moves it to ready
     * asynchronously, and the note must match InterceptBridge.capability().
     */
    @Test fun capabilityBadgeFollowsShizukuAndGrantAuthorises() {
        val absent = page()
        assertEquals(absent.getString(R.string.intercept_cap_absent), absent.text(R.id.tvCapBadge))
        absent.findViewById<Button>(R.id.btnGrantShizuku)!!.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        ShizukuStandIn.install(ctx)
        // A new page is opened after the install so the badge is read from the new state.
        val a = page()
        assertEquals(a.getString(R.string.intercept_cap_unauthed), a.text(R.id.tvCapBadge))
        a.findViewById<Button>(R.id.btnGrantShizuku)!!.performClick()
        waitUntil { a.text(R.id.tvCapBadge) == a.getString(R.string.intercept_cap_ready) }
        assertEquals(InterceptBridge.capability().note(), a.text(R.id.tvCapNote))
    }

    /**
     * Both apps are frozen before the page opens, so the frozen list renders two rows. Each row is
     * a LinearLayout whose second child is its unfreeze button.
     */
    @Test fun unfreezeOneAndUnfreezeAllActOnTheAppsTheAppFroze() {
        TestApps.installRisky(); TestApps.installPlain()
        ShizukuStandIn.install(ctx).granted = true
        ShizukuGate.init(ctx); waitUntil { true }
        // Each freeze must return Result.Done, which relies on the granted ShizukuStandIn and the
        // initialised ShizukuGate above.
        listOf("com.test.smsthief", "com.test.notes").forEach { assertTrue(InterceptBridge.freeze(ctx, it) is InterceptBridge.Result.Done) }
        val pm = ctx.packageManager
        val a = page()
        val frozen = a.findViewById<LinearLayout>(R.id.containerFrozen)!!
        assertEquals(2, frozen.childCount)
        // Rows are sorted: com.test.notes first.
        ((frozen.getChildAt(0) as LinearLayout).getChildAt(1) as Button).performClick()
        // The row count falling to 1 shows the list was redrawn after the single unfreeze.
        waitUntil { !AppControl.isFrozen(ctx, "com.test.notes") && frozen.childCount == 1 }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getApplicationEnabledSetting("com.test.notes"))

        // Unfreeze-all asks for confirmation first. Its toast counts 1 app because com.test.notes
        // had already been unfrozen.
        a.findViewById<Button>(R.id.btnUnfreezeAll)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { AppControl.frozenList(ctx).isEmpty() && ShadowToast.getTextOfLatestToast() == "已解冻 1 个应用" }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getApplicationEnabledSetting("com.test.smsthief"))
        // With nothing frozen, the container holds one TextView showing the empty message.
        assertEquals(a.getString(R.string.intercept_none_frozen), (frozen.getChildAt(0) as TextView).text)
    }

    /**
     * On a fresh start the audit log and the quarantine dialog show their empty texts. The test
     * then quarantines two apps and blocks one overlay through AppDetailActivity.
     */
    @Test fun logQuarantineListAndEmptyStates() {
        val empty = page()
        assertEquals(empty.getString(R.string.intercept_no_audit),
            (empty.findViewById<LinearLayout>(R.id.containerAudit)!!.getChildAt(0) as TextView).text)
        empty.findViewById<Button>(R.id.btnOpenQuarantine)!!.performClick()
        assertEquals(empty.getString(R.string.intercept_quarantine_empty),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text)

        // Entries made through the detail screen: quarantine two apps, block one app's overlay.
        TestApps.installRisky(); TestApps.installPlain()
        // The scan gives AppDetailActivity results to show for both packages.
        kotlinx.coroutines.runBlocking { com.evvoro.engine.ScanEngine(ctx, Prefs(ctx)).scan { _, _ -> } }
        ShizukuStandIn.install(ctx).granted = true
        ShizukuGate.init(ctx); waitUntil { true }
        for (pkg in listOf("com.test.smsthief", "com.test.notes")) {
            val detail = Robolectric.buildActivity(com.evvoro.ui.AppDetailActivity::class.java,
                android.content.Intent(ctx, com.evvoro.ui.AppDetailActivity::class.java).putExtra("package", pkg)).setup().get()
            detail.findViewById<Button>(R.id.btnQuarantine)!!.performClick()
            if (pkg == "com.test.notes") {
                detail.findViewById<Button>(R.id.btnBlockOverlay)!!.performClick()
                // Waits for the first log entry, which the overlay block writes.
                waitUntil { AppControl.recentLog(ctx).isNotEmpty() }
            }
        }
        val a = page()
        val log = a.findViewById<LinearLayout>(R.id.containerAudit)!!
        // Only the overlay block appears in the log, because the quarantine clicks add no entry to
        // it.
        assertEquals(1, log.childCount)
        assertTrue((log.getChildAt(0) as TextView).text.contains("com.test.notes BLOCK_OVERLAY"))
        a.findViewById<Button>(R.id.btnOpenQuarantine)!!.performClick()
        // The quarantine dialog lists both packages sorted by name, one per line.
        assertEquals("com.test.notes\ncom.test.smsthief", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
