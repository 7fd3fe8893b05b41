package com.evvoro

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvoro.engine.RiskLevel
import com.evvoro.ui.AppDetailActivity
import com.evvoro.ui.MainActivity
import com.evvoro.util.Prefs
import com.evvoro.util.ScanStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J1–J6: dashboard figures, audit, engine cards, scan now, the full scan and a row's detail. */
@RunWith(RobolectricTestRunner::class)
class DashboardScanTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        resetStatics()
        TestApps.installRisky()
        TestApps.installPlain()
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test fun scanNowScansSwitchesToScanTabAndTheDashboardCountsTheResults() {
        val activity = start()
        activity.findViewById<TextView>(R.id.btnScanNow)!!.performClick()
        waitUntil { ScanStore.lastResults.size == 2 && activity.findViewById<RecyclerView>(R.id.recyclerApps) != null }
        assertEquals(R.id.nav_scan, activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav)!!.selectedItemId)
        activity.selectTab(R.id.nav_dashboard)
        waitUntil { activity.findViewById<TextView>(R.id.tvAppsCount)?.text == "2" }
        assertEquals("1", activity.text(R.id.tvHigh))
        assertEquals("1", activity.text(R.id.tvThreatCount))
        assertEquals("78", activity.text(R.id.tvHealthScore))
        assertTrue(activity.text(R.id.tvLastScan) != activity.getString(R.string.dash_last_scan, "尚未扫描"))
    }

    @Test fun aShieldServiceScanShowsOnTheOpenDashboard() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("0", controller.get().text(R.id.tvAppsCount))
        Robolectric.buildService(com.evvoro.engine.ShieldService::class.java).create().startCommand(0, 1)
        waitUntil { Prefs(ctx).lastScanTime != 0L }
        controller.pause().resume()
        assertEquals("2", controller.get().text(R.id.tvAppsCount))
        assertEquals("1", controller.get().text(R.id.tvHigh))
    }

    @Test fun auditShowsScoreRowsAndKeepsItsSummary() {
        val activity = start()
        waitUntil { Prefs(ctx).lastAudit.isNotBlank() }
        assertTrue(activity.text(R.id.tvAuditScore).toInt() in 0..100)
        assertTrue(activity.findViewById<android.widget.LinearLayout>(R.id.containerAudit)!!.childCount > 0)
    }

    @Test fun engineCardsShowCloudOnlineOnlyWithCloudOnAndAKey() {
        val activity = start()
        val cloudChip = { activity.findViewById<android.view.View>(R.id.engineC)!!.findViewById<TextView>(R.id.tvChip)!!.text.toString() }
        assertEquals(activity.getString(R.string.engine_offline), cloudChip())
        Prefs(ctx).apply { useCloud = true; apiKey = "k" }
        val again = start()
        assertEquals(again.getString(R.string.engine_online),
            again.findViewById<android.view.View>(R.id.engineC)!!.findViewById<TextView>(R.id.tvChip)!!.text.toString())
    }

    @Test fun fullScanShowsProgressSortsByRiskSavesAndOpensTheDetail() {
        val activity = start()
        activity.selectTab(R.id.nav_scan)
        val list = { activity.findViewById<RecyclerView>(R.id.recyclerApps)!! }
        waitUntil { list().adapter?.itemCount == 2 && Prefs(ctx).lastScanTime != 0L }
        assertTrue(activity.text(R.id.tvProgress).contains("2/2"))
        list().measure(1000, 1000); list().layout(0, 0, 1000, 1000)
        val first = list().findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("com.test.smsthief", first.findViewById<TextView>(R.id.tvPkg)!!.text)
        assertEquals(activity.getString(RiskLevel.HIGH.labelRes), first.findViewById<TextView>(R.id.tvBadge)!!.text)
        val prefs = Prefs(ctx)
        assertEquals(prefs.buildScanSummary(ScanStore.lastResults), prefs.lastScanSummary)
        assertNotEquals(0L, prefs.lastScanTime)

        first.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AppDetailActivity::class.java.name, intent.component!!.className)
        val detail = Robolectric.buildActivity(AppDetailActivity::class.java, intent).setup().get()
        assertEquals("短信管家", detail.findViewById<TextView>(R.id.tvName)!!.text)
        assertTrue(detail.findViewById<TextView>(R.id.tvStrong)!!.text.contains("短信"))
        assertTrue(detail.findViewById<TextView>(R.id.tvPerms)!!.text.contains("SEND_SMS"))
        assertTrue(detail.findViewById<TextView>(R.id.tvComponents)!!.text.contains("后台服务"))
        // The saved copy comes back after a restart, without the component flags.
        ScanStore.lastResults = emptyList(); ScanStore.load(ctx)
        assertEquals(2, ScanStore.lastResults.size)
        assertTrue(ScanStore.find("com.test.smsthief")!!.components.isEmpty())
    }

    @Test fun aRecreatedScanViewLightsItsOwnProgressGrid() {
        val activity = start()
        activity.selectTab(R.id.nav_scan)
        waitUntil { Prefs(ctx).lastScanTime != 0L }
        activity.withViewDestroyed()
        Prefs(ctx).lastScanTime = 0L
        androidx.lifecycle.ViewModelProvider(activity)[com.evvoro.viewmodel.ScanViewModel::class.java].runScan()
        waitUntil { Prefs(ctx).lastScanTime != 0L }
        val grid = activity.findViewById<android.view.ViewGroup>(R.id.gridProgress)!!
        val lit = androidx.core.content.ContextCompat.getColor(activity, R.color.aisd_blue)
        assertEquals(40, grid.childCount)
        assertTrue((0 until grid.childCount).all { (grid.getChildAt(it).background as android.graphics.drawable.ColorDrawable).color == lit })
    }

    @Test fun anApkMatchingAVirusSignatureIsHighWithTheFamilyShown() {
        val eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*".toByteArray()
        TestApps.install("com.test.eicar", "测试样本", listOf("SEND_SMS", "READ_SMS", "READ_CONTACTS"), apk = eicar)
        val app = kotlinx.coroutines.runBlocking { com.evvoro.engine.ScanEngine(ctx, Prefs(ctx)).scan { _, _ -> } }
            .first { it.packageName == "com.test.eicar" }
        assertEquals(RiskLevel.HIGH, app.risk)
        assertEquals("EICAR-Test-File", app.virusHit)
        val detail = Robolectric.buildActivity(AppDetailActivity::class.java,
            Intent(ctx, AppDetailActivity::class.java).putExtra("package", "com.test.eicar")).setup().get()
        assertTrue(detail.findViewById<TextView>(R.id.tvVirusHit)!!.text.endsWith("EICAR-Test-File"))
    }
}
