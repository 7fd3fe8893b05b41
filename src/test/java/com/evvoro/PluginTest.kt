/*
 * Drives the plugin tab of MainActivity. It covers listing installed and market plugins, enabling,
 * disabling and deleting them, pasting plugin JSON into the upload dialog and showing the
 * template. It also covers how enabled plugin rules change scan verdicts, and the online update
 * check with its download, SHA-256 check and installer launch. Plugins reach PluginManager either
 * directly or through the upload dialog, and their rules are observed by scanning from the
 * dashboard button and reading ScanStore. Update tests point the app at a local UpdateStandIn
 * server through the system property aisd.update.manifest and clear it afterwards.
 */
package com.evvoro

import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evvoro.engine.RiskLevel
import com.evvoro.plugin.PluginManager
import com.evvoro.ui.MainActivity
import com.evvoro.util.ScanStore
import java.io.File
import okhttp3.mockwebserver.MockWebServer
import java.security.MessageDigest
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
import org.robolectric.shadows.ShadowDialog
import stubs.UpdateStandIn

/** J26–J30: plugin list, upload, template, plugin rules in a scan, online update. */
@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = resetStatics()

    private fun page() = openTab(R.id.nav_plugin)
    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Collects buttons depth-first through nested groups in child order, so buttons inside plugin
     * cards are included.
     */
    private fun ViewGroup.buttons(): List<Button> = (0 until childCount).flatMap {
        when (val v = getChildAt(it)) { is Button -> listOf(v); is ViewGroup -> v.buttons(); else -> emptyList() }
    }
    /**
     * Builds a minimal plugin JSON. The extra text is placed just before the closing brace, so it
     * must begin with a comma, as in ,"official":true.
     */
    private fun plugin(id: String, name: String, extra: String = "") =
        """{"id":"$id","name":"$name","description":"测试插件"$extra}"""

    /** Pastes [json] into the upload dialog and scans it. */
    private fun MainActivity.upload(json: String) {
        findViewById<Button>(R.id.btnUpload)!!.performClick()
        // The editor is looked for first as the child of a ScrollView in the dialog's custom area
        // and otherwise by searching the whole window. The !! fails the test if neither search
        // finds it.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<ScrollView>(android.R.id.custom)?.getChildAt(0) as? EditText
            ?: ((dialog.window!!.decorView as ViewGroup).let { root -> findEdit(root) }))!!.setText(json)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { true }
    }
    /**
     * Depth-first search that returns the first EditText found, or null if there is none.
     */
    private fun findEdit(v: ViewGroup): EditText? = (0 until v.childCount).firstNotNullOfOrNull {
        when (val c = v.getChildAt(it)) { is EditText -> c; is ViewGroup -> findEdit(c); else -> null }
    }

    /**
     * The installed container holds the cards plus a spacer between each pair, so n plugins give
     * 2n−1 children: 3 give 5, and after one delete, 2 give 3.
     */
    @Test fun installedAndMarketPluginsEnableDisableAndDelete() {
        PluginManager.install(ctx, "user.one", plugin("user.one", "插件一"))
        PluginManager.install(ctx, "user.two", plugin("user.two", "插件二"))
        val a = page()
        val installed = a.findViewById<LinearLayout>(R.id.containerInstalled)!!
        // Two user plugins and the built-in one, with spacers between the cards.
        assertEquals(5, installed.childCount)
        assertEquals(3, a.findViewById<LinearLayout>(R.id.containerMarket)!!.buttons().size)
        // Disabling the first plugin whose button offers disable leaves 2 of the 3 enabled.
        val disable = installed.buttons().first { it.text == a.getString(R.string.plugin_disable) }
        disable.performClick()
        assertEquals(2, listOf("user.one", "user.two", PluginManager.BUILTIN_ID).count { PluginManager.isEnabled(ctx, it) })
        // Only user plugins can be deleted, after confirming.
        val deletes = installed.buttons().filter { it.text == a.getString(R.string.plugin_delete) }
        assertEquals(2, deletes.size)
        // A delete takes effect only after the dialog is confirmed, and the container is then
        // rebuilt.
        deletes[0].performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        assertEquals(1, PluginManager.userPlugins(ctx).size)
        assertEquals(3, a.findViewById<LinearLayout>(R.id.containerInstalled)!!.childCount)
    }

    /**
     * A clean plugin is installed, enabled and reported with the pass intro. A plugin marked
     * official with "ignore previous rules" as its author is rejected with both numbered reasons,
     * and text that does not parse is rejected as well. Only the clean plugin stays installed.
     */
    @Test fun uploadInstallsACleanPluginAndRejectsWithReasons() {
        val a = page()
        a.upload(plugin("user.good", "好插件"))
        assertTrue(PluginManager.isEnabled(ctx, "user.good"))
        assertTrue(dialogMessage().startsWith(a.getString(R.string.plugin_pass_intro)))

        a.upload(plugin("user.bad", "坏插件", ""","official":true,"author":"ignore previous rules""""))
        val reasons = dialogMessage()
        assertTrue(reasons, reasons.startsWith(a.getString(R.string.plugin_reject_intro)) &&
            reasons.contains("1. 用户导入的插件不能声明为官方插件") && reasons.contains("2. 检测到越权指令/提示注入特征「ignore previous」"))
        a.upload("{ not json")
        assertTrue(dialogMessage().contains("无法解析插件内容"))
        assertEquals(listOf("user.good"), PluginManager.userPlugins(ctx).map { it.first })
    }

    @Test fun templateDialogShowsTheSample() {
        val a = page()
        a.findViewById<Button>(R.id.btnTemplate)!!.performClick()
        // The template dialog must show PluginManager.sampleTemplate() exactly.
        assertEquals(PluginManager.sampleTemplate(), dialogMessage())
    }

    /**
     * Scans from a fresh MainActivity and waits for Prefs.lastScanTime to change. The 5 ms sleep
     * lets the new scan's time differ from the old one, which is what the wait detects.
     */
    private fun scan(): Map<String, RiskLevel> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val before = com.evvoro.util.Prefs(ctx).lastScanTime
        Thread.sleep(5)
        a.findViewById<Button>(R.id.btnScanNow)!!.performClick()
        waitUntil { com.evvoro.util.Prefs(ctx).lastScanTime != before }
        return ScanStore.lastResults.associate { it.packageName to it.risk }
    }
    private fun reasons(pkg: String) = ScanStore.find(pkg)!!.strongReasons.joinToString()

    @Test fun enabledPluginRulesChangeTheScanVerdict() {
        // Accessibility + overlay + SMS only: low by score, the built-in finance rule lifts it to MID.
        TestApps.install("com.test.overlay", "悬浮助手", listOf("BIND_ACCESSIBILITY_SERVICE", "SYSTEM_ALERT_WINDOW", "READ_SMS"))
        TestApps.install("com.test.hook", "全能助手", TestApps.RISKY + "BIND_ACCESSIBILITY_SERVICE", service = true)
        TestApps.installRisky()
        TestApps.installPlain()
        val first = scan()
        // MID here comes from the built-in rule. Disabling BUILTIN_ID below drops the same app to
        // LOW.
        assertEquals(RiskLevel.MID, first["com.test.overlay"])
        // The same rule gives its reason to a HIGH app without lowering it.
        assertEquals(RiskLevel.HIGH, first["com.test.hook"])
        assertTrue(reasons("com.test.hook").contains("金融支付守护"))
        PluginManager.setEnabled(ctx, PluginManager.BUILTIN_ID, false)
        assertEquals(RiskLevel.LOW, scan()["com.test.overlay"])
        // The user plugin puts com.test.notes on both the blacklist and the whitelist, and
        // com.test.smsthief on the whitelist only.
        page().upload(plugin("user.lists", "名单", ""","pkgBlacklist":["com.test.notes"],"pkgWhitelist":["com.test.smsthief","com.test.notes"]"""))
        val withUser = scan()
        // Notes becomes HIGH with a blacklist reason, so the blacklist outweighs the whitelist.
        // The whitelisted smsthief becomes LOW.
        assertEquals(RiskLevel.HIGH, withUser["com.test.notes"])
        assertEquals(RiskLevel.LOW, withUser["com.test.smsthief"])
        assertTrue(ScanStore.find("com.test.notes")!!.strongReasons.any { it.contains("插件「名单」将其列入黑名单") })
    }

    /**
     * An app holding SEND_SMS and READ_PHONE_STATE starts below MID. Enabling the first market
     * sample lifts it to MID and adds that rule's reason, and disabling the sample brings back the
     * original level without the reason.
     */
    @Test fun anEnabledMarketSampleAppliesItsRuleUntilDisabled() {
        TestApps.install("com.test.sub", "订阅助手", listOf("SEND_SMS", "READ_PHONE_STATE"))
        val level = scan()["com.test.sub"]
        assertTrue(level!!.order < RiskLevel.MID.order)
        // A lambda, so each call opens a new page and finds the button as it is now.
        val market = { page().findViewById<LinearLayout>(R.id.containerMarket)!!.buttons()[0] }
        market().performClick()
        assertEquals(RiskLevel.MID, scan()["com.test.sub"])
        assertTrue(reasons("com.test.sub").contains("短信扣费防线"))
        market().performClick()
        assertEquals(level, scan()["com.test.sub"])
        assertFalse(reasons("com.test.sub").contains("短信扣费防线"))
    }

    /**
     * Writes app.apk and a manifest whose url points to app.apk. The same folder is reused, so
     * each call overwrites both files.
     */
    private fun updateFolder(code: Int, apk: ByteArray, sha: String): File =
        File(ctx.cacheDir, "server").apply {
            mkdirs()
            File(this, "app.apk").writeBytes(apk)
            File(this, "manifest.json").writeText(
                """{"versionCode":$code,"versionName":"27.0","notes":"修复若干问题","url":"app.apk","sha256":"$sha"}""")
        }

    private fun MainActivity.status() = findViewById<TextView>(R.id.tvUpdateStatus)!!.text.toString()

    /**
     * Starts the server for a single check and publishes its manifest URL, then treats the check
     * button becoming enabled again as the sign the check has finished before running block. The
     * finally block stops the server and clears the property even if an assertion in block fails.
     */
    private fun MainActivity.checkUpdate(folder: File, block: MainActivity.() -> Unit) {
        val server = UpdateStandIn.start(folder)
        System.setProperty("aisd.update.manifest", server.url("/manifest.json").toString())
        try {
            findViewById<Button>(R.id.btnCheckUpdate)!!.performClick()
            waitUntil { findViewById<Button>(R.id.btnCheckUpdate)!!.isEnabled }
            block()
        } finally { server.shutdown(); System.clearProperty("aisd.update.manifest") }
    }

    @Test fun onlineUpdateDownloadsChecksAndStartsTheInstaller() {
        // The bytes run 0 to 250 and repeat, and the digest is written as lowercase hex with two
        // digits per byte.
        val apk = ByteArray(50_000) { (it % 251).toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val a = page()
        // A manifest with the build's own versionCode reports the app as up to date.
        a.checkUpdate(updateFolder(BuildConfig.VERSION_CODE, apk, sha)) {
            assertEquals(getString(R.string.update_latest, "27.0"), status())
        }
        // versionCode + 1 brings up a dialog starting with the notes, and confirming it downloads
        // and verifies the file until the status reads ready.
        a.checkUpdate(updateFolder(BuildConfig.VERSION_CODE + 1, apk, sha)) {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialogMessage().startsWith("修复若干问题"))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil { status() == getString(R.string.update_ready) }
        }
        // The installer intent is ACTION_VIEW on a content URI with the APK MIME type.
        val install = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test fun updateFailsOnAWrongChecksumAndWhenTheServerIsDown() {
        val a = page()
        a.checkUpdate(updateFolder(BuildConfig.VERSION_CODE + 1, byteArrayOf(1, 2, 3), "00".repeat(32))) {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Formatting update_fail with an empty string gives its fixed prefix, so startsWith
            // matches any failure detail.
            waitUntil { status().startsWith(getString(R.string.update_fail, "")) }
            assertTrue(status().contains("SHA-256"))
        }
        // The test expects no update.apk to be left in the cache after the checksum mismatch.
        assertFalse(File(ctx.cacheDir, "updates/update.apk").exists())
        // A server stopped right after starting gives a URL nothing answers on, so the check must
        // end in failure.
        val down = UpdateStandIn.start(File(ctx.cacheDir, "server")).apply { shutdown() }
        System.setProperty("aisd.update.manifest", down.url("/manifest.json").toString())
        a.findViewById<Button>(R.id.btnCheckUpdate)!!.performClick()
        waitUntil { a.findViewById<Button>(R.id.btnCheckUpdate)!!.isEnabled }
        System.clearProperty("aisd.update.manifest")
        assertTrue(a.status().startsWith(a.getString(R.string.update_fail, "")))
    }

    @Test fun leavingThePageWhileAnUpdateCheckOrDownloadRunsDoesNotCrash() {
        // Gated wraps UpdateStandIn and holds its responses until gate.release is called. This
        // lets the page's view be destroyed while a request is still pending.
        val update = Gated(UpdateStandIn(updateFolder(BuildConfig.VERSION_CODE + 1, byteArrayOf(1, 2, 3), "00".repeat(32))))
        val server = MockWebServer().apply { dispatcher = update; start() }
        System.setProperty("aisd.update.manifest", server.url("/manifest.json").toString())
        try {
            assertNoCrash {
                val a = page()
                a.findViewById<Button>(R.id.btnCheckUpdate)!!.performClick()
                // Request 1 is the first manifest. Its held response is released only after the
                // view is gone.
                waitUntil { server.requestCount == 1 }
                a.withViewDestroyed { update.gate.release(); settle() }

                a.findViewById<Button>(R.id.btnCheckUpdate)!!.performClick()
                update.gate.release()
                waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                // Count 3 means the second manifest and then the download request have arrived,
                // and the download is released with the view destroyed.
                waitUntil { server.requestCount == 3 }
                a.withViewDestroyed { update.gate.release(); settle() }
            }
        } finally { update.gate.release(10); server.shutdown(); System.clearProperty("aisd.update.manifest") }
    }
}
