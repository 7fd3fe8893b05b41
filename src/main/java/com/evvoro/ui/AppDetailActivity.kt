/*
 * Shows the detail screen for one scanned app. The package name comes in the Intent extra
 * "package", the app record is looked up in ScanStore's cache, and render fills every view from
 * that record. Each button handler changes state in Prefs, AppControl or QuarantineManager, writes
 * the changed flag back into ScanStore through markIgnored or markQuarantined, and then relabels
 * the buttons through refreshButtons. The freeze, overlay and cloud actions run in lifecycleScope
 * coroutines. onCreate sets binding and prefs before render or any listener reads them.
 */
package com.evvoro.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evvoro.R
import com.evvoro.databinding.ActivityAppDetailBinding
import com.evvoro.engine.AppControl
import com.evvoro.engine.QuarantineManager
import com.evvoro.engine.RiskLevel
import com.evvoro.util.Prefs
import com.evvoro.util.ScanStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用详情：展示双维度得分与依据。
 * 信息来自扫描结果缓存（ScanStore），包名由 Intent extra "package" 传入，
 * 故需先完成扫描。
 */
class AppDetailActivity : AppCompatActivity() {

    /**
     * Set in onCreate before render or any listener runs. Because it is internal, other code in
     * the same module can reach it.
     */
    internal lateinit var binding: ActivityAppDetailBinding
    internal lateinit var prefs: Prefs
    /**
     * Assigned once in onCreate after the null check. The click handlers capture the local pkg
     * rather than reading this field.
     */
    private lateinit var currentPkg: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAppDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = Prefs(this)

        val pkg = intent.getStringExtra("package")
        // A missing extra closes the screen before currentPkg is assigned, so no later step runs.
        if (pkg == null) { finish(); return }
        currentPkg = pkg
        // Only apps already in the cached scan results can be found. Without a prior scan this
        // returns null, and the screen shows a toast and closes.
        val app = ScanStore.find(pkg)
        if (app == null) {
            Toast.makeText(this, "未找到该应用（请先扫描）", Toast.LENGTH_SHORT).show()
            finish(); return
        }
        render(app)

