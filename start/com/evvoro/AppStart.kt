package com.evvoro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.evvoro.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app in Robolectric, its host here (README: "Start"). AISDApplication comes from
 * the manifest, then MainActivity, with two made-up installed apps and the Shizuku stand-in; each of
 * the seven tabs is selected in turn and drawn to target/screens/<tab>.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        TestApps.installRisky()
        TestApps.installPlain()
        // The Shizuku server's stand-in runs, as the Shizuku app would on a device; it grants on request.
        stubs.ShizukuStandIn.install(org.robolectric.RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val out = File("target/screens").apply { mkdirs() }
        for ((tab, name) in listOf(R.id.nav_dashboard to "dashboard", R.id.nav_scan to "scan", R.id.nav_shield to "shield",
                R.id.nav_intercept to "intercept", R.id.nav_assistant to "assistant", R.id.nav_plugin to "plugin",
                R.id.nav_settings to "settings")) {
            activity.selectTab(tab)
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen $name: ${File(out, "$name.png").absolutePath}")
        }
    }
}
