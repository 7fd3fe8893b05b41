/*
 * Runs the protection settings page: a switch that starts or stops ShieldService together with the
 * weekly ScanScheduler job, a button that asks the system to exempt the app from battery
 * optimization, a summary of the last saved scan, and the list of quarantined packages. The switch
 * state is stored in Prefs and read back each time the view is created. The summary and the
 * quarantine list are drawn once per view creation from ScanStore and Prefs, so they do not change
 * while the page stays open.
 */
package com.evvoro.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.evvoro.R
import com.evvoro.databinding.FragmentShieldBinding
import com.evvoro.engine.AppInfo
import com.evvoro.engine.RiskLevel
import com.evvoro.engine.ScanScheduler
import com.evvoro.engine.ShieldService
import com.evvoro.util.Prefs
import com.evvoro.util.ScanStore

/**
 * 防护页
 *
 * 职责：
 * - 实时防护开关：控制 ShieldService 前台服务
 * - 权限监控摘要：来自最近一次扫描结果
 * - 每周定时扫描：ScanScheduler
 * - 高级选项：保活设置跳转 + 隔离区列表
 */
class ShieldFragment : Fragment() {

    private var _binding: FragmentShieldBinding? = null
    private val binding get() = _binding!!
    /**
     * Lazy because requireContext only works once the fragment is attached; the first use is in
     * onViewCreated.
     */
    private val prefs by lazy { Prefs(requireContext()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentShieldBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ── 实时防护开关
        binding.switchRealtime.isChecked = prefs.realtimeOn
        // The saved state is applied before this listener is attached, so restoring it starts or
        // stops nothing. The new value is written to Prefs before the try, so it stays saved even
        // if starting the service throws.
        binding.switchRealtime.setOnCheckedChangeListener { _, on ->
            prefs.realtimeOn = on
            val intent = Intent(requireContext(), ShieldService::class.java)
            try {
                if (on) {
                    // Android 13+ 运行时通知权限检查
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(requireContext(),
                            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // The permission request is asynchronous; the service is started right
                        // after it without waiting for the user's answer. The request code is 100.
                        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
                    }
                    // Weekly scans are tied to the switch: scheduled when it turns on and
                    // cancelled when it turns off.
                    requireContext().startForegroundService(intent)
                    ScanScheduler.scheduleWeekly(requireContext())
                    Toast.makeText(requireContext(), "实时防护已开启", Toast.LENGTH_SHORT).show()
                } else {
                    requireContext().stopService(intent)
                    ScanScheduler.cancel(requireContext())
                    Toast.makeText(requireContext(), "实时防护已关闭", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception from starting or stopping is only reported as a toast with its
                // message.
                Toast.makeText(requireContext(), "启动防护失败：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }

        // ── 后台保活：跳转系统设置
        binding.btnKeepAlive.setOnClickListener { requestBatteryOptimizationIgnore() }

        // ── 渲染权限摘要
        renderPermSummary()

        // ── 隔离区列表
        renderQuarantine()
    }

    /** 渲染隔离区内容 */
    private fun renderQuarantine() {
        val pm = requireContext().packageManager
        val q = prefs.quarantinedList()
        if (q.isEmpty()) {
            binding.tvQuarantine.text = getString(R.string.shield_quarantine_empty)
            return
        }
        // 展示包名 + 应用名
        val lines = q.map { pkg ->
            val label = try {
                // When the lookup throws, for example because the app is no longer installed, the
                // raw package name is used as the label. Each line reads "label（package）".
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            } catch (_: Throwable) { pkg }
            "$label（$pkg）"
        }
        binding.tvQuarantine.text = "已隔离 ${q.size} 个应用：\n${lines.joinToString("\n")}"
    }

    /**
     * 引导用户给予后台保活（自启动 / 后台权限）。
     *
     * 注意:跳转系统设置页，用户手动确认
     */
    private fun requestBatteryOptimizationIgnore() {
        val pm = requireContext().getSystemService(Context.POWER_SERVICE) as PowerManager
        // Already exempt, so no settings screen is opened.
        if (pm.isIgnoringBatteryOptimizations(requireContext().packageName)) {
            Toast.makeText(requireContext(), "已允许后台保活", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // The "package:" URI targets this app; if no activity handles the intent, the catch
            // shows manual instructions instead.
            val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:${requireContext().packageName}"))
            startActivity(i)
        } catch (_: Exception) {
            Toast.makeText(requireContext(),
                "请手动到系统设置开启自启动 / 后台权限", Toast.LENGTH_SHORT).show()
        }
    }

    private fun renderPermSummary() {
        // Reads the results saved by the last scan straight from ScanStore, not from
        // ScanViewModel.
        val apps: List<AppInfo> = ScanStore.lastResults
        if (apps.isEmpty()) {
            binding.tvPermSummary.text = "尚未扫描，无法提供权限监控。请先到“扫描”页执行全盘扫描。"
            return
        }
        // Only HIGH and MID count as risky. For example, 50 apps with 12 that have non-empty perms
        // and 3 rated HIGH or MID produce the sentence with 50, 12 and 3.
        val risky    = apps.count { it.risk == RiskLevel.HIGH || it.risk == RiskLevel.MID }
        val permApps = apps.count { it.perms.isNotEmpty() }
        binding.tvPermSummary.text =
            "已扫描 ${apps.size} 个应用，其中 $permApps 个申请了危险/敏感权限，" +
                    "$risky 个被判定为中/高风险。建议定期审查其权限授予情况。"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this the binding getter throws, so nothing may touch the views once the view is
        // destroyed.
        _binding = null
    }
}