        binding.btnUninstall.setOnClickListener {
            // The "package:" URI names the app for the system uninstall screen.
            val intent = Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:$pkg"))
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
            startActivity(intent)
        }
        binding.btnIgnore.setOnClickListener {
            // The direction of the toggle is taken from Prefs, not from the cached record. The new
            // state is then mirrored into ScanStore.
            if (prefs.isIgnored(pkg)) {
                prefs.removeIgnored(pkg); markIgnored(pkg, false)
                Toast.makeText(this, "已取消忽略", Toast.LENGTH_SHORT).show()
            } else {
                prefs.addIgnored(pkg); markIgnored(pkg, true)
                Toast.makeText(this, getString(R.string.detail_kept), Toast.LENGTH_SHORT).show()
            }
            // Labels are rebuilt from Prefs, so they match what was just stored, not the possibly
            // stale cached record.
            refreshButtons(prefs.isIgnored(pkg), prefs.isQuarantined(pkg))
        }
        binding.btnQuarantine.setOnClickListener { toggleQuarantine(pkg) }
        binding.btnCloudAnalyze.setOnClickListener { runCloudAnalyze(app) }
        binding.btnForceStop.setOnClickListener { doForceStop(pkg) }
        binding.btnFreeze.setOnClickListener { toggleFreeze(pkg) }
        binding.btnBlockOverlay.setOnClickListener { toggleOverlay(pkg) }
    }

    /** 冻结/解冻切换，按切换前的冻结状态决定方向。 */
    private fun toggleFreeze(pkg: String) {
        // The state is read once, before the coroutine starts, so the direction of the toggle and
        // the result handling both follow the pre-toggle state.
        val frozen = AppControl.isFrozen(this, pkg)
        lifecycleScope.launch { toggleFreezeJob(pkg, frozen) }
    }

    /**
     * 关闭/恢复悬浮窗；已关闭的包名记入 overlay_blocked 名单。
     * 操作在 IO 线程执行，结果回到主线程展示。
     */
    private fun toggleOverlay(pkg: String) {
        // The direction comes from list membership. For example, if the package is absent from
        // LIST_OVERLAY_BLOCKED, on becomes true and the call blocks the overlay.
        val on = !AppControl.inList(this, AppControl.LIST_OVERLAY_BLOCKED, pkg) // 当前未关闭→要关
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { blockOverlayCall(pkg, on) }
            handleOverlayResult(r, pkg, on)
        }
    }

    private fun toggleQuarantine(pkg: String) {
        // The quarantine state is read from Prefs each time the button is tapped.
        if (prefs.isQuarantined(pkg)) {
            QuarantineManager.unfreeze(this, pkg)
            prefs.removeQuarantined(pkg)
            markQuarantined(pkg, false, false)
            Toast.makeText(this, getString(R.string.detail_unfrozen), Toast.LENGTH_SHORT).show()
        } else {
            // The package is recorded in Prefs before the freeze is attempted, so it stays marked
            // quarantined even when the freeze is Unsupported. In that case the cached record is
            // marked quarantined but not frozen, and the app's settings page opens. Any other
            // result changes nothing further here.
            prefs.addQuarantined(pkg)
            when (QuarantineManager.freeze(this, pkg)) {
                is QuarantineManager.FreezeResult.Unsupported -> {
                    markQuarantined(pkg, true, false)
                    QuarantineManager.openAppSettings(this, pkg)
                    Toast.makeText(this, getString(R.string.detail_freeze_unsupported), Toast.LENGTH_LONG).show()
                }
                else -> {}
            }
        }
        // Both branches end here, so the labels follow Prefs whichever way the toggle went.
        refreshButtons(prefs.isIgnored(pkg), prefs.isQuarantined(pkg))
    }

    private fun runCloudAnalyze(app: com.evvoro.engine.AppInfo) {
        // With cloud analysis switched off or a blank API key, only the fallback text is shown and
        // no coroutine starts.
        if (!prefs.useCloud || prefs.apiKey.isBlank()) {
            binding.tvCloudResult.visibility = View.VISIBLE
            binding.tvCloudResult.text = getString(R.string.detail_cloud_fallback)
            return
        }
        // The button is disabled and relabelled before the coroutine starts, which blocks repeated
        // taps. This method never re-enables it.
        binding.btnCloudAnalyze.isEnabled = false
        binding.btnCloudAnalyze.text = getString(R.string.detail_cloud_analyzing)
        lifecycleScope.launch {
            runCloudAnalyzeJob(app)
        }
    }

    // ---- 渲染 ----
    internal fun render(app: com.evvoro.engine.AppInfo) {
        binding.tvName.text = app.appName
        binding.tvPkg.text = app.packageName
        // 大图标
        try {
            // The lookup throws if the package can no longer be found. The exception is swallowed,
            // so the ImageView keeps whatever it already shows.
            binding.ivIcon.setImageDrawable(packageManager.getApplicationIcon(app.packageName))
        } catch (_: Exception) {
        }
        val color = ContextCompat.getColor(this, app.risk.colorRes)
        binding.tvBadge.text = getString(app.risk.labelRes)
        binding.tvBadge.setTextColor(color)

        // 云查杀命中
        if (app.virusHit.isNotBlank()) {
            binding.tvVirusHit.visibility = View.VISIBLE
            binding.tvVirusHit.text = getString(R.string.detail_virus_hit) + "：" + app.virusHit
        } else {
            binding.tvVirusHit.visibility = View.GONE
        }

        // 主分数 + 双维度
        binding.tvScore.text = (app.composite * 100).toInt().toString()
        binding.tvP.text = "${(app.scoreP * 100).toInt()}%"
        binding.tvB.text = "${(app.scoreB * 100).toInt()}%"

        // A value of 2 maps to high and 1 to mid. Every other value, including 0, negatives and
        // anything above 2, falls to low.
        val confText = when (app.confidence) {
            2 -> getString(R.string.confidence_high)
            1 -> getString(R.string.confidence_mid)
            else -> getString(R.string.confidence_low)
        }
        binding.tvConfidence.text = getString(R.string.detail_confidence) + "：" + confText

        binding.tvPerms.text = if (app.perms.isNotEmpty()) app.perms.joinToString("、")
        else "无危险/敏感权限"

        // Only keys whose value is true are listed. A map holding only false values gives a blank
        // join, and ifBlank then shows the same rescan hint as an empty map.
        binding.tvComponents.text = if (app.components.isNotEmpty())
            app.components.filterValues { it }.keys.joinToString("、") {
                com.evvoro.engine.componentLabel(it)
            }.ifBlank { "（重启后请重新扫描查看行为特征）" } else "（重启后请重新扫描查看行为特征）"

        binding.tvStrong.text = if (app.strongReasons.isNotEmpty())
            app.strongReasons.joinToString("\n") { "• " + RENDER_PLAIN(it) }
        else "（未命中实锤级恶意行为组合）"

        binding.tvPotential.text = if (app.potentialReasons.isNotEmpty())
            app.potentialReasons.joinToString("\n") { "◇ " + RENDER_PLAIN(it) }
        else "（无单项高危权限）"

        // 元信息
        binding.tvInstaller.text = app.installer
        binding.tvSigner.text = app.signer.ifBlank { "-" }
        // The value is treated as epoch milliseconds by Date. Zero or a negative value shows "-".
        binding.tvFirstInstall.text = if (app.firstInstallTime > 0)
            java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                .format(java.util.Date(app.firstInstallTime)) else "-"
        // A versionName of "-" marks a missing version, so versionCode is shown only when a real
        // name exists.
        binding.tvVersion.text = if (app.versionName != "-")
            "${app.versionName} (${app.versionCode})" else "-"
        binding.tvTargetSdk.text = if (app.targetSdk > 0) "API ${app.targetSdk}" else "-"

        // 运行时信息
        binding.tvUid.text = app.uid.toString()
        binding.tvDebug.text = getString(if (app.debuggable) R.string.detail_debug_on else R.string.detail_debug_off)
        binding.tvDebug.setTextColor(
            resources.getColor(if (app.debuggable) R.color.risk_high else R.color.aisd_text, null)
        )
        binding.tvBackup.text = getString(if (app.allowBackup) R.string.detail_backup_on else R.string.detail_backup_off)
        binding.tvBackup.setTextColor(
            resources.getColor(if (app.allowBackup) R.color.risk_low else R.color.aisd_text, null)
        )
        binding.tvComponentsCount.text =
            "${app.serviceCount} 服务 / ${app.receiverCount} 接收器 / ${app.activityCount} 活动"

        // There is no else branch. Without a verdict, the view keeps its current visibility and
        // text.
        if (app.cloudVerdict.isNotBlank()) {
            binding.tvCloudResult.visibility = View.VISIBLE
            binding.tvCloudResult.text = app.cloudVerdict
        }

        // 强制停止：需 Shizuku 授权且风险不为低
        val hasShizuku = com.evvoro.engine.ShizukuGate.isAuthorized()
        // The button is enabled only when Shizuku is authorized and the risk is not LOW. A
        // disabled button is dimmed to 0.45 alpha.
        binding.btnForceStop.isEnabled = hasShizuku && app.risk != RiskLevel.LOW
        binding.btnForceStop.alpha = if (binding.btnForceStop.isEnabled) 1f else 0.45f
        binding.btnForceStop.text = getString(
            if (hasShizuku) R.string.detail_force_stop else R.string.detail_force_stop_no_shizuku
        )
        loadAppOps(app)

        // 拦截能力提示
        val cap = com.evvoro.engine.InterceptBridge.capability()
        binding.tvInterceptCap.text = cap.note()
        binding.tvInterceptCap.setTextColor(
            resources.getColor(if (cap.canIntercept) R.color.aisd_text else R.color.aisd_text_dim, null)
        )

        // 冻结/关闭悬浮窗按钮：无拦截能力时不可用（已冻结的仍可解冻）
        val frozen = AppControl.isFrozen(this, app.packageName)
        binding.btnFreeze.text = getString(if (frozen) R.string.detail_unfreeze_btn else R.string.detail_freeze_btn)
        // An app that is already frozen keeps the button enabled even without intercept
        // capability, so it can still be unfrozen. The overlay button below has no such exception.
        binding.btnFreeze.isEnabled = cap.canIntercept || frozen
        binding.btnFreeze.alpha = if (binding.btnFreeze.isEnabled) 1f else 0.45f
        val ovBlocked = AppControl.inList(this, AppControl.LIST_OVERLAY_BLOCKED, app.packageName)
        binding.btnBlockOverlay.text = getString(
            if (ovBlocked) R.string.detail_block_overlay_restore else R.string.detail_block_overlay_btn
        )
        binding.btnBlockOverlay.isEnabled = cap.canIntercept
        binding.btnBlockOverlay.alpha = if (cap.canIntercept) 1f else 0.45f

        // The first labels come from the cached record's flags. Later refreshes read Prefs
        // instead.
        refreshButtons(app.isIgnored, app.isQuarantined)
    }

    private fun refreshButtons(ignored: Boolean, quarantined: Boolean) {
        binding.btnIgnore.text = getString(if (ignored) R.string.detail_ignored else R.string.detail_ignore)
        binding.btnQuarantine.text = getString(if (quarantined) R.string.detail_unquarantine else R.string.detail_quarantine)
    }

    private fun markIgnored(pkg: String, on: Boolean) {
        // The cached list is replaced by a mapped copy in which only the matching entry is
        // changed, and saved, so anything reading ScanStore, now or after a restart, sees the new flag.
        ScanStore.save(this, ScanStore.lastResults.map {
            if (it.packageName == pkg) it.copy(isIgnored = on) else it
        })
    }

    private fun markQuarantined(pkg: String, q: Boolean, frozen: Boolean) {
        ScanStore.save(this, ScanStore.lastResults.map {
            if (it.packageName == pkg)
                // isFrozen takes the passed value only while quarantined. Lifting quarantine
                // always clears it to false.
                it.copy(isQuarantined = q, isFrozen = if (q) frozen else false) else it
        })
    }

}
