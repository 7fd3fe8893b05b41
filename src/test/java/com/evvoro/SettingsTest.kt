/*
 * Drives the settings tab of a real MainActivity under Robolectric and checks what each control
 * writes to Prefs or shows on screen. It covers save and reset, the connection test against a
 * local CloudStandIn server, theme and mask, the privacy dialog and the Shizuku status. Every test
 * starts from resetStatics. page() builds a fresh activity and keeps its controller, because a
 * theme change swaps the activity that controller.get() returns.
 */
package com.evvoro

import android.util.TypedValue
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.evvoro.ui.MainActivity
import com.evvoro.util.Prefs
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.CloudStandIn
import stubs.ShizukuStandIn

/** J31–J35: settings saved and reset, connection test, theme and mask, privacy, Shizuku status. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so each access sees the Application of the running test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>

    @Before fun setUp() = resetStatics()

    private fun page(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // One idle pass of the main looper lets the tab switch finish before any view is looked
        // up.
        return controller.get().also { it.selectTab(R.id.nav_settings); waitUntil { true } }
    }
    /**
     * These helpers throw a NullPointerException if the id is not on the current screen.
     */
    private fun MainActivity.edit(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)
    private fun MainActivity.click(id: Int) = findViewById<Button>(id)!!.performClick()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test fun saveStoresTheFormWithProviderDefaultsAndResetClearsScanData() {
        TestApps.installPlain()
        // A real scan runs first, so reset has stored scan data to clear beyond the two fields set
        // by hand.
        kotlinx.coroutines.runBlocking { com.evvoro.engine.ScanEngine(ctx, Prefs(ctx)).scan { _, _ -> } }
        Prefs(ctx).apply { lastScanSummary = "x"; lastScanTime = 5L }
        val a = page()
        a.findViewById<MaterialSwitch>(R.id.switchLocalP)!!.isChecked = false
        a.findViewById<MaterialSwitch>(R.id.switchCloud)!!.isChecked = true
        // Position 2 is saved as the provider asserted below.
        a.findViewById<Spinner>(R.id.spinnerProvider)!!.setSelection(2)
        // The key is saved trimmed, and the empty endpoint and blank model are replaced by that
        // provider's defaults.
        a.edit(R.id.etApiKey, " key-1 "); a.edit(R.id.etEndpoint, ""); a.edit(R.id.etModel, " ")
        a.click(R.id.btnSave)
        // p is created before the reset click but read after it, so the two checks below rely on
        // Prefs reading storage on each access.
        val p = Prefs(ctx)
        assertFalse(p.useLocalP || p.useLocalB)
        assertTrue(p.useCloud)
        assertEquals("anthropic", p.provider)
        assertEquals("key-1", p.apiKey)
        assertEquals("https://api.anthropic.com/v1/messages", p.endpoint)
        assertEquals("claude-3-5-sonnet-latest", p.model)
        a.click(R.id.btnReset)
        assertEquals("", p.lastScanSummary)
        assertEquals(0L, p.lastScanTime)
        // After a restart the dashboard counts no apps either.
        com.evvoro.util.ScanStore.lastResults = emptyList()
        assertEquals("0", Robolectric.buildActivity(MainActivity::class.java).setup().get().text(R.id.tvAppsCount))
    }

    @Test fun connectionTestReportsSuccessAndFailure() {
        // The server accepts only the key "good" and answers 401 to any other.
        val server = CloudStandIn.start("good")
        try {
            val a = page()
            a.findViewById<Spinner>(R.id.spinnerProvider)!!.setSelection(1)
            // On the chat completions path the server checks the key in the Bearer Authorization
            // header.
            a.edit(R.id.etEndpoint, server.url("/v1/chat/completions").toString())
            for ((key, expected) in listOf("good" to R.string.settings_conn_ok, "bad" to R.string.settings_conn_fail)) {
                a.edit(R.id.etApiKey, key)
                a.click(R.id.btnTestConn)
                // The button is disabled while a test runs; once it is enabled again, the result
                // is on screen.
                waitUntil { a.findViewById<Button>(R.id.btnTestConn)!!.isEnabled }
                // Only the end of the status is compared, since it may carry a prefix; the first
                // argument shows the actual text on failure.
                assertTrue(a.text(R.id.tvCloudStatus), a.text(R.id.tvCloudStatus).endsWith(a.getString(expected)))
            }
        } finally { server.shutdown() }
        // Nothing in the loop was saved, so a fresh page tests with the stored settings, and its
        // status starts with the offline text.
        val offline = page()
        offline.click(R.id.btnTestConn)
        assertTrue(offline.text(R.id.tvCloudStatus).startsWith(offline.getString(R.string.settings_provider_offline)))
    }

    @Test fun themeRecreatesWithTheChosenThemeAndTheSliderSetsTheMask() {
        val a = page()
        // Setting the value saves the mask and applies it to the overlay at once, with no save
        // click.
        a.findViewById<Slider>(R.id.sliderMask)!!.value = 0.8f
        assertEquals(0.8f, Prefs(ctx).maskAlpha, 0.001f)
        assertEquals(0.8f, a.findViewById<android.view.View>(R.id.overlayWallpaper)!!.alpha, 0.001f)

        // Checking the radio saves the theme immediately and recreates the activity; the
        // recreation needs the looper pass below.
        a.findViewById<RadioButton>(R.id.rbThemeTerminal)!!.isChecked = true
        assertEquals("terminal", Prefs(ctx).theme)
        waitUntil { true }
        val recreated = controller.get()
        // controller.get() now returns the recreated instance, not the one held in a.
        assertTrue(recreated !== a)
        val bg = TypedValue().also { recreated.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }
        // The terminal theme resolves colorBackground to opaque black.
        assertEquals(0xFF000000.toInt(), bg.data)
        assertTrue(recreated.findViewById<RadioButton>(R.id.rbThemeTerminal)!!.isChecked)
        // Both the theme choice and the mask alpha survive the recreation.
        assertEquals(0.8f, recreated.findViewById<android.view.View>(R.id.overlayWallpaper)!!.alpha, 0.001f)
    }

    @Test fun privacyDialogShowsThePrivacyText() {
        page().click(R.id.btnPrivacy)
        // The text sits in the standard android.R.id.message view of the latest dialog.
        assertEquals(ctx.getString(R.string.privacy_text),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test fun shizukuStatusGoesFromNotInstalledToUnauthorisedToAuthorised() {
        val none = page()
        // With no Shizuku server installed, the status says so and the auth button is disabled.
        assertEquals(none.getString(R.string.settings_shizuku_status_none), none.text(R.id.tvShizukuStatus))
        assertFalse(none.findViewById<Button>(R.id.btnShizukuAuth)!!.isEnabled)
        ShizukuStandIn.install(ctx)
        // A second page is built after the install, so its status is read afresh.
        val a = page()
        assertEquals(a.getString(R.string.settings_shizuku_status_unauth), a.text(R.id.tvShizukuStatus))
        a.click(R.id.btnShizukuAuth)
        // The grant arrives asynchronously, so the test waits for the status text, then checks
        // that the toast repeats it.
        waitUntil { a.text(R.id.tvShizukuStatus) == a.getString(R.string.settings_shizuku_status_ok) }
        assertEquals(a.getString(R.string.settings_shizuku_status_ok), ShadowToast.getTextOfLatestToast())
    }
}
