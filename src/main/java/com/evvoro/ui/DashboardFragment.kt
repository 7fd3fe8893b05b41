/*
 * Shows a dashboard built from the shared scan view model's results plus an on-device environment
 * audit. onViewCreated wires the buttons, fills the two engine cards from Prefs, subscribes to
 * results and status, draws the summary once and starts an audit. Each later change to either
 * LiveData re-runs refresh, which recomputes every count and the health score from the whole
 * result list. The audit runs on a background dispatcher, then fills the score, the label and one
 * row per item, and stores a summary in Prefs.
 */
package com.evvoro.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.evvoro.R
import com.evvoro.databinding.FragmentDashboardBinding
import com.evvoro.engine.RiskLevel
import com.evvoro.engine.SecurityAudit
import com.evvoro.util.Prefs
import com.evvoro.viewmodel.ScanViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 仪表盘：安全健康评分 + 引擎状态 + 一键扫描 + 威胁概览 */
class DashboardFragment : Fragment() {

    private var _binding: FragmentDashboardBinding? = null
    /**
     * Non-null accessor that throws if used before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!
    /**
     * Activity-scoped, so the scan tab shares this instance and its results; the scan button
     * starts a scan here and then switches to that tab.
     */
    private val vm: ScanViewModel by activityViewModels()
    private val prefs by lazy { Prefs(requireContext()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, s: Bundle?): View {
        _binding = FragmentDashboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.btnScanNow.setOnClickListener {
            vm.runScan()
            (requireActivity() as MainActivity).selectTab(R.id.nav_scan)
        }
        setupEngineCards()
        observe()
        refresh()
        binding.btnAudit.setOnClickListener { runAudit() }
        runAudit()    // 进入页面自动执行一次安全体检
    }

    private fun runAudit() {
        // Bound to the view lifecycle, so the coroutine is cancelled with the view and never
        // touches the binding after onDestroyView nulls it.
        viewLifecycleOwner.lifecycleScope.launch {
            val r = withContext(Dispatchers.Default) {
                SecurityAudit.audit(requireContext())
            }
            binding.tvAuditScore.text = r.score.toString()
            // Scores of 85 and up count as safe, 60 to 84 as low risk, and anything below 60 as
            // high; a score of 72 gets the low-risk color and the needs-attention label.
            val color = when {
                r.score >= 85 -> R.color.risk_safe
                r.score >= 60 -> R.color.risk_low
                else -> R.color.risk_high
            }
            binding.tvAuditScore.setTextColor(resources.getColor(color, null))
            binding.tvAuditLabel.text = when {
                r.score >= 85 -> "环境良好"
                r.score >= 60 -> "存在需注意项"
                else -> "环境风险偏高"
            }
            // Cleared first so that a repeated audit replaces the rows instead of appending to
            // them.
            binding.containerAudit.removeAllViews()
            r.items.forEach { item ->
                val row = TextView(requireContext()).apply {
                    // Evidence is added on an indented second line only when it is not blank.
                    text = "· ${item.name}（${SecurityAudit.verdictLabel(item.verdict)}）：${item.detail}" +
                        if (item.evidence.isBlank()) "" else "\n  ${item.evidence}"
                    textSize = 10f
                    setTextColor(resources.getColor(when (item.verdict) {
                        SecurityAudit.Verdict.SAFE -> R.color.risk_safe
                        SecurityAudit.Verdict.WARN -> R.color.risk_mid
                        SecurityAudit.Verdict.DANGER -> R.color.risk_high
                    }, null))
                    setPadding(0, 4, 0, 4)
                }
                binding.containerAudit.addView(row)
            }
            prefs.lastAudit = SecurityAudit.summary(r)
        }
    }

    private fun setupEngineCards() {
        // The local engine counts as on when either local flag is set.
        val localOn = prefs.useLocalP || prefs.useLocalB
        binding.engineP.tvTitle.text = getString(R.string.engine_local_p)
        binding.engineP.ivIcon.setImageResource(R.drawable.ic_shield)
        binding.engineP.tvChip.text = getString(R.string.engine_ready)
        binding.engineP.tvStatus.text = if (localOn) "已启用" else "已关闭"

        // Cloud shows online only when it is enabled and an API key is present; a blank key shows
        // offline even with the flag on.
        val cloudOn = prefs.useCloud && prefs.apiKey.isNotBlank()
        binding.engineC.tvTitle.text = getString(R.string.engine_cloud)
        binding.engineC.ivIcon.setImageResource(R.drawable.ic_assistant)
        binding.engineC.tvChip.text = getString(
            if (cloudOn) R.string.engine_online else R.string.engine_offline
        )
        binding.engineC.tvStatus.text = if (cloudOn) "云端分析引擎已接入"
        else getString(R.string.assistant_no_key)
    }

    private fun observe() {
        vm.results.observe(viewLifecycleOwner) { refresh() }
        vm.status.observe(viewLifecycleOwner) { refresh() }
    }

    private fun refresh() {
        // A null value is treated as an empty list, which gives health 100 and all counts zero.
        val list = vm.results.value ?: emptyList()
        val total = list.size
        // Quarantined or ignored entries drop out of the risk counts and the score, but they still
        // count toward the total and their own tallies.
        val active = list.filter { !it.isQuarantined && !it.isIgnored }
        val high = active.count { it.risk == RiskLevel.HIGH }
        val mid = active.count { it.risk == RiskLevel.MID }
        val low = active.count { it.risk == RiskLevel.LOW }
        // Low-risk entries lower the score but not the threat count, so a list with only low
        // entries still shows the safe label.
        val threats = high + mid

        // 安全健康分：按未处理的风险应用数量扣分
        val penalty = (high * 22 + mid * 9 + low * 3).coerceAtMost(100)
        val health = (100 - penalty).coerceAtLeast(0)
        binding.ringHealth.setProgress(health)
        binding.tvHealthScore.text = health.toString()
        binding.tvHealthLabel.text = getString(
            if (threats == 0) R.string.dash_safe else R.string.dash_risk
        )
        binding.tvHealthLabel.setTextColor(
            resources.getColor(
                if (threats == 0) R.color.risk_safe else R.color.risk_high, null
            )
        )
        binding.tvAppsCount.text = total.toString()
        binding.tvThreatCount.text = threats.toString()
        binding.tvHigh.text = high.toString()
        binding.tvMid.text = mid.toString()
        binding.tvLow.text = low.toString()
        binding.tvQuarantined.text = list.count { it.isQuarantined }.toString()
        binding.tvIgnored.text = list.count { it.isIgnored }.toString()
        binding.tvLastScan.text = getString(
            R.string.dash_last_scan,
            fmtTime(prefs.lastScanTime)
        )
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground; any change it makes to results reaches refresh
        // through the observer.
        vm.syncFromStore()
    }

    /**
     * A zero timestamp shows the not-yet-scanned text; any other value is formatted as month-day
     * hour:minute in the default time zone.
     */
    private fun fmtTime(ts: Long): String = if (ts == 0L) "尚未扫描"
    else SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ts))

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
