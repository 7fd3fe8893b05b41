package com.evvoro.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.evvoro.R
import com.evvoro.databinding.ActivityMainBinding
import com.evvoro.util.Prefs
import com.evvoro.util.ScanStore

/** 主界面：按主题启动，底部导航切换七个页面，壁纸遮罩随设置变化。 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = Prefs(this)
        // The theme must be set before any view is inflated.
        setTheme(when (prefs.theme) {
            "material" -> R.style.Theme_AISD_Material
            "terminal" -> R.style.Theme_AISD_Terminal
            else -> R.style.Theme_AISD
        })
        super.onCreate(savedInstanceState)
        // Restored before any fragment creates the ScanViewModel, which starts from lastResults; a
        // scan already in memory (a recreate, a second activity) is kept with its components.
        if (ScanStore.lastResults.isEmpty()) ScanStore.load(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyWallpaperMask(prefs.maskAlpha)
        binding.bottomNav.setOnItemSelectedListener { item -> show(item.itemId); true }
        // After a recreate the fragment manager restores the screen that was shown.
        if (savedInstanceState == null) show(R.id.nav_dashboard)
    }

    private fun show(itemId: Int) {
        val fragment: Fragment = when (itemId) {
            R.id.nav_scan -> ScanFragment()
            R.id.nav_shield -> ShieldFragment()
            R.id.nav_intercept -> InterceptFragment()
            R.id.nav_assistant -> AssistantFragment()
            R.id.nav_plugin -> PluginFragment()
            R.id.nav_settings -> SettingsFragment()
            else -> DashboardFragment()
        }
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }

    fun selectTab(itemId: Int) {
        binding.bottomNav.selectedItemId = itemId
    }

    fun applyWallpaperMask(alpha: Float) {
        binding.overlayWallpaper.alpha = alpha
    }

    fun applyThemeAndRecreate(theme: String) {
        prefs.theme = theme
        recreate()
    }
}
